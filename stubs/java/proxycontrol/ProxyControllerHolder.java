/*
 * Stand-in for the WebView library's proxy controller and its boundary object: there is no
 * WebView here, so it only keeps the override rules that WebView requests would go through, and
 * runs each listener on the given executor once the change is applied.
 */
package proxycontrol;

import java.util.concurrent.Executor;

public final class ProxyControllerHolder {
    private static final ProxyControllerHolder INSTANCE = new ProxyControllerHolder();

    /**
     * Each rule is a scheme filter and a proxy URL; null while no override is set.
     */
    public volatile String[][] proxyRules;
    public volatile String[] bypassRules;

    public static ProxyControllerHolder getInstance() {
        return INSTANCE;
    }

    public ProxyControllerHolder getBoundaryInterface() {
        return this;
    }

    public void setProxyOverride(String[][] proxyRules, String[] bypassRules, Runnable listener, Executor executor) {
        this.proxyRules = proxyRules;
        this.bypassRules = bypassRules;
        executor.execute(listener);
    }

    public void clearProxyOverride(Runnable listener, Executor executor) {
        this.proxyRules = null;
        this.bypassRules = null;
        executor.execute(listener);
    }
}
