/*
 * A lazy view of source without its first count items.
 */
package sequence;

import java.util.Iterator;

public final class SkippingSequence implements Iterable<Object> {
    public final Iterable<?> source;
    public final int count;

    public SkippingSequence(Iterable<?> source, int count) {
        this.source = source;
        this.count = count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        Iterator<Object> items = (Iterator<Object>) source.iterator();
        // Skipping happens eagerly when iterator is called; a source shorter than count gives an
        // exhausted iterator.
        for (int skipped = 0; skipped < count && items.hasNext(); skipped++) {
            items.next();
        }
        // The source's own iterator is returned, not wrapped.
        return items;
    }
}
