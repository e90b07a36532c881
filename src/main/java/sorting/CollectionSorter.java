package sorting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class CollectionSorter {
    private CollectionSorter() {
    }

    /**
     * A sorted copy; items is left as it is.
     */
    public static <T> List<T> sortedWith(Collection<T> items, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<>(items);
        sorted.sort(comparator);
        return sorted;
    }
}
