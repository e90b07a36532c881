/*
 * Holds the settings and thread pool for a SOCKS front end that, like HttpProxy, reaches targets
 * through a configured remote proxy. It also provides blocking read helpers for parsing SOCKS
 * messages.
 */
package app.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Objects;
import util.Upstream;

public final class SocksProxy {
    public final String remoteHost;
    public final int remotePort;
    public final String remoteProtocol;
    public final String username;
    public final String password;
    public final ExecutorService executor;
    public ServerSocket serverSocket;
    public boolean running;
    public int port;

    public SocksProxy(String remoteHost, int remotePort, String remoteProtocol, String username, String password) {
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
     * Serves one accepted SOCKS5 client without authentication: reads the greeting and a CONNECT
     * request for an IPv4 address, a domain name or an IPv6 address, reaches the target through
     * Upstream.connect and answers success. Then a TunnelTask copies client to upstream while this
     * thread copies upstream to client. Both sockets are closed when that copy ends.
     */
    public final void handleClient(Socket client) {
        Socket upstream = null;
        try {
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            if (readByte(input) != 5) {
                return;
            }
            boolean noAuthentication = false;
            for (byte method : readFully(input, readByte(input))) {
                noAuthentication |= method == 0;
            }
            output.write(new byte[]{5, (byte) (noAuthentication ? 0 : 255)});
            output.flush();
            if (!noAuthentication) {
                return;
            }
            byte[] request = readFully(input, 4);
            if (request[0] != 5 || request[1] != 1) {
                writeReply(output, 7);
                return;
            }
            String host;
            if (request[3] == 1) {
                host = InetAddress.getByAddress(readFully(input, 4)).getHostAddress();
            } else if (request[3] == 3) {
                host = new String(readFully(input, readByte(input)), StandardCharsets.UTF_8);
            } else if (request[3] == 4) {
                host = InetAddress.getByAddress(readFully(input, 16)).getHostAddress();
            } else {
                writeReply(output, 8);
                return;
            }
            byte[] portBytes = readFully(input, 2);
            int targetPort = (portBytes[0] & 255) << 8 | portBytes[1] & 255;
            UpstreamConnection connection;
            try {
                connection = Upstream.connect(remoteHost, remotePort, remoteProtocol, username, password, host, targetPort);
            } catch (Exception failure) {
                writeReply(output, 1);
                return;
            }
            upstream = connection.socket;
            writeReply(output, 0);
            executor.execute(new TunnelTask(this, input, upstream));
            HttpProxy.pipe(connection.input, output);
        } catch (Exception ignored) {
        } finally {
            try {
                if (upstream != null) {
                    upstream.close();
                }
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    // A reply with the given status and an empty IPv4 bound address.
    private static void writeReply(OutputStream output, int status) throws IOException {
        output.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        output.flush();
    }

    /**
     * Returns the next byte as 0..255. End of stream throws IllegalStateException instead of
     * returning -1, so callers need no EOF checks of their own.
     */
    public static int readByte(InputStream input) throws IOException {
        int value = input.read();
        if (value >= 0) {
            return value;
        }
        throw new IllegalStateException("Unexpected SOCKS EOF");
    }

    /**
     * Loops because one read may return fewer bytes than asked. For example, length 4 arriving as
     * 3 bytes then 1 byte returns after two reads, and EOF before 4 bytes throws. Length 0 returns
     * an empty array without reading.
     */
    public static byte[] readFully(InputStream input, int length) throws IOException {
        byte[] buf = new byte[length];
        int offset = 0;
        while (offset < length) {
            int value = input.read(buf, offset, length - offset);
            if (value < 0) {
                throw new IllegalStateException("Unexpected SOCKS EOF");
            }
            offset += value;
        }
        return buf;
    }
}
