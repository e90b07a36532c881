/*
 * Adds nothing to PortProgression; it only passes both bounds along.
 */
package ranges;

public final class PortRange extends PortProgression {
    public PortRange(int first, int last) {
        super(first, last);
    }
}
