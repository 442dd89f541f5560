/*
 * Checks certificate chains by structure only, for use as a fallback when the device clock is not
 * trusted, and provides that clock test.
 */
package com.velvenia.classic;

import java.security.cert.X509Certificate;

final class TrustFix {
    private TrustFix() {
    }

    /**
     * Walks adjacent pairs: each issuer name must equal the next subject, the next certificate
     * must be a CA whose key usage, if present, allows certificate signing, and its key must
     * verify the signature below it. The top certificate passes if it equals one of roots or is
     * signed by a root whose subject matches its issuer. Validity periods are never read, and any
     * exception yields false.
     */
    public static boolean chainOk(X509Certificate[] chain, X509Certificate[] roots) {
        try {
            if (chain == null || chain.length == 0 || roots == null) return false;
            for (int i = 0; i + 1 < chain.length; i++) {
                if (!chain[i].getIssuerDN().equals(chain[i + 1].getSubjectDN())) return false;
                // The signer must be a CA allowed to sign certificates (key usage keyCertSign).
                boolean[] use = chain[i + 1].getKeyUsage();
                // getBasicConstraints returns -1 for certificates that are not CAs.
                if (chain[i + 1].getBasicConstraints() < 0 || use != null && !use[5]) return false;
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            X509Certificate top = chain[chain.length - 1];
            for (X509Certificate r : roots) {
                if (r == null) continue;
                try {
                    if (r.equals(top)) return true;
                    if (r.getSubjectDN().equals(top.getIssuerDN())) {
                        top.verify(r.getPublicKey());
                        return true;
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * True when the device clock reads earlier than the fixed cutoff below.
     */
    static boolean clockBad() {
        return System.currentTimeMillis() < 1735689600000L; // 2025-01-01
    }
}
