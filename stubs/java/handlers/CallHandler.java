/*
 * Stand-in for the Flutter engine's method-call handler type: the host hands each call that
 * arrives on a registered channel to handleMethodCall.
 */
package handlers;

import invocation.MethodInvocation;
import replies.MethodResult;

public interface CallHandler {
    void handleMethodCall(MethodInvocation call, MethodResult result);
}
