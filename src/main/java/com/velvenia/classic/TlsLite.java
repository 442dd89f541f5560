/*
 * Performs one HTTPS GET over a Bouncy Castle TLS 1.3 client and returns the status, a few headers
 * and the body. get opens a socket through Conn4 and runs the handshake with Client. It then
 * writes a request with Connection: close, reads until the stream ends via readAll, and splits
 * headers from body in parse. During the handshake Client rebuilds the server chain as JCA
 * certificates, checks it with Trust and checks the leaf's names with hostMatches; any failure
 * there is passed to Chain.check along with the host. Once opened, the socket is closed in a
 * finally block whether get returns or throws.
 */
package com.velvenia.classic;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.NameType;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.ServerName;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public final class TlsLite {
    private TlsLite() {
    }

    /**
     * Holds the parsed reply. location and contentType stay null when their header is absent, and
     * status is 0 when the status line has no second field.
     */
    public static final class Resp {
        public byte[] body;
        public String contentType;
        public String location;
        public int status;
    }

    /**
     * headers is a flat name/value array. User-Agent and Accept replace the defaults, other pairs
     * are sent as given, and a trailing unpaired name is skipped. timeout is passed to Conn4.open
     * and also set as the socket read timeout.
     */
    public static Resp get(String host, int port, String path, int timeout,
            String[] headers) throws IOException {
        Socket s = null;
        try {
            s = Conn4.open(host, port, timeout);
            s.setSoTimeout(timeout);
            TlsClientProtocol p = new TlsClientProtocol(s.getInputStream(), s.getOutputStream());
            p.connect(new Client(host));
            OutputStream o = p.getOutputStream();
            // The port is left out of Host only for 443; for example, port 8443 gives "host:8443".
            String h = port == 443 ? host : (host + ":" + port);
            String ua = Old.ua();
            String acc = "*/*";
            StringBuffer extra = new StringBuffer();
            if (headers != null) {
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    if ("User-Agent".equalsIgnoreCase(headers[i])) ua = headers[i + 1];
                    else if ("Accept".equalsIgnoreCase(headers[i])) acc = headers[i + 1];
                    else extra.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
                }
            }
            StringBuffer req = new StringBuffer();
            req.append("GET ").append(path).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(h).append("\r\n");
            req.append("User-Agent: ").append(ua).append("\r\n");
            req.append("Accept: ").append(acc).append("\r\n");
            req.append(extra);
            // Identity encoding and Connection: close keep the body unencoded and make end of
            // stream the end of the response. readAll and parse depend on this, since
            // Content-Length is never read.
            req.append("Accept-Encoding: identity\r\n");
            req.append("Connection: close\r\n\r\n");
            o.write(req.toString().getBytes("ISO-8859-1"));
            o.flush();
            byte[] raw = readAll(p.getInputStream());
            // Closing TLS is best effort; its errors are ignored because the data is already in
            // raw.
            try {
                p.close();
            } catch (Throwable t) {
            }
            return parse(raw);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * A verdict of 0 or more from Dns.hostOk decides the result (non-zero means a match); a
     * negative verdict falls through to the certificate's own names.
     */
    static boolean hostMatches(X509Certificate cert, String host) throws Exception {
        int verdict = Dns.hostOk(cert, host);
        if (verdict >= 0) return verdict != 0;
        return hostMatches0(cert, host);
    }

    /**
     * Entries of type 2 in the subject alternative names are DNS names. If at least one exists,
     * only those are matched and the subject CN is ignored; otherwise each comma-separated CN=
     * part of the subject name is tried.
     */
    static boolean hostMatches0(X509Certificate cert, String host) throws Exception {
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        boolean sawDns = false;
        if (sans != null) {
            for (List<?> san : sans) {
                if (((Integer) san.get(0)).intValue() == 2) {
                    sawDns = true;
                    if (nameMatch(String.valueOf(san.get(1)), host)) return true;
                }
            }
        }
        if (sawDns) return false;
        String dn = cert.getSubjectX500Principal().getName();
        String[] parts = dn.split(",");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toUpperCase().startsWith("CN=") && nameMatch(p.substring(3), host)) return true;
        }
        return false;
    }

    static boolean nameMatch(String pattern, String host) {
        pattern = pattern.toLowerCase();
        host = host.toLowerCase();
        if (pattern.equals(host)) return true;
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            if (dot <= 0) return false;
            String tail = host.substring(dot);
            return tail.equals(pattern.substring(1));
        }
        return false;
    }

    /**
     * Plain byte search that returns the first index at or after from, or -1 when needle does not
     * fit in the rest of hay.
     */
    private static int indexOf(byte[] hay, byte[] needle, int from) {
        for (int i = from; i <= hay.length - needle.length; i++) {
            boolean ok = true;
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) return i;
        }
        return -1;
    }

    /**
     * Headers end at the first CRLFCRLF, and a response without one is rejected. Only Location,
     * Content-Type and Transfer-Encoding are read; everything after the blank line is body.
     */
    private static Resp parse(byte[] raw) throws IOException {
        int hdrEnd = indexOf(raw, new byte[] {13, 10, 13, 10}, 0);
        if (hdrEnd < 0) throw new IOException("Bad HTTP response");
        String head = new String(raw, 0, hdrEnd, "ISO-8859-1");
        String[] lines = head.split("\r\n");
        Resp r = new Resp();
        String[] st = lines[0].split(" ");
        // Integer.parseInt throws NumberFormatException if the status code is not numeric.
        r.status = st.length > 1 ? Integer.parseInt(st[1].trim()) : 0;
        boolean chunked = false;
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            int c = l.indexOf(':');
            if (c < 0) continue;
            String n = l.substring(0, c).trim().toLowerCase();
            String v = l.substring(c + 1).trim();
            if (n.equals("location")) r.location = v;
            else if (n.equals("content-type")) r.contentType = v;
            else if (n.equals("transfer-encoding")
                    && v.toLowerCase().indexOf("chunked") >= 0) chunked = true;
        }
        int bodyStart = hdrEnd + 4;
        // Each chunk is a hex size line, with any extension after ';' dropped, followed by the
        // data and a CRLF; for example "1a;x\r\n" gives 26 bytes. A zero size or a missing size
        // line ends decoding, and trailers are ignored.
        if (chunked) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int pos = bodyStart;
            while (pos < raw.length) {
                int le = indexOf(raw, new byte[] {13, 10}, pos);
                if (le < 0) break;
                String sz = new String(raw, pos, le - pos, "ISO-8859-1");
                int semi = sz.indexOf(';');
                if (semi >= 0) sz = sz.substring(0, semi);
                int len = Integer.parseInt(sz.trim(), 16);
                pos = le + 2;
                if (len == 0) break;
                // A chunk cut short by the end of the data is clamped to the bytes received rather
                // than failing.
                if (pos + len > raw.length) len = raw.length - pos;
                bo.write(raw, pos, len);
                pos += len + 2;
            }
            r.body = bo.toByteArray();
        } else {
            byte[] b = new byte[raw.length - bodyStart];
            System.arraycopy(raw, bodyStart, b, 0, b.length);
            r.body = b;
        }
        return r;
    }

    /**
     * Reads to end of stream, treating EOFException as a normal end. Any other error raised before
     * a single byte has been read always propagates.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        try {
            int n;
            while ((n = in.read(b)) != -1) o.write(b, 0, n);
        } catch (EOFException e) {
        } catch (IOException e) {
            if (o.size() == 0) throw e;
            String m = String.valueOf(e);
            // A missing close_notify after data was received is tolerated
            if (m.contains("close_notify")) {
            } else throw e;
        }
        return o.toByteArray();
    }

    /**
     * TLS client setup bound to one host name, which is used both for SNI and for the name check.
     */
    static final class Client extends DefaultTlsClient {
        final String host;

        Client(String h) {
            super(new BcTlsCrypto(new SecureRandom()));
            host = h;
        }

        public TlsAuthentication getAuthentication() throws IOException {
            return new TlsAuthentication() {
                public TlsCredentials getClientCredentials(CertificateRequest cr) throws IOException {
                    return null;
                }

                // The chain is rebuilt as X509Certificate so the JCA trust manager can check it,
                // always with auth type "RSA"; only the leaf xs[0] gets the name check. Any
                // Throwable, including an index error on an empty chain, is passed with the server
                // certificate and host to Chain.check instead of propagating directly.
                public void notifyServerCertificate(TlsServerCertificate sc) throws IOException {
                    try {
                        TlsCertificate[] cs = sc.getCertificate().getCertificateList();
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate[] xs = new X509Certificate[cs.length];
                        for (int i = 0; i < cs.length; i++) {
                            xs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cs[i].getEncoded()));
                        }
                        Trust.get().checkServerTrusted(xs, "RSA");
                        if (!hostMatches(xs[0], Client.this.host)) throw new Exception("host name mismatch");
                    } catch (Throwable t) {
                        Chain.check(sc, Client.this.host, t);
                    }
                }
            };
        }

        protected Vector getSNIServerNames() {
            Vector v = new Vector();
            v.addElement(new ServerName(NameType.host_name, host.getBytes()));
            return v;
        }

        /**
         * Only TLS 1.3 is offered, so a server without it fails the handshake.
         */
        protected ProtocolVersion[] getSupportedVersions() {
            return new ProtocolVersion[] { ProtocolVersion.TLSv13 };
        }
    }
}
