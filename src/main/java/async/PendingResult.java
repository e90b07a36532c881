/*
 * A Boolean completion: resumed once with the outcome of an asynchronous step.
 */
package async;

public interface PendingResult {
    void resume(Boolean value);
}
