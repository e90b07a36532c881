/*
 * Holds the settings and thread pool for a SOCKS front end that, like HttpProxy, reaches targets
 * through a configured remote proxy. It also provides blocking read helpers for parsing SOCKS
 * messages.
 */
package app.channel;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Objects;

public final class SocksProxy {
    public final String remoteHost;
    public final int remotePort;
    public final String remoteProtocol;
    public final String username;
    public final String password;
    public final ExecutorService executor;
    public ServerSocket serverSocket;
    public boolean running;
    public int counter;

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
     * Returns the next byte as 0..255. End of stream throws IllegalStateException instead of
     * returning -1, so callers need no EOF checks of their own.
     */
    public static int readByte(InputStream input) throws IOException {
        int value = input.read();
        if (value >= 0) {
            return value;
        }
        throw new IllegalStateException("Unexpected SOCKS EOF".toString());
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
                throw new IllegalStateException("Unexpected SOCKS EOF".toString());
            }
            offset += value;
        }
        return buf;
    }
}
