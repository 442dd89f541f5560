package com.velvenia.classic;

import java.util.Arrays;

public final class Avc {
    private int H;
    private int W;
    private int cOff;
    private int cStride;
    private Pic cur;
    private boolean curRef;
    public boolean damaged;
    private int doneMask;
    private int lOff;
    private int lStride;
    private Pic lastOut;
    private int mbAddr;
    private byte[] mbAlpha;
    private byte[] mbBeta;
    private byte[] mbDbIdc;
    private byte[] mbKind;
    private int mbN;
    private byte[] mbQp;
    private int[] mbSlice;
    private byte[] mbT8;
    private int mbW;
    private int mbx;
    private int mby;
    private short[] mvX;
    private short[] mvX1;
    private short[] mvY;
    private short[] mvY1;
    private int nbRef;
    private int nbX;
    private int nbY;
    private boolean picB;
    private int picSlices;
    private Pps pps;
    private int prevPocLsb;
    private int prevPocMsb;
    private byte[] qR;
    private short[] qX;
    private short[] qY;
    private byte[] refG;
    private byte[] refG1;
    private int[] refUid;
    private int[] refUid1;
    private int sPocLsb;
    private int sPocMsb;
    private int sliceNum;
    private int w4;
    private final int[] coef = new int[256];
    private final int[] cc = new int[128];
    private final int[] edge = new int[25];
    private final int[] edgeF = new int[25];
    private final int[] bsA = new int[4];

    /** A decoded frame, reconstructed in place. */
    public static final class Pic {
        public byte[] y;
        public byte[] u;
        public byte[] v;
        /** Identity of the picture. */
        public int uid;

        int poc;
        int frameNum;
        int picNum;
        int ltIdx;
        boolean ref;
        boolean lt;

        // Colocated motion data per 4x4 block, for temporal direct prediction
        byte[] colRef;
        short[] colX, colY;
        int[] colUid;
    }

    public boolean deblock = true;

    /** True when the first slice NAL unit found has nal_ref_idc 0. */
    public static boolean disposable(byte[] nal) {
        // Scans for the 00 00 01 start code; a buffer with no slice NAL unit (type 1 or 5) gives
        // false.
        for (int i = 0; i + 3 < nal.length; i++) {
            if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 1) {
                int nt = nal[i + 3] & 0x1F;
                if (nt == 1 || nt == 5) {
                    // nal_ref_idc is bits 5..6 of the header byte; only the first slice found
                    // decides.
                    return ((nal[i + 3] >> 5) & 3) == 0;
                }
                // Skips past the start code so its zero bytes are not matched again.
                i += 2;
            }
        }
        return false;
    }

    private void extend(Pic p) {
        // Chroma is half size in both directions and gets half the padding (16 against 32 for
        // luma).
        extendPlane(p.y, lStride, lOff, W, H, 32);
        extendPlane(p.u, cStride, cOff, W/2, H/2, 16);
        extendPlane(p.v, cStride, cOff, W/2, H/2, 16);
    }

    /**
     * Needs pad rows and pad columns of writable space around the w x h area starting at org.
     */
    private static void extendPlane(byte[] v, int stride, int org, int w, int h, int pad) {
        for (int y = 0; y < h; y++) {
            int base = org + y * stride;
            byte l = v[base], r = v[base + w - 1];
            for (int i = 1; i <= pad; i++) { v[base - i] = l; v[base + w - 1 + i] = r; }
        }
        // row spans the side padding too, so copying whole rows up and down also fills the
        // corners; the side pass must run first.
        int top = org - pad, bot = org + (h - 1) * stride - pad, row = pad * 2 + w;
        for (int i = 1; i <= pad; i++) {
            System.arraycopy(v, top, v, top - i * stride, row);
            System.arraycopy(v, bot, v, bot + i * stride, row);
        }
    }

    /** Neighbour support for mv/ref prediction (per 4x4 partition); sets nbRef, nbX and nbY. */
    private boolean fetch(int x, int y) {
        // Blocks outside the picture count as unavailable; x >= w4 covers the right edge.
        if (x < 0 || y < 0 || x >= w4) return false;
        int mb = (x >> 2) + (y >> 2) * mbW;
        // Inside the current macroblock, doneMask holds one bit per 4x4 block in raster order,
        // e.g. x&3 = 1, y&3 = 2 is bit 9. Another macroblock counts only when tagged with the
        // current slice number.
        boolean done = ((x >> 2) == mbx && (y >> 2) == mby)
                ? ((doneMask >> (((y & 3) << 2) + (x & 3))) & 1) != 0
                : mbSlice[mb] == sliceNum;
        if (!done) return false;
        int idx = y * w4 + x;
        nbRef = qR[idx]; nbX = qX[idx]; nbY = qY[idx];
        return true;
    }

    /** Smooths the gathered 8x8 intra neighbour samples from edge into edgeF. */
    private void filter8(boolean hasLeft, boolean hasTops, boolean above) {
        int[] s = edge, f = edgeF;
        if (hasTops) {
            f[9] = above ? (s[8] + 2*s[9] + s[10] + 2) >> 2 : (3*s[9] + s[10] + 2) >> 2;
            for (int i = 1; i < 15; i++) f[9 + i] = (s[8 + i] + 2*s[9 + i] + s[10 + i] + 2) >> 2;
            f[24] = (s[23] + 3*s[24] + 2) >> 2;
        }
        if (above) {
            if (hasTops && hasLeft) f[8] = (s[9] + 2*s[8] + s[7] + 2) >> 2;
            else if (hasTops) f[8] = (3*s[8] + s[9] + 2) >> 2;
            else if (hasLeft) f[8] = (3*s[8] + s[7] + 2) >> 2;
            else f[8] = s[8];
        }
        if (hasLeft) {
            f[7] = above ? (s[8] + 2*s[7] + s[6] + 2) >> 2 : (3*s[7] + s[6] + 2) >> 2;
            for (int i = 1; i < 7; i++) f[7 - i] = (s[8 - i] + 2*s[7 - i] + s[6 - i] + 2) >> 2;
            f[0] = (s[1] + 3*s[0] + 2) >> 2;
        }
    }

    /** {@code bs4} has one strength per 2 samples along the edge. */
    private void filterChroma(byte[] v, int base, int step, int stride, int[] bs4,
            int alpha, int beta, int indexA) {
        for (int i = 0; i < 8; i++) {
            int bS = bs4[i >> 1];
            if (bS == 0) continue;
            int p = base + i * step;
            int p0 = v[p - stride] & 0xFF, q0 = v[p] & 0xFF;
            int p1 = v[p - stride * 2] & 0xFF, q1 = v[p + stride] & 0xFF;
            int a0 = p0 - q0; if (a0 < 0) a0 = -a0;
            if (a0 >= alpha) continue;
            int b1 = p1 - p0; if (b1 < 0) b1 = -b1; if (b1 >= beta) continue;
            int b2 = q1 - q0; if (b2 < 0) b2 = -b2; if (b2 >= beta) continue;
            // With bS below 4 only p0 and q0 change, and tc is tc0 + 1. bS 4 uses the 3-tap form
            // on the same two samples.
            if (bS < 4) {
                int tc = AvcTab.TC0[indexA * 3 + (bS - 1)] + 1;
                int d = clip3(-tc, tc, ((((q0 - p0) << 2) + (p1 - q1) + 4) >> 3));
                v[p - stride] = (byte) clip(p0 + d);
                v[p] = (byte) clip(q0 - d);
            } else {
                v[p - stride] = (byte) ((2 * p1 + p0 + q1 + 2) >> 2);
                v[p] = (byte) ((2 * q1 + q0 + p1 + 2) >> 2);
            }
        }
    }

    /** Filter one 16-sample edge; {@code bs4} has one strength per 4 samples. */
    private void filterLuma(byte[] v, int base, int step, int stride, int[] bs4,
            int alpha, int beta, int indexA) {
        for (int i = 0; i < 16; i++) {
            int bS = bs4[i >> 2];
            if (bS == 0) continue;
            int p = base + i * step;
            int p0 = v[p - stride] & 0xFF, q0 = v[p] & 0xFF;
            int p1 = v[p - stride * 2] & 0xFF, q1 = v[p + stride] & 0xFF;
            int a0 = p0 - q0; if (a0 < 0) a0 = -a0;
            if (a0 >= alpha) continue;
            int b1 = p1 - p0; if (b1 < 0) b1 = -b1; if (b1 >= beta) continue;
            int b2 = q1 - q0; if (b2 < 0) b2 = -b2; if (b2 >= beta) continue;
            // p2 and q2 are read only after the alpha and beta tests pass.
            int p2 = v[p - stride * 3] & 0xFF, q2 = v[p + stride * 2] & 0xFF;
            int ap = p2 - p0; if (ap < 0) ap = -ap;
            int aq = q2 - q0; if (aq < 0) aq = -aq;
            if (bS < 4) {
                int tc0 = AvcTab.TC0[indexA * 3 + bS - 1];
                // tc grows by one for each side whose inner flatness test (ap or aq below beta)
                // passes.
                int tc = tc0 + (ap < beta ? 1 : 0) + (aq < beta ? 1 : 0);
                // All taps come from locals read before any write, so writes on the p side never
                // feed the q side.
                int d = clip3(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
                v[p - stride] = (byte) clip(p0 + d);
                v[p] = (byte) clip(q0 - d);
                if (ap < beta)
                    v[p - stride * 2] = (byte) (p1 + clip3(-tc0, tc0,
                            (p2 + ((p0 + q0 + 1) >> 1) - (p1 << 1)) >> 1));
                if (aq < beta)
                    v[p + stride] = (byte) (q1 + clip3(-tc0, tc0,
                            (q2 + ((p0 + q0 + 1) >> 1) - (q1 << 1)) >> 1));
            } else {
                int ad = p0 - q0; if (ad < 0) ad = -ad;
                // The strong filter needs |p0 - q0| < alpha/4 + 2 and a flat side; otherwise only
                // the edge sample on that side changes.
                boolean strong = ad < (alpha >> 2) + 2;
                if (ap < beta && strong) {
                    // p3 is read but never written.
                    byte keep = v[p - stride * 4];
                    v[p - stride] = (byte) ((p2 + 2 * p1 + 2 * p0 + 2 * q0 + q1 + 4) >> 3);
                    v[p - stride * 2] = (byte) ((p2 + p1 + p0 + q0 + 2) >> 2);
                    v[p - stride * 3] = (byte) ((2 * (keep & 0xFF)
                            + p2 * 3 + p1 + p0 + q0 + 4) >> 3);
                } else {
                    v[p - stride] = (byte) ((2 * p1 + p0 + q1 + 2) >> 2);
                }
                if (aq < beta && strong) {
                    byte keep = v[p + stride * 3];
                    v[p] = (byte) ((p1 + 2 * p0 + 2 * q0 + 2 * q1 + q2 + 4) >> 3);
                    v[p + stride] = (byte) ((p0 + q0 + q1 + q2 + 2) >> 2);
                    v[p + stride * 2] = (byte) ((2 * (keep & 0xFF)
                            + q2 * 3 + q1 + q0 + p0 + 4) >> 3);
                } else {
                    v[p] = (byte) ((2 * q1 + q0 + p1 + 2) >> 2);
                }
            }
        }
    }

    private void filterMb(int mb, int mbx, int mby) {
        int disableIdc = mbDbIdc[mb];
        int fA = mbAlpha[mb], fB = mbBeta[mb];
        boolean intra = mbKind[mb] <= 2;
        boolean t8 = mbT8[mb] != 0;
        int qpQ = mbQp[mb];
        int xS = mbx * 4, yS = mby * 4;
        int lS = lStride, cS = cStride;
        int lo = lOff + mby * 16 * lS + mbx * 16;
        int co = cOff + mby * 8 * cS + mbx * 8;
        byte[] Y = cur.y, U = cur.u, V = cur.v;

        for (int dir = 0; dir < 2; dir++) {
            for (int edge = 0; edge < 4; edge++) {
                // Edge 0 is the macroblock boundary, and its P side lies in the left (dir 0) or
                // upper (dir 1) macroblock.
                boolean mbEdge = edge == 0;
                int qNb = -1;
                if (mbEdge) {
                    if (dir == 0) {
                        if (mbx == 0) continue;
                        qNb = mb - 1;
                    } else {
                        if (mby == 0) continue;
                        qNb = mb - mbW;
                    }
                    // disable_deblocking_filter_idc 2 keeps the filter off edges shared with
                    // another slice.
                    if (disableIdc == 2 && mbSlice[qNb] != mbSlice[mb]) continue;
                }
                if (t8 && (edge & 1) != 0) continue; // 8x8 transform: odd internal edges are not filtered
                boolean intraP = mbEdge ? mbKind[qNb] <= 2 : intra;
                // per-4 strength for this edge
                int bsAny = 0;
                for (int i = 0; i < 4; i++) {
                    int pq, pp;
                    if (dir == 0) { pq = (yS + i) * w4 + xS + edge; pp = pq - 1; }
                    else { pq = (yS + edge) * w4 + xS + i; pp = pq - w4; }
                    int bS = picB ? bsOfB(pp, pq, intraP, intra, mbEdge)
                            : bsOf(pp, pq, intraP, intra, mbEdge);
                    bsA[i] = bS; bsAny |= bS;
                }
                // With all four strengths at zero the chroma on this edge is skipped as well.
                if (bsAny == 0) continue;
                int qpP = mbEdge ? mbQp[qNb] : qpQ;
                // Rounded average, e.g. qpP 30 and qpQ 33 give (30 + 33 + 1) >> 1 = 32; the
                // indices are then clipped to 0..51.
                int qpAvg = (qpP + qpQ + 1) >> 1;
                int indexA0 = clip3(0, 51, qpAvg + fA), indexB0 = clip3(0, 51, qpAvg + fB);
                int alpha = AvcTab.ALPHA[indexA0], beta = AvcTab.BETA[indexB0];
                if (dir == 0) filterLuma(Y, lo + edge * 4, lS, 1, bsA, alpha, beta, indexA0);
                else filterLuma(Y, lo + edge * 4 * lS, 1, lS, bsA, alpha, beta, indexA0);
                // Chroma has half the resolution, so only luma edges 0 and 2 have chroma edges, at
                // chroma offsets 0 and 4.
                if ((edge & 1) != 0) continue;
                int ce = edge >> 1;
                for (int ch = 0; ch < 2; ch++) {
                    int cqpOff = ch == 0 ? pps.cqp0 : pps.cqp1;
                    // Each chroma component maps both QPs through its own offset before averaging.
                    int qPc = chromaQp(qpP, cqpOff);
                    int qPavg = (chromaQp(qpQ, cqpOff) + qPc + 1) >> 1;
                    int iA = clip3(0, 51, qPavg + fA);
                    int iB = clip3(0, 51, qPavg + fB);
                    byte[] plane = ch == 0 ? U : V;
                    int al = AvcTab.ALPHA[iA], bt = AvcTab.BETA[iB];
                    // each of the 4 strengths covers two chroma samples
                    if (dir == 0)
                        filterChroma(plane, co + ce * 4, cS, 1, bsA, al, bt, iA);
                    else
                        filterChroma(plane, co + ce * 4 * cS, 1, cS, bsA, al, bt, iA);
                }
            }
        }
    }

    /** End of picture: finish deblocking, edge-extend and unmark refs (in that order). */
    private Pic finish() {
        Pic cp = cur;
        // A picture with no decoded slice yields nothing and is dropped.
        if (cp == null || picSlices == 0) { cur = null; return null; }
        // Deblocking runs before extend so the padding copies filtered border samples.
        if (deblock) deblockPicture();
        extend(cp);
        marking(cp);
        // Only reference pictures keep colocated data and set the POC state that the next picture
        // is derived from.
        if (curRef) {
            saveCol(cp);
            prevPocMsb = sPocMsb;
            prevPocLsb = sPocLsb;
        }
        lastOut = cp;
        cur = null;
        picSlices = 0;
        return cp;
    }

    /** Emit damaged frames with missing macroblocks filled (previous picture, else grey). */
    private Pic finishDamaged() {
        Pic p = cur;
        // The current picture is never used as its own fill source.
        Pic fill = (lastOut != null && lastOut != p) ? lastOut : null;
        for (int m = 0; m < mbN; m++) {
            // Conceals macroblocks never decoded (slice -1) and also the one at mbAddr.
            if (mbSlice[m] != -1 && m != mbAddr) continue;
            int mx = m % mbW, my = m / mbW;
            int lo = lOff + my * 16 * lStride + mx * 16;
            int co = cOff + my * 8 * cStride + mx * 8;
            for (int y = 0; y < 16; y++) {
                if (fill != null) System.arraycopy(fill.y, lo + y * lStride,
                    p.y, lo + y * lStride, 16);
                else Arrays.fill(p.y, lo + y * lStride, lo + y * lStride + 16, (byte) 0x80);
            }
            for (int y = 0; y < 8; y++) {
                if (fill != null) {
                    System.arraycopy(fill.u, co + y * cStride,
                        p.u, co + y * cStride, 8);
                    System.arraycopy(fill.v, co + y * cStride,
                        p.v, co + y * cStride, 8);
                } else {
                    Arrays.fill(p.u, co + y * cStride, co + y * cStride + 8, (byte) 0x80);
                    Arrays.fill(p.v, co + y * cStride, co + y * cStride + 8, (byte) 0x80);
                }
            }
            for (int y = 0; y < 4; y++) {
                int base = (my * 4 + y) * w4 + mx * 4;
                for (int x = 0; x < 4; x++) {
                    // Cleared motion (ref -1, zero vectors) keeps prediction and colocated lookups
                    // from reading stale data. This path does no deblocking.
                    refG[base + x] = refG1[base + x] = -1;
                    refUid[base + x] = refUid1[base + x] = -1;
                    mvX[base + x] = mvY[base + x] = 0;
                    mvX1[base + x] = mvY1[base + x] = 0;
                }
            }
        }
        extend(p);
        marking(p);
        if (curRef) {
            saveCol(p);
            prevPocMsb = sPocMsb;
            prevPocLsb = sPocLsb;
        }
        lastOut = p;
        cur = null;
        picSlices = 0;
        damaged = true;
        return p;
    }

    /**
     * Neighbour samples around a block into edge: left column reversed at [0..w), top-left at [w],
     * top row at [w+1..2w], top-right at [2w+1..3w].
     */
    private void gather(byte[] s, int at, int stride, int w, boolean left, boolean top,
            boolean topLeft, boolean topRight) {
        // Absent neighbours leave their entries unchanged. For w = 4 the layout is left 0..3,
        // top-left 4, top 5..8, top-right 9..12; for w = 8 it fills all 25 entries.
        int[] e = edge;
        if (left)
            for (int y = 0; y < w; y++) e[w - 1 - y] = s[at + y * stride - 1] & 0xFF;
        if (topLeft) e[w] = s[at - stride - 1] & 0xFF;
        if (top) {
            int a = at - stride;
            for (int x = 0; x < w; x++) e[w + 1 + x] = s[a + x] & 0xFF;
            if (topRight)
                for (int x = w; x < w * 2; x++) e[w + 1 + x] = s[a + x] & 0xFF;
            else {
                // replicate top-right from the last top sample
                int last = e[w * 2];
                // The copy reads e[2w], so the top row must be gathered first.
                for (int x = w; x < w * 2; x++) e[w + 1 + x] = last;
            }
        }
    }

    private void idct4(int n, byte[] p, int at, int stride, boolean dcOnly) {
        int[] t = coef;
        if (dcOnly) {
            // DC-only rounding, e.g. DC 100 gives (100 + 32) >> 6 = 2 added to all 16 samples.
            int a = (t[n] + 32) >> 6;
            // Clears the coefficient so the shared buffer starts at zero for the next block.
            t[n] = 0;
            for (int y = 0; y < 4; y++, at += stride) {
                p[at] = (byte) clip((p[at] & 0xFF) + a);
                p[at + 1] = (byte) clip((p[at + 1] & 0xFF) + a);
                p[at + 2] = (byte) clip((p[at + 2] & 0xFF) + a);
                p[at + 3] = (byte) clip((p[at + 3] & 0xFF) + a);
            }
            return;
        }
        idct4g(t, n, p, at, stride);
    }

    /**
     * Same as idct4 but works on the chroma coefficient buffer cc.
     */
    private void idct4c(int n, byte[] p, int at, int stride, boolean dcOnly) {
        int[] t = cc;
        if (dcOnly) {
            int a = (t[n] + 32) >> 6;
            t[n] = 0;
            for (int y = 0; y < 4; y++, at += stride) {
                p[at] = (byte) clip((p[at] & 0xFF) + a);
                p[at + 1] = (byte) clip((p[at + 1] & 0xFF) + a);
                p[at + 2] = (byte) clip((p[at + 2] & 0xFF) + a);
                p[at + 3] = (byte) clip((p[at + 3] & 0xFF) + a);
            }
            return;
        }
        idct4g(t, n, p, at, stride);
    }
}
