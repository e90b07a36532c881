/*
 * Runs one of several unrelated actions on a worker thread, chosen by the kind code given at
 * construction. The three Object slots carry that action's arguments, and the branch for the kind
 * casts them to the types it needs. Kind 0 copies one direction of a socket pair. Kind 1 forwards
 * a key event's time to a handler. Kinds 4 and above hand a WebView request to a client object
 * along with a new callback. Every failure, checked or not, leaves run unchanged through
 * sneakyThrow.
 */
package app.proxy;

import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import b2.b0_2;
import b2.w_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import r2.l1_2;
import r2.m1_2;
import r2.s_2;

import s2.Intrinsics;

public final class DispatchTask implements Runnable {

    /**
     * Only 0 to 4 have their own branch; any other value, negative ones included, runs the default
     * branch.
     */
    public final int kind;
    /**
     * What first, second and third hold depends on kind. A kind that does not match the slots
     * makes the cast throw ClassCastException, which run rethrows.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        try {
            int kind = this.kind;
            Object third = this.third;
            Object second = this.second;
            Object first = this.first;
            switch (kind) {
                case 0:
                    // Copies bytes from the client socket to the upstream socket until EOF.
                    UpstreamProxy proxy = (UpstreamProxy) first;
                    Socket client = (Socket) second;
                    Socket upstream = (Socket) third;
                    Intrinsics.checkNotNullParameter(proxy, "this$0");
                    Intrinsics.checkNotNullParameter(client, "$client");
                    Intrinsics.checkNotNullParameter(upstream, "$upstream");
                    InputStream input = client.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(input, "client.getInputStream()");
                    OutputStream output = upstream.getOutputStream();
                    Intrinsics.checkNotNullExpressionValue(output, "upstream.getOutputStream()");
                    // Any exception from read, write or flush ends the copy without a report.
                    // Neither socket is closed here, so closing them is left to other code.
                    try {
                        // Copies in chunks of up to 8192 bytes and flushes after each write, so
                        // short messages are passed on at once instead of waiting for more data.
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = input.read(buffer);
                            // A negative count means the client has finished sending. Copying
                            // stops without waiting for the opposite direction.
                            if (read < 0) {
                                return;
                            }
                            output.write(buffer, 0, read);
                            output.flush();
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                case 1:
                    w_2 keyHandler = (w_2) first;
                    b0_2 keyData = (b0_2) second;
                    KeyEvent keyEvent = (KeyEvent) third;
                    // Passes false, then keyData's b and a fields in that order, then the event's
                    // timestamp in milliseconds.
                    keyHandler.c(false, keyData.b, keyData.a, keyEvent.getEventTime());
                    return;
                case 2:
                    new s_2(16);
                    throw null;
                case 3:
                    new s_2(23);
                    throw null;
                case 4:
                    m1_2 webClient = (m1_2) first;
                    WebView webView = (WebView) second;
                    WebResourceRequest request = (WebResourceRequest) third;
                    // Each call builds a fresh l1_2(10) callback. The object in webClient.a
                    // receives webClient itself along with the view and request.
                    l1_2 callback = new l1_2(10);
                    webClient.a.o(webClient, webView, request, callback);
                    return;
                default:
                    m1_2 certClient = (m1_2) first;
                    WebView certWebView = (WebView) second;
                    ClientCertRequest certRequest = (ClientCertRequest) third;
                    // Same hand-off as kind 4, but for client-certificate requests, through g with
                    // an l1_2(2) callback.
                    l1_2 certCallback = new l1_2(2);
                    certClient.a.g(certClient, certWebView, certRequest, certCallback);
                    return;
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from the socket streams or the called objects escape run,
            // which cannot declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
