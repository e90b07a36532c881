/*
 * Walks a FilteredSequence's source and yields only the items whose predicate result equals
 * sendWhen. hasNext finds and holds the next match, and next hands it over.
 */
package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator implements Iterator<Object> {
    private final FilteredSequence sequence;
    private final Iterator<?> items;
    private Object nextItem;
    private boolean ready;

    public FilteredIterator(FilteredSequence sequence) {
        this.sequence = sequence;
        this.items = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        // Once ready, repeated hasNext calls do not advance; the held item waits until next takes
        // it.
        while (!ready && items.hasNext()) {
            Object item = items.next();
            if (sequence.predicate.test(item) == sequence.sendWhen) {
                nextItem = item;
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return nextItem;
    }
}
