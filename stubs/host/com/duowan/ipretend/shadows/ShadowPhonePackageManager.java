/*
 * Stand-in for a phone's package manager reading a downloaded archive, on top of Robolectric's
 * (whose archive parser does not start on SDK 35): the package name is what Debian's aapt reads
 * from the archive's manifest, and the signatures are the certificates of its signers, each entry
 * verified by the JDK's jar verification (APK signature scheme v1).
 */
package com.duowan.ipretend.shadows;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPhonePackageManager extends ShadowApplicationPackageManager {
    private static final Pattern PACKAGE = Pattern.compile("^package: name='([^']+)'", Pattern.MULTILINE);

    /** The archive's package, with its signatures when asked; null when it can't be read. */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        String name = packageName(archiveFilePath);
        if (name == null) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        if ((flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signatures(archiveFilePath);
        }
        return info;
    }

    private static String packageName(String path) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = PACKAGE.matcher(out);
            return aapt.waitFor() == 0 && matcher.find() ? matcher.group(1) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The signers' certificates; null when an entry is unsigned or does not match its digest. */
    private static Signature[] signatures(String path) {
        Set<Certificate> certificates = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(new File(path), true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Reading the entry to its end checks its digest (a SecurityException if altered).
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null) {
                    return null;
                }
                for (CodeSigner signer : signers) {
                    certificates.add(signer.getSignerCertPath().getCertificates().get(0));
                }
            }
            if (certificates.isEmpty()) {
                return null;
            }
            Signature[] signatures = new Signature[certificates.size()];
            int i = 0;
            for (Certificate certificate : certificates) {
                signatures[i++] = new Signature(certificate.getEncoded());
            }
            return signatures;
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
    }
}
