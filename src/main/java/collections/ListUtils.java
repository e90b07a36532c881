/*
 * Helpers for viewing arrays as lists and guessing an iterable's size.
 */
package collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }

    /**
     * A Collection reports its real size; any other iterable counts as 10.
     */
    public static int collectionSizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
