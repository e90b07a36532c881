/*
 * Local HTTP proxy front end that sends every client connection through a remote proxy, reached by
 * Upstream.connect with the stored host, port, protocol and optional credentials. readHeaders
 * collects a request head up to the blank line. handleConnect serves CONNECT tunnels, and
 * forwardRequest rewrites ordinary requests to origin form before sending them. In both paths a
 * TunnelTask on the cached pool copies client to upstream while the calling thread copies upstream
 * to client with pipe, and the upstream socket is closed once that copy ends. Text is converted
 * with ISO-8859-1 so each header character maps to exactly one byte.
 */
package app.channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.FailureResult;
import core.ValuePair;
import predicate.LinePredicate;
import sequence.FilteredIterator;
import sequence.FilteredSequence;
import sequence.MappedSequence;
import sequence.SkippingSequence;
import text.Numbers;
import text.Strings;
import util.Objects;
import util.Upstream;

public final class HttpProxy {
    public final String remoteHost;
    public final int remotePort;
    public final String remoteProtocol;
    public final String username;
    public final String password;
    /**
     * Cached pool: each tunnel holds one thread for its client-to-upstream copy while the
     * connection lives, so the thread count grows with the number of concurrent connections.
     */
    public final ExecutorService executor;
    public ServerSocket serverSocket;
    public boolean running;
    public int port;

    public HttpProxy(String remoteHost, int remotePort, String remoteProtocol, String username, String password) {
        Objects.checkParameter(remoteHost, "remoteHost");
        Objects.checkParameter(remoteProtocol, "remoteProtocol");
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.remoteProtocol = remoteProtocol;
        this.username = username;
        this.password = password;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Copies in to out in 8192-byte chunks until end of stream, flushing after each write. Any
     * exception ends the copy silently, so callers cannot tell a clean end from a failure, and
     * neither stream is closed here.
     */
    public static void pipe(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[8192];
            while (true) {
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads one byte at a time so that no byte past the header block is taken from the socket. Any
     * request body stays in the stream for the later copy.
     */
    public static byte[] readHeaders(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int previous = 0;
        while (out.size() < 65536) {
            int value = input.read();
            if (value < 0) {
                break;
            }
            out.write(value);
            // The check runs only when a CR LF pair completes, and the head ends when the last
            // four bytes are CR LF CR LF. For example, for 'GET / HTTP/1.1\r\nHost: a\r\n\r\n' the
            // final LF makes the last four bytes match, and all collected bytes are returned.
            if (previous == 13 && value == 10) {
                byte[] result = out.toByteArray();
                if (result.length >= 4 && result[result.length - 4] == 13 && result[result.length - 3] == 10 && result[result.length - 2] == 13 && result[result.length - 1] == 10) {
                    return result;
                }
            }
            previous = value;
        }
        // Reached both when 65536 bytes collect without a blank line and when the stream ends
        // early, so a truncated head is also reported with this message.
        throw new IllegalArgumentException("Proxy request headers are too large");
    }

    /**
     * Builds a bodyless status response. For example, 502 and 'Bad Gateway' give 'HTTP/1.1 502 Bad
     * Gateway', a zero Content-Length header and the blank line.
     */
    public static void writeErrorResponse(OutputStream out, int status, String reason) throws IOException {
        String response = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\n\r\n";
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Serves one accepted client: reads its request head and sends CONNECT to handleConnect and
     * any other method to forwardRequest. A request line that is not method, target and version
     * is answered 400, any other failure 502, and the client is closed when its exchange ends.
     */
    public final void handleClient(Socket client) {
        try {
            byte[] head = readHeaders(client.getInputStream());
            String requestLine = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            List<String> parts = Arrays.asList(requestLine.split(" "));
            if (parts.size() != 3) {
                writeErrorResponse(client.getOutputStream(), 400, "Bad Request");
            } else if (parts.get(0).equalsIgnoreCase("CONNECT")) {
                handleConnect(client, parts.get(1));
            } else {
                forwardRequest(client, head, parts);
            }
        } catch (Exception failure) {
            try {
                writeErrorResponse(client.getOutputStream(), 502, "Bad Gateway");
            } catch (Exception ignored) {
            }
        } finally {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Splits the CONNECT authority into host and port, opens the upstream connection, and answers
     * the client with 200 Connection Established. It then relays both directions until the
     * upstream-to-client copy ends.
     */
    public final void handleConnect(Socket client, String targetHost) throws IOException {
        int separator;
        if (Strings.startsWith(targetHost, "[", false)) {
            separator = Strings.indexOfText(targetHost, "]:", 6);
        } else {
            // An unbracketed authority splits at its last colon, so 'example.com:443' gives host
            // 'example.com' and port text '443'.
            separator = Strings.lastIndexOfChar(targetHost, ':');
        }
        // Rejects a missing separator, one at position 0, or one at the very end, so both host and
        // port text are non-empty; 'example.com:' fails here.
        if (separator <= 0 || separator >= targetHost.length() - 1) {
            throw new IllegalArgumentException("Invalid CONNECT authority");
        }
        String host = Strings.startsWith(targetHost, "[", false) ? targetHost.substring(1, separator) : targetHost.substring(0, separator);
        String portText = targetHost.substring(separator + (Strings.startsWith(targetHost, "[", false) ? 2 : 1));
        Integer port = Numbers.toIntOrNull(portText);
        if (port == null) {
            throw new IllegalArgumentException("Invalid CONNECT port");
        }
        int portValue = port;
        // The port must lie in 1..65535. A non-numeric port already failed above, and '0' or
        // '70000' fails here.
        if (portValue < 1 || portValue >= 65536) {
            throw new IllegalArgumentException("Invalid CONNECT port");
        }
        UpstreamConnection connection = Upstream.connect(this.remoteHost, this.remotePort, this.remoteProtocol, this.username, this.password, host, portValue);
        Socket socket = connection.socket;
        try {
            OutputStream clientOutput = client.getOutputStream();
            clientOutput.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            clientOutput.flush();
            // Starts the client-to-upstream copy on the pool. The 200 reply is written first, so
            // the client sees the tunnel open before any upstream bytes arrive.
            this.executor.execute(new TunnelTask(this, client, socket, 0));
            // Blocks this thread copying upstream to client. When the copy returns, the socket is
            // closed below, so later writes into it from the pooled copy fail and pipe swallows
            // the failure.
            pipe(connection.input, clientOutput);
        } catch (Throwable failure) {
            try {
                throw failure;
            } finally {
                Objects.closeFinally(socket, failure);
            }
        }
        Objects.closeFinally(socket, null);
    }

    /**
     * requestLineParts must hold method, target and version at indexes 0, 1 and 2. requestBytes is
     * the full head from readHeaders, decoded here as ISO-8859-1.
     */
    public final void forwardRequest(Socket client, byte[] requestBytes, List requestLineParts) throws IOException {
        String head = new String(requestBytes, StandardCharsets.ISO_8859_1);
        Object parsedUri;
        // A target that is not a valid URI is recorded as a failure and then handled like a target
        // with no host.
        try {
            parsedUri = new URI((String) requestLineParts.get(1));
        } catch (Throwable failure) {
            parsedUri = Objects.createFailure(failure);
        }
        URI uri = (URI) (parsedUri instanceof FailureResult ? null : parsedUri);
        String host = uri != null ? uri.getHost() : null;
        int defaultPort = 80;
        ValuePair targetInfo;
        if (host == null) {
            // Absolute URI missing: take the target from the Host header.
            MappedSequence lines = Strings.lines(head);
            Iterator iterator = lines.source.iterator();
            Object line;
            do {
                if (!iterator.hasNext()) {
                    line = null;
                    break;
                }
                line = lines.transform.apply(iterator.next());
            } while (!Strings.startsWith((String) line, "Host:", true));
            String hostHeader = (String) line;
            String targetHost;
            // The target is the trimmed text after the colon of the header, so 'Host:
            // example.com:8080' yields 'example.com:8080'. A missing header throws.
            if (hostHeader == null || (targetHost = Strings.trim(Strings.substringAfter(hostHeader, ':')).toString()) == null) {
                throw new IllegalArgumentException("Missing Host header");
            }
            // Bracketed IPv6 host: '[::1]:8080' yields address '::1' and port text ':8080', which
            // becomes '8080' once the colon is stripped. A missing or non-numeric port falls back
            // to 80.
            if (Strings.startsWith(targetHost, "[", false)) {
                int end = Strings.indexOfChar(targetHost, ']', false, 6);
                if (end <= 1) {
                    throw new IllegalArgumentException("Invalid IPv6 host");
                }
                String address = targetHost.substring(1, end);
                String portText = targetHost.substring(end + 1);
                if (Strings.startsWith(portText, ":", false)) {
                    portText = portText.substring(1);
                }
                Integer port = Numbers.toIntOrNull(portText);
                Integer targetPort = port != null ? port.intValue() : defaultPort;
                targetInfo = new ValuePair(address, targetPort);
            } else {
                targetInfo = null;
                int separator = Strings.lastIndexOfChar(targetHost, ':');
                // Only a single colon is read as a host:port separator.
                if (separator > 0 && Strings.indexOfChar(targetHost, ':', false, 6) == separator) {
                    String portText = targetHost.substring(separator + 1);
                    Integer port = Numbers.toIntOrNull(portText);
                    if (port != null) {
                        String name = targetHost.substring(0, separator);
                        targetInfo = new ValuePair(name, port);
                    }
                }
                // Reached when there is no colon, more than one colon, or a non-numeric port. So
                // 'example.com' and 'example.com:abc' both go to port 80, with the whole text as
                // the host.
                if (targetInfo == null) {
                    targetInfo = new ValuePair(targetHost, defaultPort);
                }
            }
        } else {
            String uriHost = uri.getHost();
            Integer port = uri.getPort() > 0 ? uri.getPort() : defaultPort;
            targetInfo = new ValuePair(uriHost, port);
        }
        String path;
        if ((uri != null ? uri.getHost() : null) != null) {
            StringBuilder builder = new StringBuilder();
            String rawPath = uri.getRawPath();
            builder.append(rawPath == null || rawPath.length() == 0 ? "/" : rawPath);
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null && rawQuery.length() != 0) {
                builder.append('?');
                builder.append(uri.getRawQuery());
            }
            path = builder.toString();
        } else {
            path = (String) requestLineParts.get(1);
        }
        // The rebuilt request line keeps the client's method and version around the new path.
        StringBuilder target = new StringBuilder();
        target.append((String) requestLineParts.get(0));
        target.append(' ');
        target.append(path);
        target.append(' ');
        target.append((String) requestLineParts.get(2));
        target.append("\r\n");
        // Header lines after the request line, filtered before forwarding.
        MappedSequence headLines = Strings.lines(head);
        SkippingSequence remaining;
        // Skips the request line. If the line sequence is already a SkippingSequence, its skip
        // count is raised by one, and it is wrapped again instead if that sum overflows negative.
        // Otherwise it is wrapped to skip one line.
        if ((Object) headLines instanceof SkippingSequence) {
            SkippingSequence skipping = (SkippingSequence) (Object) headLines;
            int count = skipping.count + 1;
            remaining = count < 0 ? new SkippingSequence(skipping, 1) : new SkippingSequence(skipping.source, count);
        } else {
            remaining = new SkippingSequence(headLines, 1);
        }
        // Remaining lines must pass LinePredicate.keep and must not match LinePredicate.drop
        // before they are copied. Each copied line is terminated again with CR LF.
        FilteredSequence kept = new FilteredSequence(remaining, true, LinePredicate.keep);
        FilteredSequence headers = new FilteredSequence(kept, false, LinePredicate.drop);
        FilteredIterator headerIterator = new FilteredIterator(headers);
        while (headerIterator.hasNext()) {
            target.append((String) headerIterator.next());
            target.append("\r\n");
        }
        // The closing blank line ends the head. Any request body still in the client stream
        // follows later through the pooled copy.
        byte[] bytes = target.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        String targetName = (String) targetInfo.first;
        int targetPort = ((Number) targetInfo.second).intValue();
        // The upstream is contacted only after the whole head is rebuilt, so a Host header parse
        // error throws before any connection opens.
        UpstreamConnection connection = Upstream.connect(this.remoteHost, this.remotePort, this.remoteProtocol, this.username, this.password, targetName, targetPort);
        Socket socket = connection.socket;
        try {
            OutputStream upstreamOutput = socket.getOutputStream();
            upstreamOutput.write(bytes);
            upstreamOutput.flush();
            // The head is written and flushed before the client copy starts, which keeps it ahead
            // of any body bytes on the upstream stream.
            this.executor.execute(new TunnelTask(this, client, upstreamOutput, 1));
            InputStream input = connection.input;
            OutputStream clientOutput = client.getOutputStream();
            pipe(input, clientOutput);
        } catch (Throwable failure) {
            try {
                throw failure;
            } finally {
                Objects.closeFinally(socket, failure);
            }
        }
        Objects.closeFinally(socket, null);
    }
}
