/*
 * Appends each element of fromList to toList cast to the narrower type, stopping if a cast throws,
 * and returns toList.
 */
package tv.vhx.util;

import java.util.List;

public class TypedListConverter {

    public static <F, T extends F> List<T> convert(List<F> fromList, List<T> toList) {
        for(F elem: fromList) {
            try {
                toList.add((T) elem);
            } catch (ClassCastException e) {
                break;
            }
        }
        return toList;
    }
}
