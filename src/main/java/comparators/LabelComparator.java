/*
 * Orders app maps; kind 1 orders them by their "label" value.
 */
package comparators;

import java.util.Comparator;
import java.util.Map;

public final class LabelComparator implements Comparator<Object> {
    public final int kind;

    public LabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        return ((String) ((Map<?, ?>) first).get("label")).compareTo((String) ((Map<?, ?>) second).get("label"));
    }
}
