/*
 * Replaces the process-wide default SSL socket factory of HttpsURLConnection with one whose trust
 * manager accepts a chain if either the system's default checks or a single CA certificate read
 * from a stream accept it. It can later put back the factory that was in place before.
 * installCaCert parses the certificate, stores it in an empty in-memory KeyStore, wraps that in
 * CombinedTrustManager and installs a TLS context built on it. The first factory replaced is saved
 * in a static field shared by both methods, so each install is paired with
 * restoreDefaultSocketFactory.
 */
package com.milalia.eptt.android.common.security2;

import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Class used for installing a specific SSL server CA cert
 * <p>
 * The OS's default certs stay trusted alongside the installed one.
 */
class SslCertInstaller {

    /**
     * Null means nothing is installed. It is set on the first install only, so repeated installs
     * still restore the factory from before the first one.
     */
    private static SSLSocketFactory originalFactory;

    /**
     * Checked failures are logged rather than thrown; when one occurs before the last step, the
     * existing default factory stays in place.
     */
    static void installCaCert(InputStream caCertStream) {
        try {
            // Load CA certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(caCertStream);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // Closing the buffer also closes the caller's stream, so that stream cannot be
                // reused after this call.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty store; without this call
            // setCertificateEntry would throw because the store is uninitialised.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a CombinedTrustManager that uses the keyStore we just created
            // as well as the Android default certs
            CombinedTrustManager tm = new CombinedTrustManager(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source let the provider pick its defaults.
            context.init(null, new TrustManager[]{tm}, null);

            // Keep the default factory around so we can restore it
            if (originalFactory == null) {
                originalFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            }
            // Install our modified default factory
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException |
                KeyStoreException | IOException e) {
            Debugger.e("SCA", "Failed to install CA cert", e);
        }
    }

    /**
     * Does nothing when no install is pending. Clearing the field afterwards lets a later install
     * capture the current factory anew.
     */
    static void restoreDefaultSocketFactory() {
        if (originalFactory != null) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(originalFactory);
                originalFactory = null;
            } catch (Exception e) {
                Debugger.e("SCA", "Failed to restore default factory", e);
            }
        }
    }

    /**
     * Accepts a chain when the default manager does, and otherwise defers to the manager built
     * from the single-CA store, whose exception is then the one the caller sees.
     */
    private static class CombinedTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrust;
        private X509TrustManager caTrust;

        CombinedTrustManager(KeyStore keyStore) throws KeyStoreException {
            try {
                // A null KeyStore makes the factory use the platform's default certificate store,
                // which is how the system CAs are included.
                this.defaultTrust = this.createTrustManager(null);
                this.caTrust = this.createTrustManager(keyStore);
            } catch (NoSuchAlgorithmException e) {
                Debugger.e("SCA", "Failed to create trust manager", e);
            }
        }

        private X509TrustManager createTrustManager(KeyStore store) throws
                NoSuchAlgorithmException, KeyStoreException {
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(store);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Takes the first manager the factory returns and casts it to X509TrustManager; any
            // other type would raise ClassCastException.
            return (X509TrustManager) trustManagers[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrust.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                caTrust.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // The default check runs first, so the extra CA is consulted only for chains the
                // system rejects.
                defaultTrust.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                caTrust.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] issuers1 = defaultTrust.getAcceptedIssuers();
            X509Certificate[] issuers2 = caTrust.getAcceptedIssuers();
            // Concatenates both lists, system issuers first; for example, 140 system issuers plus
            // 1 installed CA gives 141 entries.
            X509Certificate[] combinedIssuers = Arrays.copyOf(
                    issuers1,
                    issuers1.length + issuers2.length
            );
            System.arraycopy(issuers2, 0, combinedIssuers, issuers1.length, issuers2.length);
            return combinedIssuers;
        }
    }
}
