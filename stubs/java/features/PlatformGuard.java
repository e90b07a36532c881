/*
 * Stand-in for the WebView library's feature guard: whether the installed WebView supports the
 * proxy override, and the exception thrown when it does not. Here the WebView always supports it.
 */
package features;

public final class PlatformGuard {
    public static final PlatformGuard proxyOverrideFeature = new PlatformGuard();

    public boolean isSupportedByWebView() {
        return true;
    }

    public static UnsupportedOperationException unsupportedException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
