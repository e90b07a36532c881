/*
 * Holds an upstream server address and SOCKS5 credentials, with helpers for a local proxy: parse a
 * CONNECT target, read an HTTP header block, write bodiless replies and open an authenticated
 * SOCKS5 tunnel. The static helpers share no state. connectViaSocks5 needs a socket that is
 * already connected and goes through three request/reply rounds in a fixed order. Any later read
 * must use the stream it returns. Each instance creates its own cached thread pool.
 */
package app.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.ValuePair;

import text.Strings;

import util.Objects;

public final class UpstreamProxy {

    public final String remoteHost;

    public final int remotePort;

    /**
     * user and pass are encoded as UTF-8 in connectViaSocks5. Each must encode to at most 255
     * bytes, or the handshake is abandoned after the greeting.
     */
    public final String user;

    public final String pass;

    public ServerSocket serverSocket;

    public int listenPort;

    public boolean running;

    public final ExecutorService executor;

    public UpstreamProxy(String remoteHost, int remotePort, String user, String pass) {
        Objects.checkParameter(remoteHost, "remoteHost");
        Objects.checkParameter(user, "user");
        Objects.checkParameter(pass, "pass");
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.user = user;
        this.pass = pass;
        // A cached pool starts threads on demand and reuses idle ones, so the number of threads
        // grows with the number of concurrent tasks.
        this.executor = Executors.newCachedThreadPool();
    }

    // Splits a CONNECT authority ("host:port" or "[v6]:port") into host and port.
    public static ValuePair parseAuthority(String authority) {
        String host;
        String portText;
        int separator;
        Integer port;
        Objects.checkParameter(authority, "<this>");
        // In a bracketed IPv6 literal the address itself contains colons, so the split is at "]:"
        // instead of at the last colon.
        if (authority.startsWith("[")) {
            separator = Strings.indexOfText(authority, "]:", 6);
        } else {
            // Splitting at the last colon means only the final segment is taken as the port.
            separator = Strings.lastIndexOfChar(authority, ':');
        }
        // The separator needs at least one character on each side, so "host:", ":80" and a missing
        // separator (-1) all fail. For the bracketed form the separator is never 0, because "["
        // sits there.
        if (!(separator > 0 && separator < authority.length() - 1)) {
            throw new IllegalArgumentException("Invalid CONNECT authority");
        }
        if (authority.startsWith("[")) {
            // Drops the brackets: "[::1]:443" gives host "::1" and port text "443".
            host = authority.substring(1, separator);
        } else {
            host = authority.substring(0, separator);
        }
        // Skips the two characters "]:" or the single ":".
        portText = authority.substring(separator + (authority.startsWith("[") ? 2 : 1));
        // Decimal parse that yields null instead of throwing on bad input or overflow.
        int length = portText.length();
        parsed:
        {
            invalid:
            {
                if (length != 0) {
                    char firstChar = portText.charAt(0);
                    // Digits are summed as a negative number, so the most negative int still fits.
                    // The limit is -MAX_VALUE without a sign or with "+", and MIN_VALUE with "-".
                    int limit = -2147483647;
                    int index;
                    boolean negative;
                    if (firstChar < '0') {
                        // A sign with nothing after it, or any leading character below '0' other
                        // than '+' or '-', is invalid.
                        if (length == 1) {
                            break invalid;
                        }
                        if (firstChar != '-') {
                            if (firstChar != '+') {
                                break invalid;
                            }
                            index = 1;
                            negative = false;
                        } else {
                            limit = Integer.MIN_VALUE;
                            index = 1;
                            negative = true;
                        }
                    } else {
                        index = 0;
                        negative = false;
                    }
                    int result = 0;
                    // Starts as a fixed value. The first time result falls below it, it is
                    // replaced once by limit/10 and checked again. Falling below the replaced
                    // value means the next multiply would overflow.
                    int limitBeforeMultiply = -59652323;
                    while (true) {
                        if (index >= length) {
                            // Gives back the positive value unless there was a minus sign. For
                            // "8080", result goes 0, -8, -80, -808, -8080, and port becomes 8080.
                            port = negative ? result : -result;
                            break parsed;
                        }
                        // A character that is not a decimal digit breaks out and makes the result
                        // null.
                        int digit = Character.digit(portText.charAt(index), 10);
                        if (digit < 0) {
                            break;
                        }
                        if (result < limitBeforeMultiply) {
                            if (limitBeforeMultiply != -59652323) {
                                break;
                            }
                            limitBeforeMultiply = limit / 10;
                            if (result < limitBeforeMultiply) {
                                break;
                            }
                        }
                        int multiplied = result * 10;
                        // multiplied - digit must not go below limit, otherwise the value
                        // overflows and is rejected.
                        if (multiplied < limit + digit) {
                            break;
                        }
                        result = multiplied - digit;
                        index++;
                    }
                }
            }
            // Reached for empty text, a bad character or overflow.
            port = null;
        }
        if (port == null) {
            throw new IllegalArgumentException("Invalid CONNECT port");
        }
        int intValue = port.intValue();
        boolean inRange = false;
        // "+443" is accepted, while "0", "-1" and "65536" fail with the same message as text that
        // does not parse.
        if (1 <= intValue && intValue < 65536) {
            inRange = true;
        }
        if (inRange) {
            return new ValuePair(host, port);
        }
        throw new IllegalArgumentException("Invalid CONNECT port");
    }

    /**
     * Blocks until exactly count bytes have arrived, however many reads that takes. A count of 0
     * returns an empty array without reading.
     */
    public static byte[] readFully(BufferedInputStream stream, int count) throws IOException {
        int read;
        byte[] buffer = new byte[count];
        int offset = 0;
        while (offset < count) {
            read = stream.read(buffer, offset, count - offset);
            // End of stream before count bytes are read is an error, not a short result.
            if (read < 0) {
                throw new IllegalStateException("Unexpected upstream EOF");
            }
            offset += read;
        }
        return buffer;
    }

    // Reads request headers up to and including the blank line that ends them.
    public static byte[] readHeaders(InputStream stream) throws IOException {
        int read;
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        int previous = 0;
        // Stops at 65536 bytes so an endless header block cannot grow the buffer without bound.
        while (headers.size() < 65536) {
            // Reads one byte at a time, so nothing after the blank line is consumed and any body
            // bytes stay in the stream for the caller.
            read = stream.read();
            if (read < 0) {
                // End of stream before the terminator falls through to the same exception as the
                // size limit.
                break;
            }
            headers.write(read);
            // Checks the last four bytes only right after a CR LF pair, which avoids copying the
            // array on every byte.
            if (previous != 13 || read != 10) {
                previous = read;
            } else {
                byte[] bytes = headers.toByteArray();
                if ((bytes.length >= 4 && bytes[bytes.length - 4] == 13) && bytes[bytes.length - 3] == 10 && bytes[bytes.length - 2] == 13 && bytes[bytes.length - 1] == 10) {
                    return bytes;
                }
                previous = read;
            }
        }
        throw new IllegalArgumentException("Proxy request headers are too large");
    }

    public static void writeResponse(OutputStream stream, int status, String reason) throws IOException {
        // Content-Length 0 tells the client there is no body. For status 200 and reason "OK", the
        // output is "HTTP/1.1 200 OK" followed by that header and a blank line.
        String response = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\n\r\n";
        stream.write(response.getBytes(StandardCharsets.ISO_8859_1));
        stream.flush();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads the new array with zeros, and arraycopy then fills the tail with the second
        // array.
        byte[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    // Authenticates with username/password and issues a SOCKS5 CONNECT to host:port.
    public final BufferedInputStream connectViaSocks5(Socket socket, String host, int port) throws IOException {
        byte[] reply;
        byte[] withUser;
        byte[] passBytes;
        byte[] withPassLength;
        byte[] authRequest;
        int addressLength;
        int readLength;
        OutputStream outputStream = socket.getOutputStream();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(socket.getInputStream());
        // SOCKS5 greeting: version 5, one method offered, method 2 (username/password).
        outputStream.write(new byte[]{5, 1, 2});
        outputStream.flush();
        reply = readFully(bufferedInputStream, 2);
        // The server must pick method 2. Any other choice, including refusing every method, ends
        // the handshake.
        if (!((reply[0] == 5) && reply[1] == 2)) {
            throw new IllegalStateException("Upstream does not accept SOCKS5 credentials");
        }
        byte[] userBytes = this.user.getBytes(StandardCharsets.UTF_8);
        passBytes = this.pass.getBytes(StandardCharsets.UTF_8);
        // Each length has to fit in a single byte of the sub-negotiation.
        if (!(userBytes.length <= 255) || !(passBytes.length <= 255)) {
            throw new IllegalArgumentException("SOCKS5 credentials are too long");
        }
        // Username/password request: version 1, then the length and bytes of the username, then
        // the length and bytes of the password.
        withUser = concat(new byte[]{1, (byte) userBytes.length}, userBytes);
        withPassLength = concat(withUser, new byte[]{(byte) passBytes.length});
        authRequest = concat(withPassLength, passBytes);
        outputStream.write(authRequest);
        outputStream.flush();
        reply = readFully(bufferedInputStream, 2);
        // Status 0 is the only success value.
        if (!(reply[0] == 1) || reply[1] != 0) {
            throw new IllegalStateException("Upstream SOCKS5 authentication failed");
        }
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        // The host is sent with a one-byte length prefix, so an empty host or one longer than 255
        // bytes cannot be encoded.
        if ((hostBytes.length == 0) || hostBytes.length > 255) {
            throw new IllegalArgumentException("Target host is invalid");
        }
        // CONNECT request, reserved 0, address type 3 (domain name), so the host is always sent as
        // text, even an IP literal. The port is big-endian: 443 becomes bytes 1 and 187.
        outputStream.write(concat(concat(new byte[]{5, 1, 0, 3, (byte) hostBytes.length}, hostBytes), new byte[]{(byte) (port >> 8), (byte) (port & 255)}));
        outputStream.flush();
        // The fixed part of the reply is version, status, reserved byte and address type. A status
        // of 0 means success.
        reply = readFully(bufferedInputStream, 4);
        if (!(reply[0] == 5) || reply[1] != 0) {
            throw new IllegalStateException("Upstream SOCKS5 CONNECT failed");
        }
        byte addressTypeByte = reply[3];
        // Masking turns the signed byte into 0 to 255 before comparing it.
        int addressType = addressTypeByte & 255;
        if (addressType != 1) {
            if (addressType != 3) {
                if (addressType != 4) {
                    throw new IllegalStateException("Invalid SOCKS5 address type");
                }
                // IPv6 bound addresses take 16 bytes. Domain names carry their own one-byte length
                // prefix.
                readLength = 16;
            } else {
                readLength = readFully(bufferedInputStream, 1)[0] & 255;
            }
            addressLength = readLength;
            // Reads and discards the bound address and its 2-byte port, so the next bytes in the
            // stream are tunnelled data.
            readFully(bufferedInputStream, addressLength + 2);
            // A timeout of 0 removes any read timeout, so an idle tunnel does not fail with
            // SocketTimeoutException.
            socket.setSoTimeout(0);
            // Returns the buffered stream because it may already hold bytes past the reply.
            // Reading socket.getInputStream() directly would skip them.
            return bufferedInputStream;
        }
        // IPv4 bound addresses take 4 bytes.
        addressLength = 4;
        readFully(bufferedInputStream, addressLength + 2);
        socket.setSoTimeout(0);
        return bufferedInputStream;
    }
}
