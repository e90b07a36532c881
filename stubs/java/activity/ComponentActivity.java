/*
 * Stand-in for the Flutter host activity. While it is created it calls configureChannels, the hook
 * where the app registers a handler for each method channel by name, and the host delivers each
 * call from the UI to the handler registered under the call's channel.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;

import handlers.CallHandler;
import invocation.MethodInvocation;
import replies.MethodResult;

import java.util.HashMap;
import java.util.Map;

public class ComponentActivity extends Activity {
    private final Map<String, CallHandler> channels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /**
     * Called once during onCreate; the app overrides it to register its channel handlers.
     */
    protected void configureChannels() {
    }

    public final void setMethodCallHandler(String channel, CallHandler handler) {
        channels.put(channel, handler);
    }

    /**
     * Hands a call to the handler registered under channel; a channel with no handler answers
     * notImplemented, as the engine does.
     */
    public final void deliverMethodCall(String channel, MethodInvocation call, MethodResult result) {
        CallHandler handler = channels.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.handleMethodCall(call, result);
        }
    }
}
