/*
 * Stand-in declaration of the WebView plugin's client that TunnelTask names.
 */
package web;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ProxyWebViewClient extends WebViewClient {
    public Handler handler;

    public interface Handler {
        void onResourceRequest(ProxyWebViewClient client, WebView view, WebResourceRequest request, ArgBundle args);

        void onClientCertRequest(ProxyWebViewClient client, WebView view, ClientCertRequest request, ArgBundle args);
    }
}
