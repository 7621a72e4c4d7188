/*
 * Builds a TLS socket factory whose certificate checks are delegated to the platform's default
 * X509 trust manager, and offers a hostname verifier that delegates to HttpsURLConnection's
 * default. PlatformTrustManager obtains its delegate through platformTrustManager when it is
 * constructed, and createSSLSocketFactory installs one such manager in a fresh TLS context.
 */
package sec.net;

import android.annotation.SuppressLint;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class HttpTrustUtils {

    @SuppressLint("TrulyRandom")
    public static SSLSocketFactory createSSLSocketFactory() {
        // Stays null if any step throws, because the exception is swallowed; callers must handle a
        // null factory.
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered during the
            // handshake.
            sc.init(null, new TrustManager[]{new PlatformTrustManager()},
                    new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception ignored) {

        }

        return ssfFactory;
    }

    /**
     * A TrustManagerFactory initialised with a null KeyStore uses the system's default trust
     * store; the first X509TrustManager it yields is returned.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the factory returns no X509TrustManager at all.
        throw new IllegalStateException("No X509TrustManager available");
    }

    public static class PlatformHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The default verifier is fetched on each call, so a later change to the default
            // applies here too.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public static class PlatformTrustManager implements X509TrustManager {

        /**
         * Resolved at construction; an IllegalStateException from the lookup escapes the
         * constructor, and inside createSSLSocketFactory that ends in a null factory.
         */
        private final X509TrustManager delegate = platformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

    }

}
