/*
 * Single Runnable that carries one of several deferred jobs, chosen by the kind field, so proxy
 * and UI code can hand work to an executor without a class per job. Kinds 0 and 1 copy a client
 * socket's input into an upstream stream through HttpProxy.pipe, and kind 2 does the same copy
 * inline for SocksProxy. Kind 3 forwards a key event to a KeyDispatcher, and kind 6 and the
 * default pass WebView requests to a ProxyWebViewClient's handler. The types held in owner, stream
 * and extra depend on kind, and run() casts them to match.
 */
package app.channel;

import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import ui.KeyDispatcher;
import ui.KeyEventTarget;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import web.ArgBundle;
import web.ProxyWebViewClient;
import web.SessionGate;
import web.StatusCode;
import util.Objects;

public final class TunnelTask implements Runnable {
    /**
     * Selects the branch in run(). Each construction must pair it with owner, stream and extra of
     * the types that branch casts to, or run() throws ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object stream;
    public final Object extra;

    /**
     * Constructor for the SOCKS copy job: it fixes kind at 2 and stores the input stream as stream
     * and the upstream socket as extra, matching the casts in case 2.
     */
    public TunnelTask(SocksProxy socksProxy, InputStream input, Socket upstream) {
        this.kind = 2;
        this.owner = socksProxy;
        this.stream = input;
        this.extra = upstream;
    }

    @Override
    public final void run() {
        // Any throwable from the branches, including checked IOExceptions from socket streams, is
        // rethrown unchanged by sneakyThrow rather than wrapped.
        try {
            switch (kind) {
                // Client-to-upstream half of a CONNECT tunnel started by HttpProxy.handleConnect.
                // Here stream is the upstream socket and extra is the client socket, so bytes the
                // client sends reach the upstream until either side ends or fails.
                case 0:
                    HttpProxy httpProxy = (HttpProxy) owner;
                    Socket client = (Socket) extra;
                    Socket upstream = (Socket) stream;
                    Objects.checkParameter(httpProxy, "this$0");
                    Objects.checkParameter(client, "$client");
                    Objects.checkParameter(upstream, "$upstream");
                    InputStream clientInput = client.getInputStream();
                    Objects.checkValue(clientInput, "client.getInputStream()");
                    OutputStream output = upstream.getOutputStream();
                    Objects.checkValue(output, "upstream.getOutputStream()");
                    HttpProxy.pipe(clientInput, output);
                    return;
                // Client-to-upstream half of a plain forwarded request from
                // HttpProxy.forwardRequest. Here stream already holds the upstream OutputStream,
                // and the rebuilt request head was written into it before this task was queued.
                case 1:
                    HttpProxy forwardProxy = (HttpProxy) owner;
                    Socket forwardClient = (Socket) extra;
                    OutputStream upstreamOutput = (OutputStream) stream;
                    Objects.checkParameter(forwardProxy, "this$0");
                    Objects.checkParameter(forwardClient, "$client");
                    InputStream forwardInput = forwardClient.getInputStream();
                    Objects.checkValue(forwardInput, "client.getInputStream()");
                    Objects.checkValue(upstreamOutput, "upstreamOutput");
                    HttpProxy.pipe(forwardInput, upstreamOutput);
                    return;
                case 2:
                    SocksProxy socksProxy = (SocksProxy) owner;
                    InputStream input = (InputStream) stream;
                    Socket socksUpstream = (Socket) extra;
                    Objects.checkParameter(socksProxy, "this$0");
                    Objects.checkParameter(socksUpstream, "$upstream");
                    Objects.checkValue(input, "input");
                    OutputStream socksOutput = socksUpstream.getOutputStream();
                    Objects.checkValue(socksOutput, "upstream.getOutputStream()");
                    // Same copy loop as HttpProxy.pipe but with a 16384-byte buffer. Each chunk is
                    // flushed at once so small interactive writes are not held back, and end of
                    // stream or any exception just ends the task quietly.
                    try {
                        byte[] buf = new byte[16384];
                        while (true) {
                            int read = input.read(buf);
                            if (read < 0) {
                                return;
                            }
                            socksOutput.write(buf, 0, read);
                            socksOutput.flush();
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                case 3:
                    // Key job: passes false, the target's source and keyCode, and the event's time
                    // to dispatch.
                    KeyDispatcher keyDispatcher = (KeyDispatcher) owner;
                    KeyEventTarget keyEventTarget = (KeyEventTarget) extra;
                    KeyEvent event = (KeyEvent) stream;
                    keyDispatcher.dispatch(false, keyEventTarget.source, keyEventTarget.keyCode, event.getEventTime());
                    return;
                case 4:
                    SessionGate sessionGate = (SessionGate) owner;
                    new StatusCode(16);
                    throw null;
                case 5:
                    SessionGate otherGate = (SessionGate) owner;
                    new StatusCode(23);
                    throw null;
                // A WebView resource request goes to the client's handler with a new
                // ArgBundle(10); the certificate branch below does the same with ArgBundle(2).
                case 6:
                    ProxyWebViewClient proxyWebViewClient = (ProxyWebViewClient) owner;
                    WebView webView = (WebView) extra;
                    WebResourceRequest request = (WebResourceRequest) stream;
                    ArgBundle args = new ArgBundle(10);
                    proxyWebViewClient.handler.onResourceRequest(proxyWebViewClient, webView, request, args);
                    return;
                default:
                    ProxyWebViewClient certClient = (ProxyWebViewClient) owner;
                    WebView certView = (WebView) extra;
                    ClientCertRequest certRequest = (ClientCertRequest) stream;
                    ArgBundle certArgs = new ArgBundle(2);
                    certClient.handler.onClientCertRequest(certClient, certView, certRequest, certArgs);
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * General constructor used by HttpProxy with kinds 0 and 1. Its argument order is owner,
     * extra, stream, which differs from the field order.
     */
    public TunnelTask(Object owner, Object extra, Object stream, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.stream = stream;
    }

    // Rethrows checked exceptions from run() without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
