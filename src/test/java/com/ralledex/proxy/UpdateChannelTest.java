/*
 * Exercises the app's update method channel under Robolectric: each test builds MainActivity,
 * registers package-archive data with the shadow package manager, sends a method call, and then
 * checks the reply and any activity the call started. call() turns every reply into one value, so
 * a refusal reads "APK_INSTALL_FAILED: message" and can be matched by its prefix. setUp fixes the
 * installed app at version 41, signed by KEY. A candidate must therefore be version 42, signed by
 * KEY or by a rotation whose history keeps KEY, and stored one folder below app-updates under
 * filesDir with the expected manager file name.
 */
package com.ralledex.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import invocation.MethodInvocation;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import replies.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    /**
     * The app's own package: the installed entry, the expected archive package and the provider
     * authority PKG + ".updates" all use it.
     */
    private static final String PKG = "com.ralledex.proxy";
    /**
     * Contents of every written file; the provider test reads them back to prove the served URI
     * reaches the same file.
     */
    private static final byte[] BYTES = {1, 2, 3, 42};
    /**
     * Two distinct one-certificate signers: KEY signs the installed app, and OTHER plays a foreign
     * or rotated key.
     */
    private static final Signature KEY = new Signature(new byte[]{1, 1}), OTHER = new Signature(new byte[]{2, 2});

    private MainActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
        // Installs are allowed by default; tests that need the settings path turn this off.
        pm.setCanRequestPackageInstalls(true);
        // getInternalMutablePackageInfo edits the shadow's record of the installed app in place,
        // so later lookups see version 41 and signer KEY.
        PackageInfo installed = pm.getInternalMutablePackageInfo(PKG);
        installed.setLongVersionCode(41);
        installed.signingInfo = signing(null, KEY);
    }

    /**
     * Sets the current signers and, when history is non-null, the past certificates a key rotation
     * keeps; null history means no rotation.
     */
    private static SigningInfo signing(Signature[] history, Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        if (history != null) {
            shadowOf(info).setPastSigningCertificates(history);
        }
        return info;
    }

    /** Writes the file under filesDir/rel and returns its canonical path. */
    private String file(String rel) throws Exception {
        File f = new File(activity.getFilesDir(), rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), BYTES);
        // The canonical form has links and dot segments resolved, so the returned path is the
        // file's real location.
        return f.getCanonicalPath();
    }

    /**
     * Sets what the package manager reports when the file at path is parsed as an archive,
     * whatever the file's bytes are. A path never passed here stands for a file that cannot be
     * parsed, and a path can be described even when no file exists.
     */
    private void archive(String path, String pkg, long version, SigningInfo signing) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.signingInfo = signing;
        pm.setPackageArchiveInfo(path, info);
    }

    /** A well-formed update at app-updates/d/ for build 42, signed like the installed app. */
    private String validApk() throws Exception {
        String path = file("app-updates/d/RalleDex-Manager-42.apk");
        archive(path, PKG, 42, signing(null, KEY));
        return path;
    }

    /** Delivers a call on the updates channel; returns the reply value, or "CODE: message". */
    private Object call(String method, Map<String, Object> args) {
        // A one-element array lets the anonymous result store the reply; it stays null if the
        // handler answers only after deliverMethodCall returns.
        Object[] reply = new Object[1];
        activity.deliverMethodCall("com.ralledex.app/updates", new MethodInvocation(method, args), new MethodResult() {
            @Override public void success(Object r) { reply[0] = r; }
            @Override public void error(String code, String msg, Object d) { reply[0] = code + ": " + msg; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    /**
     * build is an Object so tests can send an Integer (42), a Long (42L) or null.
     */
    private Object install(String path, Object build) {
        Map<String, Object> args = new HashMap<>();
        args.put("path", path);
        args.put("build", build);
        return call("installApk", args);
    }

    private void assertRefused(String messageStart, Object reply) {
        // The reply is the assertion message so a failure shows what came back; a refusal must
        // also start no activity.
        assertTrue(String.valueOf(reply), String.valueOf(reply).startsWith("APK_INSTALL_FAILED: " + messageStart));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void canInstallApkAnswersTheInstallGrant() {
        // The reply follows the shadow's install grant, and a change to the grant shows on the
        // very next call.
        assertEquals(true, call("canInstallApk", null));
        pm.setCanRequestPackageInstalls(false);
        assertEquals(false, call("canInstallApk", null));
    }

    @Test
    public void validUpdateGoesToTheInstallerThroughTheProvider() throws Exception {
        // Registers the provider under the authority the intent's URI names, so openInputStream
        // below reaches it.
        Robolectric.setupContentProvider(UpdateFileProvider.class, PKG + ".updates");
        assertEquals(true, install(validApk(), 42));

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The first URI segment is the root name app_updates, while the file sits in the folder
        // app-updates; the rest of the relative path is kept.
        assertEquals(Uri.parse("content://com.ralledex.proxy.updates/app_updates/d/RalleDex-Manager-42.apk"), open.getData());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // Masks only the read-grant bit, so other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = activity.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
    }

    @Test
    public void installsNotAllowedYetOpenUnknownSourcesSettings() throws Exception {
        pm.setCanRequestPackageInstalls(false);
        // Returns false rather than an error and opens the unknown-sources screen for this
        // package; the second lookup shows the installer was not opened as well.
        assertEquals(false, install(validApk(), 42L));

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + PKG), settings.getData());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusesMissingArgumentsAndFilesOutsideTheirPlace() throws Exception {
        String valid = validApk();
        // A missing path, a missing build, and a build (43) that differs from the file name's 42
        // all fail the same requirement.
        assertRefused("Failed requirement.", install(null, 42));
        assertRefused("Failed requirement.", install(valid, null));
        assertRefused("Failed requirement.", install(valid, 43));
        // Each file below would pass every later check.
        String[] misplaced = {
                file("app-updates/RalleDex-Manager-42.apk"),
                file("other/d/RalleDex-Manager-42.apk"),
                file("app-updates/d/Other-42.apk"),
        };
        // Each path gets correct archive info, so only placement can cause refusal: directly in
        // app-updates, outside app-updates, or under a wrong file name.
        for (String path : misplaced) {
            archive(path, PKG, 42, signing(null, KEY));
            assertRefused("Failed requirement.", install(path, 42));
        }
        // A link inside app-updates/ that leads elsewhere is judged by where it leads.
        File link = new File(activity.getFilesDir(), "app-updates/ln");
        // ln inside app-updates points at other/d, where the loop above already wrote the file, so
        // only the resolved location is wrong.
        Files.createSymbolicLink(link.toPath(), new File(activity.getFilesDir(), "other/d").toPath());
        String linked = link + "/RalleDex-Manager-42.apk";
        archive(linked, PKG, 42, signing(null, KEY));
        assertRefused("Failed requirement.", install(linked, 42));
        // A missing file, though the package manager would describe it.
        String gone = new File(activity.getFilesDir(), "app-updates/e/RalleDex-Manager-42.apk").getPath();
        // Only the folder is made and the file is never written, so its absence alone decides.
        new File(gone).getParentFile().mkdirs();
        archive(gone, PKG, 42, signing(null, KEY));
        assertRefused("Failed requirement.", install(gone, 42));
    }

    @Test
    public void refusesOtherPackagesVersionsAndSigners() throws Exception {
        String path = validApk();
        // Two refusal prefixes: mismatch covers package, version, age and parse failure; unsigned
        // covers the signer checks.
        String mismatch = "The APK does not match", unsigned = "The APK was not signed";
        archive(path, "com.example.other", 42, signing(null, KEY));
        assertRefused(mismatch, install(path, 42));
        // Archive version 43 while the call and the file name say 42.
        archive(path, PKG, 43, signing(null, KEY));
        assertRefused(mismatch, install(path, 42));
        // Exactly 42, but not newer than the installed version.
        validApk();
        // validApk() restored correct archive info, so only the installed version differs:
        // installed 42 equals candidate 42, and the update must be strictly newer. The next line
        // restores 41.
        pm.getInternalMutablePackageInfo(PKG).setLongVersionCode(42);
        assertRefused(mismatch, install(path, 42));
        pm.getInternalMutablePackageInfo(PKG).setLongVersionCode(41);
        // A file that is no APK cannot be parsed.
        assertRefused(mismatch, install(file("app-updates/t/RalleDex-Manager-42.apk"), 42));

        // A single different signer, then no signing info at all; both give the unsigned message.
        archive(path, PKG, 42, signing(null, OTHER));
        assertRefused(unsigned, install(path, 42));
        archive(path, PKG, 42, null);
        assertRefused(unsigned, install(path, 42));
        // Several signers must equal the installed set, not merely include it.
        archive(path, PKG, 42, signing(null, KEY, OTHER));
        assertRefused(unsigned, install(path, 42));
        // A rotated key passes while its history still holds the installed signer.
        archive(path, PKG, 42, signing(new Signature[]{KEY, OTHER}, OTHER));
        // History {KEY, OTHER} with current signer OTHER contains the installed KEY, so the
        // install proceeds and answers true.
        assertEquals(true, install(path, 42));
    }
}
