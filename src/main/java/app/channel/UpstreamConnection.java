/*
 * A connection to a target through the remote proxy: the socket to write to and the stream to
 * read the target's bytes from, which may already hold bytes read past the proxy's reply.
 */
package app.channel;

import java.io.InputStream;
import java.net.Socket;

public final class UpstreamConnection {
    public final Socket socket;
    public final InputStream input;

    public UpstreamConnection(Socket socket, InputStream input) {
        this.socket = socket;
        this.input = input;
    }
}
