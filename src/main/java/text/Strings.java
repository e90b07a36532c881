/*
 * Text searches and splits used when parsing proxy requests. The mask arguments are kept from the
 * callers' default-argument form and select nothing here.
 */
package text;

import java.util.Arrays;
import java.util.function.Function;

import sequence.MappedSequence;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(CharSequence text) {
        return text.toString().trim().isEmpty();
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static int indexOfText(String text, String other, int mask) {
        return text.indexOf(other);
    }

    public static int indexOfChar(String text, char c, boolean ignoreCase, int mask) {
        return text.indexOf(c);
    }

    public static int lastIndexOfChar(String text, char c) {
        return text.lastIndexOf(c);
    }

    /**
     * The lines of text split at CR LF, LF or CR; a trailing line break gives a last empty line.
     */
    public static MappedSequence lines(String text) {
        return new MappedSequence(Arrays.asList(text.split("\r\n|\n|\r", -1)), Function.identity());
    }

    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }

    /**
     * The text after the first delimiter, or the whole text when it has none.
     */
    public static String substringAfter(String text, char delimiter) {
        return text.substring(text.indexOf(delimiter) + 1);
    }
}
