/* Stand-in for ActiveAndroid's @Column: marks a model field stored as a table column. */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    String name() default "";

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    /** Columns sharing a group name are unique together (one UNIQUE(...) per group). */
    String[] uniqueGroups() default {};

    /** Conflict action for each entry of uniqueGroups, in the same order. */
    ConflictAction[] onUniqueConflicts() default {};
}
