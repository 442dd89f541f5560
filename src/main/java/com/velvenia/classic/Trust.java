/*
 * Decides server certificate trust in two layers: the platform default X509 trust manager, then a
 * trust manager built on demand from the cacerts.pem asset. get returns one lazily created shared
 * instance. setAssets must have supplied an AssetManager before the bundled store can load. When
 * the layered check throws and TrustFix.clockBad reports true, checkServerTrusted still accepts
 * chains that TrustFix.chainOk links to either store's issuers.
 */
package com.velvenia.classic;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class Trust implements X509TrustManager {
    private static Trust sInstance;
    /**
     * Platform default manager, or null when the factory could not supply one; in that case server
     * checks fall to the bundled store.
     */
    private final X509TrustManager sys;
    /**
     * Built lazily by bundled(). It stays null while no assets are set or after a failed load, so
     * a later call tries again.
     */
    private X509TrustManager bundled;
    private boolean bundledTried;
    private static AssetManager sAssets;

    /**
     * Any error from the factory leaves sys null instead of failing construction.
     */
    private Trust() {
        X509TrustManager s = null;
        try {
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init((KeyStore) null);
            s = pick(f.getTrustManagers());
        } catch (Throwable t) {
        }
        sys = s;
    }

    /**
     * Splits the PEM text into BEGIN…END blocks and stores each as root0, root1 and so on in an
     * empty keystore of the default type, skipping blocks that do not parse. The keystore is then
     * wrapped in a trust manager. Scanning stops at the first END that has no BEGIN before it.
     * Synchronized so that concurrent handshakes share one load.
     */
    private synchronized X509TrustManager bundled() {
        if (bundled == null && sAssets != null) {
            bundledTried = true;
            try {
                InputStream in = sAssets.open("cacerts.pem");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1;) bo.write(b, 0, n);
                in.close();
                String pem = new String(bo.toByteArray(), "ISO-8859-1");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                int k = 0, from = 0;
                while (true) {
                    int e = pem.indexOf("-----END CERTIFICATE-----", from);
                    if (e < 0) break;
                    int s = pem.indexOf("-----BEGIN CERTIFICATE-----", from);
                    if (s < 0 || s > e) break;
                    String one = pem.substring(s, e + "-----END CERTIFICATE-----".length()) + "\n";
                    from = e + "-----END CERTIFICATE-----".length();
                    try {
                        X509Certificate c = (X509Certificate) cf.generateCertificate(
                                new ByteArrayInputStream(one.getBytes("ISO-8859-1")));
                        try { ks.setCertificateEntry("root" + (k++), c); } catch (Throwable t) {}
                    } catch (Throwable t) {
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                bundled = pick(tmf.getTrustManagers());
            } catch (Throwable t) {
                bundled = null;
            }
        }
        return bundled;
    }

    /**
     * Lazy singleton guarded by the class lock.
     */
    static synchronized Trust get() {
        if (sInstance == null) sInstance = new Trust();
        return sInstance;
    }

    /**
     * Returns the first X509TrustManager in the array, or null if there is none or the array is
     * null.
     */
    private static X509TrustManager pick(TrustManager[] ms) {
        if (ms != null) {
            for (int i = 0; i < ms.length; i++) {
                if (ms[i] instanceof X509TrustManager) return (X509TrustManager) ms[i];
            }
        }
        return null;
    }

    /**
     * Only the first AssetManager is kept, but every call still forwards to Chain.setAssets.
     */
    static void setAssets(AssetManager a) {
        Chain.setAssets(a);
        synchronized (Trust.class) {
            if (sAssets == null) sAssets = a;
        }
    }

    public void checkClientTrusted(X509Certificate[] c, String t) throws CertificateException {
        if (sys != null) sys.checkClientTrusted(c, t);
    }

    /**
     * The chain fallback runs only when clockBad is true; otherwise the original exception is
     * rethrown. getAcceptedIssuers covers only platform issuers, so the bundled issuers are tried
     * separately.
     */
    public void checkServerTrusted(X509Certificate[] c, String t) throws CertificateException {
        try {
            checkServerTrusted0(c, t);
            return;
        } catch (CertificateException e) {
            if (TrustFix.clockBad()) {
                if (TrustFix.chainOk(c, getAcceptedIssuers())) return;
                X509TrustManager b = bundled();
                if (b != null && TrustFix.chainOk(c, b.getAcceptedIssuers())) return;
            }
            throw e;
        }
    }

    /**
     * A rejection by the bundled store is thrown as is, replacing the platform's error.
     */
    public void checkServerTrusted0(X509Certificate[] c, String t) throws CertificateException {
        CertificateException last = null;
        if (sys != null) {
            try {
                sys.checkServerTrusted(c, t);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        X509TrustManager s = bundled();
        if (s == null) {
            if (last != null) throw last;
            throw new CertificateException("no trust manager available");
        }
        s.checkServerTrusted(c, t);
    }

    /**
     * Returns an empty array when no platform manager exists.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return sys != null ? sys.getAcceptedIssuers() : new X509Certificate[0];
    }
}
