package com.velvenia.classic;

/**
 * Pure-Java H.264 (AVC) decoder.
 */
public final class Avc {
    private static final int[] BX;
    private static final int[] BY;
    private static final int[] CBI;
    private static final int[] CBP;
    private boolean availA;
    private boolean availB;
    private byte[] bU;
    private byte[] bV;
    private byte[] bY;
    private int cOff;
    private int cSize;
    private int cStride;
    private boolean cav;
    private Pic cur;
    private boolean curIntra;
    private int doneMask;
    private int dpbN;
    private boolean expB;
    private int hEnd;
    private int hp;
    private byte[] ipm;
    private int lOff;
    private int lSize;
    private int lStride;
    private int lastDqp;
    private int mbAddr;
    private int[] mbCbp;
    private byte[] mbChroma;
    private byte[] mbKind;
    private int[] mbSlice;
    private int mbW;
    private int mbx;
    private int mby;
    private short[] mvX;
    private short[] mvX1;
    private short[] mvY;
    private short[] mvY1;
    private int nalRef;
    private int nalType;
    private byte[] nzY;
    private int pN;
    private int pmx;
    private int pmy;
    private byte[] qDX;
    private byte[] qDY;
    private int qNum;
    private byte[] qR;
    private short[] qX;
    private short[] qY;
    private int qp;
    private byte[] refG;
    private byte[] refG1;
    private int sType;
    private int sliceNum;
    private int uidGen;
    private int w4;
    private int wc4;
    private int wpChroma;
    private int wpLuma;
    private final Pps[] ppsT = new Pps[256];
    private byte[] hb = new byte[65536];
    private final boolean[] ewLf = new boolean[64];
    private final boolean[] ewCf = new boolean[64];
    private final int[] ewLw = new int[64];
    private final int[] ewLo = new int[64];
    private final int[] ewCw = new int[128];
    private final int[] ewCo = new int[128];
    private final Pic[] refL1 = new Pic[32];
    private Pic[] dpb = new Pic[20];
    private final Pic[] refList = new Pic[32];
    private final int[] pX = new int[16];
    private final int[] pY = new int[16];
    private final int[] pW = new int[16];
    private final int[] pH = new int[16];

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

    private static final class Pps {
        int bipred;
        boolean bottomPoc;
        boolean cabac;
        boolean constr;
        int cqp0;
        int cqp1;
        boolean dbCtrl;
        int id;
        int numRef0;
        int numRef1;
        int qp;
        boolean redundant;
        int sps;
        boolean t8;
        boolean weighted;
    }

    /**
     * Motion compensation of all partitions of a B macroblock.
     */
    private void mcMbB() {
        int lStride = this.lStride;
        int cStride = this.cStride;
        for (int part = 0; part < pN; part++) {
            int blk = (mby * 4 + pY[part]) * w4 + mbx * 4 + pX[part];
            byte ref0 = refG[blk];
            byte ref1 = refG1[blk];
            int x = mbx * 16 + pX[part] * 4;
            int y = mby * 16 + pY[part] * 4;
            int width = pW[part] * 4;
            int height = pH[part] * 4;
            int lDst = lOff + y * lStride + x;
            int cDst = cOff + (y >> 1) * cStride + (x >> 1);
            if (ref1 >= 0 && ref0 >= 0) {
                if (expB) {
                    mcOne(refList[ref0], mvX[blk], mvY[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                    // The list 1 prediction goes to the scratch planes at offset 0 with the
                    // picture strides, so the scratch planes must be at least as large as one
                    // block row span of the picture.
                    mcOne(refL1[ref1], mvX1[blk], mvY1[blk], x, y, width, height, bY, bU, bV, 0, 0);
                    // List 1 weights sit 32 entries after list 0 and Cr weights 64 after Cb, so w1
                    // and w1 + 64 select the list 1 Cb and Cr entries. Offsets are averaged
                    // rounding up: 3 and 4 give 4.
                    int w1 = ref1 + 32;
                    avgW(cur.y, lDst, lStride, bY, lStride, width, height, ewLw[ref0], ewLw[w1],
                            ewLo[ref0] + ewLo[w1] + 1 >> 1, wpLuma);
                    avgW(cur.u, cDst, cStride, bU, cStride, width >> 1, height >> 1, ewCw[ref0], ewCw[w1],
                            ewCo[ref0] + ewCo[w1] + 1 >> 1, wpChroma);
                    avgW(cur.v, cDst, cStride, bV, cStride, width >> 1, height >> 1, ewCw[ref0 + 64], ewCw[w1 + 64],
                            ewCo[w1 + 64] + ewCo[ref0 + 64] + 1 >> 1, wpChroma);
                } else {
                    mcOne(refList[ref0], mvX[blk], mvY[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                    mcOne(refL1[ref1], mvX1[blk], mvY1[blk], x, y, width, height, bY, bU, bV, 0, 0);
                    implicit(ref0, ref1);
                    avg(cur.y, lDst, lStride, bY, lStride, width, height);
                    avg(cur.u, cDst, cStride, bU, cStride, width >> 1, height >> 1);
                    avg(cur.v, cDst, cStride, bV, cStride, width >> 1, height >> 1);
                }
            } else {
                int list = ref1 < 0 ? 0 : 1;
                // Single-list weight index: list 0 uses ref0 directly, list 1 uses ref1 + 32.
                int wIdx = list * 32 + (ref1 < 0 ? ref0 : ref1);
                if (list == 0) {
                    mcOne(refList[ref0], mvX[blk], mvY[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                } else {
                    mcOne(refL1[ref1], mvX1[blk], mvY1[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                }
                // Single-list weighting applies only in explicit mode and only when that index's
                // luma or chroma flag is set; otherwise the plain prediction stays.
                if (expB) {
                    if (ewLf[wIdx]) {
                        weigh(cur.y, lDst, lStride, width, height, ewLw[wIdx], ewLo[wIdx], wpLuma);
                    }
                    if (ewCf[wIdx]) {
                        weigh(cur.u, cDst, cStride, width >> 1, height >> 1, ewCw[wIdx], ewCo[wIdx], wpChroma);
                        weigh(cur.v, cDst, cStride, width >> 1, height >> 1, ewCw[wIdx + 64], ewCo[wIdx + 64],
                                wpChroma);
                    }
                }
            }
        }
    }

    /**
     * Predicts one block (luma and both chroma planes) from a reference picture.
     */
    private void mcOne(Pic pic, int mvx, int mvy, int x, int y, int width, int height, byte[] dstY, byte[] dstU,
            byte[] dstV, int lDst, int cDst) {
        // Luma vectors are in quarter samples: the shift floors toward minus infinity and the mask
        // keeps the fraction, so mvx = -5 gives integer -2 and fraction 3.
        lumaMc(pic.y, x + (mvx >> 2), y + (mvy >> 2), width, height, dstY, lDst, mvx & 3, mvy & 3);
        // Chroma is half resolution, so the same vector is in eighth samples: mvx = -5 gives
        // integer -1 and fraction 3.
        int cx = (x >> 1) + (mvx >> 3);
        int cy = (y >> 1) + (mvy >> 3);
        chromaMc(pic.u, cx, cy, width >> 1, height >> 1, dstU, cDst, mvx & 7, mvy & 7);
        chromaMc(pic.v, cx, cy, width >> 1, height >> 1, dstV, cDst, mvx & 7, mvy & 7);
    }

    private static int med(int a, int b, int c) {
        // Clamping c between the smaller and larger of a and b yields the median: med(1, 5, 9) is
        // 5.
        int max = a > b ? a : b;
        int min = a <= b ? a : b;
        if (c > max) {
            c = max;
        } else if (c < min) {
            c = min;
        }
        return c;
    }

    /**
     * Smaller of two values when both are non-negative, otherwise the larger.
     */
    private static int minPos(int a, int b) {
        // minPos(-1, 2) is 2 and minPos(-1, -1) is -1.
        if (a >= 0 && b >= 0) {
            return a < b ? a : b;
        }
        return a > b ? a : b;
    }

    private boolean more() {
        int i = hEnd - 1;
        while (i >= 0 && hb[i] == 0) {
            i--;
        }
        // The last non-zero byte holds the stop bit. Its bit position, counted MSB first, is i * 8
        // + 7 minus its trailing zeros; a last byte 0x80 at i = 2 gives 16. More data exists only
        // while the read position is before it. An all-zero buffer gives false.
        return i >= 0 && hp < i * 8 + 7 - Integer.numberOfTrailingZeros(hb[i] & 0xFF);
    }

    private static boolean mvFar(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // Any component differing by 4 or more quarter samples, one full sample, counts.
        return dx >= 4 || dx <= -4 || dy >= 4 || dy <= -4;
    }

    /**
     * Reads the motion vector difference of one partition and fills its 4x4 blocks.
     */
    private void mvPart(int baseX, int baseY, int bx, int by, int bw, int bh, int shape) {
        int x = baseX + bx;
        int y = baseY + by;
        int idx = w4 * y + x;
        byte ref = qR[idx];
        int sumX = 0;
        int sumY = 0;
        if (nbAvail(x - 1, y)) {
            sumX = qDX[idx - 1];
            sumY = qDY[idx - 1];
        }
        if (nbAvail(x, y - 1)) {
            sumX += qDX[idx - w4];
            sumY += qDY[idx - w4];
        }
        int mvdX;
        int mvdY;
        if (cav) {
            mvdX = se();
            mvdY = se();
        } else {
            mvdX = parseMvd(40, sumX);
            mvdY = parseMvd(47, sumY);
        }
        // The prediction reads neighbour vectors, so it must run before this partition's blocks
        // are overwritten below.
        predMv(x, y, bw, ref, shape);
        int pmx = this.pmx;
        int pmy = this.pmy;
        int absX = mvdX < 0 ? -mvdX : mvdX;
        int absY = mvdY < 0 ? -mvdY : mvdY;
        // Stored magnitudes are capped at 70 to fit a byte. Context choice only tests below 3 and
        // above 32, so the cap never changes it.
        if (absX > 70) {
            absX = 70;
        }
        if (absY > 70) {
            absY = 70;
        }
        for (int row = 0; row < bh; row++) {
            int rowIdx = (y + row) * w4 + x;
            for (int col = 0; col < bw; col++) {
                qX[rowIdx + col] = (short) (pmx + mvdX);
                qY[rowIdx + col] = (short) (pmy + mvdY);
                qDX[rowIdx + col] = (byte) absX;
                qDY[rowIdx + col] = (byte) absY;
                // One bit per 4x4 block in raster order inside the macroblock: bit = row * 4 +
                // column, 16 bits in all.
                doneMask |= 1 << (((by + row) << 2) + bx + col);
            }
        }
        if (sType != 1) {
            rect(bx, by, bw, bh);
        }
    }

    /**
     * Predicted non-zero coefficient count of a chroma block from its left and top neighbours.
     */
    private int nCC(byte[] counts, int bx, int by) {
        int idx = (mby * 2 + by) * wc4 + mbx * 2 + bx;
        boolean left = bx > 0 || availA;
        boolean top = by > 0 || availB;
        int n = 0;
        if (left && top) {
            // Both neighbours available: average rounding up, so 3 and 4 give 4.
            n = counts[idx - 1] + counts[idx - wc4] + 1 >> 1;
        } else if (left) {
            n = counts[idx - 1];
        } else if (top) {
            n = counts[idx - wc4];
        }
        return n;
    }

    /**
     * Predicted non-zero coefficient count of a luma block from its left and top neighbours.
     */
    private int nCY(int bx, int by) {
        int idx = (mby * 4 + by) * w4 + mbx * 4 + bx;
        boolean left = bx > 0 || availA;
        boolean top = by > 0 || availB;
        int n = 0;
        if (left && top) {
            n = nzY[idx - 1] + nzY[idx - w4] + 1 >> 1;
        } else if (left) {
            n = nzY[idx - 1];
        } else if (top) {
            n = nzY[idx - w4];
        }
        return n;
    }

    /**
     * Emulation prevention filtering (remove 0x00 0x00 0x03 -> 0x00 0x00) and bit reset.
     */
    private void nal(byte[] data, int off, int end) {
        int header = data[off];
        nalType = header & 0x1F;
        // nal_ref_idc is bits 5-6 of the header and nal_unit_type the low five bits; only SPS,
        // PPS, IDR and non-IDR slices are decoded, other types are ignored.
        nalRef = header >> 5 & 3;
        if (nalType != 7 && nalType != 8 && nalType != 5 && nalType != 1) {
            return;
        }
        int len = end - off - 1;
        // Sixteen spare bytes beyond the payload hold the zero padding written below.
        if (hb.length < len + 16) {
            int padded = len + 16;
            hb = new byte[padded];
        }
        int out = 0;
        int zeros = 0;
        for (int i = off + 1; i < end; i++) {
            int b = data[i];
            // A 0x03 after two zeros is dropped and the zero count restarts, so 00 00 03 00 00 03
            // loses both 0x03 bytes.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            hb[out++] = (byte) b;
            zeros = b == 0 ? zeros + 1 : 0;
        }
        // Zero-pad the tail so reads past the end stay in bounds.
        for (int i = 0; i < 16; i++) {
            hb[out + i] = 0;
        }
        hEnd = out;
        hp = 0;
        if (nalType == 7) {
            parseSps();
        } else if (nalType == 8) {
            parsePps();
        } else {
            slice();
        }
    }

    /**
     * Whether the 4x4 block at (x, y) lies in the current macroblock or in one of the current slice.
     */
    private boolean nbAvail(int x, int y) {
        if (x < 0 || y < 0 || x >= w4) {
            return false;
        }
        int mx = x >> 2;
        int my = y >> 2;
        if (mx == mbx && my == mby) {
            return true;
        }
        // Only x and y below zero and x past the row are checked here; a block outside the
        // macroblock counts only when its macroblock carries the current slice number.
        return mbSlice[mx + my * mbW] == sliceNum;
    }

    /**
     * Reuses a picture that is neither referenced nor current, or allocates a new one.
     */
    private Pic newPic() {
        Pic pic = null;
        for (int i = 0; i < dpbN; i++) {
            // The first unreferenced picture that is not the one being decoded is reused; its
            // pixels are not cleared.
            if (!dpb[i].ref && dpb[i] != cur) {
                pic = dpb[i];
                break;
            }
        }
        if (pic == null) {
            pic = new Pic();
            pic.y = new byte[lSize];
            pic.u = new byte[cSize];
            pic.v = new byte[cSize];
            if (dpbN == dpb.length) {
                // The table doubles when full, so pictures are never dropped.
                Pic[] grown = new Pic[dpbN * 2];
                System.arraycopy(dpb, 0, grown, 0, dpbN);
                dpb = grown;
            }
            dpb[dpbN++] = pic;
        }
        // Each handout gets a fresh uid even when the storage is reused.
        pic.uid = ++uidGen;
        pic.ref = false;
        pic.lt = false;
        return pic;
    }

    private int parseCbp() {
        if (!cav) {
            int cbp = 0;
            for (int b8 = 0; b8 < 4; b8++) {
                // An unavailable neighbour counts as coded (1), which selects the lowest context.
                int left = (b8 & 1) != 0 ? cbp >> b8 - 1 & 1
                        : availA ? mbCbp[mbAddr - 1] >> b8 + 1 & 1 : 1;
                int top = b8 >= 2 ? cbp >> b8 - 2 & 1
                        : availB ? mbCbp[mbAddr - mbW] >> b8 + 2 & 1 : 1;
                cbp |= bin((top ^ 1) * 2 + (left ^ 1) + 73) << b8;
            }
            int ctxA = availA && mbCbp[mbAddr - 1] >> 4 != 0 ? 1 : 0;
            int ctxB = availB && mbCbp[mbAddr - mbW] >> 4 != 0 ? 1 : 0;
            if (bin(77 + ctxA + ctxB * 2) != 0) {
                int acA = availA && mbCbp[mbAddr - 1] >> 4 == 2 ? 1 : 0;
                int acB = availB && mbCbp[mbAddr - mbW] >> 4 == 2 ? 1 : 0;
                // Chroma bits 4-5 hold 0, 1 or 2; the second bin adds one to the first.
                cbp |= (bin(81 + acA + acB * 2) + 1) << 4;
            }
            return cbp;
        }
        int code = ue();
        if (code > 47) {
            throw new IllegalStateException("e29");
        }
        // Codes 0 to 47 index the intra or inter mapping tables; larger codes are rejected.
        return curIntra ? CBI[code] : CBP[code];
    }

    private int parseChromaMode() {
        int mode = 0;
        if (cav) {
            mode = ue();
            if (mode > 3) {
                throw new IllegalStateException("e30");
            }
        } else {
            // A neighbour adds to the context only when it is available, its kind is 0 or 1 and
            // its chroma mode is non-zero.
            int ctx = (availA && mbKind[mbAddr - 1] <= 1 && mbChroma[mbAddr - 1] != 0 ? 1 : 0)
                    + (availB && mbKind[mbAddr - mbW] <= 1 && mbChroma[mbAddr - mbW] != 0 ? 1 : 0);
            if (bin(64 + ctx) != 0) {
                // Truncated unary with a maximum of 3: at most two more bins, both in context 67.
                if (bin(67) == 0) {
                    mode = 1;
                } else if (bin(67) == 0) {
                    mode = 2;
                } else {
                    mode = 3;
                }
            }
        }
        return mode;
    }

    private void parseDqp() {
        if (cav) {
            lastDqp = se();
            // Adding 52 keeps the operand non-negative for deltas down to -52; qp 0 with delta -1
            // wraps to 51.
            qp = (lastDqp + qp + 52) % 52;
        } else {
            int dqp = 0;
            if (bin(60 + (lastDqp != 0 ? 1 : 0)) != 0) {
                int k = 1;
                int ctx = 62;
                while (bin(ctx) != 0) {
                    k++;
                    ctx = 63;
                    if (k > 120) {
                        throw new IllegalStateException("e17");
                    }
                }
                // Unary count maps to alternating signs: k = 1, 2, 3, 4 give +1, -1, +2, -2.
                dqp = (k & 1) != 0 ? k + 1 >> 1 : -(k >> 1);
            }
            // The delta is kept because a non-zero previous delta selects the second context of
            // the first bin.
            lastDqp = dqp;
            qp = (qp + dqp + 52) % 52;
        }
    }

    /**
     * CABAC motion vector difference: unary prefix, Exp-Golomb (k = 3) suffix and sign.
     */
    private int parseMvd(int ctxBase, int sum) {
        int mvd = 0;
        // The first bin's context depends on the neighbours' magnitude sum: below 3, 3 to 32, or
        // above 32.
        if (bin(ctxBase + (sum < 3 ? 0 : sum > 32 ? 2 : 1)) != 0) {
            int ctx = ctxBase + 3;
            for (mvd = 1; mvd < 9 && bin(ctx) != 0; mvd++) {
                // Prefix bins 1 to 3 each take the next context; later bins reuse the last one.
                if (mvd < 4) {
                    ctx++;
                }
            }
            if (mvd >= 9) {
                int k = 3;
                while (bypass() != 0) {
                    mvd += 1 << k;
                    if (++k > 24) {
                        throw new IllegalStateException("e15");
                    }
                }
                while (k-- > 0) {
                    mvd += bypass() << k;
                }
            }
            // The sign bin is read only for a non-zero difference.
            if (bypass() != 0) {
                mvd = -mvd;
            }
        }
        return mvd;
    }

    /**
     * Reads the intra 4x4 (or 8x8) prediction modes of the current macroblock.
     */
    private void parseNxN(boolean is8x8) {
        int count = is8x8 ? 4 : 16;
        boolean leftIntra = intraA();
        boolean topIntra = intraB();
        int x0 = mbx * 4;
        int y0 = mby * 4;
        for (int n = 0; n < count; n++) {
            int bx;
            int by;
            if (is8x8) {
                bx = (n & 1) * 2;
                by = (n >> 1) * 2;
            } else {
                bx = BX[n];
                by = BY[n];
            }
            int idx = (y0 + by) * w4 + x0 + bx;
            int left = bx > 0 || leftIntra ? ipm[idx - 1] : -1;
            int top = by > 0 || topIntra ? ipm[idx - w4] : -1;
            int mode;
            if (left >= 0 && top >= 0) {
                mode = left < top ? left : top;
            } else {
                // Predicted mode is the smaller neighbour mode, or 2 when either neighbour is
                // unusable (-1).
                mode = 2;
            }
            boolean usePredicted = cav ? u(1) != 0 : bin(68) != 0;
            if (!usePredicted) {
                int rem;
                if (cav) {
                    rem = u(3);
                } else {
                    rem = bin(69) | bin(69) << 1 | bin(69) << 2;
                }
                // The coded remainder skips the predicted mode: with prediction 2, rem 2 decodes
                // as 3.
                mode = rem < mode ? rem : rem + 1;
            }
            ipm[idx] = (byte) mode;
            // An 8x8 mode is copied into all four of its 4x4 entries so later neighbour lookups
            // find it.
            if (is8x8) {
                ipm[idx + 1] = (byte) mode;
                ipm[w4 + idx] = (byte) mode;
                ipm[idx + w4 + 1] = (byte) mode;
            }
        }
    }

    private void parsePps() {
        Pps pps = new Pps();
        pps.id = ue();
        pps.sps = ue();
        pps.cabac = u(1) == 1;
        pps.bottomPoc = u(1) == 1;
        // More than one slice group is rejected.
        if (ue() != 0) {
            throw new IllegalStateException("e4");
        }
        pps.numRef0 = ue() + 1;
        pps.numRef1 = ue() + 1;
        pps.weighted = u(1) == 1;
        pps.bipred = u(2);
        pps.qp = se() + 26;
        se();
        pps.cqp0 = se();
        pps.dbCtrl = u(1) == 1;
        pps.constr = u(1) == 1;
        pps.redundant = u(1) == 1;
        // Without the extension the second chroma offset equals the first.
        pps.cqp1 = pps.cqp0;
        if (more()) {
            pps.t8 = u(1) == 1;
            // Scaling matrices are rejected.
            if (u(1) == 1) {
                throw new IllegalStateException("e5");
            }
            pps.cqp1 = se();
        }
        // Indexed by the low byte of the id.
        ppsT[pps.id & 0xFF] = pps;
    }

    private int parseRef(int x, int y) {
        if (cav) {
            int ref;
            // With exactly two references the index is one inverted bit instead of Exp-Golomb.
            if (qNum == 2) {
                ref = 1 - u(1);
            } else {
                ref = ue();
            }
            if (ref >= qNum) {
                throw new IllegalStateException("e16");
            }
            return ref;
        }
        // CABAC context is 54 plus 1 for the left neighbour and 2 for the top one.
        int ctxA = refGt0(x - 1, y) ? 1 : 0;
        int ctxB = refGt0(x, y - 1) ? 2 : 0;
        if (bin(54 + ctxA + ctxB) == 0) {
            return 0;
        }
        int ref = 1;
        int ctx = 58;
        while (bin(ctx) != 0) {
            ref++;
            ctx = 59;
            if (ref > 31) {
                throw new IllegalStateException("e14");
            }
        }
        return ref;
    }
}
