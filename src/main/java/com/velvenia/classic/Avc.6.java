package com.velvenia.classic;

public final class Avc {

    // Quarter-sample positions (fracY * 4 + fracX) that need the horizontal / vertical half-sample planes.
    private static final boolean[] NB;
    private static final boolean[] NH;
    private int H;
    private int W;
    private boolean availA;
    private boolean availB;
    private boolean availC;
    private boolean availD;
    private int cOff;
    private int cStride;
    private boolean cav;
    private int cbp;
    private int cpm;
    private Pic cur;
    private int curFrameNum;
    private boolean curIntra;
    private boolean curRef;
    private boolean curT8;
    private boolean dcInj;
    private byte[] dirG;
    private int dpbN;
    public boolean fastMc;
    private int i16mode;
    private byte[] ipm;
    private int lOff;
    private int lStride;
    private int lastDqp;
    private int mbAddr;
    private byte[] mbAlpha;
    private byte[] mbBeta;
    private int[] mbCbp;
    private byte[] mbChroma;
    private byte[] mbDbIdc;
    private byte[] mbDc;
    private byte[] mbKind;
    private byte[] mbQp;
    private int[] mbSlice;
    private byte[] mbT8;
    private int mbW;
    private int mbx;
    private int mby;
    private int mmN;
    private short[] mvX;
    private short[] mvX1;
    private short[] mvY;
    private short[] mvY1;
    private byte[] mvdX;
    private byte[] mvdX1;
    private byte[] mvdY;
    private byte[] mvdY1;
    private byte[] nzU;
    private byte[] nzV;
    private byte[] nzX;
    private byte[] nzY;
    private int pN;
    private Pps pps;
    private int qp;
    private byte[] refG;
    private byte[] refG1;
    private int[] refUid;
    private int[] refUid1;
    private boolean sAdaptive;
    private int sAlpha;
    private int sBeta;
    private int sDbIdc;
    private boolean sIdr;
    private boolean sLtFlag;
    private int sType;
    private int sliceNum;
    private Sps sps;
    private int w4;
    private int wc4;
    private int wpChroma;
    private int wpLuma;
    private boolean wpOn;
    private final boolean[] wpLf = new boolean[32];
    private final boolean[] wpCf = new boolean[32];
    private final int[] wpLw = new int[32];
    private final int[] wpLo = new int[32];
    private final int[] wpCw = new int[64];
    private final int[] wpCo = new int[64];
    private Pic[] dpb = new Pic[20];
    private final Pic[] refList = new Pic[32];
    private final int[] mmOp = new int[40];
    private final int[] mmA = new int[40];
    private final int[] mmB = new int[40];
    private final int[] bcnt = new int[16];
    private final int[] ccnt = new int[8];
    private final int[] pX = new int[16];
    private final int[] pY = new int[16];
    private final int[] pW = new int[16];
    private final int[] pH = new int[16];
    private final int[] mB = new int[17 * 16];
    private final int[] mH = new int[17 * 16];
    private final int[] mJ = new int[16 * 16];
    private final int[] mT = new int[21 * 16];

    public static final class Pic {
        public int uid;
        int frameNum;
        int poc;
        public byte[] y;
        public byte[] u;
        public byte[] v;
        boolean ref;
        boolean lt;
        int ltIdx;
        int picNum;
        int[] colUid;
        byte[] colRef;
        short[] colX;
        short[] colY;
    }

    private boolean intraB() {
        // Under constrained intra prediction, a neighbour is usable only if its kind is 0..2.
        // Otherwise slice availability alone decides.
        return availB && (!pps.constr || mbKind[mbAddr - mbW] <= 2);
    }

    private boolean intraC() {
        return availC && (!pps.constr || mbKind[mbAddr - mbW + 1] <= 2);
    }

    private boolean intraD() {
        return availD && (!pps.constr || mbKind[mbAddr - mbW - 1] <= 2);
    }

    private void intraMb(int mbType) {
        curIntra = true;
        int mbAddr = this.mbAddr;
        // Intra macroblocks carry no motion: reset the 4x4 motion grid for this macroblock.
        for (int row = 0; row < 4; row++) {
            int base = (mby * 4 + row) * w4 + mbx * 4;
            for (int col = 0; col < 4; col++) {
                refG[base + col] = -1;
                refUid[base + col] = -1;
                mvX[base + col] = 0;
                mvY[base + col] = 0;
                mvdX[base + col] = 0;
                mvdY[base + col] = 0;
                if (sType == 1) {
                    refG1[base + col] = -1;
                    refUid1[base + col] = -1;
                    mvX1[base + col] = 0;
                    mvY1[base + col] = 0;
                    mvdX1[base + col] = 0;
                    mvdY1[base + col] = 0;
                    dirG[base + col] = 0;
                }
            }
        }
        if (mbType == 25) {
            pcmMb();
        } else {
            if (mbType == 0) {
                mbKind[mbAddr] = 0;
                curT8 = pps.t8 && t8flag();
                mbT8[mbAddr] = (byte) (curT8 ? 1 : 0);
                parseNxN(curT8);
                cpm = parseChromaMode();
                mbChroma[mbAddr] = (byte) cpm;
                cbp = parseCbp();
                mbCbp[mbAddr] = cbp;
                if (cbp != 0) {
                    parseDqp();
                    residual(false);
                } else {
                    // With no residual, no QP delta is coded, so the stored previous delta is
                    // cleared.
                    lastDqp = 0;
                }
                // Stored after parseDqp so the map holds the updated QP.
                mbQp[mbAddr] = (byte) qp;
                reconNxN();
            } else {
                mbKind[mbAddr] = 1;
                curT8 = false;
                // Intra 16x16: prediction mode and coded block pattern come from the type itself.
                i16mode = (mbType - 1) & 3;
                int lumaCbp = mbType - 1 >= 12 ? 15 : 0;
                cpm = parseChromaMode();
                mbChroma[mbAddr] = (byte) cpm;
                cbp = lumaCbp | (((mbType - 1) >> 2) % 3) << 4;
                mbCbp[mbAddr] = cbp;
                // The 16x16 path always carries a residual, so its QP delta is always parsed.
                parseDqp();
                residual(true);
                mbQp[mbAddr] = (byte) qp;
                predI16();
                // dcInj stays set only while addLuma runs.
                dcInj = true;
                addLuma();
                dcInj = false;
            }
            reconChroma();
        }
    }

    /**
     * Returns 0 for the NxN type, 25 for PCM and 1..24 for 16x16 types. With noFirstBin the first
     * bin is not read, and the later bins use different context offsets. Without it, the second
     * chroma bin reuses ctxOff+2 and the last two bins share ctxOff+3.
     */
    private int intraType(int ctxOff, boolean noFirstBin) {
        int type;
        if (!noFirstBin && bin(ctxOff) == 0) {
            type = 0;
        } else if (terminate() != 0) {
            type = 25;
        } else {
            int withLuma = bin((noFirstBin ? 3 : 1) + ctxOff) * 12 + 1;
            int withChroma = bin((noFirstBin ? 4 : 2) + ctxOff) != 0
                    ? bin(ctxOff + (noFirstBin ? 5 : 2)) * 4 + 4 + withLuma
                    : withLuma;
            // Example: luma bin 1, chroma bins 1 and 0, then 1 and 0 give 13, then 17, then type
            // 19.
            type = bin((noFirstBin ? 6 : 3) + ctxOff) * 2 + withChroma + bin((noFirstBin ? 7 : 3) + ctxOff);
        }
        return type;
    }

    /**
     * Luma motion compensation with the 6-tap half-sample filter (1, -5, 20, 20, -5, 1) and
     * rounded averaging for quarter positions. Source and destination are both addressed with
     * lStride, so both pictures must share the luma layout.
     */
    private void lumaMc(byte[] src, int srcMbX, int srcMbY, int blkX, int blkY,
                        byte[] dst, int dstOff, int fracX, int fracY) {
        int dstStride = this.lStride;
        // Clamp the block origin to [-(blkX+3), W+1] so that a vector far outside the picture
        // addresses only a bounded margin. The filters then reach at most 2 samples before and 3
        // past that block.
        if (srcMbX < -(blkX + 3)) srcMbX = -(blkX + 3);
        else if (srcMbX > W + 1) srcMbX = W + 1;
        if (srcMbY < -(blkY + 3)) srcMbY = -(blkY + 3);
        else if (srcMbY > H + 1) srcMbY = H + 1;

        if (fastMc) {
            // A fraction of 2 or 3 rounds up to the next whole sample, and 0 or 1 rounds down. The
            // step can push the origin past W+1 or H+1, so the clamp is repeated.
            if (fracX >= 2) srcMbX++;
            if (fracY >= 2) srcMbY++;
            fracY = fracX = 0;
            if (srcMbX < -(blkX + 3)) srcMbX = -(blkX + 3);
            else if (srcMbX > W + 1) srcMbX = W + 1;
            if (srcMbY < -(blkY + 3)) srcMbY = -(blkY + 3);
            else if (srcMbY > H + 1) srcMbY = H + 1;
        }
        // code ranges 0..15; for example fracX = 2 and fracY = 1 give code 6.
        int srcOff = lOff + srcMbY * dstStride + srcMbX;
        // Quarter-sample position of the motion vector.
        int code = fracY * 4 + fracX;

        if (code == 0) {
            for (int row = 0; row < blkY; row++) {
                System.arraycopy(src, srcOff + row * dstStride,
                                 dst, dstOff + row * dstStride, blkX);
            }
            return;
        }

        int[] phb = this.mB;
        int[] phh = this.mH;
        int[] phj = this.mJ;

        if (NB[code]) {
            // Codes 13..15 read the horizontal half-sample row below the block, so one extra row
            // is filtered. mB holds 17 rows of stride 16.
            int rows = (fracY == 3) ? blkY + 1 : blkY;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < blkX; col++) {
                    int pos = srcOff + row * dstStride + col;
                    int v = (src[pos - 2] & 0xFF)
                          - (src[pos - 1] & 0xFF) * 5
                          + (src[pos]     & 0xFF) * 20
                          + (src[pos + 1] & 0xFF) * 20
                          - (src[pos + 2] & 0xFF) * 5
                          + (src[pos + 3] & 0xFF) + 16;
                    phb[row * 16 + col] = clip(v >> 5);
                }
            }
        }

        if (NH[code]) {
            // Codes 7, 11 and 15 read the vertical half-sample column to the right, so one extra
            // column is filtered. mH uses stride 17 for that reason.
            int cols = (fracX == 3) ? blkX + 1 : blkX;
            for (int row = 0; row < blkY; row++) {
                for (int col = 0; col < cols; col++) {
                    int pos = srcOff + row * dstStride + col;
                    int v = (src[pos - dstStride * 2] & 0xFF)
                          - (src[pos - dstStride]     & 0xFF) * 5
                          + (src[pos]                 & 0xFF) * 20
                          + (src[pos + dstStride]     & 0xFF) * 20
                          - (src[pos + dstStride * 2] & 0xFF) * 5
                          + (src[pos + dstStride * 3] & 0xFF) + 16;
                    phh[row * 17 + col] = clip(v >> 5);
                }
            }
        }

        // The centre half-sample plane is needed only by these five codes.
        if (code == 6 || code == 9 || code == 10 || code == 11 || code == 14) {
            int[] tmp = this.mT;
            // The first pass keeps unrounded horizontal sums for rows -2..blkY+2. A 16-row block
            // needs 21 rows, which is the size of mT.
            for (int row = -2; row < blkY + 3; row++) {
                for (int col = 0; col < blkX; col++) {
                    int pos = srcOff + row * dstStride + col;
                    int v = (src[pos - 2] & 0xFF)
                          - (src[pos - 1] & 0xFF) * 5
                          + (src[pos]     & 0xFF) * 20
                          + (src[pos + 1] & 0xFF) * 20
                          - (src[pos + 2] & 0xFF) * 5
                          + (src[pos + 3] & 0xFF);
                    tmp[(row + 2) * 16 + col] = v;
                }
            }
            for (int row = 0; row < blkY; row++) {
                for (int col = 0; col < blkX; col++) {
                    int idx = (row + 2) * 16 + col;
                    // Offsets -32..+48 are rows -2..+3 of the intermediate plane. Both passes
                    // scale by 32, so the sum is rounded with +512 and shifted by 10.
                    int v = tmp[idx - 32]
                          - tmp[idx - 16] * 5
                          + tmp[idx]      * 20
                          + tmp[idx + 16] * 20
                          - tmp[idx + 32] * 5
                          + tmp[idx + 48] + 512;
                    phj[row * 16 + col] = clip(v >> 10);
                }
            }
            // Position 10 is the centre sample itself and needs no averaging.
            if (code == 10) {
                for (int row = 0; row < blkY; row++) {
                    for (int col = 0; col < blkX; col++) {
                        dst[dstOff + row * dstStride + col] =
                                (byte) phj[row * 16 + col];
                    }
                }
                return;
            }
        }

        // Every remaining quarter position averages two neighbouring integer or half-sample values
        // with (a + b + 1) >> 1.
        for (int row = 0; row < blkY; row++) {
            int rowOff = srcOff + row * dstStride;
            for (int col = 0; col < blkX; col++) {
                int v;
                switch (code) {
                    case 1:
                        v = (src[rowOff + col] & 0xFF) + phb[row * 16 + col] + 1;
                        v = v >> 1;
                        break;
                    case 2:
                        v = phb[row * 16 + col];
                        break;
                    case 3:
                        v = (src[rowOff + col + 1] & 0xFF) + phb[row * 16 + col] + 1;
                        v = v >> 1;
                        break;
                    case 4:
                        v = (src[rowOff + col] & 0xFF) + phh[row * 17 + col] + 1;
                        v = v >> 1;
                        break;
                    case 5:
                        v = phb[row * 16 + col] + phh[row * 17 + col] + 1;
                        v = v >> 1;
                        break;
                    case 6:
                        v = phb[row * 16 + col] + phj[row * 16 + col] + 1;
                        v = v >> 1;
                        break;
                    case 7:
                        v = phb[row * 16 + col] + phh[row * 17 + col + 1] + 1;
                        v = v >> 1;
                        break;
                    case 8:
                        v = phh[row * 17 + col];
                        break;
                    case 9:
                        v = phh[row * 17 + col] + phj[row * 16 + col] + 1;
                        v = v >> 1;
                        break;
                    case 12:
                        v = (src[rowOff + col + dstStride] & 0xFF) + phh[row * 17 + col] + 1;
                        v = v >> 1;
                        break;
                    case 13:
                        v = phb[(row + 1) * 16 + col] + phh[row * 17 + col] + 1;
                        v = v >> 1;
                        break;
                    case 14:
                        v = phb[(row + 1) * 16 + col] + phj[row * 16 + col] + 1;
                        v = v >> 1;
                        break;
                    case 15:
                        v = phb[(row + 1) * 16 + col] + phh[row * 17 + col + 1] + 1;
                        v = v >> 1;
                        break;
                    // Only code 11 reaches here: the right-hand vertical half-sample averaged with
                    // the centre sample.
                    default:
                        v = phh[row * 17 + col + 1] + phj[row * 16 + col] + 1;
                        v = v >> 1;
                        break;
                }
                dst[dstOff + row * dstStride + col] = (byte) v;
            }
        }
    }

    /**
     * Updates reference marking after a picture is decoded. A non-reference picture changes
     * nothing. The current picture is skipped in every loop because it may already sit in dpb.
     */
    private void marking(Pic pic) {
        int ltUsed = 0;
        if (curRef) {
            int i, r, s;
            // IDR: every other picture becomes unused, and the current one becomes short or long
            // term according to sLtFlag with long-term index 0.
            if (sIdr) {
                for (i = 0; i < dpbN; i++) {
                    if (dpb[i] != pic) dpb[i].ref = false;
                }
                pic.ref = true;
                pic.lt = sLtFlag;
                pic.ltIdx = 0;
                return;
            }

            if (sAdaptive) {
                // Adaptive marking: apply the slice's memory management operations in order.
                int logFn = sps.log2Fn;
                for (i = 0; i < mmN; i++) {
                    int op = mmOp[i];
                    if (op == 1 || op == 3) {
                        int cur = curFrameNum;
                        int arg = mmA[i];
                        for (r = 0; r < dpbN; r++) {
                            Pic p = dpb[r];
                            if (p.ref && !p.lt && p != pic) {
                                // Frame numbers above the current one have wrapped. With log2Fn 4
                                // and current 2, a frameNum of 15 becomes -1.
                                int n = p.frameNum > curFrameNum ? p.frameNum - (1 << logFn) : p.frameNum;
                                // Operation argument a selects picture number current - (a + 1).
                                // Operation 1 unmarks it, and operation 3 makes it long term with
                                // index mmB.
                                if (n == cur - (arg + 1)) {
                                    if (op == 1) {
                                        p.ref = false;
                                    } else {
                                        // A long-term index names at most one picture, so any
                                        // earlier holder is unmarked first.
                                        for (s = 0; s < dpbN; s++) {
                                            if (dpb[s].ref && dpb[s].lt
                                                    && dpb[s].ltIdx == mmB[i]) {
                                                dpb[s].ref = false;
                                            }
                                        }
                                        p.lt = true;
                                        p.ltIdx = mmB[i];
                                    }
                                }
                            }
                        }
                    } else if (op == 2) {
                        for (r = 0; r < dpbN; r++) {
                            if (dpb[r].ref && dpb[r].lt && dpb[r].ltIdx == mmA[i]) {
                                dpb[r].ref = false;
                            }
                        }
                    } else if (op == 4) {
                        for (r = 0; r < dpbN; r++) {
                            // Every long-term picture with index >= mmA is unmarked.
                            if (dpb[r].ref && dpb[r].lt && dpb[r].ltIdx >= mmA[i]) {
                                dpb[r].ref = false;
                            }
                        }
                    } else if (op == 5) {
                        for (r = 0; r < dpbN; r++) {
                            if (dpb[r] != pic) dpb[r].ref = false;
                        }
                    } else if (op == 6) {
                        for (r = 0; r < dpbN; r++) {
                            if (dpb[r] != pic && dpb[r].ref && dpb[r].lt
                                    && dpb[r].ltIdx == mmB[i]) {
                                dpb[r].ref = false;
                            }
                        }
                        pic.lt = true;
                        pic.ltIdx = mmB[i];
                        // Only operation 6 keeps the current picture long term; otherwise it ends
                        // as short term.
                        ltUsed = 1;
                    }
                }
            } else {
                // Sliding window: drop the short-term reference with the lowest picture number.
                int refCount = 0;
                Pic oldest = null;
                int oldestKey = 0;
                // Long-term pictures count toward the limit but are never the ones dropped.
                for (i = 0; i < dpbN; i++) {
                    Pic p = dpb[i];
                    if (!p.ref || p == pic) continue;
                    refCount++;
                    if (p.lt) continue;
                    int key = picNumOf(p);
                    if (oldest == null || key < oldestKey) {
                        oldest = p;
                        oldestKey = key;
                    }
                }
                // A numRef of 0 is treated as 1. If every reference is long term, nothing is
                // dropped.
                if (refCount >= Math.max(1, sps.numRef) && oldest != null) {
                    oldest.ref = false;
                }
            }

            pic.ref = true;
            if (ltUsed == 0) pic.lt = false;
        }
    }

    private void mbSetup() {
        int mb = mbAddr;
        // The slice number is recorded before the availability tests; a neighbour counts only if
        // it lies in the same slice.
        mbSlice[mb] = sliceNum;
        availA = mbx > 0 && mbSlice[mb - 1] == sliceNum;
        availB = mby > 0 && mbSlice[mb - mbW] == sliceNum;
        // C (above-right) does not exist in the last column, and D (above-left) does not exist in
        // the first column.
        availC = (mby > 0) && (mbx < mbW - 1)
                && mbSlice[mb - mbW + 1] == sliceNum;
        availD = (mbx > 0) && (mby > 0)
                && mbSlice[mb - mbW - 1] == sliceNum;

        mbDbIdc[mb] = (byte) sDbIdc;
        mbAlpha[mb] = (byte) sAlpha;
        mbBeta[mb] = (byte) sBeta;
        mbT8[mb] = 0;
        mbChroma[mb] = 0;
        mbDc[mb] = 0;
        mbCbp[mb] = 0;
        cbp = 0;
        for (int i = 0; i < 16; i++) bcnt[i] = 0;
        for (int i = 0; i < 8; i++) ccnt[i] = 0;

        int x4 = mbx * 4;
        int rowBase = mby * 4 * w4 + x4;
        for (int r = 0; r < 4; r++) {
            int base = rowBase + r * w4;
            nzY[base] = 0; nzY[base + 1] = 0;
            nzY[base + 2] = 0; nzY[base + 3] = 0;
            // Prediction modes default to 2, the DC mode in H.264 numbering.
            ipm[base] = 2; ipm[base + 1] = 2;
            ipm[base + 2] = 2; ipm[base + 3] = 2;
        }
        if (cav) {
            for (int r = 0; r < 4; r++) {
                int base = rowBase + r * w4;
                nzX[base] = 0; nzX[base + 1] = 0;
                nzX[base + 2] = 0; nzX[base + 3] = 0;
            }
        }
        // The chroma nonzero grids hold 2x2 entries per macroblock with stride wc4.
        int cOff = mby * 2 * wc4 + mbx * 2;
        nzU[cOff] = 0;
        nzU[cOff + 1] = 0;
        nzU[cOff + wc4] = 0;
        nzU[cOff + wc4 + 1] = 0;
        nzV[cOff] = 0;
        nzV[cOff + 1] = 0;
        nzV[cOff + wc4] = 0;
        nzV[cOff + wc4 + 1] = 0;
    }

    /**
     * Motion compensation for each partition of the current macroblock. pX, pY, pW and pH are in
     * 4x4 block units.
     */
    private void mcMb() {
        int lumaStride = this.lStride;
        int chromaStride = this.cStride;

        for (int sub = 0; sub < pN; sub++) {
            int idx = (mby * 4 + pY[sub]) * w4 + mbx * 4 + pX[sub];
            byte rf = refG[idx];
            // A partition with no valid reference is left untouched.
            if (rf < 0 || rf >= refList.length || refList[rf] == null) continue;
            Pic ref = refList[rf];
            short mvx = mvX[idx];
            short mvy = mvY[idx];

            int blkX = mbx * 16 + pX[sub] * 4;
            int blkY = mby * 16 + pY[sub] * 4;
            int w = pW[sub] * 4;
            int h = pH[sub] * 4;

            // Luma vectors are in quarter samples, and the arithmetic shift floors: mvx = -5 gives
            // offset -2 and fraction 3.
            lumaMc(ref.y, blkX + (mvx >> 2), blkY + (mvy >> 2),
                    w, h, cur.y, lOff + blkY * lumaStride + blkX,
                    mvx & 3, mvy & 3);
            // Weighting is applied in place after prediction.
            if (wpOn && wpLf[rf]) {
                weigh(cur.y, lOff + blkY * lumaStride + blkX, lumaStride,
                        w, h, wpLw[rf], wpLo[rf], wpLuma);
            }

            // For 4:2:0 chroma the same vector is in eighth samples: mvx = -5 gives -1 and
            // fraction 3.
            int srcCX = (blkX >> 1) + (mvx >> 3);
            int srcCY = (blkY >> 1) + (mvy >> 3);
            int dstCOff = cOff + (blkY >> 1) * chromaStride + (blkX >> 1);
            chromaMc(ref.u, srcCX, srcCY, w >> 1, h >> 1,
                    cur.u, dstCOff, mvx & 7, mvy & 7);
            chromaMc(ref.v, srcCX, srcCY, w >> 1, h >> 1,
                    cur.v, dstCOff, mvx & 7, mvy & 7);
            if (wpOn && wpCf[rf]) {
                weigh(cur.u, dstCOff, chromaStride, w >> 1, h >> 1,
                        wpCw[rf], wpCo[rf], wpChroma);
                // Cr weights and offsets are stored 32 entries after the Cb ones.
                weigh(cur.v, dstCOff, chromaStride, w >> 1, h >> 1,
                        wpCw[rf + 32], wpCo[rf + 32], wpChroma);
            }
        }
    }
}
