/*
 * Stand-in for the Flutter engine's reply to one method call: exactly one of these is called.
 */
package replies;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
