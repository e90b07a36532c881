/*
 * A lazy view of source with transform applied to each item.
 */
package sequence;

import java.util.Iterator;
import java.util.function.Function;

public final class MappedSequence implements Iterable<Object> {
    public final Iterable<?> source;
    public final Function<Object, Object> transform;

    public MappedSequence(Iterable<?> source, Function<Object, Object> transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public Iterator<Object> iterator() {
        // Each iterator call starts a fresh source iterator, so the view can be walked more than
        // once.
        Iterator<?> items = source.iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Object next() {
                // transform runs lazily, once per next call, and again on every new pass;
                // items.next decides what happens past the end.
                return transform.apply(items.next());
            }
        };
    }
}
