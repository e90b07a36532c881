/*
 * Completes a method call with the Boolean outcome of a browser-proxy change; kind tells which
 * call it answers (0 enable, 1 clear), and both reply the same way.
 */
package app.channel;

import async.PendingResult;
import replies.MethodResult;

public final class ResultReplyCallback implements PendingResult {
    public final MethodResult methodResult;
    public final int kind;

    public ResultReplyCallback(MethodResult methodResult, int kind) {
        this.methodResult = methodResult;
        this.kind = kind;
    }

    @Override
    public final void resume(Boolean value) {
        methodResult.success(value);
    }
}
