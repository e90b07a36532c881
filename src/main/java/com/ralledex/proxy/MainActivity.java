/*
 * Asks for the notification permission on creation and, through installApk, vets a downloaded
 * update APK before handing it to the system installer. installApk checks the file's location and
 * name, then its package name and version against the installed app, then its signers against the
 * installed signers, throwing IllegalArgumentException on any failure. Only after that does it
 * check install permission and build a content URI under the update file provider's most specific
 * matching root.
 */
package com.ralledex.proxy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import activity.ComponentActivity;

import app.channel.ProxyChannelHandler;

import channel.CallbackExecutor;

import collections.SignatureSets;

import compat.PackageVersions;

import fileprovider.RootPathStrategy;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import strings.StringConcat;

import util.Objects;

public final class MainActivity extends ComponentActivity {
    public static final int NO_FLAGS = 0;
    /**
     * Request code for the notification prompt, so its result can be told apart from other
     * permission requests.
     */
    private static final int REQ_NOTIFICATION_PERMISSION = 7403;

    public final String vpnChannel = "com.ralledex.app/vpn";
    public final int vpnRequestCode = 7401;
    public final long pollIntervalMillis = 2000L;


    public final String updatesChannel = "com.ralledex.app/updates";


    public final CallbackExecutor scheduler = new CallbackExecutor(this);

    // Verifies a downloaded update APK and hands it to the package installer;
    // returns false when the user must first allow installs from this app.
    public final boolean installApk(String apkPath, Long expectedVersionCode) throws PackageManager.NameNotFoundException, IOException {
        // Both arguments are required; null for either fails before any file access.
        if (!(apkPath != null && expectedVersionCode != null)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Canonical forms resolve ".." segments and symlinks, so the location check below compares
        // real paths.
        File apkFile = new File(apkPath).getCanonicalFile();
        File expectedUpdateDir = new File(getFilesDir(), "app-updates").getCanonicalFile();
        // The APK must be an existing file one directory below app-updates (its grandparent) and
        // named after the expected version: app-updates/x/...-42.apk passes for 42, while a file
        // directly inside app-updates fails.
        if (!(Objects.areEqual(apkFile.getParentFile() != null ? apkFile.getParentFile().getParentFile() : null, expectedUpdateDir)
                && Objects.areEqual(apkFile.getName(), "RalleDex-Manager-" + expectedVersionCode + ".apk")
                && apkFile.isFile())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // From API 28 the signing-certificates flag fills signingInfo; earlier releases fill the
        // signatures array, read in the else branch below.
        int packageManagerFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), packageManagerFlags);
        PackageInfo candidate = getPackageManager().getPackageArchiveInfo(apkFile.getPath(), packageManagerFlags);
        // candidate is null when the archive cannot be parsed. The update must keep this package
        // name, report exactly the expected version and exceed the installed one: installed 41
        // with expected 42 passes, expected 41 fails.
        boolean versionValid = candidate != null
                && Objects.areEqual(candidate.packageName, getPackageName())
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageVersions.getLongVersionCode(candidate) : (long) candidate.versionCode) == expectedVersionCode
                && expectedVersionCode > (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageVersions.getLongVersionCode(installed) : (long) installed.versionCode);
        if (!versionValid) {
            throw new IllegalArgumentException("The APK does not match this Lumora release.");
        }
        boolean signatureValid = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Set<Signature> installedSignatures = installed.signingInfo != null && installed.signingInfo.getApkContentsSigners() != null
                    ? SignatureSets.toSet(installed.signingInfo.getApkContentsSigners())
                    : null;
            SigningInfo candidateSigningInfo = candidate.signingInfo;
            // With several signers, the candidate's signer set must equal the installed set
            // exactly.
            if (candidateSigningInfo != null && candidateSigningInfo.hasMultipleSigners()) {
                if (installedSignatures == null || installedSignatures.isEmpty()) {
                    signatureValid = false;
                } else {
                    Signature[] candidateSigners = candidateSigningInfo.getApkContentsSigners();
                    Objects.checkValue(candidateSigners, "candidate.apkContentsSigners");
                    signatureValid = Objects.areEqual(installedSignatures, SignatureSets.toSet(candidateSigners));
                }
            } else {
                // With one signer, the candidate's certificate history must contain every
                // installed signer, so a rotated key passes while its history still lists the old
                // certificate.
                signatureValid = installedSignatures != null
                        && !installedSignatures.isEmpty()
                        && candidateSigningInfo != null
                        && candidateSigningInfo.getSigningCertificateHistory() != null
                        && SignatureSets.toSet(candidateSigningInfo.getSigningCertificateHistory()).containsAll(installedSignatures);
            }
        } else {
            Set<Signature> installedSignatures = installed.signatures != null
                    ? SignatureSets.toSet(installed.signatures)
                    : null;
            Set<Signature> candidateSignatures = candidate.signatures != null
                    ? SignatureSets.toSet(candidate.signatures)
                    : null;
            // Before API 28 both signature sets must be equal and the installed set non-empty; a
            // candidate without signatures gives null and fails.
            signatureValid = installedSignatures != null
                    && !installedSignatures.isEmpty()
                    && Objects.areEqual(installedSignatures, candidateSignatures);
        }
        if (!signatureValid) {
            throw new IllegalArgumentException("The APK was not signed with the Lumora app signing key.");
        }
        // Below API 26 there is no per-app install permission to check.
        boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().canRequestPackageInstalls();
        if (!canInstall) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            startActivity(settings);
            // The user is sent to this app's unknown-sources setting, and false is returned
            // without starting an install.
            return false;
        }

        String authority = getPackageName() + ".updates";
        RootPathStrategy updateProvider = UpdateFileProvider.create(this, authority, 0);
        Uri uri = null;

        {
            Map.Entry<String, File> largestRoot = null;
            String targetPath;
            try {
                targetPath = apkFile.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + apkFile);
            }
            // Picks the longest root path that contains the APK, i.e. the most specific configured
            // root.
            for (Map.Entry<String, File> root : updateProvider.roots.entrySet()) {
                String rootPath = root.getValue().getPath();
                if (RootPathStrategy.isPathWithin(targetPath, rootPath)) {
                    if (largestRoot == null
                            || rootPath.length() > largestRoot.getValue().getPath().length()) {
                        largestRoot = root;
                    }
                }
            }
            if (largestRoot == null) {
                throw new IllegalArgumentException(StringConcat.join("Failed to find configured root that contains ", targetPath));
            }
            String rootPath = largestRoot.getValue().getPath();
            boolean rootHasTrailingSlash = rootPath.endsWith("/");
            // Skips the root prefix and its separator: root /data/files (length 11) and target
            // /data/files/app-updates/a.apk give index 12 and sub path app-updates/a.apk.
            int index = rootPath.length();
            if (!rootHasTrailingSlash) {
                index += 1;
            }
            String encodedSubPath = targetPath.substring(index);
            // The path is the encoded root name, then the sub path with "/" left unencoded so
            // directory separators survive.
            encodedSubPath = Uri.encode(largestRoot.getKey()) + '/' + Uri.encode(encodedSubPath, "/");
            uri = new Uri.Builder()
                    .scheme("content")
                    .authority(updateProvider.authority)
                    .encodedPath(encodedSubPath)
                    .build();
        }

        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI.
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(open);
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notifications need a runtime grant only from API 33; earlier versions and
        // already-granted cases make no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATION_PERMISSION);
        }
    }

    // The program's start: the UI reaches the VPN methods (mode 1) and the update methods (mode 0)
    // through these two channels.
    @Override
    protected final void configureChannels() {
        setMethodCallHandler(vpnChannel, new ProxyChannelHandler(this, 1));
        setMethodCallHandler(updatesChannel, new ProxyChannelHandler(this, 0));
    }

}
