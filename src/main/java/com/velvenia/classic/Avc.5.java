package com.velvenia.classic;

public final class Avc {
    private static final int[] BU0;
    private static final int[] BU1;
    private static final int[] SUBU;
    private static final int[] SUBS;

    public static final class Pic {
        short[] colX;
        short[] colY;
        byte[] colRef;
        public byte[] y;
        public byte[] u;
        public byte[] v;
        int poc;
        int frameNum;
        int picNum;
        int ltIdx;
        boolean ref;
        boolean lt;
        int[] colUid;
        public int uid;
    }

    private Pic[] dpb = new Pic[20];
    private int dpbN;
    private final Pic[] refList = new Pic[32];
    private final Pic[] refL1 = new Pic[32];
    private Pic cur;
    private byte[] refG;
    private int[] refUid;
    private int[] refUid1;
    private byte[] qR;
    private int w4;
    private boolean p8r0;
    private int sNumRef;
    private int sNumRef1;
    private int qNum;
    private final int[] coef = new int[256];
    private byte[] mbKind;
    private byte[] mbQp;
    private int[] mbCbp;
    private byte[] mbT8;
    private int qp;
    private boolean curIntra;
    private boolean curT8;
    private int lastDqp;
    private int pN;
    private final int[] subT = new int[4];
    private final int[] prBx = new int[4];
    private final int[] prBy = new int[4];
    private final int[] prW = new int[4];
    private final int[] prH = new int[4];
    private final int[] prU = new int[4];
    private int cbp;
    private final int[] it = new int[64];
    private int iw0;
    private int iw1;
    private int mbx;
    private int mby;
    private int mbAddr;
    private boolean cav;
    private boolean availA;
    private Sps sps;
    private Pps pps;
    private int curPoc;
    private int doneMask;

    /**
     * The left neighbour counts for intra prediction only if it is present. Under constrained
     * intra prediction it must also have a kind of 2 or less.
     */
    private boolean intraA() {
        if (!availA) return false;
        return !pps.constr || mbKind[mbAddr - 1] <= 2;
    }

    // 4x4 反变换并叠加到像素
    private void idct4g(int[] c, int base, byte[] r, int off, int rowStride) {
        int[] t = it;
        for (int i = 0; i < 4; i++) {
            int row = base + i * 4;
            int s0 = c[row];
            int s1 = c[row + 1];
            int s2 = c[row + 2];
            int s3 = c[row + 3];
            // Coefficients are zeroed as they are read, so the buffer is already clear for the
            // next block without a separate pass.
            c[row] = 0;
            c[row + 1] = 0;
            c[row + 2] = 0;
            c[row + 3] = 0;
            int p0 = s0 + s2;
            int p1 = s0 - s2;
            int p2 = (s1 >> 1) - s3;
            int p3 = s1 + (s3 >> 1);
            t[i * 4] = p0 + p3;
            t[i * 4 + 1] = p1 + p2;
            t[i * 4 + 2] = p1 - p2;
            t[i * 4 + 3] = p0 - p3;
        }
        for (int i = 0; i < 4; i++) {
            int v0 = t[i];
            int v1 = t[i + 4];
            int v2 = t[i + 8];
            int v3 = t[i + 12];
            int p0 = v0 + v2;
            int p1 = v0 - v2;
            int p2 = (v1 >> 1) - v3;
            int p3 = v1 + (v3 >> 1);
            int dst = off + i;
            // Adding 32 before the >> 6 rounds the scaled result to the nearest value before it is
            // added to the prediction and clipped.
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((p0 + p3 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((p1 + p2 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((p1 - p2 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((p0 - p3 + 32) >> 6));
        }
    }

    /**
     * 8x8 inverse transform on the 64 row-major entries of coef starting at base, added onto the
     * pixels at off. Like the 4x4 version, it zeroes every coefficient it consumes.
     */
    private void idct8(int base, byte[] r, int off, int rowStride) {
        int[] c = coef;
        int[] t = it;
        for (int i = 0; i < 8; i++) {
            int row = base + i * 8;
            int d0 = c[row];
            int d1 = c[row + 1];
            int d2 = c[row + 2];
            int d3 = c[row + 3];
            int d4 = c[row + 4];
            int d5 = c[row + 5];
            int d6 = c[row + 6];
            int d7 = c[row + 7];
            for (int j = 0; j < 8; j++) c[row + j] = 0;
            int a0 = d0 + d4;
            int a2 = d0 - d4;
            int a4 = (d2 >> 1) - d6;
            int a6 = d2 + (d6 >> 1);
            int b0 = a0 + a6;
            int b2 = a2 + a4;
            int b4 = a2 - a4;
            int b6 = a0 - a6;
            int a1 = -d3 + d5 - d7 - (d7 >> 1);
            int a7 = d1 + d7 - d3 - (d3 >> 1);
            int a3 = d7 - d1 + d5 + (d5 >> 1);
            int a5 = d1 + d3 + d5 + (d1 >> 1);
            int b1 = a1 + (a5 >> 2);
            int b7 = a5 - (a1 >> 2);
            int b3 = a7 + (a3 >> 2);
            int b5 = (a7 >> 2) - a3;
            int u = i * 8;
            t[u] = b0 + b7;
            t[u + 1] = b2 + b5;
            t[u + 2] = b4 + b3;
            t[u + 3] = b6 + b1;
            t[u + 4] = b6 - b1;
            t[u + 5] = b4 - b3;
            t[u + 6] = b2 - b5;
            t[u + 7] = b0 - b7;
        }
        for (int i = 0; i < 8; i++) {
            int b0 = t[i];
            int b1 = t[i + 8];
            int b2 = t[i + 16];
            int b3 = t[i + 24];
            int b4 = t[i + 32];
            int b5 = t[i + 40];
            int b6 = t[i + 48];
            int b7 = t[i + 56];
            int a0 = b0 + b4;
            int a2 = b0 - b4;
            int a4 = (b2 >> 1) - b6;
            int a6 = b2 + (b6 >> 1);
            int t0 = a0 + a6;
            int t2 = a2 + a4;
            int t4 = a2 - a4;
            int t6 = a0 - a6;
            int a1 = -b3 + b5 - b7 - (b7 >> 1);
            int a7 = b1 + b7 - b3 - (b3 >> 1);
            int a3 = b7 - b1 + b5 + (b5 >> 1);
            int a5 = b1 + b3 + b5 + (b1 >> 1);
            int t1 = a1 + (a5 >> 2);
            int t7 = a5 - (a1 >> 2);
            int t3 = a7 + (a3 >> 2);
            int t5 = (a7 >> 2) - a3;
            int dst = off + i;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t0 + t7 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t2 + t5 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t4 + t3 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t6 + t1 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t6 - t1 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t4 - t3 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t2 - t5 + 32) >> 6));
            dst += rowStride;
            r[dst] = (byte) clip((r[dst] & 0xFF) + ((t0 - t7 + 32) >> 6));
        }
    }

    /**
     * Implicit bi-prediction weights come from POC distances, and iw0 + iw1 always stays 64. Any
     * early return leaves equal 32/32 weights. Example: e0.poc 0, e1.poc 4 and curPoc 1 give td 4,
     * tb 1, tx 4096 and dsf 64, so iw1 is 16 and iw0 is 48, favouring the nearer list-0 picture.
     */
    private void implicit(int r0, int r1) {
        iw0 = 32;
        iw1 = 32;
        if (pps.bipred != 2) return;
        Pic e0 = refList[r0];
        Pic e1 = refL1[r1];
        if (e0.lt || e1.lt) return;
        int td = clip3(-128, 127, e1.poc - e0.poc);
        if (td == 0) return;
        int tb = clip3(-128, 127, curPoc - e0.poc);
        int tx = (16384 + (Math.abs(td / 2))) / td;
        int dsf = clip3(-1024, 1023, (tx * tb + 32) >> 6);
        int w1 = dsf >> 2;
        // A list-1 weight outside -64..128 falls back to equal weighting.
        if (w1 < -64 || w1 > 128) return;
        iw1 = w1;
        iw0 = 64 - w1;
    }

    /**
     * Fills list with short-term references ordered by before(), followed by long-term ones in
     * ascending ltIdx. Non-reference pictures and the current picture are skipped. Returns the
     * total count, so list needs room for every DPB entry.
     */
    private int initB(Pic[] list, boolean field) {
        int n = 0;
        for (int i = 0; i < dpbN; i++) {
            Pic p = dpb[i];
            if (!p.ref || p.lt || p == cur) continue;
            int k = n;
            // Insertion sort: a picture moves ahead only while before() holds, so ties keep DPB
            // order.
            while (k > 0 && before(p, list[k - 1], field)) {
                list[k] = list[k - 1];
                k--;
            }
            list[k] = p;
            n++;
        }
        int lt = n;
        for (int i = 0; i < dpbN; i++) {
            Pic p = dpb[i];
            if (!p.ref || !p.lt || p == cur) continue;
            int k = lt;
            // The strict compare keeps equal ltIdx values in DPB order, and k > n stops a
            // long-term entry from moving into the short-term part.
            while (k > n && list[k - 1].ltIdx > p.ltIdx) {
                list[k] = list[k - 1];
                k--;
            }
            list[k] = p;
            lt++;
        }
        return lt;
    }

    /**
     * mb 0 is direct 16x16 (kind 5). mb 1..3 is one 16x16 partition whose value doubles as the
     * list mask (bit 0 for list 0, bit 1 for list 1). mb 22 is four 8x8 sub-macroblocks, and other
     * values above 3 are two partitions. Block coordinates are in 4x4 units, and w4 is the row
     * stride of the per-block arrays.
     */
    private void interB(int mb) {
        mbKind[mbAddr] = (byte) (mb == 0 ? 5 : 3);
        curIntra = false;
        int px = mbx * 4;
        int py = mby * 4;
        clearMotion();
        pN = 0;
        // The 8x8 transform is allowed only when no partition is smaller than 8x8 and any direct
        // part is covered by sps.direct8.
        int t8ok = 1;
        if (mb == 0) {
            directPred();
            directBlocks(15);
            directRects(15);
            t8ok = sps.direct8 ? 1 : 0;
        } else {
            int parts;
            if (mb == 22) {
                parts = 4;
                int anyDirect = 0;
                for (int q = 0; q < 4; q++) {
                    int t = subTypeB();
                    subT[q] = t;
                    prBx[q] = (q & 1) * 2;
                    prBy[q] = (q >> 1) * 2;
                    prW[q] = 2;
                    prH[q] = 2;
                    prU[q] = SUBU[t];
                    if (t == 0) {
                        anyDirect |= 1 << q;
                        if (!sps.direct8) t8ok = 0;
                    } else if (SUBS[t] != 0) {
                        t8ok = 0;
                    }
                }
                if (anyDirect != 0) {
                    directPred();
                    directBlocks(anyDirect);
                }
            } else if (mb > 3) {
                parts = 2;
                // Even types split top/bottom and odd ones left/right. dir picks each half's
                // list-usage bits from BU0 and BU1.
                int dir = (mb - 4) >> 1;
                for (int q = 0; q < 2; q++) {
                    if ((mb & 1) == 0) {
                        prBx[q] = 0; prBy[q] = q * 2; prW[q] = 4; prH[q] = 2;
                    } else {
                        prBx[q] = q * 2; prBy[q] = 0; prW[q] = 2; prH[q] = 4;
                    }
                    prU[q] = q == 0 ? BU0[dir] : BU1[dir];
                }
            } else {
                parts = 1;
                prBx[0] = 0; prBy[0] = 0; prW[0] = 4; prH[0] = 4;
                prU[0] = mb;
            }
            // Reference indices for both lists are all read before any motion vector. Merging this
            // loop into the next one would change the parse order.
            for (int l = 0; l < 2; l++) {
                setList(l);
                int ref = (l == 0) ? sNumRef : sNumRef1;
                int[] uids = (l == 0) ? refUid : refUid1;
                Pic[] lst = (l == 0) ? refList : refL1;
                for (int q = 0; q < parts; q++) {
                    if ((prU[q] & (1 << l)) == 0) continue;
                    qNum = ref;
                    int bx = prBx[q];
                    int by = prBy[q];
                    // With a single reference the index is not coded and is 0. An index at or past
                    // the active count throws.
                    int rn = (ref > 1) ? parseRef(px + bx, py + by) : 0;
                    if (rn >= ref) throw new IllegalStateException("e16");
                    int uid = lst[rn].uid;
                    for (int yy = 0; yy < prH[q]; yy++) {
                        int base = (py + by + yy) * w4 + px + bx;
                        for (int xx = 0; xx < prW[q]; xx++) {
                            qR[base + xx] = (byte) rn;
                            uids[base + xx] = uid;
                        }
                    }
                }
            }
            for (int l = 0; l < 2; l++) {
                setList(l);
                doneMask = 0;
                for (int q = 0; q < parts; q++) {
                    int bx = prBx[q];
                    int by = prBy[q];
                    int pw = prW[q];
                    int ph = prH[q];
                    int allMask = 0;
                    for (int dy = 0; dy < ph; dy++) {
                        for (int dx = 0; dx < pw; dx++) {
                            // Each bit is (row << 2) + column in the macroblock's 4x4 grid. For
                            // example, bx 2, by 0, width 2 and height 4 set bits 2, 3, 6, 7, 10,
                            // 11, 14 and 15.
                            allMask |= 1 << (((by + dy) << 2) + bx + dx);
                        }
                    }
                    if (mb == 22 && subT[q] == 0) {
                        // Direct sub-blocks were predicted above. Their rectangles are emitted on
                        // the list-0 pass only, so each is drawn once, while doneMask marks them
                        // handled for both lists.
                        if (l == 0) directRects(1 << q);
                        doneMask |= allMask;
                        continue;
                    }
                    boolean uses = (prU[q] & (1 << l)) != 0;
                    if (mb == 22) {
                        int s = SUBS[subT[q]];
                        int n = (s == 0) ? 1 : (s == 3 ? 4 : 2);
                        for (int e = 0; e < n; e++) {
                            int sw;
                            int sh;
                            int ox;
                            int oy;
                            if (s == 0) { sw = 2; sh = 2; ox = 0; oy = 0; }
                            else if (s == 1) { sw = 2; sh = 1; ox = 0; oy = e; }
                            else if (s == 2) { sw = 1; sh = 2; ox = e; oy = 0; }
                            else { sw = 1; sh = 1; ox = e & 1; oy = e >> 1; }
                            if (uses) mvPart(px, py, bx + ox, by + oy, sw, sh, 0);
                            else {
                                for (int dy = 0; dy < sh; dy++) {
                                    for (int dx = 0; dx < sw; dx++) {
                                        doneMask |= 1 << (((by + oy + dy) << 2) + bx + ox + dx);
                                    }
                                }
                            }
                            // Rectangles are emitted once, on the list-0 pass, whatever lists the
                            // part uses.
                            if (l == 0) rect(bx + ox, by + oy, sw, sh);
                        }
                    } else {
                        // col is 0 for a single partition, 1 and 2 for the top and bottom halves,
                        // and 3 and 4 for the left and right halves.
                        int col = parts == 1 ? 0 : ((mb & 1) == 0 ? q + 1 : q + 3);
                        if (uses) mvPart(px, py, bx, by, pw, ph, col);
                        else doneMask |= allMask;
                        if (l == 0) rect(bx, by, pw, ph);
                    }
                }
            }
        }
        // Selects list 0 again, since the list loops above ended on list 1.
        setList(0);
        cbp = parseCbp();
        mbCbp[mbAddr] = cbp;
        curT8 = false;
        if ((cbp & 15) != 0 && pps.t8 && t8ok != 0) curT8 = t8flag();
        mbT8[mbAddr] = curT8 ? (byte) 1 : (byte) 0;
        if (cbp != 0) {
            parseDqp();
            residual(false);
        } else {
            // No residual means no qp delta was read, so lastDqp is reset. qp keeps its previous
            // value and is still stored for this macroblock.
            lastDqp = 0;
        }
        mbQp[mbAddr] = (byte) qp;
        mcMbB();
        addLuma();
        addChroma();
    }

    /**
     * P macroblock: mb 0 is 16x16, 1 is 16x8 and 2 is 8x16. mb 3 is four 8x8 sub-macroblocks, each
     * with its own sub-type.
     */
    private void interMb(int mb) {
        mbKind[mbAddr] = 3;
        curIntra = false;
        int px = mbx * 4;
        int py = mby * 4;
        int parts;
        doneMask = 0;
        int t8ok = 1;
        if (mb == 0) parts = 1;
        else if (mb == 3) parts = 4;
        else parts = 2;
        if (mb == 3) {
            for (int q = 0; q < 4; q++) {
                int t;
                if (cav) {
                    t = ue();
                    if (t > 3) throw new IllegalStateException("e28");
                } else {
                    // CABAC bins map to the sub-type as follows: 1 gives 0, 0 0 gives 1, 0 1 1
                    // gives 2, and 0 1 0 gives 3.
                    if (bin(21) != 0) t = 0;
                    else if (bin(22) == 0) t = 1;
                    else if (bin(23) != 0) t = 2;
                    else t = 3;
                }
                subT[q] = t;
                // Any sub-type that splits below 8x8 rules out the 8x8 transform for the whole
                // macroblock.
                if (t != 0) t8ok = 0;
            }
        }
        {
            int ref = sNumRef;
            qNum = ref;
            // p8r0 applies to this macroblock only. It forces every reference index to 0 without
            // parsing and is cleared at once.
            boolean skipRef0 = p8r0;
            p8r0 = false;
            for (int q = 0; q < parts; q++) {
                int bx;
                int by;
                int pw;
                int ph;
                if (mb == 0) { bx = 0; by = 0; pw = 4; ph = 4; }
                else if (mb == 1) { bx = 0; by = q * 2; pw = 4; ph = 2; }
                else if (mb == 2) { bx = q * 2; by = 0; pw = 2; ph = 4; }
                else { bx = (q & 1) * 2; by = (q >> 1) * 2; pw = 2; ph = 2; }
                // With a single reference the index is not coded. An index at or past the active
                // count throws.
                int rn = (ref > 1 && !skipRef0) ? parseRef(px + bx, py + by) : 0;
                if (rn >= ref) throw new IllegalStateException("e16");
                int uid = refList[rn].uid;
                for (int yy = 0; yy < ph; yy++) {
                    int base = (py + by + yy) * w4 + px + bx;
                    for (int xx = 0; xx < pw; xx++) {
                        refG[base + xx] = (byte) rn;
                        refUid[base + xx] = uid;
                    }
                }
            }
        }
        pN = 0;
        for (int q = 0; q < parts; q++) {
            if (mb != 3) {
                int bx;
                int by;
                int pw;
                int ph;
                int col;
                if (mb == 0) { bx = 0; by = 0; pw = 4; ph = 4; col = 0; }
                else if (mb == 1) { bx = 0; by = q * 2; pw = 4; ph = 2; col = q + 1; }
                else { bx = q * 2; by = 0; pw = 2; ph = 4; col = q + 3; }
                mvPart(px, py, bx, by, pw, ph, col);
            } else {
                int bx = (q & 1) * 2;
                int by = (q >> 1) * 2;
                int t = subT[q];
                int n = (t == 0) ? 1 : (t == 3 ? 4 : 2);
                for (int e = 0; e < n; e++) {
                    int sw;
                    int sh;
                    int ox;
                    int oy;
                    if (t == 0) { sw = 2; sh = 2; ox = 0; oy = 0; }
                    else if (t == 1) { sw = 2; sh = 1; ox = 0; oy = e; }
                    else if (t == 2) { sw = 1; sh = 2; ox = e; oy = 0; }
                    else { sw = 1; sh = 1; ox = e & 1; oy = e >> 1; }
                    mvPart(px, py, bx + ox, by + oy, sw, sh, 0);
                }
            }
        }
        cbp = parseCbp();
        mbCbp[mbAddr] = cbp;
        curT8 = false;
        if ((cbp & 15) != 0 && pps.t8 && t8ok != 0) curT8 = t8flag();
        mbT8[mbAddr] = curT8 ? (byte) 1 : (byte) 0;
        if (cbp != 0) {
            parseDqp();
            residual(false);
        } else {
            lastDqp = 0;
        }
        mbQp[mbAddr] = (byte) qp;
        mcMb();
        addLuma();
        addChroma();
    }
}
