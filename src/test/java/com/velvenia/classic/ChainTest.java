package com.velvenia.classic;

import static com.velvenia.classic.NetKit.DAY;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateStatus;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The own certificate check (Chain) against the roots of the test apk's assets/cacerts.pem, which
 * hold the stand-in's CA, and Trust's fallback to those bundled roots.
 */
@RunWith(RobolectricTestRunner.class)
public class ChainTest {
    private static final String HOST = "api.velvenia.tv";
    private final long now = System.currentTimeMillis();

    @Before
    public void assets() {
        NetFix.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void chainToBundledRootAccepted() throws Exception {
        KeyPair mid = NetKit.keys();
        X509Certificate ca = NetKit.cert("Mid CA", null, mid.getPublic(), NetKit.ca(), NetKit.caKey(), now - DAY, now + DAY);
        X509Certificate leaf = NetKit.cert(HOST, "*.velvenia.tv", NetKit.keys().getPublic(), ca, mid.getPrivate(),
                now - DAY, now + DAY);
        Chain.check(chain(leaf, ca), "wl.velvenia.tv", null);
        assertTrue(TrustFix.chainOk(new X509Certificate[] {leaf, ca}, new X509Certificate[] {NetKit.ca()}));
        assertTrue(refused(chain(leaf, ca), "velvenia.tv").startsWith("host name mismatch"));
    }

    @Test
    public void badDatesAndForeignRootsRefused() throws Exception {
        KeyPair k = NetKit.keys();
        PrivateKey caKey = NetKit.caKey();
        X509Certificate old = NetKit.cert(HOST, HOST, k.getPublic(), NetKit.ca(), caKey, now - 3 * DAY, now - DAY);
        assertTrue(refused(chain(old), HOST).startsWith("certificate 0 not valid at this date"));

        KeyPair other = NetKit.keys();
        X509Certificate root = NetKit.cert("Other Root", null, other.getPublic(), null, other.getPrivate(), now - DAY, now + DAY);
        X509Certificate stray = NetKit.cert(HOST, HOST, k.getPublic(), root, other.getPrivate(), now - DAY, now + DAY);
        assertTrue(refused(chain(stray, root), HOST).startsWith("unknown issuer"));
        // a server certificate may not issue others
        X509Certificate leaf = NetKit.cert(HOST, HOST, k.getPublic(), NetKit.ca(), caKey, now - DAY, now + DAY);
        X509Certificate under = NetKit.cert(HOST, HOST, other.getPublic(), leaf, k.getPrivate(), now - DAY, now + DAY);
        assertTrue(refused(chain(under, leaf), HOST).startsWith("certificate 1 is not a CA"));
        // nor in the check for a device whose clock is behind
        assertFalse(TrustFix.chainOk(new X509Certificate[] {under, leaf}, new X509Certificate[] {NetKit.ca()}));
        // names the stand-in's CA as issuer but is signed by another key
        X509Certificate forged = NetKit.cert(HOST, HOST, k.getPublic(), NetKit.ca(), other.getPrivate(), now - DAY, now + DAY);
        assertTrue(refused(chain(forged), HOST).startsWith("unknown issuer"));
    }

    @Test
    public void commonNameServesWithoutDnsNames() throws Exception {
        KeyPair k = NetKit.keys();
        X509Certificate cnOnly = NetKit.cert(HOST, null, k.getPublic(), null, k.getPrivate(), now - DAY, now + DAY);
        assertTrue(TlsLite.hostMatches(cnOnly, HOST));
        assertFalse(TlsLite.hostMatches(cnOnly, "wl.velvenia.tv"));
    }

    @Test
    public void trustFallsBackToBundledRoots() throws Exception {
        // A root of the machine's bundle: the JVM's trust store (the stand-in CA only) lacks it.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cacerts.pem");
        X509Certificate bundled = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        in.close();
        Trust.get().checkServerTrusted(new X509Certificate[] {bundled}, "RSA");
        KeyPair k = NetKit.keys();
        X509Certificate stray = NetKit.cert("Stray Root", null, k.getPublic(), null, k.getPrivate(), now - DAY, now + DAY);
        try {
            Trust.get().checkServerTrusted(new X509Certificate[] {stray}, "RSA");
            fail("unknown root trusted");
        } catch (CertificateException expected) {
        }
    }

    private static TlsServerCertificate chain(X509Certificate... cs) throws Exception {
        BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
        TlsCertificate[] t = new TlsCertificate[cs.length];
        for (int i = 0; i < cs.length; i++) t[i] = crypto.createCertificate(cs[i].getEncoded());
        final Certificate c = new Certificate(t);
        return new TlsServerCertificate() {
            public Certificate getCertificate() {
                return c;
            }

            public CertificateStatus getCertificateStatus() {
                return null;
            }

            public CertificateStatus getCertificateStatusAt(int i) {
                return null;
            }
        };
    }

    private static String refused(TlsServerCertificate sc, String host) throws Exception {
        try {
            Chain.check(sc, host, null);
        } catch (TlsFatalAlert e) {
            return e.getCause().getMessage();
        }
        fail("accepted for " + host);
        return null;
    }
}
