/*
 * A lazy view of the items of source for which predicate answers sendWhen.
 */
package sequence;

import java.util.Iterator;
import java.util.function.Predicate;

public final class FilteredSequence implements Iterable<Object> {
    public final Iterable<?> source;
    public final boolean sendWhen;
    public final Predicate<Object> predicate;

    public FilteredSequence(Iterable<?> source, boolean sendWhen, Predicate<Object> predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator<Object> iterator() {
        return new FilteredIterator(this);
    }
}
