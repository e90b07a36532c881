/*
 * Opens a connection to host:port through the remote proxy: a SOCKS5 handshake with credentials
 * for socks5, a CONNECT request for http, and the same CONNECT inside TLS for https.
 */
package util;

import app.channel.HttpProxy;
import app.channel.UpstreamConnection;
import app.proxy.UpstreamProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Upstream {
    /**
     * Limits the connect and the handshake with the remote proxy; the tunnel itself has no limit.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private Upstream() {
    }

    public static UpstreamConnection connect(String remoteHost, int remotePort, String remoteProtocol, String username, String password, String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(remoteHost, remotePort), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            if (Objects.areEqual(remoteProtocol, "socks5")) {
                // The SOCKS path turns null credentials into empty strings. It returns at once, so
                // none of the CONNECT steps below run for socks5.
                UpstreamProxy proxy = new UpstreamProxy(remoteHost, remotePort, username != null ? username : "", password != null ? password : "");
                return new UpstreamConnection(socket, proxy.connectViaSocks5(socket, host, port));
            }
            if (Objects.areEqual(remoteProtocol, "https")) {
                // TLS is layered over the already connected socket, with autoClose true, so
                // closing the TLS socket also closes the plain one. It uses the JVM default
                // factory, so the trust material is whatever default context is in force.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, remoteHost, remotePort, true);
                SSLParameters parameters = tls.getSSLParameters();
                // With HTTPS endpoint identification, the handshake fails unless the proxy's
                // certificate matches remoteHost.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.startHandshake();
                // From here on, the CONNECT exchange, the returned connection and the close in the
                // catch all use the TLS socket.
                socket = tls;
            } else if (!Objects.areEqual(remoteProtocol, "http")) {
                throw new IllegalArgumentException("Unsupported upstream protocol " + remoteProtocol);
            }
            // A host with a colon is an IPv6 literal and gets brackets: host "::1" and port 8443
            // give "[::1]:8443", while "example.com" and 443 give "example.com:443".
            String authority = host.indexOf(':') >= 0 ? "[" + host + "]:" + port : host + ":" + port;
            StringBuilder request = new StringBuilder("CONNECT ").append(authority).append(" HTTP/1.1\r\nHost: ").append(authority).append("\r\n");
            // Basic credentials are sent only for a non-empty username. A null password becomes
            // empty, so "user" with a null password encodes "user:".
            if (username != null && !username.isEmpty()) {
                String credentials = username + ":" + (password != null ? password : "");
                request.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                        .append("\r\n");
            }
            OutputStream output = socket.getOutputStream();
            // The extra CRLF ends the request head, and ISO_8859_1 writes one byte per char.
            output.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
            InputStream input = socket.getInputStream();
            String head = new String(HttpProxy.readHeaders(input), StandardCharsets.ISO_8859_1);
            // Splitting on spaces turns "HTTP/1.1 200 Connection established" into the version,
            // "200" and the reason. Only the exact code 200 passes, so a 407 or 403 throws with
            // the first reply line in the message.
            String[] status = head.split(" ", 3);
            if (status.length < 2 || !status[1].equals("200")) {
                throw new IllegalStateException("Upstream proxy refused CONNECT: " + head.split("\r\n", 2)[0]);
            }
            // A zero timeout means an idle tunnel is never closed by a read timeout.
            socket.setSoTimeout(0);
            // The input stream that the reply head was read from is handed on, so reading the
            // tunnel continues where that head ended.
            return new UpstreamConnection(socket, input);
        } catch (Throwable failure) {
            Objects.closeFinally(socket, failure);
            throw failure;
        }
    }
}
