/*
 * Builds the TLS fixtures the network tests need. ca() and caKey() read the CA from target/stubs,
 * cert() issues certificates under it or self-signed ones, and Server combines these into a
 * TLSv1.3 listener on 127.0.0.1. Server accepts on its own daemon thread and serves each
 * connection on a further daemon thread, so several clients can be answered at once. Request heads
 * are read with head() and answered from a reply queue guarded by its own lock, while tests set
 * drop and read requests, sni and connections as the server runs. sdk() sets Compat's cached level
 * through reflection.
 */
package com.velvenia.classic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper for the network tests: certificates issued at test time by the stand-in's local CA
 * (target/stubs, made by stubs/mkcerts.sh), a small TLS 1.3 server with canned replies, and the
 * device level as Compat.sdk() reports it.
 */
final class NetKit {
    /**
     * With now - DAY and now + DAY as bounds, a Server's certificate is valid from one day before
     * to one day after creation.
     */
    static final long DAY = 86400000L;
    static final File STUBS = new File("target/stubs");

    private NetKit() {}

    /** Makes Compat.sdk() answer level (-1: read Build.VERSION.SDK again). */
    static void sdk(int level) {
        ReflectionHelpers.setStaticField(Compat.class, "sSdk", level);
    }

    static X509Certificate ca() throws Exception {
        FileInputStream in = new FileInputStream(new File(STUBS, "ca.pem"));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    static PrivateKey caKey() throws Exception {
        PEMParser p = new PEMParser(new FileReader(new File(STUBS, "ca.key")));
        try {
            // The cast requires a PKCS#8 key file ("BEGIN PRIVATE KEY"). PEMParser returns a
            // PEMKeyPair for traditional EC or RSA PEM, which would fail here with a
            // ClassCastException.
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) p.readObject());
        } finally {
            p.close();
        }
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    /** CN=cn, valid from..to, with DNS name san, or a CA when san is null; issuer null: self-signed. */
    static X509Certificate cert(String cn, String san, PublicKey pub, X509Certificate issuer,
            PrivateKey signer, long from, long to) throws Exception {
        X500Principal subject = new X500Principal("CN=" + cn);
        // Serials come from System.nanoTime, so certificates issued one after another get
        // different numbers. When self-signed, the subject doubles as the issuer name.
        X509v3CertificateBuilder b = issuer == null
                ? new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()),
                        new Date(from), new Date(to), subject, pub)
                : new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()),
                        new Date(from), new Date(to), subject, pub);
        // A null san marks a CA: a critical basicConstraints with cA true. Otherwise a
        // non-critical subjectAlternativeName carries the single DNS name.
        if (san == null) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        else b.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, san)));
        // The signature algorithm follows the signer's key: an algorithm name starting with "EC"
        // gets ECDSA, and any other is signed as RSA.
        String alg = signer.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder(alg).build(signer)));
    }

    static byte[] reply(String head, byte[] body) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The caller supplies Content-Length; this only adds the blank line. ISO-8859-1 writes one
        // byte per char. For example, ("HTTP/1.1 200 OK\r\nContent-Length: 2", "ok") yields the
        // head, "\r\n\r\n", then "ok".
        o.write((head + "\r\n\r\n").getBytes("ISO-8859-1"));
        o.write(body);
        return o.toByteArray();
    }

    /**
     * TLS 1.3 server on 127.0.0.1 with a certificate for name from the stand-in's CA. Each
     * request gets the next reply (the last one repeats); a request containing drop, or with no
     * reply left, has its connection closed unanswered, and "Connection: close" closes it after.
     */
    static final class Server extends Thread {
        final SSLServerSocket ss;
        final LinkedList<byte[]> replies = new LinkedList<byte[]>();
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        final List<String> sni = Collections.synchronizedList(new ArrayList<String>());
        volatile String drop;
        volatile int connections;

        /**
         * The leaf names name in both its CN and its SAN, and is stored with chain [leaf, CA]
         * under an empty password. Port 0 picks a free port with a backlog of 8. start() runs in
         * the constructor, so connections are accepted as soon as port() is known.
         */
        Server(String name) throws Exception {
            KeyPair kp = keys();
            long now = System.currentTimeMillis();
            X509Certificate c = cert(name, name, kp.getPublic(), ca(), caKey(), now - DAY, now + DAY);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("k", kp.getPrivate(), new char[0], new Certificate[] {c, ca()});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, new char[0]);
            SSLContext ctx = SSLContext.getInstance("TLSv1.3");
            ctx.init(kmf.getKeyManagers(), null, null);
            ss = (SSLServerSocket) ctx.getServerSocketFactory()
                    .createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
            start();
        }

        int port() {
            return ss.getLocalPort();
        }

        void answer(byte[]... r) {
            synchronized (replies) {
                replies.clear();
                Collections.addAll(replies, r);
            }
        }

        /**
         * Ends only when accept() throws, which happens after close() shuts the server socket.
         * Connections already open keep running on their own threads.
         */
        public void run() {
            while (true) {
                try {
                    final SSLSocket s = (SSLSocket) ss.accept();
                    // The volatile ++ is not atomic, but only this accept thread writes the field.
                    connections++;
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            serve(s);
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void serve(SSLSocket s) {
            try {
                // The explicit handshake makes the session, and with it the SNI name, available
                // before any request is read.
                s.startHandshake();
                sni.add(sni(s.getSession()));
                InputStream in = s.getInputStream();
                String head;
                while ((head = head(in)) != null) {
                    requests.add(head);
                    // A dropped request is still recorded in requests, but its connection is
                    // closed without a reply.
                    if (drop != null && head.contains(drop)) break;
                    byte[] r;
                    synchronized (replies) {
                        // poll while more than one reply remains, peek on the last, so the last
                        // reply repeats. With [302, 200], the first request takes the 302 and
                        // every later one the 200. An empty queue yields null, which closes the
                        // connection.
                        r = replies.size() > 1 ? replies.poll() : replies.peek();
                    }
                    if (r == null) break;
                    s.getOutputStream().write(r);
                    s.getOutputStream().flush();
                    // Without "Connection: close", the loop waits for the next head on the same
                    // connection, as keep-alive does.
                    if (head.contains("Connection: close")) break;
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }

        /** The SNI name the client asked for, as Robolectric's Conscrypt (the provider here) tells it. */
        private static String sni(SSLSession session) {
            try {
                // getRequestedServerName is reached by reflection on the session's class. Any
                // failure records the exception's text in sni instead of a name.
                Method m = session.getClass().getMethod("getRequestedServerName");
                m.setAccessible(true);
                return String.valueOf(m.invoke(session));
            } catch (Exception e) {
                return String.valueOf(e);
            }
        }

        void close() throws IOException {
            ss.close();
        }
    }

    /** A request head up to the blank line, or null at the end of the stream. */
    static String head(InputStream in) throws IOException {
        // Reads one byte at a time, so nothing past the blank line is consumed and any body stays
        // in the stream. Each byte maps to one char as ISO-8859-1 would. A stream ending before
        // the blank line, even with a partial head, returns null.
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0;) {
            b.append((char) c);
            if (b.length() >= 4 && b.lastIndexOf("\r\n\r\n") == b.length() - 4) return b.toString();
        }
        return null;
    }
}
