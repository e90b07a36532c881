/*
 * Starts the native tunnel through a reflective static call, passing the config file path and the
 * TUN file descriptor. The outcome is recorded in RalleDexVpnService's static RUNNING and
 * CONNECTED flags. On failure it tears down the service's SOCKS and HTTP relays and its config
 * file. After that it either stops the service or keeps the service up in a blocked state when the
 * kill switch is on and a tunnel object exists.
 */
package channel;

import android.app.NotificationManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.channel.HttpProxy;
import app.channel.SocksProxy;

import com.ralledex.proxy.RalleDexVpnService;

import java.io.File;
import java.net.ServerSocket;

import org.amnezia.awg.hevtunnel.TProxyService;

import util.Objects;

/**
 * Starts the native TUN-to-SOCKS5 tunnel. On success the service runs and either keeps its
 * connected state (resume) or waits for a confirmation until timeoutRunnable fires. On failure it
 * releases the local proxies and the config file.
 */
public final class TunnelStarter implements Runnable {

    public final File file;

    public final ParcelFileDescriptor tun;

    /**
     * True sets CONNECTED immediately. False leaves confirmation to the delayed timeoutRunnable.
     */
    public final boolean keepConnectedState;

    public final RalleDexVpnService service;

    /**
     * Passed to stopSelf(int), which stops the service only when this is its most recent start
     * request.
     */
    public final int startId;

    public TunnelStarter(File file, ParcelFileDescriptor parcelFileDescriptor, boolean keepConnectedState, RalleDexVpnService ralleDexVpnService, int startId) {
        this.file = file;
        this.tun = parcelFileDescriptor;
        this.keepConnectedState = keepConnectedState;
        this.service = ralleDexVpnService;
        this.startId = startId;
    }

    @Override
    public final void run() {
        try {
            Objects.checkParameter(this.file, "$file");
            Objects.checkParameter(this.tun, "$tun");
            Objects.checkParameter(this.service, "this$0");
            try {
                String absolutePath = this.file.getAbsolutePath();
                int fd = this.tun.getFd();
                // Starts the native tunnel with the config file and the TUN descriptor.
                TProxyService.class.getMethod("TProxyStartService", String.class, int.class)
                        .invoke(null, absolutePath, fd);
                // Flags are set only after the native call has returned normally.
                RalleDexVpnService.RUNNING = true;
                Log.i("RalleDexVpnService", "RalleDex TUN-to-SOCKS5 tunnel started");
                if (this.keepConnectedState) {
                    RalleDexVpnService.CONNECTED = true;
                    // Rebuilds the notification from the service's current connectionBlocked
                    // value.
                    this.service.updateNotification(this.service.connectionBlocked);
                } else {
                    // Schedules timeoutRunnable on the service's handler, CONFIRM_TIMEOUT_MILLIS
                    // from now.
                    this.service.timeoutHandler.postDelayed(this.service.timeoutRunnable, RalleDexVpnService.CONFIRM_TIMEOUT_MILLIS);
                }
            } catch (Throwable error) {
                Log.e("RalleDexVpnService", "Unable to start native proxy tunnel", error);
                RalleDexVpnService.RUNNING = false;
                RalleDexVpnService.BROWSER_PROXY_PORT = 0;
                SocksProxy relay = this.service.authSocksProxy;
                if (relay != null) {
                    // running is cleared before the listener is closed. Closing a ServerSocket
                    // makes an accept blocked on it throw.
                    relay.running = false;
                    ServerSocket listener = relay.serverSocket;
                    if (listener != null) {
                        // If close throws, the rest of the cleanup is skipped and the exception
                        // leaves run through the outer catch.
                        listener.close();
                    }
                    relay.serverSocket = null;
                    relay.port = 0;
                    // shutdownNow interrupts running workers and drops tasks that have not
                    // started.
                    relay.executor.shutdownNow();
                }
                this.service.authSocksProxy = null;
                HttpProxy browserRelay = this.service.authHttpProxy;
                if (browserRelay != null) {
                    browserRelay.running = false;
                    ServerSocket listener = browserRelay.serverSocket;
                    if (listener != null) {
                        listener.close();
                    }
                    browserRelay.serverSocket = null;
                    browserRelay.port = 0;
                    browserRelay.executor.shutdownNow();
                }
                this.service.authHttpProxy = null;
                File configFile = this.service.tunnelConfig;
                if (configFile != null) {
                    // The result of delete is ignored, and the field is cleared either way.
                    configFile.delete();
                }
                this.service.tunnelConfig = null;
                // The stop path runs unless the kill switch is set and a tunnel still exists. In
                // that case the service stays marked running and connected, with connectionBlocked
                // set to true.
                if (!this.service.killSwitch || this.service.tunnel == null) {
                    this.service.stopTunnel();
                    this.service.stopSelf(this.startId);
                } else {
                    RalleDexVpnService.CONNECTED = true;
                    RalleDexVpnService.RUNNING = true;
                    this.service.connectionBlocked = true;
                    NotificationManager notificationManager = this.service.getSystemService(NotificationManager.class);
                    // notify replaces any notification already shown under this id with the
                    // blocked-state version.
                    notificationManager.notify(7402, this.service.buildNotification(false, true));
                }
            }
        } catch (Throwable thrown) {
            // Reached only from the parameter checks or from an exception thrown during the
            // cleanup above.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
