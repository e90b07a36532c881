/*
 * Stores first and last bounds as passed; their order is never checked.
 */
package ranges;

public class PortProgression {
    public final int first;
    public final int last;

    public PortProgression(int first, int last) {
        this.first = first;
        this.last = last;
    }
}
