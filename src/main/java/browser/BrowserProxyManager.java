/*
 * Routes the app's WebView through the local HTTP proxy. active says whether the route is wanted,
 * so that the VPN service applies it again whenever the local proxy restarts on a new port.
 */
package browser;

import app.channel.ResumeRunnable;
import async.PendingResult;
import proxycontrol.ProxyControllerHolder;
import support.MapUtils;

import java.util.concurrent.Executor;

public final class BrowserProxyManager {
    public static volatile boolean active;

    private BrowserProxyManager() {
    }

    public static void enableProxy(int port, Executor executor, PendingResult callback) {
        active = true;
        applyProxyOverride(port, executor, callback);
    }

    /**
     * Sends every WebView request through 127.0.0.1:port. The callback gets TRUE on the executor
     * once the override is set, and FALSE when the WebView lacks the feature or setting it throws.
     */
    public static void applyProxyOverride(int port, Executor executor, PendingResult callback) {
        if (!MapUtils.isFeatureSupported("PROXY_OVERRIDE")) {
            callback.resume(Boolean.FALSE);
            return;
        }
        try {
            ProxyControllerHolder.getInstance().getBoundaryInterface().setProxyOverride(new String[][]{{"*", "127.0.0.1:" + port}}, new String[0], new ResumeRunnable(0, callback), executor);
        } catch (Throwable th) {
            callback.resume(Boolean.FALSE);
        }
    }
}
