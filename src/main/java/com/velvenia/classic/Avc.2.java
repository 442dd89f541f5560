package com.velvenia.classic;

public final class Avc {
    // H.264 CABAC state transition tables
    private static final int[] NMPS = new int[128];
    private static final int[] NLPS = new int[128];
    private static final int[] RENORM = {6,5,4,4,3,3,3,3,2,2,2,2,2,2,2,2,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
    private static final int[] CTL;
    private static final int[] CTB;
    private static final int[] CDL;
    private static final int[] CDB;
    private static final int[] TZL;
    private static final int[] TZB;
    private static final int[] CZL;
    private static final int[] CZB;
    private static final int[] RL;
    private static final int[] RB;

    // Current frame state
    private int mbW, mbH, mbN, W, H;
    private int lStride, lOff, lSize, cStride, cOff, cSize;
    public int cropL, cropR, cropT, cropB;

    // Per-MB arrays
    private byte[] mbKind, mbT8, mbChroma, mbDc, mbDbIdc, mbAlpha, mbBeta;
    private byte[] mbQp;
    private int[] mbSlice, mbCbp;

    // Per-4x4 block arrays
    private int w4, h4;
    private byte[] ipm, nzY, refG;
    private byte[] mvdX, mvdY;
    private short[] mvX, mvY;
    private int[] refUid;

    private byte[] refG1, mvdX1, mvdY1;
    private short[] mvX1, mvY1;
    private int[] refUid1;

    // B direct tracking
    private byte[] dirG, nzX;

    // Pixel buffers
    private byte[] bY, bU, bV;
    private byte[] nzU, nzV;

    // Parsing state
    private Sps sps;
    private int wc4;
    private byte[] hb = new byte[65536];

    // Reference lists
    private int refN;
    private final int[] lev = new int[16];
    private final Pic[] refL1 = new Pic[32];
    private final int[] mod1Op = new int[40];
    private final int[] mod1Val = new int[40];
    private int mod1N;
    private int modN;

    // DPB and picture management
    private Pic[] dpb = new Pic[20];
    private int dpbN;
    private Pic cur;
    private int curPoc;
    private int curFrameNum;
    private final Pic[] refList = new Pic[32];
    private final int[] modOp = new int[40];
    private final int[] modVal = new int[40];

    // Slice parameters
    private int sNumRef, sNumRef1;
    private int iw0, iw1;

    // CABAC engine
    private final byte[] st = new byte[1024];
    private byte[] cd;
    private int cp, cBits, cRange, cValue, cStart;

    // CAVLC scratch
    private final int[] cpos = new int[64];
    private final int[] clev = new int[64];

    public static final class Pic {
        public byte[] y, u, v;
        boolean ref, lt;
        int picNum, frameNum, ltIdx, poc;
        public int uid;
        byte[] colRef;
        int[] colUid;
        short[] colX, colY;
    }

    private void alloc() {
        mbW = sps.mbW; mbH = sps.mbH; mbN = mbW * mbH;
        W = mbW * 16; H = mbH * 16;

        w4 = mbW * 4; h4 = mbH * 4;
        wc4 = mbW * 2;

        // Luma is padded 32 samples on every side and chroma 16. With mbW 2, lStride is 96 and
        // lOff is 96 * 32 + 32 = 3104.
        lStride = W + 64;
        lOff = lStride * 32 + 32;
        lSize = lStride * (H + 64);
        cStride = W / 2 + 32;
        cOff = cStride * 16 + 16;
        cSize = cStride * (H / 2 + 32);
        // Check total memory budget before committing allocations
        long picBytes = lSize + 2L * cSize + 9L * w4 * h4;
        if (picBytes * (sps.numRef + 2) + 40L * w4 * h4 > Runtime.getRuntime().maxMemory() / 4L)
            throw new IllegalStateException("e34");

        cropL = sps.cropL; cropR = sps.cropR; cropT = sps.cropT; cropB = sps.cropB;

        mbKind = new byte[mbN];
        mbT8 = new byte[mbN];
        mbChroma = new byte[mbN];
        mbDc = new byte[mbN];
        mbDbIdc = new byte[mbN];
        mbAlpha = new byte[mbN];
        mbBeta = new byte[mbN];
        mbQp = new byte[mbN];
        mbSlice = new int[mbN];
        mbCbp = new int[mbN];

        ipm = new byte[w4 * h4];
        nzY = new byte[w4 * h4];
        refG = new byte[w4 * h4];
        mvdX = new byte[w4 * h4];
        mvdY = new byte[w4 * h4];
        mvX = new short[w4 * h4];
        mvY = new short[w4 * h4];
        refUid = new int[w4 * h4];

        refG1 = new byte[w4 * h4];
        mvdX1 = new byte[w4 * h4];
        mvdY1 = new byte[w4 * h4];
        mvX1 = new short[w4 * h4];
        mvY1 = new short[w4 * h4];
        refUid1 = new int[w4 * h4];

        dirG = new byte[w4 * h4];
        nzX = new byte[w4 * h4];

        bY = new byte[lStride * 16];
        bU = new byte[cStride * 8];
        bV = new byte[cStride * 8];

        setList(0);

        nzU = new byte[wc4 * (mbH * 2)];
        nzV = new byte[wc4 * (mbH * 2)];

        dpbN = 0;
        cur = null;
    }

    /**
     * Rebuilds a reference list in place from reordering commands: op 0 subtracts and op 1 adds
     * (value + 1) to the predicted frame number modulo 1 << log2Fn, op 2 picks a long-term picture
     * by ltIdx, and any other op matches nothing and is ignored.
     */
    private int applyMods(Pic[] list, int count, int[] ops, int[] values, int opCount) {
        int maxFn = 1 << sps.log2Fn;
        int predFn = curFrameNum;
        int writeIdx = 0;
        for (int i = 0; i < opCount; i++) {
            Pic target = null;
            int op = ops[i];
            if (op == 0 || op == 1) {
                int delta = values[i] + 1;
                if (op == 0) { predFn -= delta; if (predFn < 0) predFn += maxFn; }
                else { predFn += delta; if (predFn >= maxFn) predFn -= maxFn; }
                // A predicted number above the current frame number is from before the wrap, so it
                // is shifted negative to match picNumOf. With maxFn 16, curFrameNum 2 and op 0
                // value 3, predFn is 14 and the search is for -2.
                int picNumSearch = predFn > curFrameNum ? predFn - maxFn : predFn;
                for (int j = 0; j < dpbN; j++)
                    if (dpb[j].ref && !dpb[j].lt && dpb[j] != cur && picNumOf(dpb[j]) == picNumSearch)
                        target = dpb[j];
            } else if (op == 2) {
                for (int j = 0; j < dpbN; j++)
                    if (dpb[j].ref && dpb[j].lt && dpb[j] != cur && dpb[j].ltIdx == values[i])
                        target = dpb[j];
            }
            if (target != null) {
                int existing = count;
                for (int j = writeIdx; j < count; j++)
                    if (list[j] == target) { existing = j; break; }
                // A new entry is inserted at writeIdx. Once the list holds 32 entries the command
                // is dropped and writeIdx does not advance.
                if (existing == count) {
                    if (count >= 32) continue;
                    for (int j = count; j > writeIdx; j--) list[j] = list[j - 1];
                    count++;
                    list[writeIdx] = target;
                } else {
                    // An entry already in the list is moved up to writeIdx, so a picture never
                    // appears twice at or after writeIdx.
                    while (existing > writeIdx) { list[existing] = list[existing - 1]; existing--; }
                    list[writeIdx] = target;
                }
                writeIdx++;
            }
        }
        return count;
    }

    private void avg(byte[] dst, int dOff, int dStr, byte[] src, int sStr, int w, int h) {
        // Equal weights of 32 reduce to a rounded average. Otherwise the weights are in 1/64
        // units: (a * w0 + b * w1 + 32) >> 6.
        if (iw0 == 32 && iw1 == 32) {
            for (int row = 0; row < h; row++) {
                int d = dOff + row * dStr, s = row * sStr;
                for (int col = 0; col < w; col++)
                    dst[d + col] = (byte)((dst[d + col] & 0xFF) + (src[s + col] & 0xFF) + 1 >> 1);
            }
        } else {
            int w0 = iw0, w1 = iw1;
            for (int row = 0; row < h; row++) {
                int d = dOff + row * dStr, s = row * sStr;
                for (int col = 0; col < w; col++)
                    dst[d + col] = (byte) clip((dst[d + col] & 0xFF) * w0 + (src[s + col] & 0xFF) * w1 + 32 >> 6);
            }
        }
    }

    private static void avgW(byte[] dst, int dOff, int dStr, byte[] src, int sStr,
                             int w, int h, int w0, int w1, int offset, int shift) {
        for (int row = 0; row < h; row++) {
            int d = dOff + row * dStr, s = row * sStr;
            for (int col = 0; col < w; col++)
                dst[d + col] = (byte) clip(((dst[d + col] & 0xFF) * w0 + (src[s + col] & 0xFF) * w1 + (1 << shift) >> shift + 1) + offset);
        }
    }

    /**
     * Returns true if picture a should come before b in the default reference list.
     * Pictures on the preferred side of the current POC come first, ordered by
     * distance to the current picture.
     */
    private boolean before(Pic a, Pic b, boolean backward) {
        boolean aBefore = backward ? (a.poc > curPoc) : (a.poc < curPoc);
        boolean bBefore = backward ? (b.poc > curPoc) : (b.poc < curPoc);
        if (aBefore != bBefore) return aBefore;
        return aBefore ? (backward ? a.poc < b.poc : a.poc > b.poc)
                       : (backward ? a.poc > b.poc : a.poc < b.poc);
    }

    /**
     * ctxIdx is masked to stay within the 1024-entry state array. cValue holds the offset scaled
     * by 7 bits, so it is compared against cRange << 7.
     */
    private int bin(int ctxIdx) {
        int ci = ctxIdx & 1023;
        int state = st[ci] & 0xFF;
        int stateIdx = state >> 1;          // index into LPS range table
        int mps = state & 1;
        // The LPS range is chosen by state and by bits 7..6 of the 9-bit range.
        int rangeLps = AvcTab.LPS[(stateIdx << 2) + ((cRange >> 6) & 3)];
        cRange -= rangeLps;
        int scaledRange = cRange << 7;
        int bit;
        if (cValue < scaledRange) {
            bit = mps;
            st[ci] = (byte)NMPS[state];
            // A scaled range of at least 32768 means cRange is still at least 256, so no
            // renormalisation is needed.
            if (scaledRange >= 32768) return bit;
            cRange = scaledRange >> 6;
            cValue <<= 1;
            // cBits counts up from -8. When it reaches zero, eight bits have been shifted out and
            // the next byte is merged in.
            if (++cBits == 0) { cBits = -8; cValue |= cd[cp++] & 0xFF; }
        } else {
            bit = mps ^ 1;
            // rangeLps is below 256, so the index is 0..31, and the shift brings the range back
            // into 256..511. A rangeLps of 6 uses index 0 and a shift of 6, giving 384.
            int renorm = RENORM[rangeLps >> 3];
            cValue = (cValue - scaledRange) << renorm;
            cRange = rangeLps << renorm;
            st[ci] = (byte)NLPS[state];
            cBits += renorm;
            // cBits may pass zero by several bits after a multi-bit shift, so the new byte is
            // placed at that position.
            if (cBits >= 0) { cValue |= (cd[cp++] & 0xFF) << cBits; cBits -= 8; }
        }
        return bit;
    }

    // Boundary strength for P/I slices
    private int bsOf(int idx4P, int idx4Q, boolean intraP, boolean intraQ, boolean isMbBoundary) {
        if (intraP || intraQ) return isMbBoundary ? 4 : 3;
        if (nzY[idx4P] != 0 || nzY[idx4Q] != 0 || nzX[idx4P] != 0 || nzX[idx4Q] != 0) return 2;
        if (refUid[idx4P] != refUid[idx4Q]) return 1;
        int dx = mvX[idx4P] - mvX[idx4Q], dy = mvY[idx4P] - mvY[idx4Q];
        // Motion vectors are in quarter-sample units, so a difference of 4 is one full luma
        // sample.
        return (dx >= 4 || dx <= -4 || dy >= 4 || dy <= -4) ? 1 : 0;
    }

    // Boundary strength for B frames with bidirectional reference comparison
    private int bsOfB(int idx4P, int idx4Q, boolean intraP, boolean intraQ, boolean isMbBoundary) {
        if (intraP || intraQ) return isMbBoundary ? 4 : 3;
        if (nzY[idx4P] != 0 || nzY[idx4Q] != 0 || nzX[idx4P] != 0 || nzX[idx4Q] != 0) return 2;

        int refP0 = refUid[idx4P], refP1 = refUid1[idx4P];
        int refQ0 = refUid[idx4Q], refQ1 = refUid1[idx4Q];
        // A negative refUid marks a list as unused. A different number of predictions on each side
        // always gives strength 1.
        int predP = (refP0 >= 0 ? 1 : 0) + (refP1 >= 0 ? 1 : 0);
        int predQ = (refQ0 >= 0 ? 1 : 0) + (refQ1 >= 0 ? 1 : 0);
        if (predP != predQ) return 1;

        if (predP == 1) {
            int listP = refP0 >= 0 ? 0 : 1;
            int listQ = refQ0 >= 0 ? 0 : 1;
            int refP = listP == 0 ? refP0 : refP1;
            int refQ = listQ == 0 ? refQ0 : refQ1;
            if (refP != refQ) return 1;
            int pX = listP == 0 ? mvX[idx4P] : mvX1[idx4P], pY = listP == 0 ? mvY[idx4P] : mvY1[idx4P];
            int qX = listQ == 0 ? mvX[idx4Q] : mvX1[idx4Q], qY = listQ == 0 ? mvY[idx4Q] : mvY1[idx4Q];
            return (mvFar(pX, pY, qX, qY)) ? 1 : 0;
        }

        // Bidirectional: check same-direction and cross-direction matches
        short mxP0 = mvX[idx4P], myP0 = mvY[idx4P], mxP1 = mvX1[idx4P], myP1 = mvY1[idx4P];
        short mxQ0 = mvX[idx4Q], myQ0 = mvY[idx4Q], mxQ1 = mvX1[idx4Q], myQ1 = mvY1[idx4Q];
        if (!(refP0 == refQ0 && refP1 == refQ1) && !(refP0 == refQ1 && refP1 == refQ0)) return 1;
        // When both lists point at the same picture, either pairing of vectors may match, so the
        // edge is filtered only if both pairings differ.
        if (refP0 == refP1)
            return (mvFar(mxP0, myP0, mxQ0, myQ0) || mvFar(mxP1, myP1, mxQ1, myQ1)) &&
                   (mvFar(mxP0, myP0, mxQ1, myQ1) || mvFar(mxP1, myP1, mxQ0, myQ0)) ? 1 : 0;
        return ((refP0 == refQ0)
                ? (mvFar(mxP0, myP0, mxQ0, myQ0) || mvFar(mxP1, myP1, mxQ1, myQ1))
                : (mvFar(mxP0, myP0, mxQ1, myQ1) || mvFar(mxP1, myP1, mxQ0, myQ0))
               ) ? 1 : 0;
    }

    private boolean buildB() {
        // picNum must be current before the lists are built and reordered.
        for (int i = 0; i < dpbN; i++)
            if (dpb[i].ref && !dpb[i].lt) dpb[i].picNum = picNumOf(dpb[i]);

        int n0 = initB(refList, false);
        int n1 = initB(refL1, true);
        if (n0 == 0 || n1 == 0) return false;

        // When L1 is identical to L0, swap its first two entries
        if (n1 > 1 && n0 == n1) {
            boolean same = true;
            for (int i = 0; i < n0; i++)
                if (refList[i] != refL1[i]) { same = false; break; }
            if (same) { Pic t = refL1[0]; refL1[0] = refL1[1]; refL1[1] = t; }
        }

        n0 = applyMods(refList, n0, modOp, modVal, modN);
        n1 = applyMods(refL1, n1, mod1Op, mod1Val, mod1N);

        // Indices up to sNumRef that have no picture repeat entry 0, so no slot is left null.
        for (int i = n0; i < sNumRef; i++) refList[i] = refList[0];
        for (int i = n1; i < sNumRef1; i++) refL1[i] = refL1[0];
        return true;
    }

    private boolean buildRefs() {
        int total = 0;
        for (int i = 0; i < dpbN; i++) {
            if (!dpb[i].ref || dpb[i].lt || dpb[i] == cur) continue;
            dpb[i].picNum = picNumOf(dpb[i]);
            int pos = total;
            // Short-term pictures are ordered by descending picNum, and long-term pictures follow
            // them in ascending ltIdx.
            while (pos > 0 && refList[pos - 1].picNum < dpb[i].picNum) { refList[pos] = refList[pos - 1]; pos--; }
            refList[pos] = dpb[i];
            total++;
        }
        int stCount = total;
        for (int i = 0; i < dpbN; i++) {
            if (!dpb[i].ref || !dpb[i].lt || dpb[i] == cur) continue;
            int pos = total;
            while (pos > stCount && refList[pos - 1].ltIdx > dpb[i].ltIdx) { refList[pos] = refList[pos - 1]; pos--; }
            refList[pos] = dpb[i];
            total++;
        }
        if (total == 0) return false;
        total = applyMods(refList, total, modOp, modVal, modN);
        refN = total;
        for (int i = total; i < sNumRef; i++) refList[i] = refList[0];
        return true;
    }

    /**
     * The value is doubled instead of halving the range. Range and context state stay untouched.
     */
    private int bypass() {
        cValue <<= 1;
        if (++cBits >= 0) {
            cBits = -8;
            cValue |= cd[cp++] & 0xFF;
        }
        int scaledRange = cRange << 7;
        if (cValue >= scaledRange) { cValue -= scaledRange; return 1; }
        return 0;
    }

    private void cabacStart(int offset) {
        cStart = offset;
        cd = hb;
        // The first two bytes fill the 16-bit value and cRange starts at 510, so parsing begins at
        // offset + 2.
        cp = offset + 2;
        cRange = 510;
        cValue = (cd[offset] & 0xFF) << 8 | (cd[offset + 1] & 0xFF);
        cBits = -8;
    }

    private int cavRead(int ctx, int maxCoeffs, int firstCoeff) {
        int totalCoeff = 0;
        int coded;
        // A negative ctx selects the chroma DC table. Otherwise the nC brackets 0-1, 2-3, 4-7 and
        // 8+ each use a 68-entry table. The decoded value packs totalCoeff << 2 with trailingOnes
        // in the low two bits.
        if (ctx < 0) {
            coded = vlc(CDL, CDB, 0, 20);
            totalCoeff = coded >> 2;
        } else {
            int bracket = ctx < 2 ? 0 : (ctx < 4 ? 1 : (ctx < 8 ? 2 : 3));
            coded = vlc(CTL, CTB, bracket * 68, 68);
            totalCoeff = coded >> 2;
        }
        int trailingOnes = coded & 3;

        if (totalCoeff == 0) return 0;
        if (totalCoeff > maxCoeffs) throw new IllegalStateException("e24");

        // Decode levels
        int sufLen = (totalCoeff > 10 && trailingOnes < 3) ? 1 : 0;
        for (int i = 0; i < totalCoeff; i++) {
            // For a trailing one, a sign bit of 0 means +1 and 1 means -1.
            if (i < trailingOnes) { lev[i] = 1 - u(1) * 2; continue; }
            int prefix = 0;
            do {
                if (u(1) != 0) break;
                prefix++;
            } while (prefix <= 25);
            if (prefix > 25) throw new IllegalStateException("e25");

            int coeff = (prefix < 15 ? prefix : 15) << sufLen;
            int suffixBits = sufLen > 0 || prefix >= 14 ? (prefix == 14 && sufLen == 0 ? 4 : (prefix >= 15 ? prefix - 3 : sufLen)) : 0;
            if (suffixBits > 0) coeff += u(suffixBits);
            if (prefix >= 15 && sufLen == 0) coeff += 15;
            if (prefix >= 16) coeff += (1 << (prefix - 3)) - 4096;
            // The first level after fewer than 3 trailing ones cannot have magnitude 1, so its
            // code is offset by 2.
            if (i == trailingOnes && trailingOnes < 3) coeff += 2;
            // Even codes map to positive levels and odd codes to negative ones: 0 gives 1, 1 gives
            // -1, and 2 gives 2.
            coeff = (coeff & 1) == 0 ? (coeff + 2) >> 1 : (-coeff - 1) >> 1;
            lev[i] = coeff;
            if (sufLen == 0) sufLen = 1;
            // The threshold is 3 << (sufLen - 1), so it is 3 at sufLen 1 and 6 at sufLen 2. It
            // stops growing at 6.
            if ((coeff < 0 ? -coeff : coeff) > 3 << sufLen - 1 && sufLen < 6) sufLen++;
        }

        // Decode total zeros
        int totalZeros = 0;
        if (totalCoeff < maxCoeffs) {
            // Chroma DC uses 4-entry rows and other blocks use 16-entry rows, both indexed by
            // totalCoeff - 1.
            if (maxCoeffs == 4)
                totalZeros = vlc(CZL, CZB, (totalCoeff - 1) * 4, 4);
            else
                totalZeros = vlc(TZL, TZB, (totalCoeff - 1) * 16, 16);
        }

        // Place coefficients in reverse scan order
        int pos = totalCoeff - 1 + totalZeros;
        // Levels arrive highest frequency first, so they are written backwards from firstCoeff +
        // totalCoeff - 1. The last coefficient takes any zeros still left.
        for (int i = 0; i < totalCoeff; i++) {
            cpos[firstCoeff + totalCoeff - 1 - i] = pos;
            clev[firstCoeff + totalCoeff - 1 - i] = lev[i];
            if (i < totalCoeff - 1) {
                int run_before = 0;
                if (totalZeros > 0) {
                    // The run_before table row is min(zerosLeft, 7) - 1.
                    run_before = vlc(RL, RB, ((totalZeros < 7 ? totalZeros : 7) - 1) * 16, 16);
                    totalZeros -= run_before;
                }
                pos -= (1 + run_before);
                if (pos < 0) throw new IllegalStateException("e32");
            }
        }
        return totalCoeff;
    }

}
