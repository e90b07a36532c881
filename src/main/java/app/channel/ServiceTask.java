/*
 * One Runnable for the VPN service's background jobs, chosen by kind: 2 runs the local HTTP
 * proxy's accept loop, 3 the local SOCKS proxy's, and 4 is the connection-confirmation timeout.
 */
package app.channel;

import com.ralledex.proxy.RalleDexVpnService;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object owner;

    public ServiceTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                HttpProxy httpProxy = (HttpProxy) owner;
                acceptClients(httpProxy.serverSocket, httpProxy.executor, httpProxy::handleClient);
                return;
            case 3:
                SocksProxy socksProxy = (SocksProxy) owner;
                acceptClients(socksProxy.serverSocket, socksProxy.executor, socksProxy::handleClient);
                return;
            default:
                // No confirmation came in time. With the kill switch on and the TUN interface
                // still held, traffic stays captured and the connection is shown as blocked;
                // otherwise the tunnel and the service stop.
                RalleDexVpnService service = (RalleDexVpnService) owner;
                if (service.killSwitch && service.tunnel != null) {
                    service.connectionBlocked = true;
                    service.updateNotification(true);
                } else {
                    service.stopTunnel();
                    service.stopSelf();
                }
        }
    }

    /**
     * Hands each accepted client to handler on the executor until the server socket is closed or
     * the executor is shut down.
     */
    private static void acceptClients(ServerSocket server, Executor executor, Consumer<Socket> handler) {
        try {
            while (true) {
                Socket client = server.accept();
                executor.execute(() -> handler.accept(client));
            }
        } catch (Exception stopped) {
            // The proxy was stopped.
        }
    }
}
