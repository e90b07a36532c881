package text;

public final class Numbers {
    private Numbers() {
    }

    /**
     * The decimal value of text, or null when it is not a valid int.
     */
    public static Integer toIntOrNull(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
