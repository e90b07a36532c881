package app.proxy;

import android.app.NotificationManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ralledex.proxy.RalleDexVpnService;

import java.io.File;
import java.net.ServerSocket;

import org.amnezia.awg.hevtunnel.TProxyService;

import s2.Intrinsics;

/**
 * Starts the native TUN-to-SOCKS5 tunnel. On failure it releases the relay and the config file.
 */
public final class TunnelStarter implements Runnable {

    public final File file;

    public final ParcelFileDescriptor tun;

    public final RalleDexVpnService service;

    public final int startId;

    public TunnelStarter(File file, ParcelFileDescriptor parcelFileDescriptor, RalleDexVpnService ralleDexVpnService, int startId) {
        this.file = file;
        this.tun = parcelFileDescriptor;
        this.service = ralleDexVpnService;
        this.startId = startId;
    }

    @Override
    public final void run() {
        try {
            NotificationManager notificationManager;
            Intrinsics.checkNotNullParameter(this.file, "$file");
            Intrinsics.checkNotNullParameter(this.tun, "$tun");
            Intrinsics.checkNotNullParameter(this.service, "this$0");
            try {
                String absolutePath = this.file.getAbsolutePath();
                int fd = this.tun.getFd();
                TProxyService tProxyService = TProxyService.INSTANCE;
                // Starts the native tunnel with the config file and the TUN descriptor.
                TProxyService.class.getMethod("TProxyStartService", String.class, int.class)
                        .invoke(null, absolutePath, fd);
                RalleDexVpnService.proxyRunning = true;
                Log.i("RalleDexVpnService", "RalleDex TUN-to-SOCKS5 tunnel started");
            } catch (Throwable error) {
                Log.e("RalleDexVpnService", "Unable to start native proxy tunnel", error);
                RalleDexVpnService.proxyRunning = false;
                // Clears the port so nothing keeps pointing at a relay that is being shut down.
                RalleDexVpnService.proxyPort = 0;
                UpstreamProxy relay = this.service.relay;
                if (relay != null) {
                    relay.running = false;
                    ServerSocket listener = relay.serverSocket;
                    if (listener != null) {
                        listener.close();
                    }
                    relay.serverSocket = null;
                    relay.listenPort = 0;
                    // shutdownNow interrupts running relay tasks. Closing the listener first stops
                    // new clients from being accepted.
                    relay.executor.shutdownNow();
                }
                this.service.relay = null;
                File configFile = this.service.configFile;
                if (configFile != null) {
                    configFile.delete();
                }
                this.service.configFile = null;
                // With the kill switch on and a TUN interface still held, the service stays up, is
                // marked connected and running, and notification 7402 is reposted. Otherwise the
                // tunnel is stopped and only this startId is stopped.
                if (!this.service.killSwitch || this.service.tunInterface == null) {
                    this.service.stopTunnel();
                    this.service.stopSelf(this.startId);
                } else {
                    this.service.connected = true;
                    RalleDexVpnService.proxyRunning = true;
                    notificationManager = this.service.getSystemService(NotificationManager.class);
                    notificationManager.notify(7402, this.service.buildNotification(false, true));
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves run unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
