/*
 * Drives the VPN service through start intents under Robolectric and checks the effects it leaves.
 * These are its public static connection fields, the TUN settings caught by
 * ShadowVpnServiceBuilder, the tunnel config text in TProxyService.config, the foreground
 * notification 7402 with its buttons, and which local ports accept connections. The statics
 * outlive any service instance, so reset() runs before and after every test, destroying each
 * created service and clearing them. send() makes an intent effectively synchronous by waiting on
 * the executor and draining the main looper. Confirm timeouts are driven by advancing the main
 * looper clock by CONFIRM_TIMEOUT_MILLIS.
 */
package com.ralledex.proxy;

import static com.ralledex.proxy.RalleDexVpnService.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import browser.BrowserProxyManager;
import channel.TunnelStarter;
import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.amnezia.awg.hevtunnel.TProxyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * Prefix of every action string sent here, e.g. A + "CONNECT" or A + "RESUME".
     */
    private static final String A = "com.ralledex.app.";
    /**
     * The location the notification shows, built from connect()'s city, state and country extras
     * in that order.
     */
    private static final String LOC = "Austin, Texas, United States";
    /**
     * reset() installs OTHER into the shadow package manager but never ABSENT, so exclusion lists
     * show which entries survive.
     */
    private static final String OTHER = "org.example.other", ABSENT = "org.example.absent";
    /**
     * Every service made by service(), so reset() can call onDestroy on each.
     */
    private final List<RalleDexVpnService> services = new ArrayList<>();

    @Before
    @After
    public void reset() {
        // Runs both as @Before and as @After, so state left by a failed test is cleared either
        // way.
        for (RalleDexVpnService s : services) s.onDestroy();
        services.clear();
        // BrowserProxyManager.active is reset with the flags because the disconnect test sets it
        // by hand.
        RUNNING = IS_PAUSED = CONNECTED = BrowserProxyManager.active = false;
        BROWSER_PROXY_PORT = CUR_CONN_SESSION_ID = 0;
        CUR_CONN_TYPE = CUR_CONN_PROF_ID = CUR_CONN_CODE = CUR_CONN_COUNTRY = CUR_CONN_STATE = null;
        CUR_CONN_CITY = CUR_CONN_ZIP = CUR_CONN_PROTOCOL = null;
        CUR_CONN_START_TIME = 0L;
        // Both hold the last tunnel config and the last established TUN; nulling them lets tests
        // assert that nothing new was built.
        TProxyService.config = null;
        ShadowVpnServiceBuilder.established = null;
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = OTHER;
        // Makes OTHER an installed package before every test, while ABSENT stays unknown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
    }

    private RalleDexVpnService service() {
        // create() runs onCreate but no start command, so state only changes through send().
        RalleDexVpnService s = Robolectric.buildService(RalleDexVpnService.class).create().get();
        services.add(s);
        return s;
    }

    /**
     * Fills every extra the tests later check, with fixed credentials and session 42; split sets
     * splitTunneling, kill sets killSwitch, and pkgs becomes excludedPackages.
     */
    private static Intent connect(String host, int port, String protocol, boolean split, boolean kill, String... pkgs) {
        Intent i = new Intent(A + "CONNECT").putExtra("host", host).putExtra("port", port)
                .putExtra("protocol", protocol).putExtra("username", "alice").putExtra("password", "s3cret")
                .putExtra("country", "United States").putExtra("countryCode", "US").putExtra("state", "Texas")
                .putExtra("city", "Austin").putExtra("zip", "73301").putExtra("connectionType", "residential")
                .putExtra("profileId", "p-9").putExtra("sessionId", 42)
                .putExtra("splitTunneling", split).putExtra("killSwitch", kill);
        return i.putStringArrayListExtra("excludedPackages", new ArrayList<>(Arrays.asList(pkgs)));
    }

    /** Delivers the intent and waits for the TunnelStarter it may have queued. */
    private static void send(RalleDexVpnService s, Intent intent) throws Exception {
        s.onStartCommand(intent, 0, 1);
        // Waits up to 5 seconds for an empty task. It finishes after any tunnel start queued by
        // onStartCommand only if the executor runs tasks one at a time in order, and get throws
        // TimeoutException on expiry.
        s.executor.submit(() -> { }).get(5, SECONDS);
        // Runs main-looper callbacks that are already due; delayed ones such as a confirm timeout
        // stay queued until a test advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RalleDexVpnService connected(String protocol, boolean kill) throws Exception {
        RalleDexVpnService s = service();
        // OTHER is listed, but split tunneling is off, so the TUN ignores it.
        send(s, connect("127.0.0.1", 1080, protocol, false, kill, OTHER));
        assertTrue(RUNNING);
        return s;
    }

    private static Notification notification(RalleDexVpnService s) {
        // Gives null once the notification has been cancelled.
        return shadowOf(s.getSystemService(NotificationManager.class)).getNotification(7402);
    }

    private static String text(RalleDexVpnService s) {
        // EXTRA_TEXT holds the status line, e.g. "Connecting · " followed by LOC.
        return notification(s).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Presses the notification's action button as the user would. */
    private static void press(RalleDexVpnService s, int action) throws Exception {
        // getSavedIntent yields the intent wrapped in the button's PendingIntent, which then goes
        // through send(); index 0 is Pause/Resume and 1 is Disconnect.
        send(s, shadowOf(notification(s).actions[action].actionIntent).getSavedIntent());
    }

    /** A closed listener may linger while its accept thread wakes: wait boundedly for refusal. */
    private static void assertClosed(int port) throws Exception {
        // Polls every 20 ms for at most 5 seconds, and each probe waits up to 1 second. A probe
        // that connects is closed and retried; only ConnectException counts as closed.
        for (long end = System.nanoTime() + SECONDS.toNanos(5); System.nanoTime() < end; Thread.sleep(20)) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            } catch (ConnectException refused) {
                return;
            }
        }
        fail("port " + port + " still open");
    }

    /**
     * The checks shared by every path that ends the service: not running, browser proxy port back
     * to 0, tunnel released, and stopSelf called.
     */
    private static void assertStopped(RalleDexVpnService s) {
        assertFalse(RUNNING);
        assertEquals(0, BROWSER_PROXY_PORT);
        assertNull(s.tunnel);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void connectStartsTunnelWithProxiesAndNotification() throws Exception {
        RalleDexVpnService s = connected("socks5", false);
        // The notification was posted through startForeground under the same id.
        assertEquals(7402, shadowOf(s).getLastForegroundNotificationId());
        Notification n = notification(s);
        assertEquals("Connecting \u00b7 " + LOC, text(s));
        assertEquals("Pause", n.actions[0].title.toString());
        assertEquals("Disconnect", n.actions[1].title.toString());
        // The builder on which the service last called establish(), holding each value it was
        // given.
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals(Arrays.asList("198.18.0.1/15"), tun.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.routes);
        assertEquals(Arrays.asList("198.18.0.2"), tun.dnsServers);
        // without split tunneling only this app bypasses the TUN
        assertEquals(Arrays.asList(s.getPackageName()), tun.disallowedApplications);
        // a socks5 upstream goes into the config with its credentials
        String config = TProxyService.config;
        // For socks5 the config names the real upstream and its credentials, and no local relay is
        // made, so authSocksProxy stays null.
        assertTrue(config, config.contains("port: 1080\n") && config.contains("address: '127.0.0.1'"));
        assertTrue(config, config.contains("username: 'alice'") && config.contains("password: 's3cret'"));
        assertNull(s.authSocksProxy);
        // CONNECTED stays false until CONFIRM_CONNECTION arrives.
        assertFalse(CONNECTED);
        assertEquals("residential", CUR_CONN_TYPE);
        assertEquals("p-9", CUR_CONN_PROF_ID);
        assertEquals(42, CUR_CONN_SESSION_ID);
        assertEquals(Arrays.asList("US", "United States", "Texas", "Austin", "73301", "socks5"),
                Arrays.asList(CUR_CONN_CODE, CUR_CONN_COUNTRY, CUR_CONN_STATE, CUR_CONN_CITY, CUR_CONN_ZIP, CUR_CONN_PROTOCOL));
        assertTrue(CUR_CONN_START_TIME > 0);
        // The constructor throws if nothing listens on the browser proxy port, so opening the
        // socket is the assertion.
        new Socket("127.0.0.1", BROWSER_PROXY_PORT).close();
    }

    @Test
    public void confirmMarksConnectedAndCancelsTimeout() throws Exception {
        RalleDexVpnService s = connected("socks5", false);
        send(s, new Intent(A + "CONFIRM_CONNECTION"));
        assertTrue(CONNECTED);
        // More text follows the location once connected, so only the prefix is compared.
        assertTrue(text(s), text(s).startsWith("Connected \u00b7 " + LOC + " \u00b7 "));
        // Advancing twice the timeout passes the deadline; staying running and connected proves
        // the confirm cancelled the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIRM_TIMEOUT_MILLIS * 2));
        assertTrue(RUNNING && CONNECTED);
    }

    @Test
    public void pauseAndResumeFromNotificationKeepConnection() throws Exception {
        RalleDexVpnService s = connected("socks5", false);
        send(s, new Intent(A + "CONFIRM_CONNECTION"));
        long started = CUR_CONN_START_TIME;
        int oldPort = BROWSER_PROXY_PORT;
        press(s, 0);
        assertTrue(IS_PAUSED && CONNECTED);
        // Pause drops RUNNING and the tunnel but keeps CONNECTED and the connection fields that
        // resume rebuilds from.
        assertFalse(RUNNING);
        assertNull(s.tunnel);
        assertNull(TProxyService.config);
        // The browser proxy from before the pause must stop listening.
        assertClosed(oldPort);
        assertEquals("Paused \u00b7 " + LOC, text(s));
        assertEquals("Resume", notification(s).actions[0].title.toString());
        assertEquals("Austin", CUR_CONN_CITY);
        press(s, 0);
        assertTrue(RUNNING && CONNECTED);
        assertFalse(IS_PAUSED);
        // Resume keeps the original start time rather than restarting the clock.
        assertEquals(started, CUR_CONN_START_TIME);
        assertTrue(text(s).startsWith("Connected \u00b7 " + LOC));
        assertEquals("Pause", notification(s).actions[0].title.toString());
        assertTrue(TProxyService.config.contains("username: 'alice'"));
        // a resumed connection was already confirmed: no timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIRM_TIMEOUT_MILLIS * 2));
        assertTrue(RUNNING && CONNECTED);
        // BROWSER_PROXY_PORT is read afresh, since resume opened a new listener.
        new Socket("127.0.0.1", BROWSER_PROXY_PORT).close();
    }

    @Test
    public void confirmCountsOnlyWhileRunningAndNotPaused() throws Exception {
        RalleDexVpnService s = service();
        // With no connection a confirm is ignored.
        send(s, new Intent(A + "CONFIRM_CONNECTION"));
        assertFalse(CONNECTED);
        send(s, connect("127.0.0.1", 1080, "socks5", false, false));
        // Paused before any confirm arrived.
        press(s, 0);
        RUNNING = true; // running but paused: still refused
        send(s, new Intent(A + "CONFIRM_CONNECTION"));
        assertFalse(CONNECTED);
        // Restored so the resume below starts from the real paused state.
        RUNNING = false;
        // resuming an unconfirmed connection waits for a confirm again
        press(s, 0);
        assertTrue(RUNNING);
        assertFalse(CONNECTED);
        // The status falls back to Connecting because CONNECTED was never set.
        assertTrue(text(s).startsWith("Connecting"));
    }

    @Test
    public void updateSettingsAppliesOnNextStartAndDisconnectWipesAll() throws Exception {
        RalleDexVpnService s = service();
        // Starts with split tunneling and kill switch off, excluding ABSENT.
        send(s, connect("127.0.0.1", 1080, "socks5", false, false, ABSENT));
        send(s, new Intent(A + "UPDATE_SETTINGS").putExtra("splitTunneling", true).putExtra("killSwitch", true)
                .putStringArrayListExtra("excludedPackages", new ArrayList<>(Arrays.asList(OTHER, ABSENT))));
        // The fields change at once, though the running TUN keeps its old settings.
        assertTrue(s.splitTunneling && s.killSwitch);
        // the running tunnel is not rebuilt
        assertEquals(Arrays.asList(s.getPackageName()), ShadowVpnServiceBuilder.established.disallowedApplications);
        // Pause, then resume, builds a new TUN from the updated settings.
        press(s, 0);
        press(s, 0);
        // With split tunneling on: this app plus OTHER; ABSENT is dropped because it isn't
        // installed.
        assertEquals(Arrays.asList(s.getPackageName(), OTHER), ShadowVpnServiceBuilder.established.disallowedApplications);
        // A resumed unconfirmed connection waits for a confirm; at the deadline the kill switch
        // keeps it running but blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIRM_TIMEOUT_MILLIS));
        assertTrue(RUNNING && s.connectionBlocked);

        // Captured before the disconnect clears them.
        int port = BROWSER_PROXY_PORT;
        File config = s.tunnelConfig;
        BrowserProxyManager.active = true;
        // Button 1 is Disconnect.
        press(s, 1);
        assertFalse(BrowserProxyManager.active);
        assertStopped(s);
        assertFalse(CONNECTED || IS_PAUSED);
        assertNull(TProxyService.config);
        assertFalse(config.exists());
        assertClosed(port);
        assertNull(notification(s));
        // Unlike pause and revoke, disconnect clears the connection fields and the start time.
        assertNull(CUR_CONN_CITY);
        assertEquals(0, CUR_CONN_START_TIME);
        assertNull(CUR_CONN_TYPE);
        // Cleared so that any TUN built by the RESUME below would show.
        ShadowVpnServiceBuilder.established = null;
        send(s, new Intent(A + "RESUME"));
        assertFalse(RUNNING);
        assertNull(ShadowVpnServiceBuilder.established);
    }

    @Test
    public void connectRefusesInvalidConfiguration() throws Exception {
        // Five refusals, each on a fresh service: null host, blank host, port 0, port 65536 (one
        // above 65535), and protocol "ftp".
        for (Intent bad : Arrays.asList(connect(null, 1080, "socks5", false, false),
                connect(" ", 1080, "socks5", false, false), connect("127.0.0.1", 0, "socks5", false, false),
                connect("127.0.0.1", 65536, "http", false, false), connect("127.0.0.1", 1080, "ftp", false, false))) {
            RalleDexVpnService s = service();
            send(s, bad);
            assertNull(ShadowVpnServiceBuilder.established);
            assertStopped(s);
        }
    }

    @Test
    public void httpUpstreamGoesThroughLocalSocksWithoutCredentials() throws Exception {
        for (String protocol : new String[] {"http", "https"}) {
            RalleDexVpnService s = service();
            send(s, connect("127.0.0.1", 1080, protocol, true, false, OTHER, ABSENT, OTHER));
            // split tunneling: listed installed apps and always this one; an absent app is skipped
            assertEquals(Arrays.asList(s.getPackageName(), OTHER), ShadowVpnServiceBuilder.established.disallowedApplications);
            // For http and https the service runs a local SOCKS relay, and the tunnel config names
            // the relay's port instead of the upstream.
            int socks = s.authSocksProxy.port;
            String config = TProxyService.config;
            assertTrue(config, config.contains("port: " + socks + "\n") && config.contains("address: '127.0.0.1'"));
            assertFalse(config, config.contains("username") || config.contains("password"));
            // The relay and the browser proxy listen on different ports.
            assertNotEquals(socks, BROWSER_PROXY_PORT);
            new Socket("127.0.0.1", socks).close();
            assertEquals(protocol, CUR_CONN_PROTOCOL);
            // Destroying the service closes the relay before the next protocol is tried.
            s.onDestroy();
            assertClosed(socks);
        }
    }

    @Test
    public void missingConfirmStopsTunnelOrBlocksWithKillSwitch() throws Exception {
        RalleDexVpnService s = connected("http", false);
        int port = BROWSER_PROXY_PORT, socks = s.authSocksProxy.port;
        // One millisecond short of the deadline the tunnel still runs; the next millisecond stops
        // it, since the kill switch is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIRM_TIMEOUT_MILLIS - 1));
        assertTrue(RUNNING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertStopped(s);
        assertNull(TProxyService.config);
        assertClosed(port);
        assertClosed(socks);

        RalleDexVpnService k = connected("socks5", true);
        // At the deadline the kill switch keeps RUNNING, the TUN and the service, and marks the
        // connection blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONFIRM_TIMEOUT_MILLIS));
        assertTrue(RUNNING && k.connectionBlocked);
        assertNotNull(k.tunnel);
        assertFalse(shadowOf(k).isStoppedBySelf());
        assertEquals("Connection blocked \u00b7 " + LOC, text(k));
    }

    @Test
    public void failedNativeStartRollsBack() throws Exception {
        for (boolean kill : new boolean[] {false, true}) {
            RalleDexVpnService s = connected("https", kill);
            int port = BROWSER_PROXY_PORT, socks = s.authSocksProxy.port;
            File config = s.tunnelConfig;
            // Runs a TunnelStarter on this thread with a config file that doesn't exist, so its
            // native start fails; it reuses the service's TUN.
            new TunnelStarter(new File(s.getCacheDir(), "missing.yaml"), s.tunnel, false, s, 1).run();
            // The rollback clears the browser proxy port, closes both listeners, and deletes the
            // real config file and its field.
            assertEquals(0, BROWSER_PROXY_PORT);
            assertClosed(port);
            assertClosed(socks);
            assertFalse(config.exists());
            assertNull(s.tunnelConfig);
            // With the kill switch the service stays running, connected and blocked with its TUN,
            // instead of stopping.
            if (kill) {
                assertTrue(RUNNING && CONNECTED && s.connectionBlocked);
                assertNotNull(s.tunnel);
                assertFalse(shadowOf(s).isStoppedBySelf());
                assertEquals("Connection blocked \u00b7 " + LOC, text(s));
            } else {
                assertStopped(s);
                assertFalse(CONNECTED);
            }
            // Destroyed so its listeners close before the next iteration.
            s.onDestroy();
        }
    }

    @Test
    public void unknownActionAndRevokeTearTheTunnelDown() throws Exception {
        RalleDexVpnService s = connected("http", false);
        int port = BROWSER_PROXY_PORT;
        // onRevoke is the VpnService callback for a revoked VPN permission.
        s.onRevoke();
        // revoke keeps the connection's fields, unlike disconnect
        assertFalse(RUNNING);
        assertNull(s.tunnel);
        // currentCity survives the revoke, though the tunnel and the port are gone.
        assertEquals("Austin", s.currentCity);
        assertClosed(port);
        s = connected("socks5", false);
        // An unrecognised action stops the service in the same way assertStopped checks.
        send(s, new Intent(A + "SOMETHING_ELSE"));
        assertStopped(s);
    }
}
