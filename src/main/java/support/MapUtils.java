package support;

import features.PlatformGuard;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * A HashMap capacity that holds expectedSize entries without rehashing.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    /**
     * Whether the installed WebView supports the named feature; PROXY_OVERRIDE is the only one
     * this app asks for.
     */
    public static boolean isFeatureSupported(String feature) {
        return "PROXY_OVERRIDE".equals(feature) && PlatformGuard.proxyOverrideFeature.isSupportedByWebView();
    }
}
