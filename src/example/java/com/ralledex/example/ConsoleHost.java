/*
 * Example host: runs the app under Robolectric and plays the two programs that are missing here.
 * As the Flutter UI it reads lines "<channel> <method> [JSON arguments]" from standard input,
 * delivers each call to the handler MainActivity registered under that channel and prints the
 * reply. As the Android system it delivers the intents the app starts for RalleDexVpnService to
 * one service instance, runs the main looper as real time passes, prints each screen the app
 * starts, each notification it shows, each VPN interface the app establishes and each tunnel
 * config the native engine is given, and takes these lines:
 *   consent                   the user grants VPN consent
 *   tap <title>               the user taps the action of that title on the VPN notification
 *   install <package> <label> a launcher app is installed
 *   allow-installs            the user lets this app install packages
 *   signer <apk path>         this app is installed signed with that APK's signers
 * It is no test: README shows how to start it.
 */
package com.ralledex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ralledex.proxy.MainActivity;
import com.ralledex.proxy.RalleDexVpnService;
import com.ralledex.proxy.UpdateFileProvider;

import invocation.MethodInvocation;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.stubs.ShadowVpnServiceBuilder;

import replies.MethodResult;

public final class ConsoleHost {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        // Each line is shown as soon as it is printed, also when the output is piped.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        Result result = new JUnitCore().run(Request.aClass(Session.class));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private MainActivity activity;
        private ServiceController<RalleDexVpnService> service;
        private int startId;
        private final Map<Integer, String> shownNotifications = new HashMap<>();
        private String shownConfig;
        private ShadowVpnServiceBuilder shownInterface;

        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            reader.start();

            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Robolectric.setupContentProvider(UpdateFileProvider.class, activity.getPackageName() + ".updates");
            System.out.println("ready: MainActivity created, files dir " + activity.getFilesDir());
            long last = System.nanoTime();
            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
                if (END.equals(line)) {
                    break;
                }
                if (line != null && !line.trim().isEmpty()) {
                    try {
                        handle(line.trim());
                    } catch (Exception e) {
                        System.out.println("failed: " + e);
                    }
                }
                actAsSystem();
            }
            if (service != null) {
                service.destroy();
            }
        }

        private void handle(String line) throws Exception {
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("consent")) {
                ShadowVpnService.setPrepareResult(null);
                System.out.println("consent granted");
            } else if (words[0].equals("tap") && words.length > 1) {
                tap(line.substring(4).trim());
            } else if (words[0].equals("install") && words.length == 3) {
                install(words[1], words[2]);
            } else if (words[0].equals("allow-installs")) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("installs allowed");
            } else if (words[0].equals("signer") && words.length > 1) {
                signer(line.substring(7).trim());
            } else if (words.length < 2) {
                System.out.println("expected: <channel> <method> [JSON arguments]");
            } else {
                Object arguments = words.length == 3 ? fromJson(new JSONTokener(words[2]).nextValue()) : null;
                String method = words[1];
                activity.deliverMethodCall(words[0], new MethodInvocation(method, arguments), new MethodResult() {
                    @Override
                    public void success(Object result) {
                        System.out.println(method + " -> " + show(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(method + " -> not implemented");
                    }
                });
            }
        }

        // Delivers what the app handed to Android since the last step, and shows what changed.
        private void actAsSystem() throws Exception {
            for (Intent intent = shadowOf(activity).getNextStartedService(); intent != null; intent = shadowOf(activity).getNextStartedService()) {
                deliverToService(intent);
            }
            for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
                String screen = "screen: " + (intent.getAction() != null ? intent.getAction() : intent) + (intent.getData() != null ? " " + intent.getData() : "");
                if (intent.getType() != null) {
                    screen += " (" + intent.getType() + ")";
                }
                if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
                    try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
                        byte[] bytes = in.readAllBytes();
                        screen += ", opens " + bytes.length + " bytes, SHA-256 "
                                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                    }
                }
                System.out.println(screen);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                System.out.println("service stopped");
            }
            ShadowVpnServiceBuilder built = ShadowVpnServiceBuilder.established;
            if (built != null && built != shownInterface) {
                System.out.println("vpn interface: addresses " + built.addresses + ", routes " + built.routes
                        + ", dns " + built.dnsServers + ", disallowed " + built.disallowedApplications);
            }
            shownInterface = built;
            String config = TProxyService.config;
            if (config != null && !config.equals(shownConfig)) {
                System.out.print("tunnel config:\n" + config);
            }
            shownConfig = config;
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            Map<Integer, String> now = new HashMap<>();
            for (int id : new int[]{7402, 7404}) {
                Notification notification = shadowOf(manager).getNotification(id);
                if (notification != null) {
                    now.put(id, describe(notification));
                }
            }
            for (Map.Entry<Integer, String> entry : now.entrySet()) {
                if (!entry.getValue().equals(shownNotifications.get(entry.getKey()))) {
                    System.out.println("notification " + entry.getKey() + ": " + entry.getValue());
                }
            }
            for (Integer id : shownNotifications.keySet()) {
                if (!now.containsKey(id)) {
                    System.out.println("notification " + id + " removed");
                }
            }
            shownNotifications.clear();
            shownNotifications.putAll(now);
        }

        private void deliverToService(Intent intent) {
            if (!new ComponentName(activity, RalleDexVpnService.class).equals(intent.getComponent())) {
                return;
            }
            if (service == null) {
                service = Robolectric.buildService(RalleDexVpnService.class).create();
                System.out.println("service created");
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }

        private void tap(String title) throws Exception {
            Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7402);
            if (notification != null && notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    if (title.contentEquals(action.title)) {
                        deliverToService(shadowOf(action.actionIntent).getSavedIntent());
                        return;
                    }
                }
            }
            System.out.println("no notification action " + title);
        }

        private void install(String packageName, String label) {
            ApplicationInfo application = new ApplicationInfo();
            application.packageName = packageName;
            application.enabled = true;
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = application;
            shadowOf(activity.getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".MainActivity";
            launcher.activityInfo.applicationInfo = application;
            launcher.nonLocalizedLabel = label;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
            System.out.println("installed " + packageName);
        }

        private void signer(String path) {
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
            if (archive == null || archive.signingInfo == null) {
                System.out.println("no signers in " + path);
                return;
            }
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = archive.signingInfo;
            System.out.println("installed signed like " + path);
        }

        private static String describe(Notification notification) {
            StringBuilder text = new StringBuilder()
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) {
                List<String> titles = new ArrayList<>();
                for (Notification.Action action : notification.actions) {
                    titles.add(action.title.toString());
                }
                text.append(" ").append(titles);
            }
            return text.toString();
        }

        private static Object fromJson(Object value) throws Exception {
            if (value instanceof JSONObject) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, fromJson(((JSONObject) value).get(key)));
                }
                return map;
            }
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(fromJson(((JSONArray) value).get(i)));
                }
                return list;
            }
            return value == JSONObject.NULL ? null : value;
        }

        private static String show(Object value) {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                boolean png = bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
                return "<" + (png ? "PNG, " : "") + bytes.length + " bytes>";
            }
            if (value instanceof Map) {
                List<String> entries = new ArrayList<>();
                ((Map<?, ?>) value).forEach((key, item) -> entries.add(key + "=" + show(item)));
                return "{" + String.join(", ", entries) + "}";
            }
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                ((List<?>) value).forEach(item -> items.add(show(item)));
                return items.toString();
            }
            return String.valueOf(value);
        }
    }
}
