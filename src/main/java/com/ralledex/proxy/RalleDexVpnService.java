/*
 * Runs the device-wide VPN by dispatching each start intent on its action: connect, pause, resume,
 * confirm, update settings or disconnect. Connect and resume go through startTunnel. It records
 * the connection fields and their static mirrors, goes foreground, builds the TUN interface and
 * starts loopback proxies. It then writes a config file for the native tunnel and hands the rest
 * of start-up to a single-thread executor. stopTunnel undoes all of this in a fixed order, and it
 * runs before every fresh start and on pause, disconnect, unknown actions, revoke and destroy. The
 * static volatile fields let other code read running, paused and connected state and the current
 * location without binding to the service.
 */
package com.ralledex.proxy;

import channel.CallbackExecutor;
import app.channel.HttpProxy;
import app.channel.NotificationHelper;
import app.channel.ResumeRunnable;
import app.channel.ServiceTask;
import app.channel.SocksProxy;
import channel.TunnelStarter;

import async.PendingResult;

import browser.BrowserProxyManager;

import config.HevConfig;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import collections.ListUtils;

import features.PlatformGuard;

import org.amnezia.awg.hevtunnel.TProxyService;

import proxycontrol.ProxyControllerHolder;

import support.MapUtils;

import text.Strings;

import util.Objects;

public final class RalleDexVpnService extends VpnService {
    private static final String ACTION_CONNECT = "com.ralledex.app.CONNECT";
    private static final String ACTION_UPDATE_SETTINGS = "com.ralledex.app.UPDATE_SETTINGS";
    private static final String ACTION_DISCONNECT = "com.ralledex.app.DISCONNECT";
    private static final String ACTION_PAUSE = "com.ralledex.app.PAUSE";
    private static final String ACTION_RESUME = "com.ralledex.app.RESUME";
    private static final String ACTION_CONFIRM = "com.ralledex.app.CONFIRM_CONNECTION";
    private static final String TAG = "RalleDexVpnService";
    /**
     * Runs TunnelStarter tasks one at a time in submission order. It is shut down only in
     * onDestroy, so it survives any number of pause and resume cycles.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper. In this class timeoutRunnable is only ever removed from it: on
     * confirmation and at the start of stopTunnel.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public final CallbackExecutor mainCallbacks = new CallbackExecutor(this);
    /**
     * Non-null from a successful establish until stopTunnel. Together with RUNNING it decides
     * whether pause and stop have anything to tear down.
     */
    public ParcelFileDescriptor tunnel;
    public File tunnelConfig;
    public HttpProxy authHttpProxy;
    public SocksProxy authSocksProxy;

    /**
     * The current* fields keep the last connection parameters so RESUME can rebuild the tunnel
     * without the original intent. Only clearConnectionState wipes them.
     */
    public String currentHost;
    public int currentPort;
    public String currentUsername;
    public String currentPassword;
    public String currentProtocol = "socks5";

    public String currentCountry;
    public String currentCountryCode;
    public String currentState;
    public String currentCity;
    public String currentZip;
    public String currentConnectionType;
    public String currentProfileId;
    public int currentSessionId;
    public boolean splitTunneling;
    /**
     * Starts empty and reverts to empty when an update-settings intent carries no package list.
     */
    public List<String> excludedPackages = Collections.emptyList();
    public boolean killSwitch;
    public boolean connectionBlocked;
    /**
     * Captured when pausing and passed to startTunnel on resume as keepConnectedState.
     */
    public boolean wasConnected;
    
    public static volatile boolean RUNNING = false;
    public static volatile boolean IS_PAUSED = false;
    public static volatile boolean CONNECTED = false;
    public static volatile int BROWSER_PROXY_PORT = 0;
    public static volatile String CUR_CONN_TYPE = null;
    public static volatile String CUR_CONN_PROF_ID = null;
    public static volatile int CUR_CONN_SESSION_ID = 0;
    public static volatile String CUR_CONN_CODE = null;
    public static volatile String CUR_CONN_COUNTRY = null;
    public static volatile String CUR_CONN_STATE = null;
    public static volatile String CUR_CONN_CITY = null;
    public static volatile String CUR_CONN_ZIP = null;
    public static volatile String CUR_CONN_PROTOCOL = null;
    /**
     * Wall-clock milliseconds when the connection began. Zero means unset.
     */
    public static volatile long CUR_CONN_START_TIME = 0L;

    /**
     * How long a started tunnel waits for CONFIRM_CONNECTION before timeoutRunnable fires.
     */
    public static final long CONFIRM_TIMEOUT_MILLIS = 30000L;

    public final ServiceTask timeoutRunnable = new ServiceTask(4, this);

    /**
     * Resets both the instance fields and their static mirrors. Because currentHost becomes null,
     * a later RESUME does nothing until a new CONNECT arrives. It leaves the tunnel, RUNNING and
     * CONNECTED alone, so callers run stopTunnel first.
     */
    public final void clearConnectionState() {
        this.currentHost = null;
        this.currentPort = 0;
        this.currentUsername = null;
        this.currentPassword = null;
        this.currentProtocol = "socks5";
        this.currentCountry = null;
        this.currentCountryCode = null;
        this.currentState = null;
        this.currentCity = null;
        this.currentZip = null;
        this.currentConnectionType = null;
        this.currentProfileId = null;
        this.currentSessionId = 0;
        
        CUR_CONN_TYPE = null;
        CUR_CONN_PROF_ID = null;
        CUR_CONN_SESSION_ID = 0;
        CUR_CONN_CODE = null;
        CUR_CONN_COUNTRY = null;
        CUR_CONN_STATE = null;
        CUR_CONN_CITY = null;
        CUR_CONN_ZIP = null;
        CUR_CONN_PROTOCOL = null;
        CUR_CONN_START_TIME = 0L;
        
        this.wasConnected = false;
        IS_PAUSED = false;
    }

    /**
     * Notification channels exist only on API 26 and later. This runs before every startForeground
     * so the channel is present when the notification is posted.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(NotificationHelper.createVpnChannel(getString(R.string.app_name)));
        }
    }

    /**
     * Builds the foreground notification. The location part is made from city, state and country
     * in that order, dropping nulls and blank entries, then joining the rest with ", ".
     * For example, city "Austin", state null and country "US" give "Austin, US". The status text
     * follows the precedence blocked, then paused, then connected, then connecting.
     */
    public final Notification buildNotification(boolean isPaused, boolean isBlocked) {
        String[] locationParts = {currentCity, currentState, currentCountry};
        ArrayList<String> list = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            String part = locationParts[index];
            if (part != null) {
                list.add(part);
            }
        }
        ArrayList<String> filteredList = new ArrayList<>();
        for (String location : list) {
            if (!Strings.isBlank(location)) {
                filteredList.add(location);
            }
        }
        String locStr = String.join(", ", filteredList);
        if (Strings.isBlank(locStr)) {
            locStr = "Selected location";
        }
        // The time of day shown while connected is when this notification was built, not when the
        // connection started.
        String clockTime = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date());
        String contentText;
        if (isBlocked) {
            contentText = "Connection blocked \u00b7 ".concat(locStr);
        } else if (isPaused) {
            contentText = "Paused \u00b7 ".concat(locStr);
        } else if (CONNECTED) {
            contentText = "Connected \u00b7 " + locStr + " \u00b7 " + clockTime;
        } else {
            contentText = "Connecting \u00b7 ".concat(locStr);
        }

        Intent intentResume = new Intent(this, RalleDexVpnService.class);
        // A single action button toggles: it sends RESUME while paused and PAUSE otherwise.
        intentResume.setAction(isPaused ? ACTION_RESUME : ACTION_PAUSE);

        Intent intentAction = new Intent(this, RalleDexVpnService.class);
        intentAction.setAction(ACTION_DISCONNECT);

        // Each action has its own request code, so FLAG_UPDATE_CURRENT refreshes that action's
        // PendingIntent on every rebuild instead of creating duplicates.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent piResume = PendingIntent.getService(this, 7404, intentResume, flags);
        PendingIntent piDisconnect = PendingIntent.getService(this, 7405, intentAction, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.vpnNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        int pauseIcon = isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
        String pauseText = isPaused ? "Resume" : "Pause";

        return builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .addAction(new Notification.Action.Builder(pauseIcon, pauseText, piResume).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", piDisconnect).build())
                .build();
    }

    /**
     * Always renders the not-paused variant. It posts under the same id as startForeground, so it
     * replaces the foreground notification in place.
     */
    public final void updateNotification(boolean isBlocked) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        Notification notification = buildNotification(false, isBlocked);
        nm.notify(7402, notification);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The action is null when the system restarts a sticky service without an intent.
        String action = intent != null ? intent.getAction() : null;
        if (Objects.areEqual(action, ACTION_UPDATE_SETTINGS)) {
            // Only stores the new settings. The running tunnel is not rebuilt; startTunnel applies
            // these fields the next time it runs, for example on RESUME.
            splitTunneling = intent != null ? intent.getBooleanExtra("splitTunneling", false) : false;
            killSwitch = intent != null ? intent.getBooleanExtra("killSwitch", false) : false;
            List<String> packages = intent != null ? intent.getStringArrayListExtra("excludedPackages") : null;
            excludedPackages = packages != null ? packages : Collections.<String>emptyList();

            // The notification is refreshed here only when the connection is blocked and the kill
            // switch is now on.
            if (connectionBlocked && killSwitch) {
                updateNotification(true);
            }
            return Service.START_STICKY;
        }
        if (Objects.areEqual(action, ACTION_DISCONNECT)) {
            CallbackExecutor callbackExecutor = this.mainCallbacks;
            PendingResult callback = ignored -> {
            };
            // Clearing this first means no later startTunnel reapplies the browser proxy override.
            // The callback receives TRUE when the PROXY_OVERRIDE check fails and FALSE if clearing
            // the override throws.
            BrowserProxyManager.active = false;
            if (!MapUtils.isFeatureSupported("PROXY_OVERRIDE")) {
                callback.resume(Boolean.TRUE);
            } else {
                try {
                    ProxyControllerHolder controller = ProxyControllerHolder.getInstance();
                    ResumeRunnable listener = new ResumeRunnable(0, callback);
                    if (!PlatformGuard.proxyOverrideFeature.isSupportedByWebView()) {
                        throw PlatformGuard.unsupportedException();
                    }
                    controller.getBoundaryInterface().clearProxyOverride(listener, callbackExecutor);
                } catch (Throwable th) {
                    callback.resume(Boolean.FALSE);
                }
            }
            // Stopping before clearing ensures the proxies and interface are released. Clearing
            // afterwards stops a stray RESUME from reconnecting.
            stopTunnel();
            clearConnectionState();
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        if (Objects.areEqual(action, ACTION_CONFIRM)) {
            // A confirmation counts only while running and not paused, so a late confirm after a
            // pause is ignored. It also cancels the pending timeout.
            if (RUNNING && !IS_PAUSED) {
                CONNECTED = true;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                updateNotification(this.connectionBlocked);
            }
            return Service.START_STICKY;
        }
        if (Objects.areEqual(action, ACTION_PAUSE)) {
            // stopTunnel forces CONNECTED to false, so the previous value is saved and restored to
            // keep showing it while paused. The connection fields are kept for RESUME.
            // startForeground is called again because stopTunnel removed the notification, and
            // this posts the Resume variant.
            if (RUNNING || tunnel != null) {
                wasConnected = CONNECTED;
                stopTunnel();
                IS_PAUSED = true;
                CONNECTED = wasConnected;
                createNotificationChannel();
                startForeground(7402, buildNotification(true, this.connectionBlocked));
            }
            return Service.START_NOT_STICKY;
        }
        if (Objects.areEqual(action, ACTION_RESUME)) {
            String savedHost = currentHost;
            // Resume needs a saved host, username and password and a port from 1 to 65535. If any
            // is missing, for example after a disconnect cleared them, it quietly does nothing.
            if (savedHost != null) {
                String savedUsername = currentUsername;
                if (savedUsername != null) {
                    String savedPassword = currentPassword;
                    if (savedPassword != null) {
                        int port = currentPort;
                        if (1 <= port && port < 65536) {
                            // A resume while the tunnel still runs, such as a repeated tap,
                            // releases the running tunnel before starting it again.
                            if (RUNNING || tunnel != null) {
                                stopTunnel();
                            }
                            startTunnel(savedHost, port, currentProtocol, savedUsername, savedPassword, currentCountry,
                                  currentCountryCode, currentState, currentCity,
                                  currentZip, currentConnectionType, currentProfileId,
                                  currentSessionId, splitTunneling, killSwitch,
                                  excludedPackages, startId, wasConnected);
                        }
                    }
                }
            }
            return Service.START_NOT_STICKY;
        }
        // Any action not handled above stops the tunnel and the service.
        if (!Objects.areEqual(action, ACTION_CONNECT)) {
            stopTunnel();
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        String host = intent.getStringExtra("host");
        int port = intent.getIntExtra("port", 0);
        String protocol = intent.getStringExtra("protocol");
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");
        String country = intent.getStringExtra("country");
        String code = intent.getStringExtra("countryCode");
        String st = intent.getStringExtra("state");
        String ct = intent.getStringExtra("city");
        String zp = intent.getStringExtra("zip");

        String type = intent.getStringExtra("connectionType");
        String profileId = intent.getStringExtra("profileId");
        int sessionId = intent.getIntExtra("sessionId", 0);
        boolean split = intent.getBooleanExtra("splitTunneling", false);
        boolean kill = intent.getBooleanExtra("killSwitch", false);
        List<String> packages = intent.getStringArrayListExtra("excludedPackages");
        // A missing package list becomes an empty list so split tunneling has something to
        // iterate.
        if (packages == null) {
            packages = new ArrayList<>();
        }

        // Rejects a missing host, a blank host, a port outside 1 to 65535 and a protocol
        // outside the three supported names. For example, an intent with no port extra reads 0 and
        // is refused.
        if ((host == null || Strings.isBlank(host)) || 1 > port || port >= 65536 || !ListUtils.listOf(new String[]{"socks5", "http", "https"}).contains(protocol)) {
            Log.w(TAG, "Refusing invalid tunnel configuration");
            stopTunnel();
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        // The old tunnel is stopped and its state wiped before the new one starts. Returning
        // START_REDELIVER_INTENT makes the system redeliver this connect intent if the process is
        // killed.
        stopTunnel();
        clearConnectionState();
        startTunnel(host, port, protocol != null ? protocol : "socks5",
              username != null ? username : "",
              password != null ? password : "",
              country, code, st, ct, zp, type, profileId, sessionId,
              split, kill, packages, startId, false);
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * keepConnectedState is true only on the resume path. Every failure inside is caught, rolled
     * back through stopTunnel and ends the service, so callers never see an exception.
     */
    public final void startTunnel(String host, int port, String protocol, String username, String password,
                         String country, String code, String st, String ct, String zp,
                         String type, String profileId, int sessionId,
                         boolean split, boolean kill, List<String> packages,
                         int startId, boolean keepConnectedState) {
        // These values are what the native tunnel config receives. They differ from the upstream
        // values only for non-SOCKS protocols.
        String localHost = host;
        int localPort = port;
        String localUsername = username;
        String localPassword = password;

        try {
            this.currentHost = host;
            this.currentPort = port;
            this.currentUsername = username;
            this.currentPassword = password;
            this.currentProtocol = protocol;
            this.currentCountry = country;
            this.currentCountryCode = code;
            this.currentState = st;
            this.currentCity = ct;
            this.currentZip = zp;
            this.currentConnectionType = type;
            this.currentProfileId = profileId;
            this.currentSessionId = sessionId;

            CUR_CONN_TYPE = type;
            CUR_CONN_PROF_ID = profileId;
            CUR_CONN_SESSION_ID = sessionId;
            CUR_CONN_CODE = code;
            CUR_CONN_COUNTRY = country;
            CUR_CONN_STATE = st;
            CUR_CONN_CITY = ct;
            CUR_CONN_ZIP = zp;
            CUR_CONN_PROTOCOL = protocol;

            // A resumed session keeps its original start time if one is set, so elapsed time
            // continues across a pause. A fresh connect always restarts the clock.
            if (!keepConnectedState || CUR_CONN_START_TIME <= 0L) {
                CUR_CONN_START_TIME = System.currentTimeMillis();
            }

            this.splitTunneling = split;
            this.killSwitch = kill;
            this.excludedPackages = packages;
            this.connectionBlocked = false;
            IS_PAUSED = false;
            // CONNECTED stays false until a CONFIRM_CONNECTION action arrives.
            CONNECTED = false;
            createNotificationChannel();
            startForeground(7402, buildNotification(false, this.connectionBlocked));

            // Routes all IPv4 traffic into the TUN interface, with a DNS server inside the
            // interface's own address range. The descriptor is non-blocking with an MTU of 1500.
            VpnService.Builder builder = new VpnService.Builder()
                    .setBlocking(false)
                    .setMtu(1500)
                    .setSession(getString(R.string.app_name))
                    .addAddress("198.18.0.1", 15)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("198.18.0.2");

            // The app's own package is always excluded so its proxy sockets to the upstream bypass
            // the VPN instead of looping back into it. The set removes duplicates from the split
            // list and keeps its order.
            Set<String> disallowed = new LinkedHashSet<>();
            disallowed.add(getPackageName());
            if (split) {
                disallowed.addAll(packages);
            }
            
            for (String pkg : disallowed) {
                try {
                    // A package that cannot be excluded, for example one no longer installed, is
                    // logged and skipped instead of aborting the whole connection.
                    builder.addDisallowedApplication(pkg);
                } catch (Exception e) {
                    Log.w(TAG, "Skipping unavailable split-tunnel app " + pkg, e);
                }
            }

            // establish returns null when the app is not prepared as the VPN or has lost that
            // permission, and this is turned into a failure for the catch below.
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null) {
                throw new IllegalStateException("Android did not provide a TUN interface");
            }
            this.tunnel = descriptor;

            // Non-SOCKS upstreams are reached through a local SOCKS server
            boolean isSocks = Objects.areEqual(protocol, "socks5");
            if (!isSocks) {
                SocksProxy socksProxy = new SocksProxy(host, port, protocol, username, password);
                // Port 0 lets the OS pick a free loopback port, read back on the next line. The
                // native tunnel then talks to an unauthenticated local SOCKS endpoint that
                // forwards to the HTTP or HTTPS upstream.
                socksProxy.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                socksProxy.port = socksProxy.serverSocket.getLocalPort();
                socksProxy.running = true;

                socksProxy.executor.execute(new ServiceTask(3, socksProxy));
                
                this.authSocksProxy = socksProxy;
                localHost = "127.0.0.1";
                localPort = socksProxy.port;
                localUsername = "";
                localPassword = "";
            }
            
            // The config file lives in the cache dir, is overwritten on each start and is deleted
            // by stopTunnel. try-with-resources closes the stream even if the write throws.
            File config = new File(getCacheDir(), "ralledex-hev.yaml");
            try (FileOutputStream fos = new FileOutputStream(config)) {
                fos.write(HevConfig.build(localPort, localHost, localUsername, localPassword).getBytes(StandardCharsets.UTF_8));
            }
            this.tunnelConfig = config;

            // Started for every protocol and pointed straight at the upstream, not through the
            // local SOCKS server. Its port is published as BROWSER_PROXY_PORT and applied as a
            // browser override only while BrowserProxyManager.active is set.
            HttpProxy httpProxy = new HttpProxy(host, port, protocol, username, password);
            httpProxy.running = true;
            httpProxy.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            httpProxy.port = httpProxy.serverSocket.getLocalPort();
            httpProxy.executor.execute(new ServiceTask(2, httpProxy));
            BROWSER_PROXY_PORT = httpProxy.port;

            if (BrowserProxyManager.active) {
                BrowserProxyManager.applyProxyOverride(httpProxy.port, this.mainCallbacks, ignored -> {
                });
            }

            this.authHttpProxy = httpProxy;

            // The rest of start-up runs on the service executor, so this method returns before it
            // finishes.
            this.executor.execute(new TunnelStarter(config, descriptor, keepConnectedState, this, startId));

        } catch (Throwable error) {
            Log.e(TAG, "Unable to establish Android VPN interface", error);
            // RUNNING and BROWSER_PROXY_PORT are cleared here and again in stopTunnel. stopTunnel
            // releases whatever was created before the failure, since each resource is
            // null-checked.
            RUNNING = false;
            BROWSER_PROXY_PORT = 0;
            stopTunnel();
            stopSelf(startId);
        }
    }

    /**
     * Can be called repeatedly: each resource is nulled after release, so a second call finds
     * nothing to close. An IOException from closing is rethrown unchecked.
     */
    public final void stopTunnel() {
        try {
            boolean wasRunning = RUNNING || tunnel != null;
            HttpProxy httpProxy;
            SocksProxy socksProxy;
            File file;

            // The timeout is removed first so it cannot fire during teardown.
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            if (wasRunning) {
                try {
                    // A static no-argument call made through reflection. Any failure is only
                    // logged so the rest of the teardown still runs.
                    TProxyService.class.getMethod("TProxyStopService").invoke(null);
                } catch (Throwable error) {
                    Log.w(TAG, "Native proxy tunnel stop failed", error);
                }
            }

            // These flags are reset even when the native stop failed.
            RUNNING = false;
            CONNECTED = false;
            this.connectionBlocked = false;
            BROWSER_PROXY_PORT = 0;

            httpProxy = this.authHttpProxy;
            if (httpProxy != null) {
                // running is cleared before the socket closes. Closing a ServerSocket makes a
                // thread blocked in accept on it throw, and shutdownNow then interrupts the
                // proxy's executor threads.
                httpProxy.running = false;
                ServerSocket socketToClose = httpProxy.serverSocket;
                if (socketToClose != null) {
                    socketToClose.close();
                }
                httpProxy.serverSocket = null;
                httpProxy.port = 0;
                httpProxy.executor.shutdownNow();
            }
            this.authHttpProxy = null;

            socksProxy = this.authSocksProxy;
            if (socksProxy != null) {
                socksProxy.running = false;
                ServerSocket socketToClose = socksProxy.serverSocket;
                if (socketToClose != null) {
                    socketToClose.close();
                }
                socksProxy.serverSocket = null;
                socksProxy.port = 0;
                socksProxy.executor.shutdownNow();
            }
            this.authSocksProxy = null;

            ParcelFileDescriptor pfd = this.tunnel;
            if (pfd != null) {
                // Closing the descriptor tears down the TUN interface.
                pfd.close();
            }
            this.tunnel = null;

            file = this.tunnelConfig;
            if (file != null) {
                file.delete();
            }
            this.tunnelConfig = null;

            // Removes the notification as well as leaving the foreground. Pause immediately posts
            // its own notification again.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final void onDestroy() {
        // The tunnel is stopped before the executor shuts down, and shutdownNow interrupts a
        // TunnelStarter that is still running.
        stopTunnel();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // Runs when the system takes the VPN away. Connection fields are left intact, unlike on
        // disconnect.
        stopTunnel();
        super.onRevoke();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so a checked exception escapes undeclared. The
        // declared return is never reached and only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
