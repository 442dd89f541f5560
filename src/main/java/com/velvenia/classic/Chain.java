/*
 * Checks a TLS server's certificate chain with its own DER reader and Bouncy Castle signature
 * checks, against root certificates loaded from a PEM file in the app's assets. check() takes the
 * encoded certificates from the handshake and hands them to verify(). verify() turns each one into
 * a Cert of byte offsets with parse() and readTlv(), matches the first certificate's DNS names
 * against the host, then walks the chain until some certificate equals, or is signed by, a bundled
 * root. The roots are read lazily by anchors() through the AssetManager given to setAssets(), so
 * setAssets() has to run before the first check; otherwise opening the asset fails and every chain
 * is refused.
 */
package com.velvenia.classic;

import android.content.res.AssetManager;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;

// Own X.509 chain verification against the root certificates bundled in
// the app's assets.
public final class Chain {

    /**
     * Holds offsets into derBytes rather than copies of the fields. tbs, issuer, subject and spki
     * ranges start at the header (tag byte), so they cover the whole TLV. sigAlg and ext ranges
     * cover only the content, and sig starts after the bit-string padding byte. from and to are
     * milliseconds since the epoch.
     */
    public static final class Cert {
        byte[] derBytes;
        int tbsStart, tbsEnd;
        int sigAlgStart, sigAlgEnd;
        int sigStart, sigEnd;
        int issuerStart, issuerEnd;
        int subjectStart, subjectEnd;
        int spkiStart, spkiEnd;
        /**
         * Stays -1 when parse() finds no [3] extensions field, which makes findExtension() return
         * null.
         */
        int extStart = -1, extEnd;
        long from, to;

        private Cert() {
        }
    }

    private Chain() {
    }

    /**
     * Only the first non-null AssetManager passed to setAssets() is kept.
     */
    private static AssetManager sAssets;

    /**
     * Cached only when at least one root parsed, so a failed or empty load is tried again on the
     * next call.
     */
    private static ArrayList sAnchors;

    // returns quietly if the server chain is accepted by the own check,
    // otherwise logs the reason and throws a bad_certificate alert;
    // sysErr is only included in the log and in the alert's cause
    public static void check(TlsServerCertificate sc, String hostPort, Throwable sysErr) throws IOException {
        // Any exception from reading, parsing or verifying becomes the failure text, so every
        // failure path ends in the same alert.
        String fail;
        try {
            // verify() treats index 0 as the server's own certificate and assumes each next entry
            // issued the one before it.
            TlsCertificate[] cl = sc.getCertificate().getCertificateList();
            byte[][] ders = new byte[cl.length][];
            for (int i = 0; i < cl.length; i++) {
                ders[i] = cl[i].getEncoded();
            }
            fail = Chain.verify(ders, hostPort);
            if (fail == null) {
                CrashLog.crumbSafe("cert ok (own check), system said: " + sysErr);
                return;
            }
        } catch (Throwable th) {
            fail = String.valueOf(th);
        }
        CrashLog.crumbSafe("cert rejected: " + fail + " | system: " + sysErr);
        // The fatal alert aborts the handshake; both reasons travel in the cause for the caller's
        // logs.
        throw new TlsFatalAlert(AlertDescription.bad_certificate, new Exception(fail + " | system: " + sysErr));
    }

    /**
     * Any character outside the base64 alphabet is skipped, including line breaks and '=', so a
     * PEM body decodes as it is. Each character adds 6 bits, and a byte is written whenever 8 are
     * pending. For "TWE=", T=19 and W=22 give 1238, and 1238>>4 = 77 ('M'). E=4 then gives 79236,
     * and (79236>>2)&0xFF = 97 ('a'). The 2 leftover bits are dropped.
     */
    private static byte[] decodeBase64(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int v;
            if (ch >= 'A' && ch <= 'Z') {
                v = ch - 'A';
            } else if (ch >= 'a' && ch <= 'z') {
                v = 26 + ch - 'a';
            } else if (ch >= '0' && ch <= '9') {
                v = 52 + ch - '0';
            } else if (ch == '+') {
                v = 62;
            } else if (ch == '/') {
                v = 63;
            } else {
                continue;
            }
            // The 24-bit mask keeps buf bounded; at most 13 bits are ever pending, so nothing
            // needed is lost.
            buf = ((buf << 6) | v) & 0xFFFFFF;
            bits = bits + 6;
            if (bits >= 8) {
                bits = bits - 8;
                o.write((buf >> bits) & 0xFF);
            }
        }
        return o.toByteArray();
    }

    /**
     * synchronized so that concurrent handshakes load the asset only once and share the same list.
     */
    private static synchronized ArrayList anchors() {
        if (sAnchors != null) {
            return sAnchors;
        }
        ArrayList a = new ArrayList();
        try {
            InputStream is = sAssets.open("cacerts.pem");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = is.read(buf); n >= 0; n = is.read(buf)) {
                b.write(buf, 0, n);
            }
            is.close();
            String pem = new String(b.toByteArray(), "ISO-8859-1");
            String beg = "-----BEGIN CERTIFICATE-----";
            String end = "-----END CERTIFICATE-----";
            int p = 0;
            while (true) {
                // Each BEGIN/END pair is one root. A BEGIN without a matching END ends the scan,
                // and the roots read so far are kept.
                p = pem.indexOf(beg, p);
                if (p < 0) {
                    break;
                }
                int q = pem.indexOf(end, p);
                if (q < 0) {
                    break;
                }
                try {
                    a.add(parse(decodeBase64(pem.substring(p + beg.length(), q))));
                } catch (Throwable th) {
                    // one bad root must not discard the rest
                }
                p = q + end.length();
            }
        } catch (Throwable th) {
            // with no roots loaded verify() refuses every chain
            CrashLog.crumbSafe("roots: " + th);
        }
        if (a.size() > 0) {
            sAnchors = a;
        }
        return a;
    }

    // returns the value of the extension with the given OID, or null
    private static int[] findExtension(Cert c, String oid) throws Exception {
        if (c.extStart < 0) {
            return null;
        }
        int[] exts = readTlv(c.derBytes, c.extStart);
        for (int p = exts[1]; p < exts[2]; ) {
            int[] ext = readTlv(c.derBytes, p);
            int[] id = readTlv(c.derBytes, ext[1]);
            if (decodeOid(c.derBytes, id[1], id[2]).equals(oid)) {
                // A tag of 1 here is the BOOLEAN critical flag, so the OCTET STRING is the element
                // after it.
                int[] next = readTlv(c.derBytes, id[2]);
                // skip the optional critical flag
                int[] value = next[0] == 1 ? readTlv(c.derBytes, next[2]) : next;
                return readTlv(c.derBytes, value[1]);
            }
            p = ext[2];
        }
        return null;
    }

    /**
     * Only dNSName entries of the subjectAltName extension are compared, against the whole
     * lowercased hostPort string. A certificate without that extension, or with a parse error,
     * fails the host check.
     */
    private static boolean hostOk(Cert c, String hostPort) {
        try {
            int[] ext = findExtension(c, "2.5.29.17");
            if (ext == null) {
                return false;
            }
            String host = hostPort.toLowerCase();
            int p = ext[1];
            while (p < ext[2]) {
                int[] it = readTlv(c.derBytes, p);
                if (it[0] == 0x82) { // [2] dNSName
                    String name = new String(c.derBytes, it[1], it[2] - it[1], "ISO-8859-1").toLowerCase();
                    if (nameMatch(name, host)) {
                        return true;
                    }
                }
                p = it[2];
            }
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Reads BasicConstraints: true only when its first element is the BOOLEAN cA with a non-zero
     * value. An empty sequence, a missing cA or a parse error counts as not a CA.
     */
    private static boolean isCa(Cert c) {
        try {
            int[] ext = findExtension(c, "2.5.29.19");
            if (ext == null || ext[1] >= ext[2]) {
                return false;
            }
            int[] bc = readTlv(c.derBytes, ext[1]);
            return bc[0] == 1 && c.derBytes[bc[1]] != 0;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * A wildcard covers exactly one leftmost label. "*.example.org" matches "a.example.org"
     * because ".example.org" equals pat.substring(1). It does not match "a.b.example.org"
     * (".b.example.org") or "example.org" (".org"). dot > 0 rejects hosts that start with a dot.
     */
    private static boolean nameMatch(String pat, String host) {
        if (pat.equals(host)) {
            return true;
        }
        if (!pat.startsWith("*.")) {
            return false;
        }
        int dot = host.indexOf('.');
        return dot > 0 && host.substring(dot).equals(pat.substring(1));
    }

    /**
     * Byte-for-byte equality of two ranges; ranges of different length are never equal.
     */
    private static boolean same(byte[] a, int as, int ae, byte[] b, int bs, int be) {
        if (ae - as != be - bs) {
            return false;
        }
        for (int i = 0; i < ae - as; i++) {
            if (a[as + i] != b[bs + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Must be called before the first check(), because anchors() opens the asset through it.
     */
    public static synchronized void setAssets(AssetManager a) {
        if (sAssets == null) {
            sAssets = a;
        }
    }

    /**
     * The digest and scheme come from c's outer signatureAlgorithm OID. RSA uses PKCS#1 v1.5 with
     * halg as the DigestInfo OID, and ECDSA uses the issuer's named curve. The signed data is the
     * complete TBSCertificate TLV, header included. Other algorithms throw, and verify() reports
     * that as the reason.
     */
    private static boolean verifySignature(Cert c, Cert issuer) throws Exception {
        byte[] b = c.derBytes;
        int[] algId = readTlv(b, c.sigAlgStart);
        String alg = decodeOid(b, algId[1], algId[2]);
        Digest dgst;
        String halg;
        boolean ec;
        if (alg.equals("1.2.840.113549.1.1.11")) {
            dgst = new SHA256Digest();
            halg = "2.16.840.1.101.3.4.2.1";
            ec = false;
        } else if (alg.equals("1.2.840.113549.1.1.12")) {
            dgst = new SHA384Digest();
            halg = "2.16.840.1.101.3.4.2.2";
            ec = false;
        } else if (alg.equals("1.2.840.113549.1.1.13")) {
            dgst = new SHA512Digest();
            halg = "2.16.840.1.101.3.4.2.3";
            ec = false;
        } else if (alg.equals("1.2.840.113549.1.1.5")) {
            dgst = new SHA1Digest();
            halg = "1.3.14.3.2.26";
            ec = false;
        } else if (alg.equals("1.2.840.10045.4.3.2")) {
            dgst = new SHA256Digest();
            halg = null;
            ec = true;
        } else if (alg.equals("1.2.840.10045.4.3.3")) {
            dgst = new SHA384Digest();
            halg = null;
            ec = true;
        } else if (alg.equals("1.2.840.10045.4.3.4")) {
            dgst = new SHA512Digest();
            halg = null;
            ec = true;
        } else {
            throw new Exception("unsupported signature " + alg);
        }
        // the issuer's public key is read from its SubjectPublicKeyInfo
        byte[] ib = issuer.derBytes;
        int[] ispki = readTlv(ib, issuer.spkiStart);
        // The SubjectPublicKeyInfo content is the AlgorithmIdentifier followed by the
        // subjectPublicKey BIT STRING, which is read here.
        int[] ikey = readTlv(ib, readTlv(ib, ispki[1])[2]);
        int kp = ikey[1] + 1; // skip the bit-string padding byte
        byte[] under = new byte[c.tbsEnd - c.tbsStart];
        System.arraycopy(b, c.tbsStart, under, 0, under.length);
        byte[] signature = new byte[c.sigEnd - c.sigStart];
        System.arraycopy(b, c.sigStart, signature, 0, signature.length);
        boolean result;
        if (!ec) {
            // modulus and exponent inside the RSAPublicKey sequence
            int[] in = readTlv(ib, readTlv(ib, kp)[1]);
            int[] ie = readTlv(ib, in[2]);
            BigInteger n = new BigInteger(1, sub(ib, in[1], in[2]));
            BigInteger e = new BigInteger(1, sub(ib, ie[1], ie[2]));
            RSADigestSigner s = new RSADigestSigner(dgst, new ASN1ObjectIdentifier(halg));
            s.init(false, new RSAKeyParameters(false, n, e));
            s.update(under, 0, under.length);
            result = s.verifySignature(signature);
        } else {
            // the curve OID follows the algorithm OID
            int[] algp = readTlv(ib, readTlv(ib, readTlv(ib, ispki[1])[1])[2]);
            ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(decodeOid(ib, algp[1], algp[2]));
            // Bouncy Castle's optimized curve implementations are tried first, then its general
            // named-curve table.
            X9ECParameters spec = CustomNamedCurves.getByOID(oid);
            if (spec == null) {
                spec = ECNamedCurveTable.getByOID(oid);
            }
            if (spec == null) {
                throw new Exception("unsupported curve " + oid);
            }
            ECDomainParameters dp = new ECDomainParameters(spec);
            // The bit-string bytes after the padding byte are the encoded public point.
            ECPoint q = dp.getCurve().decodePoint(sub(ib, kp, ikey[2]));
            // DSADigestSigner reads the DER SEQUENCE of r and s, the form in which X.509 stores
            // ECDSA signatures.
            DSADigestSigner s = new DSADigestSigner(new ECDSASigner(), dgst);
            s.init(false, new ECPublicKeyParameters(q, dp));
            s.update(under, 0, under.length);
            result = s.verifySignature(signature);
        }
        return result;
    }

    private static byte[] sub(byte[] b, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    // returns null for an accepted chain, an explanation otherwise
    private static String verify(byte[][] ders, String hostPort) throws Exception {
        if (ders.length == 0) {
            return "empty chain";
        }
        // Every certificate is parsed up front, so a malformed one anywhere rejects the chain with
        // an exception before any other check.
        Cert[] cs = new Cert[ders.length];
        for (int i = 0; i < ders.length; i++) {
            cs[i] = parse(ders[i]);
        }
        // The host name is checked only on the first certificate.
        if (!hostOk(cs[0], hostPort)) {
            return "host name mismatch";
        }
        ArrayList anchors = anchors();
        if (anchors.size() == 0) {
            return "no bundled roots";
        }
        // validity dates are not checked while the clock is known to be wrong
        boolean timeLive = !TrustFix.clockBad();
        long now = System.currentTimeMillis();
        // Keeps the last failure against a root whose subject matched this issuer, so "unknown
        // issuer" can say why no root accepted.
        String why = "";
        for (int i = 0; i < cs.length; i++) {
            if (timeLive && (now < cs[i].from || now > cs[i].to)) {
                return "certificate " + i + " not valid at this date";
            }
            // the chain is considered anchored the moment any of its
            // certificates is equal to a bundled root, or signed by one;
            // then the rest of the chain is not needed
            for (int a = 0; a < anchors.size(); a++) {
                Cert ca = (Cert) anchors.get(a);
                if (same(ca.derBytes, 0, ca.derBytes.length, ders[i], 0, ders[i].length)) {
                    return null;
                }
                if (!same(ca.derBytes, ca.subjectStart, ca.subjectEnd, ders[i], cs[i].issuerStart, cs[i].issuerEnd)) {
                    continue;
                }
                try {
                    if (verifySignature(cs[i], ca)) {
                        return null;
                    }
                    why = "bad signature by root";
                } catch (Throwable th) {
                    why = String.valueOf(th);
                }
            }
            // No root accepted this certificate and the server sent nothing after it.
            if (i + 1 >= cs.length) {
                return "unknown issuer " + why;
            }
            // Otherwise the next certificate must be a CA, its subject must equal this issuer
            // byte-for-byte, and it must have signed this certificate. The loop then tries that
            // certificate against the roots.
            if (!isCa(cs[i + 1])) {
                return "certificate " + (i + 1) + " is not a CA";
            }
            if (!same(ders[i], cs[i].issuerStart, cs[i].issuerEnd, ders[i + 1], cs[i + 1].subjectStart, cs[i + 1].subjectEnd)) {
                return "chain is not linked at " + i;
            }
            if (!verifySignature(cs[i], cs[i + 1])) {
                return "bad signature at " + i;
            }
        }
        return "unknown issuer " + why;
    }

    /**
     * Walks the TBSCertificate fields in their fixed order, recording offsets only; any structural
     * error throws from readTlv().
     */
    private static Cert parse(byte[] b) throws Exception {
        Cert c = new Cert();
        c.derBytes = b;
        int[] top = readTlv(b, 0);
        int[] tbs = readTlv(b, top[1]);
        // The start of the header, because the signature covers the TBSCertificate tag and length
        // as well.
        c.tbsStart = tbs[3];
        c.tbsEnd = tbs[2];
        int p = tbs[2];
        int[] algId = readTlv(b, p);
        c.sigAlgStart = algId[1];
        c.sigAlgEnd = algId[2];
        int[] sigv = readTlv(b, p = algId[2]);
        c.sigStart = sigv[1] + 1; // first byte is the bit padding
        c.sigEnd = sigv[2];
        p = tbs[1];
        // The first field is the optional [0] version or else the serial number; either way, after
        // the step below fld is the serial number.
        int[] fld = readTlv(b, p);
        if (fld[0] == 0xA0) { // [0] version is optional
            fld = readTlv(b, fld[2]);
        }
        fld = readTlv(b, fld[2]); // now the signature algorithm inside
        fld = readTlv(b, fld[2]); // now the issuer
        c.issuerStart = fld[3];
        c.issuerEnd = fld[2];
        fld = readTlv(b, fld[2]); // now the validity
        // The Validity SEQUENCE holds notBefore, then notAfter.
        int[] nb = readTlv(b, fld[1]);
        int[] na = readTlv(b, nb[2]);
        c.from = time(b, nb);
        c.to = time(b, na);
        fld = readTlv(b, fld[2]); // now the subject
        c.subjectStart = fld[3];
        c.subjectEnd = fld[2];
        fld = readTlv(b, fld[2]); // now the subject key
        c.spkiStart = fld[3];
        c.spkiEnd = fld[2];
        // After the key may come issuerUniqueID [1], subjectUniqueID [2] and extensions [3]; only
        // [3] is recorded.
        for (int q = fld[2]; q < tbs[2]; ) {
            fld = readTlv(b, q);
            if (fld[0] == 0xA3) {
                c.extStart = fld[1];
                c.extEnd = fld[2];
            }
            q = fld[2];
        }
        return c;
    }

    // returns tag, content start, content end and the start of the header
    private static int[] readTlv(byte[] b, int p) throws Exception {
        if (p + 2 > b.length) {
            throw new Exception("short DER");
        }
        int start = p;
        int tag = b[p++] & 0xFF;
        int len = b[p++] & 0xFF;
        if (len > 0x7F) {
            int nb = len & 0x7F;
            if (nb < 1 || nb > 4) {
                throw new Exception("bad DER length");
            }
            len = 0;
            for (int i = 0; i < nb; i++) {
                len = (len << 8) | (b[p++] & 0xFF);
            }
        }
        if (len < 0 || p + len > b.length) {
            throw new Exception("DER overflow");
        }
        return new int[]{tag, p, p + len, start};
    }

    /**
     * Arcs are base-128 with the high bit meaning "more follows", and the first value packs two
     * arcs as 40*X+Y. Example: 2A 86 48 86 F7 0D 01 01 0B gives 42 → "1.2", 6*128+72 = 840,
     * 98304+15232+13 = 113549, then 1, 1, 11, i.e. "1.2.840.113549.1.1.11".
     */
    private static String decodeOid(byte[] b, int p, int e) {
        StringBuffer o = new StringBuffer();
        int arc = 0;
        boolean first = true;
        while (p < e) {
            arc = (arc << 7) | (b[p] & 0x7F);
            if ((b[p] & 0x80) == 0) {
                if (first) {
                    int f = arc < 80 ? arc / 40 : 2;
                    o.append(f).append('.').append(arc - f * 40);
                    first = false;
                } else {
                    o.append('.').append(arc);
                }
                arc = 0;
            }
            p++;
        }
        return o.toString();
    }

    /**
     * Two-digit UTCTime years 00–49 map to 20xx and 50–99 to 19xx. Seconds are optional, and any
     * zone suffix is ignored, so the time is read as UTC and returned as milliseconds since the
     * epoch.
     */
    private static long time(byte[] b, int[] tlv) throws Exception {
        String s = new String(b, tlv[1], tlv[2] - tlv[1], "ISO-8859-1");
        int y, o;
        if (tlv[0] == 0x17) { // UTCTime
            y = Integer.parseInt(s.substring(0, 2));
            y = y + (y < 50 ? 2000 : 1900);
            o = 2;
        } else {
            y = Integer.parseInt(s.substring(0, 4));
            o = 4;
        }
        int mo = Integer.parseInt(s.substring(o, o + 2));
        int d = Integer.parseInt(s.substring(o + 2, o + 4));
        int h = Integer.parseInt(s.substring(o + 4, o + 6));
        int mi = Integer.parseInt(s.substring(o + 6, o + 8));
        int se = 0;
        if (s.length() >= o + 10 && Character.isDigit(s.charAt(o + 8))) {
            se = Integer.parseInt(s.substring(o + 8, o + 10));
        }
        // days since 1970-01-01 from the civil date
        if (mo <= 2) {
            y--;
        }
        // The year is counted from March so that February's leap day falls at the end. For
        // 2000-03-01: era 5, yoe 0, doy 0, days = 730485 - 719468 = 11017, which is 10957 days to
        // 2000-01-01 plus 31 + 29.
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        // Months are indexed from March (0) to February (11). (153*m+2)/5 is the number of days
        // before month m in such a year; January (m=10) gives 306.
        int doy = (153 * (mo > 2 ? mo - 3 : mo + 9) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        long days = era * 146097 + doe - 719468;
        return ((days * 24 + h) * 60 + mi) * 60000 + se * 1000;
    }

}
