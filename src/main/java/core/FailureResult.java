/*
 * The outcome of a call that threw, kept in place of its value.
 */
package core;

public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
