/* Stand-in for ActiveAndroid's Join: the ON part of a LEFT JOIN. */
package com.activeandroid.query;

public final class Join {
    private final From from;
    private final String table;

    Join(From from, String table) {
        this.from = from;
        this.table = table;
    }

    public From on(String on) {
        return from.addJoin(" LEFT JOIN " + table + " ON " + on);
    }
}
