/*
 * Drives the activity's method-channel handler under Robolectric by delivering calls with a
 * MethodResult that records every reply. Tests then check those replies, the service intents and
 * consent screens the activity started, and the VPN service's static fields. Replies that are
 * posted later, after the poll interval or onto the main looper, are released by idling the main
 * looper's virtual clock. runTunnel builds a real service from the started CONNECT intent and runs
 * it, and service intents after that are handed to onStartCommand by hand. tearDown destroys those
 * services and resets every static flag and the proxy rules, since they would otherwise carry into
 * the next test.
 */
package app.channel;

import static com.ralledex.proxy.RalleDexVpnService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import browser.BrowserProxyManager;
import com.ralledex.proxy.MainActivity;
import com.ralledex.proxy.RalleDexVpnService;
import invocation.MethodInvocation;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import proxycontrol.ProxyControllerHolder;
import replies.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {
    /**
     * This prefix is added to the action names checked by nextService.
     */
    static final String P = "com.ralledex.app.";
    MainActivity a;
    /**
     * Services built by runTunnel are collected here so that tearDown can destroy them.
     */
    final List<RalleDexVpnService> services = new ArrayList<>();

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clearNextStartedActivities(); // the notification permission request
    }

    @After
    public void tearDown() {
        for (RalleDexVpnService s : services) s.onDestroy();
        RUNNING = IS_PAUSED = CONNECTED = BrowserProxyManager.active = false;
        BROWSER_PROXY_PORT = CUR_CONN_SESSION_ID = 0;
        CUR_CONN_TYPE = CUR_CONN_PROF_ID = CUR_CONN_CODE = CUR_CONN_COUNTRY = CUR_CONN_STATE = null;
        CUR_CONN_CITY = CUR_CONN_ZIP = CUR_CONN_PROTOCOL = null;
        CUR_CONN_START_TIME = 0;
        ProxyControllerHolder.getInstance().proxyRules = null;
    }

    /** Delivers a call on the vpn channel; the list collects every reply, also later ones. */
    List<Object> call(String method, Object args) {
        return callOn("com.ralledex.app/vpn", method, args);
    }

    List<Object> callOn(String channel, String method, Object args) {
        List<Object> got = new ArrayList<>();
        a.deliverMethodCall(channel, new MethodInvocation(method, args), new MethodResult() {
            public void success(Object o) { got.add(o); }
            // Errors are recorded as "error " plus the code, so tests compare them as plain
            // strings.
            public void error(String code, String msg, Object d) { got.add("error " + code); }
            public void notImplemented() { got.add("notImplemented"); }
        });
        return got;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // The arguments are taken as key/value pairs, and each key must be a String.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> cfg() {
        return map("host", "127.0.0.1", "port", 1080, "protocol", "socks5", "username", "u", "password", "p",
                "country", "Utopia", "countryCode", "UT", "state", "North", "city", "Ville", "zip", "12345",
                "connectionType", "residential", "profileId", 42, "sessionId", 7, "splitTunneling", true,
                "killSwitch", true, "excludedPackages", asList("com.x", 5));
    }

    Intent nextService(String action) {
        // This consumes the next started service; a missing one makes the assertions fail.
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(new ComponentName(a, RalleDexVpnService.class), i.getComponent());
        assertEquals(P + action, i.getAction());
        return i;
    }

    static void idle(long ms) {
        // Only the virtual clock advances, running whatever main-looper tasks fall due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Object state(String key) {
        // The connection state is fetched afresh on each call, so it reflects the statics at that
        // moment.
        return ((Map<?, ?>) call("getConnectionState", null).get(0)).get(key);
    }

    /** connectProxy with consent, then the started CONNECT intent run by a real service. */
    RalleDexVpnService runTunnel() throws Exception {
        // A null prepare result means VpnService.prepare returns null, which is taken as consent
        // already given.
        ShadowVpnService.setPrepareResult(null);
        call("connectProxy", cfg());
        Intent i = nextService("CONNECT");
        RalleDexVpnService s = Robolectric.buildService(RalleDexVpnService.class, i).create().get();
        services.add(s);
        // Robolectric only records startService, so the intent is delivered to the built service
        // here.
        s.onStartCommand(i, 0, 1);
        // This waits up to five seconds for an empty task on the service's executor, submitted
        // after the work onStartCommand queued there.
        s.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        return s;
    }

    @Test
    public void vpnPermissionIsCheckedAndRequested() {
        // Without consent both calls return false, and the request opens the consent screen with
        // the activity's request code.
        assertEquals(asList(false), call("checkVpnPermission", null));
        assertEquals(asList(false), call("requestVpnPermission", null));
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(a.vpnRequestCode, consent.requestCode);
        assertTrue(consent.intent.filterEquals(android.net.VpnService.prepare(a)));
        shadowOf(a).clearNextStartedActivities();
        ShadowVpnService.setPrepareResult(null);
        // Once consent exists, both calls return true and no screen opens.
        assertEquals(asList(true), call("checkVpnPermission", null));
        assertEquals(asList(true), call("requestVpnPermission", null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void connectProxyStartsServiceWithAllExtrasAndRepliesAfterPollInterval() {
        ShadowVpnService.setPrepareResult(null);
        Map<String, Object> cfg = cfg();
        List<Object> r = call("connectProxy", cfg);
        Intent i = nextService("CONNECT");
        for (String k : asList("host", "protocol", "username", "password", "country", "countryCode", "state", "city",
                "zip", "connectionType")) {
            assertEquals(k, cfg.get(k), i.getStringExtra(k));
        }
        // profileId arrives as the int 42 and is passed on as the string "42", while port and
        // sessionId stay ints.
        assertEquals("42", i.getStringExtra("profileId"));
        assertEquals(1080, i.getIntExtra("port", 0));
        assertEquals(7, i.getIntExtra("sessionId", 0));
        assertTrue(i.getBooleanExtra("splitTunneling", false));
        assertTrue(i.getBooleanExtra("killSwitch", false));
        assertEquals(asList("com.x"), i.getStringArrayListExtra("excludedPackages"));
        // The true reply arrives exactly at pollIntervalMillis: one millisecond early the list is
        // still empty.
        idle(a.pollIntervalMillis - 1);
        assertTrue(r.isEmpty());
        idle(1);
        assertEquals(asList(true), r);
    }

    @Test
    public void connectProxyRefusesBadConfigurationsBeforeAskingConsent() {
        // The rejected values are a blank host, a null, 0 or 65536 port, and a protocol that
        // differs only in case. Each yields VPN_START_FAILED before any consent screen or service
        // start.
        Object[][] bad = {{"host", " "}, {"port", null}, {"port", 0}, {"port", 65536}, {"protocol", "SOCKS5"}};
        for (Object[] b : bad) {
            Map<String, Object> cfg = cfg();
            cfg.put((String) b[0], b[1]);
            assertEquals(b[0] + "=" + b[1], asList("error VPN_START_FAILED"), call("connectProxy", cfg));
        }
        assertNull(shadowOf(a).getNextStartedService());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void connectProxyWithoutConsentShowsConsentScreen() {
        List<Object> r = call("connectProxy", cfg());
        assertEquals(asList(false), r);
        assertEquals(a.vpnRequestCode, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(a).getNextStartedService());
        idle(a.pollIntervalMillis);
        assertEquals(1, r.size());
    }

    @Test
    public void stateStatusAndPortFollowTheServiceThroughConfirmAndDisconnect() throws Exception {
        // Confirming before any tunnel runs returns false and starts nothing.
        assertEquals(asList(false), call("confirmProxyConnection", null));
        assertNull(shadowOf(a).getNextStartedService());
        RalleDexVpnService s = runTunnel();
        assertEquals(asList(true), call("getConnectionStatus", null));
        assertTrue(CUR_CONN_START_TIME > 0);
        // Before the confirm, the phase is connecting, and connectedAt equals the start time set
        // when the tunnel came up.
        assertEquals("{phase=connecting, connectionType=residential, profileId=42, sessionId=7, countryCode=UT, "
                + "country=Utopia, state=North, city=Ville, zip=12345, protocol=socks5, connectedAt="
                + CUR_CONN_START_TIME + "}", call("getConnectionState", null).get(0).toString());
        int port = (Integer) call("getProxyPort", null).get(0);
        assertTrue(port > 0);
        // The port reported to the app is the listening port of the service's authenticated HTTP
        // proxy.
        assertEquals(s.authHttpProxy.serverSocket.getLocalPort(), port);

        assertEquals(asList(true), call("confirmProxyConnection", null));
        s.onStartCommand(nextService("CONFIRM_CONNECTION"), 0, 2);
        assertEquals("connected", state("phase"));

        assertEquals(asList(true), call("disconnectProxy", null));
        s.onStartCommand(nextService("DISCONNECT"), 0, 3);
        // After the disconnect, the location fields are cleared, the status is false and the port
        // is reported as 0.
        assertEquals("offline", state("phase"));
        assertNull(state("country"));
        assertEquals(asList(false), call("getConnectionStatus", null));
        assertEquals(asList(0), call("getProxyPort", null));
    }

    @Test
    public void connectionStatePhasePrecedence() {
        // Paused outranks connected, which outranks connecting, and with RUNNING false the phase
        // is offline unless paused.
        RUNNING = CONNECTED = IS_PAUSED = true;
        assertEquals("paused", state("phase"));
        IS_PAUSED = false;
        assertEquals("connected", state("phase"));
        RUNNING = false;
        assertEquals("offline", state("phase"));
        assertEquals(asList(false), call("getConnectionStatus", null));
        RUNNING = true;
        CONNECTED = false;
        assertEquals("connecting", state("phase"));
        RUNNING = false;
        IS_PAUSED = true;
        // A paused tunnel still counts as up for the status, even with RUNNING false.
        assertEquals(asList(true), call("getConnectionStatus", null));
    }

    @Test
    public void browserProxyIsRoutedWhileTunnelRunsAndClearedAgain() throws Exception {
        ProxyControllerHolder pc = ProxyControllerHolder.getInstance();
        // Enabling the browser proxy needs both RUNNING and a non-zero port; either one alone
        // returns false.
        BROWSER_PROXY_PORT = 8080; // a port alone is not enough
        assertEquals(asList(false), call("enableBrowserProxy", null));
        RUNNING = true; // nor a tunnel without a port
        BROWSER_PROXY_PORT = 0;
        assertEquals(asList(false), call("enableBrowserProxy", null));
        assertFalse(BrowserProxyManager.active);
        RalleDexVpnService s = runTunnel();
        List<Object> r = call("enableBrowserProxy", null);
        // The reply is posted to the main looper, so it arrives only after idle(0).
        assertTrue(r.isEmpty());
        idle(0);
        assertEquals(asList(true), r);
        assertTrue(BrowserProxyManager.active);
        // The first rule sends every host ("*") to the loopback address on the browser proxy port.
        assertArrayEquals(new String[] {"*", "127.0.0.1:" + BROWSER_PROXY_PORT}, pc.proxyRules[0]);

        r = call("clearBrowserProxy", null);
        idle(0);
        assertEquals(asList(true), r);
        assertNull(pc.proxyRules);
        assertFalse(BrowserProxyManager.active);

        call("enableBrowserProxy", null);
        idle(0);
        assertNotNull(pc.proxyRules);
        call("disconnectProxy", null);
        s.onStartCommand(nextService("DISCONNECT"), 0, 3);
        idle(0);
        // A disconnect clears the browser proxy rules as well as the explicit clear call.
        assertNull(pc.proxyRules);
        assertFalse(BrowserProxyManager.active);
    }

    @Test
    public void openVpnSettingsStartsVpnSettingsScreen() {
        assertEquals(asList(true), call("openVpnSettings", null));
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // Before this line Robolectric lets any screen start; after it, a screen with no resolver
        // makes the call return false.
        shadowOf(a.getApplication()).checkActivities(true); // unresolvable screens now throw
        assertEquals(asList(false), call("openVpnSettings", null));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.WIRELESS_SETTINGS"),
                app("com.settings", "Settings", true, 0));
        // With a resolver for the wireless settings screen, the call falls back to it and returns
        // true.
        assertEquals(asList(true), call("openVpnSettings", null));
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // Only one screen was started by that call.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void updateVpnSettingsReachesOnlyAnExistingTunnel() {
        Map<String, Object> args = map("splitTunneling", true, "killSwitch", "true",
                "excludedPackages", asList("com.a", 5, null));
        assertEquals(asList(true), call("updateVpnSettings", args));
        // With no tunnel running, the call still returns true but starts no service.
        assertNull(shadowOf(a).getNextStartedService());
        RUNNING = true;
        assertEquals(asList(true), call("updateVpnSettings", args));
        Intent i = nextService("UPDATE_SETTINGS");
        assertTrue(i.getBooleanExtra("splitTunneling", false));
        assertFalse(i.getBooleanExtra("killSwitch", true));
        assertEquals(asList("com.a"), i.getStringArrayListExtra("excludedPackages"));
        RUNNING = false;
        // A paused tunnel counts as existing, and null arguments yield an empty package list.
        IS_PAUSED = true;
        call("updateVpnSettings", null);
        assertTrue(nextService("UPDATE_SETTINGS").getStringArrayListExtra("excludedPackages").isEmpty());
    }

    @Test
    public void showLowDataAlertPostsRoundedAmountOnItsChannel() {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // 12.6 MB is shown rounded to 13.
        assertEquals(asList(true), call("showLowDataAlert", map("remainingMb", 12.6)));
        Notification n = shadowOf(nm).getNotification(7404);
        assertEquals("ralledex_data_alerts", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("ralledex_data_alerts"));
        assertEquals("13 MB remaining. Add data to avoid interruption.", n.extras.getString(Notification.EXTRA_TEXT));
        // A negative amount is shown as 0 MB, and reusing the notification id replaces the earlier
        // one.
        call("showLowDataAlert", map("remainingMb", -5));
        assertTrue(shadowOf(nm).getNotification(7404).extras.getString(Notification.EXTRA_TEXT).startsWith("0 MB"));
    }

    /**
     * This builds a launcher entry whose enabled flag and ApplicationInfo flags the app filter
     * checks.
     */
    static ResolveInfo app(String pkg, String label, boolean enabled, int flags) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.applicationInfo.enabled = enabled;
        ri.activityInfo.applicationInfo.flags = flags;
        ri.nonLocalizedLabel = label;
        return ri;
    }

    @Test
    public void installedAppsListsEnabledUserAppsOncePerPackageSortedByLabel() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The entries that must be left out are the app itself, a disabled app, a system app, an
        // updated system app, and a second entry for com.zed.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(launcher, asList(
                app("com.zed", "Zed", true, 0), app(a.getPackageName(), "Self", true, 0),
                app("com.off", "Off", false, 0), app("com.sys", "Sys", true, ApplicationInfo.FLAG_SYSTEM),
                app("com.upd", "Upd", true, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP),
                app("com.alpha", "Alpha", true, 0), app("com.zed", "Zed again", true, 0)));
        List<?> apps = (List<?>) call("getInstalledApps", null).get(0);
        List<String> seen = new ArrayList<>();
        for (Object o : apps) {
            Map<?, ?> m = (Map<?, ?>) o;
            // The kept entry for com.zed carries the first label, "Zed", and the list is sorted by
            // label.
            seen.add(m.get("package") + "/" + m.get("label"));
            byte[] png = (byte[]) m.get("icon");
            // Each icon is a PNG 96 pixels wide, recognised by its 0x89 "PNG" signature.
            assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
            assertEquals((byte) 0x89, png[0]);
            assertEquals("PNG", new String(png, 1, 3));
        }
        assertEquals(asList("com.alpha/Alpha", "com.zed/Zed"), seen);
    }

    @Test
    public void unknownOrMissingMethodIsNotImplemented() {
        assertEquals(asList("notImplemented"), call("connect", null));
        // Both an unknown method name and a null one get notImplemented.
        assertEquals(asList("notImplemented"), call(null, null));
    }

    @Test
    public void onCreateAsksForNotificationsAndRegistersBothChannels() {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // onCreate asked for POST_NOTIFICATIONS before the test began.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
        // The updates channel answers too, so onCreate registered both channels.
        assertTrue(callOn("com.ralledex.app/updates", "canInstallApk", null).get(0) instanceof Boolean);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the permission is granted, a new activity does not ask for it again.
        assertNull(shadowOf(b).getLastRequestedPermission());
    }
}
