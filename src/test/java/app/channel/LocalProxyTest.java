/*
 * Starts the HTTP and SOCKS proxy accept loops on free loopback ports, set up as the service sets
 * them up, each aimed at an in-process fake upstream. Each test writes a raw request with ask,
 * shuts its output and compares everything the proxy sends back. It then polls the targets queue,
 * which the fake fills with the CONNECT target it saw. Every listener, executor and
 * default-context change is registered in stops and undone in stop after each test. The TLS
 * context exists only for the https cases, where it serves as both the fake's key and the client's
 * trust.
 */
package app.channel;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The local proxies, HttpProxy and SocksProxy, run as the service runs them, against upstream fakes
 * on loopback. After its handshake each fake plays the target too: it answers a request head with a
 * 200 whose body is that head, and it records the target it was asked to CONNECT to.
 */
public class LocalProxyTest {
    private static final String LO = "127.0.0.1";
    /**
     * This is the answer expected whenever the proxy cannot reach its target through the upstream.
     */
    private static final String BAD = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n";
    /**
     * The fake upstream echoes this head back as a 200 body.
     */
    private static final String PING = "PING /t HTTP/1.1\r\nHost: t\r\n\r\n";

    /**
     * A single limit covers the whole test, including the keytool run and every socket wait.
     */
    @Rule public Timeout timeout = Timeout.seconds(90);
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are closed in insertion order by stop: listeners, executor shutdowns, and the restore
     * of the default SSL context.
     */
    private final List<AutoCloseable> stops = new ArrayList<>();
    /**
     * Fake threads add targets here, ask clears the queue before each request, and target polls
     * it.
     */
    private final BlockingQueue<String> targets = new LinkedBlockingQueue<>();
    /**
     * This is set only by the test with TLS upstreams; upstream("https") needs it to be non-null.
     */
    private SSLContext tls;

    @After
    public void stop() {
        // Close failures are ignored so that every later closer still runs.
        for (AutoCloseable c : stops) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Test
    public void httpProxyTunnelsConnectAndForwardsRewrittenRequest() throws Exception {
        int px = http("http", upstream("http", null, null, false), null, null);
        // The client writes the CONNECT and PING before reading anything, so the tunnel reply and
        // the echoed PING come back on one connection.
        assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n" + ok(PING),
                ask(px, "CONNECT example.com:443 HTTP/1.1\r\nHost: example.com:443\r\n\r\n" + PING));
        assertEquals("example.com:443", target());
        // Absolute form becomes origin form; the headers meant for this proxy stay behind.
        assertEquals(ok("GET /p?q=1 HTTP/1.1\r\nHost: example.com:8080\r\nAccept: */*\r\n\r\n"),
                ask(px, "GET http://example.com:8080/p?q=1 HTTP/1.1\r\nHost: example.com:8080\r\n"
                        + "Proxy-Connection: keep-alive\r\nProxy-Authorization: Basic eDp5\r\nAccept: */*\r\n\r\n"));
        assertEquals("example.com:8080", target());
    }

    @Test
    public void socksProxyConnectsThroughHttpUpstream() throws Exception {
        // The SOCKS proxy is always aimed at an HTTP upstream, so its tunnels travel as CONNECT
        // requests.
        int px = socks(upstream("http", null, null, false));
        // The address type is domain, with a length-prefixed "example.com"; socksAsk adds port 80.
        assertEquals(ok(PING), socksAsk(px, "\3\13example.com"));
        assertEquals("example.com:80", target());
    }

    @Test
    public void socksProxyTakesIpv4AndIpv6Addresses() throws Exception {
        int px = socks(upstream("http", null, null, false));
        assertEquals(ok(PING), socksAsk(px, "\1\177\0\0\1"));
        assertEquals("127.0.0.1:80", target());
        // The IPv6 address is 15 zero bytes and then 1. The recorded target is bracketed because
        // the host contains colons.
        assertEquals(ok(PING), socksAsk(px, "\4" + "\0".repeat(15) + "\1"));
        assertEquals("[0:0:0:0:0:0:0:1]:80", target());
    }

    @Test
    public void everyUpstreamProtocolCarriesTheTunnel() throws Exception {
        // The default context is replaced for this test only. The old one is captured and its
        // restore registered before the swap, so stop puts it back.
        tls = tlsContext();
        SSLContext previous = SSLContext.getDefault();
        stops.add(() -> SSLContext.setDefault(previous));
        SSLContext.setDefault(tls);
        // The password "pa:ss" holds a colon, which the SOCKS fake reads by length and the HTTP
        // fake compares as the same Basic string. The https proxies are tried both with and
        // without credentials.
        int[] proxies = {
            http("socks5", upstream("socks5", "user", "pa:ss", false), "user", "pa:ss"),
            http("http", upstream("http", "user", "pa:ss", false), "user", "pa:ss"),
            http("https", upstream("https", null, null, false), null, null),
            http("https", upstream("https", "u", "p", false), "u", "p")};
        for (int px : proxies) {
            assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n" + ok(PING),
                    ask(px, "CONNECT example.com:443 HTTP/1.1\r\n\r\n" + PING));
            assertEquals("example.com:443", target());
        }
    }

    @Test
    public void upstreamRefusalIsBadGateway() throws Exception {
        // The cases are a SOCKS wrong password, an HTTP wrong password, missing HTTP credentials
        // and an upstream that answers 403. Each must become a 502, for a CONNECT and for an
        // absolute-form GET alike.
        int[] proxies = {
            http("socks5", upstream("socks5", "user", "pass", false), "user", "wrong"),
            http("http", upstream("http", "user", "pass", false), "user", "wrong"),
            http("http", upstream("http", "user", "pass", false), null, null),
            http("http", upstream("http", null, null, true), null, null)};
        for (int px : proxies) {
            assertEquals(BAD, ask(px, "CONNECT example.com:443 HTTP/1.1\r\n\r\n"));
            assertEquals(BAD, ask(px, "GET http://example.com/ HTTP/1.1\r\n\r\n"));
        }
    }

    @Test
    public void connectAuthorityIsParsedIncludingBracketedIpv6() throws Exception {
        int px = http("http", upstream("http", null, null, false), null, null);
        assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n" + ok(PING),
                ask(px, "CONNECT [::1]:8443 HTTP/1.1\r\n\r\n" + PING));
        // The bracketed IPv6 authority reaches the upstream unchanged.
        assertEquals("[::1]:8443", target());
        // The cases are a missing port, an empty port, a non-numeric port, port 0, port 65536 and
        // a bracket with no colon before the port. Each must get the 502 reply rather than a 400.
        for (String bad : new String[] {"example.com", "example.com:", "example.com:x", "example.com:0",
                "example.com:65536", "[::1]8443"}) {
            assertEquals(bad, BAD, ask(px, "CONNECT " + bad + " HTTP/1.1\r\n\r\n"));
        }
    }

    @Test
    public void originFormTakesTargetFromHostHeader() throws Exception {
        int px = http("http", upstream("http", null, null, false), null, null);
        // A Host with no port defaults to 80, and a bracketed IPv6 host keeps its brackets.
        String[][] cases = {{"example.com:8080", "example.com:8080"}, {"example.com", "example.com:80"},
            {"[::1]:8080", "[::1]:8080"}};
        for (String[] c : cases) {
            String head = "GET /a?b HTTP/1.1\r\nHost: " + c[0] + "\r\n\r\n";
            assertEquals(ok(head), ask(px, head));
            assertEquals(c[1], target());
        }
        // A relative request with no Host header has no target, so it gets the 502 reply.
        assertEquals(BAD, ask(px, "GET /a HTTP/1.1\r\nAccept: */*\r\n\r\n"));
    }

    @Test
    public void malformedHeadIsAnsweredAndProxyKeepsServing() throws Exception {
        int px = http("http", upstream("http", null, null, false), null, null);
        String bad = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n";
        // A request line with an extra token, or with no version, gets a 400 instead.
        assertEquals(bad, ask(px, "GET / HTTP/1.1 extra\r\nHost: a\r\n\r\n"));
        assertEquals(bad, ask(px, "GET /\r\nHost: a\r\n\r\n"));
        // A head cut off before its blank line (the client shuts its output).
        assertEquals(BAD, ask(px, "GET http://example.com/ HTTP/1.1\r\nHost: example.com\r\n"));
        // The proxy still answers normally after the malformed requests above.
        assertEquals(ok("GET / HTTP/1.1\r\n\r\n"), ask(px, "GET http://example.com/ HTTP/1.1\r\n\r\n"));
    }

    // ---- the proxies, started as the service starts them ----

    private int http(String protocol, int upstreamPort, String user, String pass) throws IOException {
        // The fields are set directly, as the service would set them. Port 0 picks a free port,
        // and running must be true for the accept loop to serve.
        HttpProxy p = new HttpProxy(LO, upstreamPort, protocol, user, pass);
        p.serverSocket = new ServerSocket(0, 50, InetAddress.getByName(LO));
        p.port = p.serverSocket.getLocalPort();
        p.running = true;
        return run(p.serverSocket, p.executor, new ServiceTask(2, p));
    }

    private int socks(int upstreamPort) throws IOException {
        SocksProxy p = new SocksProxy(LO, upstreamPort, "http", null, null);
        p.serverSocket = new ServerSocket(0, 50, InetAddress.getByName(LO));
        p.port = p.serverSocket.getLocalPort();
        p.running = true;
        return run(p.serverSocket, p.executor, new ServiceTask(3, p));
    }

    /**
     * The accept loop runs on the proxy's own executor. The listener and executor shutdown are
     * registered so that stop ends the loop.
     */
    private int run(ServerSocket server, ExecutorService executor, Runnable acceptLoop) {
        executor.execute(acceptLoop);
        stops.add(server);
        stops.add(executor::shutdownNow);
        return server.getLocalPort();
    }

    /** Sends text (one byte per char), shuts the output and returns all the proxy answers. */
    private String ask(int port, String send) throws IOException {
        // Clearing here means target only sees targets caused by this request.
        targets.clear();
        try (Socket s = new Socket(LO, port)) {
            // A five-second read limit fails a stuck exchange long before the 90-second rule.
            s.setSoTimeout(5000);
            s.getOutputStream().write(send.getBytes(ISO_8859_1));
            // Shutting the output marks the end of the request, and readAllBytes returns only once
            // the proxy closes its side.
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    /** SOCKS5 without auth: CONNECT to the given address type + address, port 80, then PING. */
    private String socksAsk(int port, String address) throws IOException {
        // The request is a SOCKS5 greeting offering only no-auth, then a CONNECT for the given
        // address and port 80, then PING, all sent at once. The expected prefix is the method
        // reply followed by a success reply with an all-zero IPv4 bind address.
        String answer = ask(port, "\5\1\0\5\1\0" + address + "\0P" + PING);
        String success = "\5\0\5\0\0\1\0\0\0\0\0\0";
        assertTrue(answer.startsWith(success));
        return answer.substring(success.length());
    }

    private String target() throws InterruptedException {
        // This gives null after five seconds if the fake recorded nothing, which then fails the
        // equality check.
        return targets.poll(5, SECONDS);
    }

    private static String ok(String body) {
        // Content-Length equals body.length() because each char is one ISO_8859_1 byte.
        return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    // ---- upstream fakes ----

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Exceptions are swallowed so that fake threads end quietly on EOF or a closed socket. Daemon
     * threads never keep the JVM alive.
     */
    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** kind socks5, http or https; user null: no auth asked; refuse: CONNECT answered 403. */
    private int upstream(String kind, String user, String pass, boolean refuse) throws IOException {
        InetAddress lo = InetAddress.getByName(LO);
        // The https fake is a TLS listener from the test context, so it presents the keytool
        // certificate.
        ServerSocket server = kind.equals("https")
                ? tls.getServerSocketFactory().createServerSocket(0, 50, lo) : new ServerSocket(0, 50, lo);
        stops.add(server);
        daemon(() -> {
            // The loop ends when stop closes the listener and accept throws.
            while (true) {
                Socket s = server.accept();
                daemon(() -> serve(s, kind, user, pass, refuse));
            }
        });
        return server.getLocalPort();
    }

    private void serve(Socket s, String kind, String user, String pass, boolean refuse) throws IOException {
        try (s) {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (kind.equals("socks5")) {
                DataInputStream d = new DataInputStream(in);
                // The second greeting byte is the method count. The fake picks username/password
                // (method 2) if offered and answers 255 otherwise.
                byte[] greeting = d.readNBytes(2);
                boolean method2 = new String(d.readNBytes(greeting[1]), ISO_8859_1).contains("\2");
                out.write(new byte[] {5, (byte) (method2 ? 2 : 255)});
                // This skips the subnegotiation version byte; the username and password follow,
                // each prefixed with its length.
                d.readByte();
                String u = new String(d.readNBytes(d.readUnsignedByte()), ISO_8859_1);
                String p = new String(d.readNBytes(d.readUnsignedByte()), ISO_8859_1);
                boolean good = u.equals(user) && p.equals(pass);
                // Status 0 accepts the credentials and any other status rejects them; on rejection
                // the fake closes at once.
                out.write(new byte[] {1, (byte) (good ? 0 : 1)});
                // Only a SOCKS5 CONNECT with a domain-name address is accepted, so any other
                // request ends the connection.
                if (!good || d.readInt() != 0x05010003) {
                    return;
                }
                String host = new String(d.readNBytes(d.readUnsignedByte()), ISO_8859_1);
                // The port is read as a big-endian unsigned short, so 443 is recorded as
                // "example.com:443".
                targets.add(host + ":" + d.readUnsignedShort());
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            } else {
                // The Proxy-Authorization check below matches a whole header line exactly.
                List<String> head = Arrays.asList(head(in).split("\r\n"));
                String auth = user == null ? null : "Proxy-Authorization: Basic "
                        + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(ISO_8859_1));
                // A refusal wins over correct credentials, and with no user configured any request
                // passes.
                boolean good = !refuse && (auth == null || head.contains(auth));
                out.write(("HTTP/1.1 " + (refuse ? "403 Forbidden" : good ? "200 Connection established"
                        : "407 Proxy Authentication Required") + "\r\n\r\n").getBytes(ISO_8859_1));
                // A head that is not a CONNECT gets only the status line, so a forwarded request
                // is echoed only when the proxy tunnels it through CONNECT.
                if (!good || !head.get(0).startsWith("CONNECT ")) {
                    return;
                }
                // The second token of the request line, the authority, is recorded as the target.
                targets.add(head.get(0).split(" ")[1]);
            }
            // The first head sent through the tunnel becomes the body of the 200 answer.
            String request = head(in);
            out.write(ok(request).getBytes(ISO_8859_1));
        }
    }

    /**
     * It reads one byte at a time up to the blank line, so nothing after the head is consumed. An
     * EOF before that ends the fake thread.
     */
    private static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (b.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            b.append((char) c);
        }
        return b.toString();
    }

    /** A key pair made now by the JDK's keytool, for 127.0.0.1, trusted by the same context. */
    private SSLContext tlsContext() throws Exception {
        File store = new File(tmp.getRoot(), "k.p12");
        char[] secret = "secret".toCharArray();
        // The certificate carries an IP SAN for loopback because the HTTPS endpoint check in
        // Upstream compares it with the connected host.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "k", "-dname", "CN=t", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // The output is drained so that keytool cannot block on a full pipe before waitFor.
        keytool.getInputStream().readAllBytes();
        assertTrue(keytool.waitFor(60, SECONDS));
        assertEquals(0, keytool.exitValue());
        KeyStore keys = KeyStore.getInstance(store, secret);
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, secret);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the self-signed certificate is trusted
        // by both ends.
        tm.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return context;
    }
}
