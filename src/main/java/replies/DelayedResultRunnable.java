/*
 * Posted to answer a method call later; kind 1 answers true.
 */
package replies;

public final class DelayedResultRunnable implements Runnable {
    public final MethodResult methodResult;
    public final int kind;

    public DelayedResultRunnable(MethodResult methodResult, int kind) {
        this.methodResult = methodResult;
        this.kind = kind;
    }

    @Override
    public final void run() {
        methodResult.success(Boolean.TRUE);
    }
}
