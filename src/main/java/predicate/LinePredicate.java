/*
 * Tests on request head lines: keep accepts a line worth copying, drop a header meant for this
 * proxy rather than for the target.
 */
package predicate;

import java.util.function.Predicate;

import text.Strings;

public final class LinePredicate {
    public static final Predicate<Object> keep = line -> !Strings.isBlank((String) line);
    public static final Predicate<Object> drop = line -> Strings.startsWith((String) line, "Proxy-Connection:", true)
            || Strings.startsWith((String) line, "Proxy-Authorization:", true);

    private LinePredicate() {
    }
}
