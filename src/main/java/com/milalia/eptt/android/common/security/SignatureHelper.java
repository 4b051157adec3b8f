/*
 * Computes the SHA-1 fingerprint of the app's first signing certificate as uppercase hex byte
 * pairs joined by colons; the 20 digest bytes give a 59-character string. getSignatureSha1 reads
 * the signature through PackageManager, parses it as X.509, hashes its encoded form and formats it
 * with toHexColon. Any failure is printed and yields null.
 */
package com.milalia.eptt.android.common.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureHelper {

    public static String getSignatureSha1(final Context context) {
        String signatureSha1 = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            byte[] certificate = null;
            Signature[] signatures = packageInfo != null ? packageInfo.signatures : null;
            if (signatures != null && signatures.length > 0) {
                certificate = signatures[0].toByteArray();
            }

            // If the package has no signatures, certificate stays null, this throws, and the
            // method returns null.
            InputStream input = new ByteArrayInputStream(certificate);
            CertificateFactory cf;
            cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            final byte[] signatureBytes = c.getEncoded();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            signatureSha1 = toHexColon(md.digest(signatureBytes));

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return signatureSha1;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so 0xAB gives "ffffffab" and only the last
     * two characters are kept; 0x0A gives "a", which is padded to "0a".
     */
    private static String toHexColon(final byte[] data) {
        final StringBuilder hexColons = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i]);
            final int len = hex.length();
            if (len == 1) {
                hex = "0" + hex;
            }
            if (len > 2) {
                hex = hex.substring(len - 2, len);
            }
            hexColons.append(hex.toUpperCase());
            if (i < data.length - 1) {
                hexColons.append(':');
            }
        }
        return hexColons.toString();
    }
}
