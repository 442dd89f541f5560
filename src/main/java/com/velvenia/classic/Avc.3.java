package com.velvenia.classic;

/**
 * H.264/AVC video decoder.
 */
public final class Avc {

    private static final int[] DQ4 = new int[832];
    private static final int[] BLK_AT;
    private static final int[] SIGB;
    private static final int[] LASTB;
    private static final int[] ABSB;

    private int H;
    private int W;
    private boolean anyB;
    private boolean availA;
    private boolean availB;
    private int cOff;
    private int cStride;
    private boolean curIntra;
    private int dRef0;
    private int dRef1;
    private boolean dcY0;
    private byte[] dirG;          // 1 = direct-derived block
    private int doneMask;
    public boolean fastMc;
    private int mbAddr;
    private byte[] mbDbIdc;
    private byte[] mbDc;
    private byte[] mbKind;
    private int mbN;
    private int[] mbSlice;
    private int mbW;
    private int mbx;
    private int mby;
    private short[] mvX;
    private short[] mvX1;
    private short[] mvY;
    private short[] mvY1;
    private byte[] mvdX;
    private byte[] mvdX1;
    private byte[] mvdY;
    private byte[] mvdY1;
    private int nbRef;
    private byte[] nzY;
    private boolean p8r0;
    private int pmx;
    private int pmy;
    private int qp;
    private byte[] refG;
    private byte[] refG1;
    private int[] refUid;
    private int[] refUid1;
    private int sCabacIdc;
    private boolean sDirectSpatial;
    private int sNumRef;
    private int sNumRef1;
    private int sQp;
    private int sType;
    private Sps sps;
    private int w4;
    private int wc4;

    private final Pic[] refL1 = new Pic[32];
    private final Pic[] refList = new Pic[32];

    // cabac context states
    private final byte[] st = new byte[1024];

    private final int[] coef = new int[256];
    private final int[] dcLev = new int[16];
    private final int[] cpos = new int[64];
    private final int[] clev = new int[64];

    // spatial direct motion vectors: list0 x/y, list1 x/y
    private final int[] dMv = new int[4];
    private final int[] tmp16 = new int[16];

    private final byte[] cabacInitTab;

    public static final class Pic {
        byte[] colRef;
        int[] colUid;
        short[] colX;
        short[] colY;
        int frameNum;
        boolean lt;
        int ltIdx;
        int picNum;
        int poc;
        boolean ref;
        public byte[] u;
        public int uid;
        public byte[] v;
        public byte[] y;
    }

    private int cbfChroma(byte[] flags, int dx, int dy) {
        int bx = mbx * 2 + dx;
        int by = mby * 2 + dy;
        int bi = by * wc4 + bx;
        // The context is a+2b, giving 0..3. An unavailable neighbour counts as 1 in intra
        // macroblocks and 0 otherwise. When dx>0, the left block lies inside this macroblock.
        int a = (dx > 0) || availA ? (flags[bi - 1] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        int b = (dy > 0) || availB ? (flags[bi - wc4] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        int s = a + b * 2;
        return s;
    }

    private int cbfDc(int bit) {
        // Neighbour DC flags are kept per macroblock as bits in mbDc.
        int a = availA ? (mbDc[mbAddr - 1] & bit) != 0 ? 1 : 0 : (curIntra ? 1 : 0);
        int b = availB ? (mbDc[mbAddr - mbW] & bit) != 0 ? 1 : 0 : (curIntra ? 1 : 0);
        int s = a + b * 2;
        return s;
    }

    private int cbfLuma(int dx, int dy) {
        int bx = mbx * 4 + dx;
        int by = mby * 4 + dy;
        int bi = by * w4 + bx;
        int a = (dx > 0) || availA ? (nzY[bi - 1] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        int b = (dy > 0) || availB ? (nzY[bi - w4] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        int s = a + b * 2;
        return s;
    }

    private void chromaMc(byte[] src, int x, int y, int w, int h, byte[] dst, int dOff, int xf, int yf) {
        int stride = this.cStride;
        int maxX = W >> 1;
        int maxY = H >> 1;
        // The position is clamped so a block lying wholly off the plane still reads a fixed,
        // bounded window from cOff.
        if (x < -(w + 1)) x = -(w + 1);
        else if (x > maxX) x = maxX;
        if (y < -(h + 1)) y = -(h + 1);
        else if (y > maxY) y = maxY;
        int eoff = cOff + y * stride + x;
        if (fastMc || xf == 0 && yf == 0) {
            // fast mode rounds the eighth-pel offset to the nearest full pel
            if (fastMc) {
                // An eighth-pel fraction of 4 or more rounds up to the next full pel.
                if (xf >= 4) eoff++;
                if (yf >= 4) eoff += stride;
            }
            for (int row = 0; row < h; row++)
                System.arraycopy(src, row * stride + eoff, dst, row * stride + dOff, w);
            return;
        }
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = row * stride + eoff + col;
                // The four weights always sum to 64. For example, xf=2 and yf=0 gives
                // (48a+16b+32)>>6.
                int v = (8 - xf) * (8 - yf) * (src[p] & 255);
                v += xf * (8 - yf) * (src[p + 1] & 255);
                v += (8 - xf) * yf * (src[p + stride] & 255);
                v += xf * yf * (src[p + stride + 1] & 255);
                dst[row * stride + dOff + col] = (byte) (v + 32 >> 6);
            }
        }
    }

    private int chromaQp(int c, int qp) {
        int q = qp + c;
        if (q < 0) q = 0;
        else if (q > 51) q = 51;
        // Clamping first keeps the table index q-30 within 0..21. Below 30, chroma QP equals the
        // input.
        if (q >= 30) q = AvcTab.QPC[q - 30];
        return q;
    }

    /**
     * Every entry is reset so that later reads see no list 1 motion in these 16 blocks.
     */
    private void clearList1(int o) {
        for (int i = 0; i < 4; i++, o += w4)
            for (int j = o, e = o + 4; j < e; j++) {
                refG1[j] = -1;
                refUid1[j] = -1;
                mvX1[j] = 0;
                mvY1[j] = 0;
                mvdX1[j] = 0;
                mvdY1[j] = 0;
            }
    }

    private void clearMotion() {
        int i, o = mby * 4 * w4 + mbx * 4;
        clearList1(o);
        for (i = 0; i < 4; i++, o += w4)
            for (int j = o, e = o + 4; j < e; j++) {
                refG[j] = -1;
                refUid[j] = -1;
                mvX[j] = 0;
                mvY[j] = 0;
                mvdX[j] = 0;
                mvdY[j] = 0;
                dirG[j] = 0;
            }
    }

    private static int clip(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private static int clip3(int a, int b, int c) {
        return c < a ? a : (c > b ? b : c);
    }

    private int coefs(int c, int max) {
        // significance map
        int sig = SIGB[c], last = LASTB[c];
        int n = 0, i = 0;
        boolean full = false;
        while (i < max - 1) {
            boolean sg;
            if (c == 5) {
                sg = bin(sig + AvcTab.SIG8[i]) != 0;
            } else {
                int s = c == 3 ? (i < 2 ? i : 2) : i;
                sg = bin(sig + s) != 0;
            }
            if (sg) {
                cpos[n++] = i;
                int l = c == 5 ? AvcTab.LAST8[i] : c == 3 ? (i < 2 ? i : 2) : i;
                if (bin(last + l) != 0) {
                    full = true;
                    break;
                }
            }
            i++;
        }
        // If no last flag was set before max-1, the final position is significant without being
        // coded.
        if (!full) cpos[n++] = max - 1;
        // levels, coded from last to first
        int base = ABSB[c];
        int gt1 = 0, anyEq = 0;
        int cGt1 = c == 3 ? 3 : 4;
        for (int k = n - 1; k >= 0; k--) {
            // Context for the first level bin is 0 once any magnitude above 1 has been seen.
            // Otherwise it is 1 plus the count of ones so far, capped at 4.
            int cc = gt1 != 0 ? 0 : (anyEq < 3 ? anyEq + 1 : 4);
            int lvl;
            if (bin(base + cc) == 0) {
                lvl = 1;
                anyEq++;
            } else {
                cc = gt1 < cGt1 ? gt1 : cGt1;
                lvl = 2;
                while (lvl < 15 && bin(base + 5 + cc) != 0) lvl++;
                if (lvl >= 15) {
                    // exp-Golomb (k = 0) suffix in bypass mode
                    int e = 0;
                    while (bypass() != 0) {
                        lvl += 1 << e;
                        // A runaway unary prefix would overflow lvl, so more than 24 prefix ones
                        // is treated as a corrupt stream. For example, prefix 1,1,0 adds 1+2 to
                        // lvl, and then two suffix bits follow.
                        if (++e > 24) throw new IllegalStateException("e18");
                    }
                    while (e-- > 0) lvl += bypass() << e;
                }
                gt1++;
            }
            int lv = lvl;
            if (bypass() != 0) lv = -lv;
            clev[k] = lv;
        }
        return n;
    }

    private boolean colZero(int x4, int y4) {
        Pic p = refL1[0];
        // Long-term references, and pictures without co-located data, never count as zero motion.
        if (p.colRef == null || p.lt) return false;
        int bx = x4, by = y4;
        if (sps.direct8) {
            // With direct8, each 8x8 quadrant takes its outer corner 4x4 block, so 0,1 map to 0
            // and 2,3 map to 3.
            bx = (bx >> 1) * 3;
            by = (by >> 1) * 3;
        }
        int i = (mby * 4 + by) * w4 + (mbx * 4 + bx);
        if (p.colRef[i] != 0) return false;
        short cx = p.colX[i], cy = p.colY[i];
        return cx >= -1 && cx <= 1 && cy >= -1 && cy <= 1;
    }

    private void ctxInit() {
        int ci = sType == 2 ? 0 : 2048 * (sCabacIdc + 1);
        int qp = sQp < 0 ? 0 : sQp > 51 ? 51 : sQp;
        for (int i = 0; i < 1024; i++) {
            int init = (cabacInitTab[ci + 2 * i] * qp >> 4) + cabacInitTab[ci + 2 * i + 1];
            if (init < 1) init = 1;
            else if (init > 126) init = 126;
            // state index * 2 + most probable symbol
            st[i] = (byte) (init <= 63 ? (63 - init) * 2 : (init - 64) * 2 + 1);
        }
    }

    /**
     * Each char becomes one table entry.
     */
    private static int[] cv(String s) {
        int[] a = new int[s.length()];
        for (int i = 0; i < a.length; i++) a[i] = s.charAt(i);
        return a;
    }

    // ---- reconstruction -------------------------------------------------

    private void dcLevReset() {
        for (int i = 0; i < 16; i++) dcLev[i] = 0;
        dcY0 = false;
    }

    /** Inverse Hadamard transform and dequantisation of the intra 16x16 luma DC levels. */
    private void dcY() {
        int[] t = tmp16;
        for (int y = 0; y < 4; y++) {
            int s02 = dcLev[y * 4] + dcLev[y * 4 + 1];
            int d02 = dcLev[y * 4] - dcLev[y * 4 + 1];
            int s13 = dcLev[y * 4 + 2] + dcLev[y * 4 + 3];
            int d13 = dcLev[y * 4 + 2] - dcLev[y * 4 + 3];
            t[y * 4] = s02 + s13;
            t[y * 4 + 1] = s02 - s13;
            t[y * 4 + 2] = d02 - d13;
            t[y * 4 + 3] = d02 + d13;
        }
        int qbits = qp / 6;
        // The scale is the first entry of the 16-entry group for qp%6.
        int s = DQ4[qp % 6 * 16] * 16;
        for (int x = 0; x < 4; x++) {
            int e0 = t[x], e1 = t[x + 4], e2 = t[x + 8], e3 = t[x + 12];
            int b0 = e0 + e2, b1 = e0 - e2, b2 = e1 - e3, b3 = e1 + e3;
            int[] r = {b0 + b3, b1 + b2, b1 - b2, b0 - b3};
            for (int y = 0; y < 4; y++) {
                int v = r[y] * s;
                // From qp 36 the scale is shifted left. Below that it is rounded and shifted
                // right. For example, qp 28 gives qbits 4, so (v+2)>>2.
                if (qp >= 36) v <<= qbits - 6;
                else v = v + (1 << 5 - qbits) >> 6 - qbits;
                // The DC goes into slot 0 of the 16-coefficient block that BLK_AT gives for this
                // raster position.
                coef[BLK_AT[y * 4 + x] * 16] = v;
            }
        }
        dcY0 = true;
    }

    private void deblockPicture() {
        for (int a = 0; a < mbN; a++) {
            // Macroblocks with mbSlice below 0 are not filtered, and neither are those whose
            // mbDbIdc is 1.
            if (mbSlice[a] < 0 || mbDbIdc[a] == 1) continue;
            filterMb(a, a % mbW, a / mbW);
        }
    }

    private void decodeB() {
        int i = mbAddr;
        int cs = 24;
        cs += (availA && mbKind[i - 1] != 4 ? 1 : 0);
        cs += (availB && mbKind[i - mbW] != 4 ? 1 : 0);
        if (bin(cs) != 0) {
            skipB();
            return;
        }
        int t = 0;
        cs = 27;
        cs += (availA && mbKind[i - 1] != 4 && mbKind[i - 1] != 5 ? 1 : 0);
        cs += (availB && mbKind[i - mbW] != 4 && mbKind[i - mbW] != 5 ? 1 : 0);
        boolean notDirect = bin(cs) != 0;
        if (notDirect) {
            int r = 1;
            // Here t becomes 1 or 2. A t of 0 means the direct type.
            if (bin(30) == 0) r += bin(32);
            else {
                r = bin(31) << 3;
                r |= bin(32) << 2;
                r |= bin(32) << 1;
                r |= bin(32);
                // Four bins give r in 0..15. Values below 8 map to 3..10. Values 8..12 read one
                // more bin, and (r<<1|bin)-4 gives 12..21. For example, r=9 with bin 1 gives
                // 19-4=15.
                if (r < 8) r += 3;
                else if (r == 13) {
                    intraMb(intraType(32, false));
                    return;
                } else if (r == 14) r = 11;
                else if (r == 15) r = 22;
                else {
                    // i is reused for the extra bin. mbAddr is not read again after this point.
                    i = bin(32);
                    r = r << 1 | i;
                    r -= 4;
                }
            }
            t = r;
        }
        interB(t);
    }

    private void decodeCav(boolean b) {
        mbSetup();
        int mbt, o = mbx * 4 + mby * 4 * w4;
        if (b) {
            if (sType == 1) skipB();
            else {
                // P slices in a stream that has B slices clear list 1 motion, which direct
                // prediction later reads.
                if (anyB) clearList1(o);
                skipMb();
            }
            return;
        }
        mbt = ue();
        if (sType == 2) {
            if (mbt > 25) throw new IllegalStateException("e27");
            intraMb(mbt);
            return;
        }
        if (sType == 0) {
            if (anyB) clearList1(o);
            // A type of 4 decodes as type 3 with p8r0 set.
            if (mbt < 5) {
                p8r0 = mbt == 4;
                interMb(mbt >= 3 ? 3 : mbt);
                return;
            }
            // Intra types follow the inter ones, at offset 5 in P slices and 23 in B slices. Only
            // intra types 0..25 are valid.
            mbt -= 5;
            if (mbt > 25) throw new IllegalStateException("e27");
            intraMb(mbt);
            return;
        }
        if (mbt < 23) {
            interB(mbt);
            return;
        }
        mbt -= 23;
        if (mbt > 25) throw new IllegalStateException("e27");
        intraMb(mbt);
    }

    private void decodeMb() {
        mbSetup();
        if (sType == 1) {
            decodeB();
            return;
        }
        int mbt = 0, o = mbx * 4 + mby * 4 * w4;
        if (anyB) clearList1(o);
        if (sType == 0) {
            int cs = 11;
            cs += (availA && mbKind[mbAddr - 1] != 4 ? 1 : 0);
            cs += (availB && mbKind[mbAddr - mbW] != 4 ? 1 : 0);
            if (bin(cs) != 0) {
                skipMb();
                return;
            }
            boolean intra = bin(14) != 0;
            if (!intra) {
                // If bin 15 is 0, the type is 0 or 3. Otherwise it is 2 or 1.
                interMb(bin(15) == 0 ? bin(16) * 3 : 2 - bin(17));
                return;
            }
            mbt = intraType(17, false);
        } else {
            // If the bin is 0, mbt stays 0.
            int cs = 3;
            cs += (availA && mbKind[mbAddr - 1] != 0 ? 1 : 0);
            cs += (availB && mbKind[mbAddr - mbW] != 0 ? 1 : 0);
            if (bin(cs) != 0)
                mbt = intraType(3, true);
        }
        intraMb(mbt);
    }

    private void directBlocks(int p) {
        if (sDirectSpatial) {
            int x = mbx * 4, y = mby * 4;
            int a = dRef0 >= 0 ? refList[dRef0].uid : -1;
            int b = dRef1 >= 0 ? refL1[dRef1].uid : -1;
            for (int k = 0; k < 4; k++) {
                // Bit k of p selects 8x8 quadrant k. k&1 is its column and k>>1 is its row.
                if ((p >> k & 1) == 0) continue;
                for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                    int xi = (k & 1) * 2 + i;
                    int yi = (k >> 1) * 2 + j;
                    int o = (y + yi) * w4 + x + xi;
                    // Co-located zero motion only forces a zero vector on a list whose ref index
                    // is 0.
                    boolean bs = (dRef0 == 0 || dRef1 == 0) && colZero(xi, yi);
                    refG[o] = (byte) dRef0;
                    refG1[o] = (byte) dRef1;
                    refUid[o] = a;
                    refUid1[o] = b;
                    mvX[o] = (short) (dRef0 == 0 && bs ? 0 : dMv[0]);
                    mvY[o] = (short) (dRef0 == 0 && bs ? 0 : dMv[1]);
                    mvX1[o] = (short) (dRef1 == 0 && bs ? 0 : dMv[2]);
                    mvY1[o] = (short) (dRef1 == 0 && bs ? 0 : dMv[3]);
                    dirG[o] = 1;
                }
            }
            if (dRef0 >= 0 && dRef1 >= 0) return;
            // unused lists get zero motion
            for (int k = 0; k < 4; k++) {
                if ((p >> k & 1) == 0) continue;
                for (int m = 0; m < 4; m++) {
                    int o = (y + (k >> 1) * 2 + (m >> 1)) * w4 + x + (k & 1) * 2 + (m & 1);
                    if (dRef0 < 0) {
                        mvX[o] = 0;
                        mvY[o] = 0;
                    }
                    if (dRef1 < 0) {
                        mvX1[o] = 0;
                        mvY1[o] = 0;
                    }
                }
            }
            return;
        }
        temporalBlocks(p);
    }

    private void directPred() {
        if (sDirectSpatial) {
            int x = mbx * 4, y = mby * 4;
            int[] refs = new int[2];
            for (int l = 0; l < 2; l++) {
                setList(l);
                doneMask = 0;
                // The reference is the smallest non-negative index among left, above and
                // above-right. Above-left replaces above-right when that one cannot be fetched.
                refs[l] = minPos(fetch(x - 1, y) ? nbRef : -1,
                        minPos(fetch(x, y - 1) ? nbRef : -1,
                                fetch(x + 4, y - 1) || fetch(x - 1, y - 1) ? nbRef : -1));
                dMv[l * 2] = 0;
                dMv[l * 2 + 1] = 0;
                if (refs[l] >= 0) {
                    predMv(x, y, 4, refs[l], 0);
                    dMv[l * 2] = pmx;
                    dMv[l * 2 + 1] = pmy;
                }
            }
            // Callers expect list 0 to be selected afterwards.
            setList(0);
            dRef0 = refs[0];
            dRef1 = refs[1];
            // When no neighbour gives a reference, both lists use ref 0, and dMv keeps the zeros
            // set above.
            if (dRef0 < 0 && dRef1 < 0) {
                dRef0 = 0;
                dRef1 = 0;
            }
            if (dRef0 >= sNumRef || dRef1 >= sNumRef1) throw new IllegalStateException("e16");
        }
    }

    private void directRects(int p) {
        int x = mbx * 4, y = mby * 4;
        int o = y * w4 + x;
        if (!sps.direct8) {
            for (int k = 0; k < 4; k++) {
                if ((p >> k & 1) == 0) continue;
                for (int m = 0; m < 4; m++)
                    rect((k & 1) * 2 + (m & 1), (k >> 1) * 2 + (m >> 1), 1, 1);
            }
            return;
        }
        int w = w4;
        // One 16x16 rectangle is used only if all four quadrants are direct and their corner
        // blocks share motion.
        boolean big = p == 0xF && sameMo(o, o + 2) && sameMo(o, o + 2 * w) && sameMo(o, o + 2 * w + 2);
        if (big) {
            rect(0, 0, 4, 4);
            return;
        }
        for (int k = 0; k < 4; k++) {
            if ((p >> k & 1) == 0) continue;
            rect((k & 1) * 2, (k >> 1) * 2, 2, 2);
        }
    }
}
