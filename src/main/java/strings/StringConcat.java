/*
 * Concatenates two strings; a null operand appears as the text "null".
 */
package strings;

public final class StringConcat {
    private StringConcat() {
    }

    public static String join(String first, String second) {
        return first + second;
    }
}
