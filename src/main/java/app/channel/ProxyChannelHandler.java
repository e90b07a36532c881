/*
 * Answers method-channel calls from the app's UI layer with Android work done on behalf of
 * MainActivity. The mode passed at construction decides which set of methods one instance serves:
 * mode 0 answers APK install queries, and every other mode answers VPN, browser-proxy,
 * notification and app-list calls. Most VPN calls do not touch the tunnel directly. They read
 * static state fields on the VPN service class, or send that service an Intent with an action
 * string and extras. Every path ends in exactly one call on the MethodResult: success, error or
 * notImplemented. For clearBrowserProxy and connectProxy, that reply is handed to a callback or
 * runnable that fires later.
 */
package app.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.ralledex.proxy.MainActivity;
import com.ralledex.proxy.RalleDexVpnService;
import com.ralledex.proxy.R;

import invocation.MethodInvocation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import handlers.CallHandler;

import browser.BrowserProxyManager;

import comparators.LabelComparator;

import support.MapUtils;

import core.ValuePair;

import sorting.CollectionSorter;

import replies.DelayedResultRunnable;
import replies.MethodResult;

import channel.CallbackExecutor;
import proxycontrol.ProxyControllerHolder;
import features.PlatformGuard;

import ranges.PortProgression;
import ranges.PortRange;

import collections.ListUtils;
import text.Strings;
import util.Objects;

/**
 * One class serves two channels, picked by mode. A caller must create one instance per channel and
 * pass the matching mode.
 */
public final class ProxyChannelHandler implements CallHandler {
    /**
     * Selects the method table: 0 serves canInstallApk and installApk, and any other value serves
     * the VPN method set.
     */
    public final int mode;
    /**
     * Supplies the Context for system services and service Intents, plus the helpers and settings
     * the handler reads from it: installApk, scheduler, vpnRequestCode and pollIntervalMillis.
     */
    public final MainActivity activity;

    /**
     * Only stores its arguments. The mode value is checked on each call, never here, so an unknown
     * mode acts like the VPN handler.
     */
    public ProxyChannelHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    /**
     * Sends each call to the branch for its method name and answers through methodResult.
     * Synchronous branches reply before they return. The browser-proxy and connect branches hand
     * the reply to a callback or a delayed runnable instead.
     */
    @Override
    public final void handleMethodCall(MethodInvocation call, MethodResult methodResult) {
        MainActivity mainActivity = this.activity;
        // Mode 0 is the only special case. Every other value falls to the default branch.
        switch (this.mode) {
            case 0:
                String method = call.method;
                // Method names are compared by value through Objects.areEqual, so a null method
                // name matches neither branch and ends in notImplemented.
                if (Objects.areEqual(method, "canInstallApk")) {
                    boolean canInstall;
                    // Before API 26 there is no per-app "install unknown apps" permission, so the
                    // answer is true. From API 26 on, the package manager's current grant decides.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        canInstall = true;
                    } else {
                        canInstall = false;
                    }
                    methodResult.success(Boolean.valueOf(canInstall));
                } else if (!Objects.areEqual(method, "installApk")) {
                    methodResult.notImplemented();
                } else {
                    // Any exception from reading the arguments or from installApk becomes an
                    // APK_INSTALL_FAILED error carrying the exception message, so the caller
                    // always gets a reply.
                    try {
                        String path = (String) call.argument("path");
                        // The build number may arrive as any Number type, for example Integer or
                        // Long, depending on its size. It is widened to Long, and it stays null
                        // when absent.
                        Number number = (Number) call.argument("build");
                        Long build;
                        if (number != null) {
                            build = Long.valueOf(number.longValue());
                        } else {
                            build = null;
                        }
                        // installApk's return value is passed back unchanged as the success
                        // payload.
                        methodResult.success(mainActivity.installApk(path, build));
                    } catch (Exception e) {
                        methodResult.error("APK_INSTALL_FAILED", e.getMessage(), null);
                    }
                }
                // Returns here so that mode 0 never falls into the VPN method table.
                return;
            // Covers every mode other than 0.
            default:
                String methodName = call.method;
                // A null method name skips the whole table and reaches notImplemented at the end.
                if (methodName != null) {
                    // Each case constant is the hashCode of the name tested inside it, and the
                    // equals check rules out hash collisions. If a name matches no equals check,
                    // control breaks out to notImplemented. Renaming a method means changing both
                    // the string and its case constant.
                    switch (methodName.hashCode()) {
                        case -1082162757:
                            // Only reports whether consent is already held. It never shows the
                            // system dialog; requestVpnPermission does that.
                            if (methodName.equals("checkVpnPermission")) {
                                boolean granted;
                                // prepare() returns null once the user has granted VPN access
                                if (VpnService.prepare(mainActivity) == null) {
                                    granted = true;
                                } else {
                                    granted = false;
                                }
                                methodResult.success(Boolean.valueOf(granted));
                                return;
                            }
                            break;
                        case -610237466:
                            if (methodName.equals("getConnectionStatus")) {
                                boolean active;
                                // A paused tunnel still counts as active here, so this returns
                                // true for both running and paused. Use getConnectionState to tell
                                // the two apart.
                                if (RalleDexVpnService.RUNNING || RalleDexVpnService.IS_PAUSED) {
                                    active = true;
                                } else {
                                    active = false;
                                }
                                methodResult.success(Boolean.valueOf(active));
                                return;
                            }
                            break;
                        case -485727911:
                            if (methodName.equals("getProxyPort")) {
                                // Returns the service's current static port value as it stands,
                                // with no check that the tunnel is running.
                                methodResult.success(Integer.valueOf(RalleDexVpnService.BROWSER_PROXY_PORT));
                                return;
                            }
                            break;
                        case -467276532:
                            if (methodName.equals("confirmProxyConnection")) {
                                // Sends the confirm action only while the service reports running.
                                // Otherwise it replies false and starts nothing.
                                if (!RalleDexVpnService.RUNNING) {
                                    methodResult.success(Boolean.FALSE);
                                    return;
                                }
                                Intent intent = new Intent(mainActivity, RalleDexVpnService.class);
                                intent.setAction("com.ralledex.app.CONFIRM_CONNECTION");
                                mainActivity.startService(intent);
                                methodResult.success(Boolean.TRUE);
                                return;
                            }
                            break;
                        case -377506487:
                            if (methodName.equals("enableBrowserProxy")) {
                                // The port is read once into a local, so the range check and the
                                // enableProxy call use the same value even if the static field
                                // changes in between.
                                int proxyPort = RalleDexVpnService.BROWSER_PROXY_PORT;
                                boolean unavailable = true;
                                if (RalleDexVpnService.RUNNING) {
                                    // Accepts ports from 1 to 65535 inclusive. For example, 0 or
                                    // 70000 leaves unavailable true and the reply is false.
                                    if (!(1 > proxyPort || proxyPort >= 65536)) {
                                        unavailable = false;
                                    }
                                }
                                if (unavailable) {
                                    methodResult.success(Boolean.FALSE);
                                    return;
                                }
                                // The reply comes later, through ResultReplyCallback, once
                                // BrowserProxyManager finishes on the activity's scheduler
                                // executor.
                                BrowserProxyManager.enableProxy(proxyPort, mainActivity.scheduler, new ResultReplyCallback(methodResult, 0));
                                return;
                            }
                            break;
                        case 194733843:
                            if (methodName.equals("clearBrowserProxy")) {
                                // The executor is passed to clearProxyOverride so that completion
                                // runs there.
                                CallbackExecutor proxyExecutor = mainActivity.scheduler;
                                ResultReplyCallback resultReplyCallback = new ResultReplyCallback(methodResult, 1);
                                // The flag is cleared before any WebView work. The manager
                                // therefore reports disabled even when clearing then fails and the
                                // reply is false.
                                BrowserProxyManager.active = false;
                                Boolean cleared;
                                // If the WebView lacks the proxy-override feature, no override can
                                // exist, so the call replies true right away.
                                if (!MapUtils.isFeatureSupported("PROXY_OVERRIDE")) {
                                    cleared = Boolean.TRUE;
                                    resultReplyCallback.resume(cleared);
                                    return;
                                }
                                try {
                                    // On success this branch returns without replying.
                                    // ResumeRunnable wraps the callback, and clearProxyOverride
                                    // runs it on the executor when clearing finishes.
                                    ProxyControllerHolder controller = ProxyControllerHolder.getInstance();
                                    ResumeRunnable resumeRunnable = new ResumeRunnable(0, resultReplyCallback);
                                    // This is a second check, on the feature guard rather than
                                    // MapUtils. If it fails, the thrown exception lands in the
                                    // catch below and the reply becomes false.
                                    if (PlatformGuard.proxyOverrideFeature.isSupportedByWebView()) {
                                        controller.getBoundaryInterface().clearProxyOverride(resumeRunnable, proxyExecutor);
                                        return;
                                    }
                                    throw PlatformGuard.unsupportedException();
                                } catch (Throwable unused) {
                                    // Any Throwable, including the one thrown just above, becomes
                                    // a false reply rather than an error.
                                    cleared = Boolean.FALSE;
                                }
                                // Only reached on the failure path, because the supported path
                                // returned above.
                                resultReplyCallback.resume(cleared);
                                return;
                            }
                            break;
                        case 257409565:
                            if (methodName.equals("getConnectionState")) {
                                String phase;
                                // The checks run in priority order, so paused wins over everything
                                // else. For example, running=true with connected=false and
                                // paused=false gives "connecting", and running=false with
                                // paused=false gives "offline".
                                if (RalleDexVpnService.IS_PAUSED) {
                                    phase = "paused";
                                } else if (RalleDexVpnService.RUNNING && RalleDexVpnService.CONNECTED) {
                                    phase = "connected";
                                } else if (RalleDexVpnService.RUNNING) {
                                    phase = "connecting";
                                } else {
                                    phase = "offline";
                                }
                                // The other ten values are copied from the service's static fields
                                // as they are at this moment. Any of them may be null, and the map
                                // carries that null through.
                                ValuePair[] statePairs = new ValuePair[]{
                                        new ValuePair("phase", phase),
                                        new ValuePair("connectionType", RalleDexVpnService.CUR_CONN_TYPE),
                                        new ValuePair("profileId", RalleDexVpnService.CUR_CONN_PROF_ID),
                                        new ValuePair("sessionId", RalleDexVpnService.CUR_CONN_SESSION_ID),
                                        new ValuePair("countryCode", RalleDexVpnService.CUR_CONN_CODE),
                                        new ValuePair("country", RalleDexVpnService.CUR_CONN_COUNTRY),
                                        new ValuePair("state", RalleDexVpnService.CUR_CONN_STATE),
                                        new ValuePair("city", RalleDexVpnService.CUR_CONN_CITY),
                                        new ValuePair("zip", RalleDexVpnService.CUR_CONN_ZIP),
                                        new ValuePair("protocol", RalleDexVpnService.CUR_CONN_PROTOCOL),
                                        new ValuePair("connectedAt", RalleDexVpnService.CUR_CONN_START_TIME)};
                                // A LinkedHashMap keeps the keys in the order of the pairs above.
                                // The loop bound of 11 must match the array length if a field is
                                // added or removed.
                                Map stateMap = new LinkedHashMap(MapUtils.mapCapacity(11));
                                for (int index = 0; index < 11; index++) {
                                    ValuePair pair = statePairs[index];
                                    stateMap.put(pair.first, pair.second);
                                }
                                methodResult.success(stateMap);
                                return;
                            }
                            break;
                        case 585909389:
                            if (methodName.equals("openVpnSettings")) {
                                // Stays false if every candidate screen fails to start.
                                boolean opened = false;
                                // try the most specific settings screen first
                                for (Intent settingsIntent : ListUtils.listOf(new Intent[]{new Intent(Settings.ACTION_VPN_SETTINGS), new Intent(Settings.ACTION_WIRELESS_SETTINGS), new Intent(Settings.ACTION_SETTINGS)})) {
                                    try {
                                        // Tries the general settings screen only after the more
                                        // specific screens. Any exception, such as a missing
                                        // activity, moves on to the next Intent, and the first one
                                        // that starts ends the loop.
                                        mainActivity.startActivity(settingsIntent);
                                        opened = true;
                                        break;
                                    } catch (Exception ignored) {
                                    }
                                }
                                // A true reply means a settings screen was launched. It says
                                // nothing about what the user did there.
                                methodResult.success(Boolean.valueOf(opened));
                                return;
                            }
                            break;
                        case 1281490094:
                            if (methodName.equals("updateVpnSettings")) {
                                // With no tunnel running or paused there is nothing to update, so
                                // it replies true without contacting the service.
                                if (!RalleDexVpnService.RUNNING && !RalleDexVpnService.IS_PAUSED) {
                                    methodResult.success(Boolean.TRUE);
                                    return;
                                }
                                // Arguments that are not a Map are treated as empty, so every
                                // setting takes its default.
                                Object arguments = call.arguments;
                                Map map;
                                if (arguments instanceof Map) {
                                    map = (Map) arguments;
                                } else {
                                    map = null;
                                }
                                Object splitValue;
                                // Each value is type-checked. A missing value or one of the wrong
                                // type, such as the string "true", falls back to false.
                                if (map != null) {
                                    splitValue = map.get("splitTunneling");
                                } else {
                                    splitValue = null;
                                }
                                Boolean splitFlag;
                                if (splitValue instanceof Boolean) {
                                    splitFlag = (Boolean) splitValue;
                                } else {
                                    splitFlag = null;
                                }
                                boolean splitTunneling = splitFlag != null ? splitFlag.booleanValue() : false;
                                Object killValue;
                                if (map != null) {
                                    killValue = map.get("killSwitch");
                                } else {
                                    killValue = null;
                                }
                                Boolean killFlag;
                                if (killValue instanceof Boolean) {
                                    killFlag = (Boolean) killValue;
                                } else {
                                    killFlag = null;
                                }
                                boolean killSwitch = killFlag != null ? killFlag.booleanValue() : false;
                                Object excludedValue;
                                if (map != null) {
                                    excludedValue = map.get("excludedPackages");
                                } else {
                                    excludedValue = null;
                                }
                                List packageList;
                                // A value that is not a List counts as absent, and the service
                                // then gets an empty exclusion list rather than no extra.
                                if (excludedValue instanceof List) {
                                    packageList = (List) excludedValue;
                                } else {
                                    packageList = null;
                                }
                                ArrayList excludedPackages;
                                // Only String items are kept. For example, ["com.a", 5, null]
                                // becomes ["com.a"].
                                if (packageList != null) {
                                    ArrayList filtered = new ArrayList();
                                    for (Object item : packageList) {
                                        if (item instanceof String) {
                                            filtered.add(item);
                                        }
                                    }
                                    // Copied into an ArrayList because putStringArrayListExtra
                                    // needs that concrete type.
                                    excludedPackages = new ArrayList(filtered);
                                } else {
                                    excludedPackages = new ArrayList();
                                }
                                // The service receives the new settings through its update action,
                                // and the reply is true as soon as the Intent is sent, without
                                // waiting for the service to apply it.
                                Intent settingsIntent = new Intent(mainActivity, RalleDexVpnService.class);
                                settingsIntent.setAction("com.ralledex.app.UPDATE_SETTINGS");
                                settingsIntent.putExtra("splitTunneling", splitTunneling);
                                settingsIntent.putExtra("killSwitch", killSwitch);
                                settingsIntent.putStringArrayListExtra("excludedPackages", excludedPackages);
                                mainActivity.startService(settingsIntent);
                                methodResult.success(Boolean.TRUE);
                                return;
                            }
                            break;
                        case 1405780786:
                            if (methodName.equals("disconnectProxy")) {
                                // Sends the disconnect action whatever the current state, and
                                // always replies true.
                                Intent disconnectIntent = new Intent(mainActivity, RalleDexVpnService.class);
                                disconnectIntent.setAction("com.ralledex.app.DISCONNECT");
                                mainActivity.startService(disconnectIntent);
                                methodResult.success(Boolean.TRUE);
                                return;
                            }
                            break;
                        case 1776646779:
                            if (methodName.equals("showLowDataAlert")) {
                                // A missing remainingMb counts as 0.
                                Number remaining = (Number) call.argument("remainingMb");
                                double remainingMb = 0.0d;
                                double value;
                                if (remaining != null) {
                                    value = remaining.doubleValue();
                                } else {
                                    value = 0.0d;
                                }
                                // Negative amounts are clamped to 0, so -5 shows as "0 MB
                                // remaining".
                                if (!(value < 0.0d)) {
                                    remainingMb = value;
                                }
                                // The notification channel must exist before notify on API 26 and
                                // above. Creating it again with the same id on every call is
                                // allowed.
                                NotificationManager notificationManager = mainActivity.getSystemService(NotificationManager.class);
                                int sdkInt = Build.VERSION.SDK_INT;
                                if (sdkInt >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = NotificationHelper.createDataAlertChannel();
                                    NotificationHelper.setChannelDescription(channel);
                                    notificationManager.createNotificationChannel(channel);
                                }
                                // Tapping the alert opens the app's launcher entry. If the package
                                // has none, it targets MainActivity directly.
                                Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(mainActivity.getPackageName());
                                if (launchIntentForPackage == null) {
                                    launchIntentForPackage = new Intent(mainActivity, MainActivity.class);
                                }
                                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 7404, launchIntentForPackage,
                                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                // Rounds to a whole number with no decimals in the US locale. For
                                // example, 12.6 is shown as "13".
                                String format = String.format(Locale.US, "%.0f", remainingMb);
                                Notification.Builder builder;
                                // From API 26 on, the builder must be tied to the channel created
                                // above. Older versions use the deprecated builder that takes no
                                // channel.
                                if (sdkInt >= Build.VERSION_CODES.O) {
                                    builder = NotificationHelper.dataAlertBuilder(mainActivity);
                                } else {
                                    builder = new Notification.Builder(mainActivity);
                                }
                                // Auto-cancel dismisses the alert when tapped. Only-alert-once
                                // keeps a repeat notify with the same id from sounding again.
                                Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Residential data is running low").setContentText(format.concat(" MB remaining. Add data to avoid interruption.")).setContentIntent(contentIntent).setAutoCancel(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_STATUS).build();
                                // The fixed id matches the PendingIntent request code, so a later
                                // alert replaces the earlier one instead of stacking.
                                notificationManager.notify(7404, notification);
                                methodResult.success(Boolean.TRUE);
                                return;
                            }
                            break;
                        case 1894180756:
                            if (methodName.equals("requestVpnPermission")) {
                                // A non-null Intent means consent is still missing and the system
                                // dialog must be shown.
                                Intent consentIntent = VpnService.prepare(mainActivity);
                                if (consentIntent != null) {
                                    // The false reply only means the dialog was launched. The
                                    // user's choice arrives through the activity result under the
                                    // request code mainActivity.vpnRequestCode, not through this
                                    // reply.
                                    mainActivity.startActivityForResult(consentIntent, mainActivity.vpnRequestCode);
                                    methodResult.success(Boolean.FALSE);
                                    return;
                                }
                                methodResult.success(Boolean.TRUE);
                                return;
                            }
                            break;
                        case 1900110756:
                            if (methodName.equals("connectProxy")) {
                                // Each field is read with its own type check. A missing argument
                                // map or a wrong type gives null, or false or 0 for the primitive
                                // values. Validation happens only after every field is read.
                                Object arguments = call.arguments;
                                Map map;
                                if (arguments instanceof Map) {
                                    map = (Map) arguments;
                                } else {
                                    map = null;
                                }
                                Object hostValue;
                                if (map != null) {
                                    hostValue = map.get("host");
                                } else {
                                    hostValue = null;
                                }
                                // host is required. It is checked below for null and blank.
                                String host = hostValue instanceof String ? (String) hostValue : null;
                                Object portValue;
                                if (map != null) {
                                    portValue = map.get("port");
                                } else {
                                    portValue = null;
                                }
                                Number portNumber;
                                if (portValue instanceof Number) {
                                    portNumber = (Number) portValue;
                                } else {
                                    portNumber = null;
                                }
                                Integer port;
                                if (portNumber != null) {
                                    port = portNumber.intValue();
                                } else {
                                    port = null;
                                }
                                Object protocolValue;
                                if (map != null) {
                                    protocolValue = map.get("protocol");
                                } else {
                                    protocolValue = null;
                                }
                                String protocol;
                                if (protocolValue instanceof String) {
                                    protocol = (String) protocolValue;
                                } else {
                                    protocol = null;
                                }
                                Object usernameValue;
                                if (map != null) {
                                    usernameValue = map.get("username");
                                } else {
                                    usernameValue = null;
                                }
                                String username;
                                if (usernameValue instanceof String) {
                                    username = (String) usernameValue;
                                } else {
                                    username = null;
                                }
                                Object passwordValue;
                                if (map != null) {
                                    passwordValue = map.get("password");
                                } else {
                                    passwordValue = null;
                                }
                                String password;
                                if (passwordValue instanceof String) {
                                    password = (String) passwordValue;
                                } else {
                                    password = null;
                                }
                                Object countryValue;
                                if (map != null) {
                                    countryValue = map.get("country");
                                } else {
                                    countryValue = null;
                                }
                                String country;
                                if (countryValue instanceof String) {
                                    country = (String) countryValue;
                                } else {
                                    country = null;
                                }
                                Object countryCodeValue;
                                if (map != null) {
                                    countryCodeValue = map.get("countryCode");
                                } else {
                                    countryCodeValue = null;
                                }
                                String countryCode;
                                if (countryCodeValue instanceof String) {
                                    countryCode = (String) countryCodeValue;
                                } else {
                                    countryCode = null;
                                }
                                Object stateValue;
                                if (map != null) {
                                    stateValue = map.get("state");
                                } else {
                                    stateValue = null;
                                }
                                String state;
                                if (stateValue instanceof String) {
                                    state = (String) stateValue;
                                } else {
                                    state = null;
                                }
                                Object cityValue;
                                if (map != null) {
                                    cityValue = map.get("city");
                                } else {
                                    cityValue = null;
                                }
                                String city;
                                if (cityValue instanceof String) {
                                    city = (String) cityValue;
                                } else {
                                    city = null;
                                }
                                Object zipValue;
                                if (map != null) {
                                    zipValue = map.get("zip");
                                } else {
                                    zipValue = null;
                                }
                                String zip = zipValue instanceof String ? (String) zipValue : null;
                                Object connectionTypeValue;
                                if (map != null) {
                                    connectionTypeValue = map.get("connectionType");
                                } else {
                                    connectionTypeValue = null;
                                }
                                String connectionType;
                                if (connectionTypeValue instanceof String) {
                                    connectionType = (String) connectionTypeValue;
                                } else {
                                    connectionType = null;
                                }
                                Object profileValue;
                                String profileId;
                                // profileId accepts any non-null value and turns it into a string,
                                // so the number 42 arrives as "42".
                                if (map != null && (profileValue = map.get("profileId")) != null) {
                                    profileId = profileValue.toString();
                                } else {
                                    profileId = null;
                                }
                                Object sessionValue;
                                if (map != null) {
                                    sessionValue = map.get("sessionId");
                                } else {
                                    sessionValue = null;
                                }
                                Number sessionNumber;
                                if (sessionValue instanceof Number) {
                                    sessionNumber = (Number) sessionValue;
                                } else {
                                    sessionNumber = null;
                                }
                                // A missing sessionId becomes 0. Fractional numbers are cut off by
                                // intValue, so 3.9 becomes 3.
                                int sessionId = sessionNumber != null ? sessionNumber.intValue() : 0;
                                Object splitValue;
                                if (map != null) {
                                    splitValue = map.get("splitTunneling");
                                } else {
                                    splitValue = null;
                                }
                                Boolean splitFlag;
                                if (splitValue instanceof Boolean) {
                                    splitFlag = (Boolean) splitValue;
                                } else {
                                    splitFlag = null;
                                }
                                boolean splitTunneling = splitFlag != null ? splitFlag.booleanValue() : false;
                                Object killValue;
                                if (map != null) {
                                    killValue = map.get("killSwitch");
                                } else {
                                    killValue = null;
                                }
                                Boolean killFlag;
                                if (killValue instanceof Boolean) {
                                    killFlag = (Boolean) killValue;
                                } else {
                                    killFlag = null;
                                }
                                boolean killSwitch = killFlag != null ? killFlag.booleanValue() : false;
                                Object excludedValue;
                                if (map != null) {
                                    excludedValue = map.get("excludedPackages");
                                } else {
                                    excludedValue = null;
                                }
                                List packageList;
                                if (excludedValue instanceof List) {
                                    packageList = (List) excludedValue;
                                } else {
                                    packageList = null;
                                }
                                ArrayList excludedPackages;
                                if (packageList != null) {
                                    ArrayList filtered = new ArrayList();
                                    for (Object item : packageList) {
                                        if (item instanceof String) {
                                            filtered.add(item);
                                        }
                                    }
                                    excludedPackages = new ArrayList(filtered);
                                } else {
                                    excludedPackages = new ArrayList();
                                }
                                // A host that is null or only whitespace counts as blank, and the
                                // call then fails validation.
                                boolean blankHost = true;
                                if (host != null) {
                                    if (!Strings.isBlank(host)) {
                                        blankHost = false;
                                    }
                                }
                                // Validation needs a non-blank host, a port, a port in range and a
                                // supported protocol. Any failure falls through to the
                                // VPN_START_FAILED error below.
                                if (!blankHost && port != null) {
                                    // Only the range's upper bound, last, is read. The lower bound
                                    // 1 is checked directly.
                                    PortProgression validPorts = new PortRange(1, 65535);
                                    int portNumberValue = port;
                                    // The protocol match is exact and case-sensitive, so "SOCKS5"
                                    // or a null protocol is rejected.
                                    if (1 <= portNumberValue && portNumberValue <= validPorts.last
                                            && ListUtils.listOf(new String[]{"socks5", "http", "https"}).contains(protocol)) {
                                        // Consent is checked only after validation, so a bad
                                        // configuration never shows the system dialog.
                                        Intent permissionIntent = VpnService.prepare(mainActivity);
                                        if (permissionIntent != null) {
                                            mainActivity.startActivityForResult(permissionIntent, mainActivity.vpnRequestCode);
                                            methodResult.success(Boolean.FALSE);
                                            return;
                                        }
                                        // All parsed fields go to the service under their argument
                                        // names. Fields that are null are still put as null
                                        // extras.
                                        Intent connectIntent = new Intent(mainActivity, RalleDexVpnService.class);
                                        connectIntent.setAction("com.ralledex.app.CONNECT");
                                        connectIntent.putExtra("host", host);
                                        connectIntent.putExtra("port", port.intValue());
                                        connectIntent.putExtra("protocol", protocol);
                                        connectIntent.putExtra("username", username);
                                        connectIntent.putExtra("password", password);
                                        connectIntent.putExtra("country", country);
                                        connectIntent.putExtra("countryCode", countryCode);
                                        connectIntent.putExtra("state", state);
                                        connectIntent.putExtra("city", city);
                                        connectIntent.putExtra("zip", zip);
                                        connectIntent.putExtra("connectionType", connectionType);
                                        connectIntent.putExtra("profileId", profileId);
                                        connectIntent.putExtra("sessionId", sessionId);
                                        connectIntent.putExtra("splitTunneling", splitTunneling);
                                        connectIntent.putExtra("killSwitch", killSwitch);
                                        connectIntent.putStringArrayListExtra("excludedPackages", excludedPackages);
                                        // From API 26 on, starting goes through
                                        // NotificationHelper.startVpnService. Older versions use a
                                        // plain startService.
                                        int sdkInt = Build.VERSION.SDK_INT;
                                        if (sdkInt >= Build.VERSION_CODES.O) {
                                            NotificationHelper.startVpnService(mainActivity, connectIntent);
                                        } else {
                                            mainActivity.startService(connectIntent);
                                        }
                                        // The call is not answered here. A DelayedResultRunnable
                                        // on the main looper answers it after
                                        // mainActivity.pollIntervalMillis, giving the service time
                                        // to start.
                                        new Handler(Looper.getMainLooper()).postDelayed(new DelayedResultRunnable(methodResult, 1), mainActivity.pollIntervalMillis);
                                        return;
                                    }
                                }
                                // A single error covers every validation failure, without saying
                                // which field was wrong.
                                methodResult.error("VPN_START_FAILED", "Invalid secure proxy configuration.", null);
                                return;
                            }
                            break;
                        case 2004739414:
                            if (methodName.equals("getInstalledApps")) {
                                // Lists apps through their launcher activities, so apps with no
                                // launcher entry never appear.
                                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Tracks package names already taken, because one package can
                                // expose several launcher activities.
                                HashSet seenPackages = new HashSet();
                                List<ResolveInfo> queryIntentActivities = mainActivity.getPackageManager().queryIntentActivities(launcherIntent, 0);
                                ArrayList otherApps = new ArrayList();
                                // The filters run in order: drop this app's own package, then
                                // disabled apps, then system and updated system apps, then repeat
                                // packages.
                                for (Object next : queryIntentActivities) {
                                    if (!Objects.areEqual(((ResolveInfo) next).activityInfo.packageName, mainActivity.getPackageName())) {
                                        otherApps.add(next);
                                    }
                                }
                                ArrayList enabledApps = new ArrayList();
                                // Disabled applications are dropped, since their flag on
                                // applicationInfo is false.
                                for (Object next : otherApps) {
                                    if (((ResolveInfo) next).activityInfo.applicationInfo.enabled) {
                                        enabledApps.add(next);
                                    }
                                }
                                ArrayList userApps = new ArrayList();
                                for (Object next : enabledApps) {
                                    if ((((ResolveInfo) next).activityInfo.applicationInfo.flags
                                            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                                        userApps.add(next);
                                    }
                                }
                                ArrayList uniqueApps = new ArrayList();
                                // HashSet.add returns false for a package already seen. Only the
                                // first launcher activity of each package is kept.
                                for (Object next : userApps) {
                                    if (seenPackages.add(((ResolveInfo) next).activityInfo.packageName)) {
                                        uniqueApps.add(next);
                                    }
                                }
                                // The list is presized to the number of unique apps, since each
                                // one becomes exactly one map.
                                ArrayList apps = new ArrayList(ListUtils.collectionSizeOrDefault(uniqueApps));
                                for (Object next : uniqueApps) {
                                    ResolveInfo info = (ResolveInfo) next;
                                    ActivityInfo activityInfo = info.activityInfo;
                                    PackageItemInfo applicationInfo = activityInfo.applicationInfo;
                                    ValuePair[] appPairs = new ValuePair[3];
                                    String packageName = activityInfo.packageName;
                                    appPairs[0] = new ValuePair("package", packageName);
                                    String label = info.loadLabel(mainActivity.getPackageManager()).toString();
                                    appPairs[1] = new ValuePair("label", label);
                                    // The label comes from the resolved activity, but the icon
                                    // comes from the application.
                                    Drawable drawable = applicationInfo.loadIcon(mainActivity.getPackageManager());
                                    byte[] iconBytes;
                                    try {
                                        // Each icon is drawn at a fixed 96x96 size, whatever its
                                        // original size.
                                        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        // mutate keeps setBounds from changing a Drawable state
                                        // that may be shared with other users of the same icon.
                                        Drawable icon = drawable.mutate();
                                        icon.setBounds(0, 0, 96, 96);
                                        icon.draw(canvas);
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality value of 100 has no
                                        // effect on the bytes.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                        iconBytes = byteArrayOutputStream.toByteArray();
                                        byteArrayOutputStream.close();
                                        bitmap.recycle();
                                    } catch (Exception ignored) {
                                        // A failed icon render does not drop the app. The entry is
                                        // still returned, with a null icon.
                                        iconBytes = null;
                                    }
                                    appPairs[2] = new ValuePair("icon", iconBytes);
                                    // A LinkedHashMap keeps the keys in the order package, label,
                                    // icon.
                                    Map appMap = new LinkedHashMap(MapUtils.mapCapacity(3));
                                    for (int index = 0; index < 3; index++) {
                                        ValuePair pair = appPairs[index];
                                        appMap.put(pair.first, pair.second);
                                    }
                                    apps.add(appMap);
                                }
                                // The maps are returned in the order given by
                                // CollectionSorter.sortedWith with a LabelComparator(1) comparator,
                                // not in the order the package manager returned them.
                                methodResult.success(CollectionSorter.sortedWith(apps, new LabelComparator(1)));
                                return;
                            }
                            break;
                    }
                }
                // Reached by a null method name, an unknown name, or a hash match whose equals
                // check failed.
                methodResult.notImplemented();
                return;
        }
    }
}
