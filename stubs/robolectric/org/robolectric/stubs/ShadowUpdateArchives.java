/*
 * Stand-in for the package manager's archive parsing under Robolectric, whose own signature check
 * cannot read an APK here (it fails on the JDK's memory-mapped buffers). The package name and
 * version come from the real file through Robolectric's parser, asked without the certificate
 * flags; when those flags are asked for, the signers and their certificate history come from the
 * file's real APK signature, read with apksig. A file whose signature does not verify is not
 * parsed, as on a device. Archives described with setPackageArchiveInfo are answered as they are
 * set. Registered in robolectric.properties.
 */
package org.robolectric.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowUpdateArchives extends ShadowApplicationPackageManager {
    private static final int CERTIFICATE_FLAGS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo described = getShadowPackageArchiveInfo(archiveFilePath, flags);
        if (described != null) {
            return described;
        }
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~CERTIFICATE_FLAGS);
        if (info == null || (flags & CERTIFICATE_FLAGS) == 0) {
            return info;
        }
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(archiveFilePath)).build().verify();
            if (!result.isVerified()) {
                return null;
            }
            Signature[] signers = signatures(result.getSignerCertificates());
            if ((flags & PackageManager.GET_SIGNATURES) != 0) {
                info.signatures = signers;
            }
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                info.signingInfo = new SigningInfo();
                shadowOf(info.signingInfo).setSignatures(signers);
                if (result.getSigningCertificateLineage() != null) {
                    shadowOf(info.signingInfo).setPastSigningCertificates(
                            signatures(result.getSigningCertificateLineage().getCertificatesInLineage()));
                }
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static Signature[] signatures(List<X509Certificate> certificates) throws CertificateEncodingException {
        Signature[] signatures = new Signature[certificates.size()];
        for (int i = 0; i < signatures.length; i++) {
            signatures[i] = new Signature(certificates.get(i).getEncoded());
        }
        return signatures;
    }
}
