/*
 * Stand-in for the native TUN-to-SOCKS5 engine (the hev-socks5-tunnel library's Kotlin object).
 * The engine itself is not rebuilt: starting reads the config file it is given and keeps it with
 * the TUN descriptor as the running state; stopping clears that state.
 */
package org.amnezia.awg.hevtunnel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class TProxyService {
    /**
     * The config the engine runs with, or null while stopped.
     */
    public static volatile String config;
    public static volatile int tunFd = -1;

    public static void TProxyStartService(String configPath, int fd) throws IOException {
        if (fd < 0) {
            throw new IOException("Invalid TUN descriptor " + fd);
        }
        config = new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8);
        tunFd = fd;
    }

    public static void TProxyStopService() {
        config = null;
        tunFd = -1;
    }
}
