package com.velvenia.classic;

/**
 * Pure-Java H.264 / AVC decoder. Feed Annex-B byte-stream chunks via
 * {@link #decode(byte[], int, int)} and receive decoded frames –
 * either a {@link Pic} when output is ready, or {@code null}
 * while no frame is available.
 */
public final class Avc {

    // ----- parameter & frame state ------------------------------------

    private Sps sps;
    private Pps pps;

    public int cropL, cropR, cropT, cropB;

    // ----- per-slice state (parsed from the slice header) --------------

    private int sFrameNum, sType, sNumRef, sNumRef1;
    private int sIdrId, hEnd;
    private boolean sIdr, sDirectSpatial, sAdaptive, sLtFlag;
    private int sPocLsb, sPocBot;
    private int sDbIdc, sAlpha, sBeta, sQp, sCabacIdc;
    private boolean wpOn, expB;
    private int nalRef, nalType;
    private boolean cav;
    private int mmN;
    private final int[] mmOp = new int[40];
    private final int[] mmA = new int[40];
    private final int[] mmB = new int[40];
    private int modN, mod1N;
    private final int[] modOp = new int[40];
    private final int[] modVal = new int[40];
    private final int[] mod1Op = new int[40];
    private final int[] mod1Val = new int[40];

    // ----- graphics buffers --------------------------------------------

    private short[] mvX, mvY, mvX1, mvY1;
    private byte[] refG, refG1, mbKind, mbT8, dirG;
    private int[] refUid, refUid1, mbSlice;
    private int w4;

    // ----- cabac state -------------------------------------------------

    private byte[] cd;
    private int cp;
    private int cValue;
    private int cRange, cBits;

    // ----- per-macroblock state ----------------------------------------

    private int mbW, mbH, mbN;
    private int mbAddr, mbx, mby;
    private int sliceNum, sFirstMb, picSlices;
    private int qp, lastDqp;
    private boolean availA, availB, picB, anyB;
    private int hp;

    private int W, H;
    private int lStride, lOff, cStride, cOff;
    private int prevPocMsb, prevPocLsb;
    private int curPoc, curFrameNum;
    private boolean curRef;
    private Pic cur;
    private Pic lastOut;

    // ----- reference pictures ------------------------------------------

    private Pic[] dpb = new Pic[20];
    private int dpbN;
    private final Pic[] refList = new Pic[32];
    private final Pic[] refL1 = new Pic[32];

    // ----- dec ---------------------------------------------------------

    private boolean ready;
    public boolean damaged, orphan;
    String lastError = "";

    private final Sps[] spsT = new Sps[32];
    private final Pps[] ppsT = new Pps[256];

    private byte[] hb = new byte[1 << 16];

    // --------------------------------------------------------------------
    // Slice header + slice data
    // --------------------------------------------------------------------

    private void slice() {
        sFirstMb = ue();
        // Slice types 5..9 mean the same as 0..4. Only 0 (P), 1 (B) and 2 (I) are accepted below.
        sType = ue() % 5;
        // Masks keep the ids inside the 256-entry PPS table and the 32-entry SPS table.
        int ppsId = ue() & 0xFF;
        Pps pps = ppsT[ppsId];
        if (pps == null) { throw new IllegalStateException("e6"); }
        Sps sps = spsT[pps.sps & 0x1F];
        if (sps == null) { throw new IllegalStateException("e7"); }
        if (sType > 2) { throw new IllegalStateException("e9"); }
        this.pps = pps;
        cav = !pps.cabac;
        // Buffers are reallocated only on a macroblock size change. Switching to another SPS of
        // the same size only refreshes the crop.
        if (mbKind == null || mbW != sps.mbW || mbH != sps.mbH) {
            this.sps = sps;
            alloc();
        } else if (this.sps != sps) {
            this.sps = sps;
            cropL = sps.cropL; cropR = sps.cropR; cropT = sps.cropT; cropB = sps.cropB;
        }
        this.sps = sps;

        sFrameNum = u(sps.log2Fn);
        sIdr = nalType == 5;
        if (sIdr) {
            sIdrId = ue();
        }
        sPocLsb = 0; sPocBot = 0;
        if (sps.pocType == 0) {
            sPocLsb = u(sps.log2Poc);
            if (pps.bottomPoc) {
                sPocBot = se();
            }
        } else if (sps.pocType == 1) {
            throw new IllegalStateException("e10");
        }
        if (pps.redundant) {
            ue();
        }
        sDirectSpatial = true;
        if (sType == 1) {
            sDirectSpatial = u(1) == 1;
        }
        sNumRef = pps.numRef0;
        sNumRef1 = pps.numRef1;
        if (sType != 2) {
            if (u(1) == 1) {
                sNumRef = ue() + 1;
                if (sType == 1) {
                    sNumRef1 = ue() + 1;
                }
            }
            if (sNumRef > 32 || sNumRef1 > 32) { throw new IllegalStateException("e11"); }
        }
        modN = 0; mod1N = 0;
        if (sType != 2) {
            int lists = sType == 1 ? 2 : 1;
            for (int list = 0; list < lists; list++) {
                if (u(1) == 1) {
                    int k;
                    for (k = 0; ; k++) {
                        // Stops at 39 entries so the 40-entry modification arrays cannot overflow.
                        // Operation 3 ends the list.
                        if (k >= 39) { throw new IllegalStateException("e11"); }
                        int op = ue();
                        if (op == 3) { break; }
                        int val = ue();
                        if (list == 0) {
                            modOp[modN] = op; modVal[modN++] = val;
                        } else {
                            mod1Op[mod1N] = op; mod1Val[mod1N++] = val;
                        }
                    }
                }
            }
        }
        // Explicit weights are read for P slices, and for B slices only when bipred mode is 1.
        wpOn = pps.weighted && sType == 0;
        if (wpOn) {
            predWeight();
        }
        expB = sType == 1 && pps.bipred == 1;
        if (expB) {
            predWeightB();
        }
        mmN = 0; sAdaptive = false; sLtFlag = false;
        if (nalRef != 0) {
            if (sIdr) {
                // The first flag on an IDR is read and ignored. The second marks the IDR as
                // long-term.
                u(1);
                sLtFlag = u(1) == 1;
            } else if (u(1) == 1) {
                sAdaptive = true;
                for (;;) {
                    int op = ue();
                    if (op == 0) { break; }
                    mmOp[mmN] = op;
                    mmA[mmN] = 0; mmB[mmN] = 0;
                    // Operations 1 and 3 carry a picture number difference, 3 and 6 a long-term
                    // index, and 2 and 4 one further value each.
                    if (op == 1 || op == 3) { mmA[mmN] = ue(); }
                    if (op == 2) { mmA[mmN] = ue(); }
                    if (op == 3 || op == 6) { mmB[mmN] = ue(); }
                    if (op == 4) { mmA[mmN] = ue(); }
                    mmN++;
                    if (mmN >= 39) { throw new IllegalStateException("e12"); }
                }
            }
        }
        sCabacIdc = 0;
        if (pps.cabac && sType != 2) {
            sCabacIdc = ue();
        }
        sQp = pps.qp + se();
        sDbIdc = 0; sAlpha = 0; sBeta = 0;
        if (pps.dbCtrl) {
            sDbIdc = ue();
            if (sDbIdc != 1) {
                // Offsets are coded halved, so they are stored doubled.
                sAlpha = se() * 2;
                sBeta = se() * 2;
            }
        }
        // POC must be derived before startPicture, which copies curPoc into the new picture.
        pocOf();
        if (cur == null) {
            startPicture();
        }
        if (sType == 1) {
            anyB = true;
            picB = true;
            if (!buildB()) { throw new IllegalStateException("e13"); }
        } else if (sType == 0) {
            // A P slice whose references cannot be built drops the picture, and its data is not
            // parsed.
            if (!buildRefs()) { orphan = true; cur = null; return; }
        }
        sliceNum++;
        picSlices++;
        sliceData();
    }

    private void sliceData() {
        if (cav) {
            sliceDataCav();
            return;
        }
        // CABAC data starts at the next byte boundary after the header, so the bit position is
        // rounded up.
        cabacStart((hp + 7) >> 3);
        ctxInit();
        qp = sQp;
        lastDqp = 0;
        setList(0);
        int addr = sFirstMb;
        mbx = addr % mbW;
        mby = addr / mbW;
        do {
            mbAddr = addr;
            decodeMb();
            // An end-of-slice decision follows every macroblock.
            if (terminate() != 0) { return; }
            addr++;
            if (addr >= mbN) { return; }
            mbx++;
            if (mbx == mbW) { mbx = 0; mby++; }
        } while (true);
    }

    private void sliceDataCav() {
        qp = sQp;
        lastDqp = 0;
        setList(0);
        int addr = sFirstMb;
        mbx = addr % mbW;
        mby = addr / mbW;
        do {
            if (sType != 2) {
                int run = ue();
                for (int i = 0; i < run; i++) {
                    if (addr >= mbN) { throw new IllegalStateException("e26"); }
                    mbAddr = addr;
                    decodeCav(true);
                    addr++;
                    if (++mbx == mbW) { mbx = 0; mby++; }
                }
                // A skip run that reaches the end of the data ends the slice without a coded
                // macroblock.
                if (run > 0 && !more()) { return; }
            }
            if (addr < mbN) {
                mbAddr = addr;
                decodeCav(false);
                addr++;
                if (++mbx == mbW) { mbx = 0; mby++; }
            }
        } while (more());
    }

    // --------------------------------------------------------------------
    // Start-code scanner over the Annex-B byte stream. Returns the index
    // just past a 3-byte start code, or -1.
    // --------------------------------------------------------------------

    private static int startCode(byte[] d, int from, int end) {
        for (int i = from; i + 2 < end; i++) {
            // A byte of 2..127 at i+2 cannot be any of the three bytes of a start code beginning
            // at i, i+1 or i+2, so those three positions are skipped. Signed bytes of 0x80 and
            // above are not skipped.
            if (d[i + 2] > 1) { i += 2; continue; }
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) { return i + 3; }
        }
        return -1;
    }

    // --------------------------------------------------------------------
    // Picture assembly
    // --------------------------------------------------------------------

    private void startPicture() {
        if (sIdr) {
            // An IDR marks every stored picture as unused for reference.
            for (int i = 0; i < dpbN; i++) {
                dpb[i].ref = false;
            }
        }
        cur = newPic();
        cur.poc = curPoc;
        picB = false;
        cur.frameNum = sFrameNum;
        curFrameNum = sFrameNum;
        curRef = nalRef != 0;
        for (int i = 0; i < mbN; i++) {
            // -1 means no slice of the new picture has covered this macroblock yet.
            mbSlice[i] = -1;
        }
        sliceNum = 0; picSlices = 0;
    }

    private int subTypeB() {
        if (cav) {
            int v = ue();
            if (v > 12) { throw new IllegalStateException("e28"); }
            return v;
        }
        if (bin(36) == 0) { return 0; }
        if (bin(37) == 0) { return 1 + bin(39); }
        // The first bin(39) is evaluated first and becomes the high bit. For example, bins 1,1,0
        // then 1,0 give 3 + 2 + 0 = 5.
        if (bin(38) == 0) { return 3 + bin(39) * 2 + bin(39); }
        if (bin(39) != 0) { return 11 + bin(39); }
        // The preceding branches produce 0..6 and 11..12, and this branch produces 7..10.
        return 7 + bin(39) * 2 + bin(39);
    }

    private int t8Ctx() {
        // Context increment is the number of left and upper neighbours that used the 8x8
        // transform, from 0 to 2.
        return (availA && mbT8[mbAddr - 1] != 0 ? 1 : 0)
            + (availB && mbT8[mbAddr - mbW] != 0 ? 1 : 0);
    }

    private boolean t8flag() {
        if (cav) {
            return u(1) != 0;
        }
        return bin(399 + t8Ctx()) != 0;
    }

    // Temporal direct prediction: scales the colocated motion of the first
    // L1 reference for each 8x8 block selected in the mask.
    private void temporalBlocks(int mask) {
        Pic col = refL1[0];
        int baseX = mbx * 4;
        int baseY = mby * 4;
        for (int blk8 = 0; blk8 < 4; blk8++) {
            if ((1 << blk8 & mask) == 0) { continue; }
            for (int sub = 0; sub < 4; sub++) {
                int bx = (blk8 & 1) * 2 + (sub & 1);
                int by = (blk8 >> 1) * 2 + (sub >> 1);
                int colBx, colBy;
                if (sps.direct8) {
                    // With direct 8x8 inference each 8x8 block takes the motion of its outer
                    // corner 4x4 block. Indices 0 and 1 map to 0, and indices 2 and 3 map to 3.
                    colBx = (bx >> 1) * 3;
                    colBy = (by >> 1) * 3;
                } else {
                    colBy = by;
                    colBx = bx;
                }
                int colIdx = (colBy + baseY) * w4 + baseX + colBx;
                int refIdx = 0;
                int mvColX, mvColY;
                // A colocated block with no reference (negative index, or no motion stored)
                // contributes zero motion with reference index 0.
                if (col.colRef != null && col.colRef[colIdx] >= 0) {
                    int colRefUid = col.colUid[colIdx];
                    refIdx = -1;
                    for (int k = 0; k < sNumRef; k++) {
                        if (refList[k].uid == colRefUid) { refIdx = k; break; }
                    }
                    // If the colocated reference is not in the current L0 list, index 0 is used.
                    if (refIdx < 0) { refIdx = 0; }
                    mvColX = col.colX[colIdx];
                    mvColY = col.colY[colIdx];
                } else {
                    mvColY = 0;
                    mvColX = 0;
                }
                Pic ref0 = refList[refIdx];
                int td = clip3(-128, 127, col.poc - ref0.poc);
                int l0X, l0Y, l1X, l1Y;
                // For a long-term reference or equal POCs the colocated vector is copied unscaled
                // to L0, and L1 gets zero.
                if (!ref0.lt && td != 0) {
                    int tb = clip3(-128, 127, curPoc - ref0.poc);
                    // Temporal direct scale factor: tx = (16384 + |td/2|) / td, then (tx * tb +
                    // 32) >> 6, clipped to -1024..1023. The shift binds last. For example, td = 4
                    // and tb = 2 give tx = 4096 and a scale of 128 (one half).
                    int scale = clip3(-1024, 1023, (Math.abs(td / 2) + 16384) / td * tb + 32 >> 6);
                    // The shift applies to the whole sum, so this is (scale * mv + 128) >> 8. For
                    // example, with scale 128 and mvColX 10, L0 gets 5 and L1 gets 5 - 10 = -5.
                    l0X = scale * mvColX + 128 >> 8;
                    l0Y = scale * mvColY + 128 >> 8;
                    l1X = l0X - mvColX;
                    l1Y = l0Y - mvColY;
                } else {
                    l0X = mvColX;
                    l0Y = mvColY;
                    l1X = 0;
                    l1Y = 0;
                }
                int idx = (by + baseY) * w4 + baseX + bx;
                refG[idx] = (byte) refIdx;
                refG1[idx] = 0;
                refUid[idx] = ref0.uid;
                // The L1 reference of a temporal direct block is always the colocated picture
                // itself.
                refUid1[idx] = col.uid;
                mvX[idx] = (short) l0X;
                mvY[idx] = (short) l0Y;
                mvX1[idx] = (short) l1X;
                mvY1[idx] = (short) l1Y;
                dirG[idx] = 1;
            }
        }
    }

    // --------------------------------------------------------------------
    // Bit-level readers
    // --------------------------------------------------------------------

    /** CABAC end-of-slice decision. */
    private int terminate() {
        // Range and value are compared with the range scaled up by 7 bits. The range stays at 256
        // or more between decisions, so after subtracting 2 a single doubling restores it.
        cRange -= 2;
        int scaled = cRange << 7;
        if (cValue >= scaled) { return 1; }
        if (scaled < 32768) {
            cRange = scaled >> 6;
            cValue <<= 1;
            // cBits counts up from -8. After eight one-bit shifts the low byte of cValue is empty
            // and the next slice byte is ORed in.
            if (++cBits == 0) {
                cBits = -8;
                cValue |= cd[cp++] & 0xff;
            }
        }
        return 0;
    }

    /** Reads {@code n} bits, most significant first. */
    private int u(int n) {
        int v = 0;
        for (; n > 0; n--) {
            // Parsed as (byte >> (7 - bitInByte)) & 1, so byte sign extension never reaches the
            // result.
            v = v << 1 | hb[hp >> 3] >> 7 - (hp & 7) & 1;
            hp++;
        }
        return v;
    }

    /** Reads an unsigned Exp-Golomb code. */
    private int ue() {
        int zeros = 0;
        do {
            if (u(1) != 0) {
                // The value is 2^zeros - 1 plus the next zeros bits. For example, 00101 has two
                // zeros and suffix 01, giving 3 + 1 = 4.
                return zeros != 0 ? (1 << zeros) - 1 + u(zeros) : 0;
            }
        } while (++zeros <= 31);
        throw new IllegalStateException("e1");
    }

    /** Matches the next bits against a table of code lengths and codes; returns the entry index. */
    private int vlc(int[] lens, int[] codes, int base, int count) {
        int bytePos = this.hp >> 3;
        byte b0 = hb[bytePos];
        byte b1 = hb[bytePos + 1];
        byte b2 = hb[bytePos + 2];
        int pos = this.hp;
        for (int k = 0; k < count; k++) {
            int len = lens[base + k];
            // Packs 24 bits from three bytes, shifts the current bit to bit 15 and keeps 16 bits,
            // then takes the top len bits. Codes must be at most 16 bits long, and the first
            // matching entry in table order wins.
            if (len != 0 && (0xffff & (b2 & 0xff | ((b0 & 0xff) << 16 | (b1 & 0xff) << 8)) >> 8 - (pos & 7)) >> 16 - len
                    == codes[base + k]) {
                this.hp += len;
                return k;
            }
        }
        throw new IllegalStateException("e23");
    }

    // --------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------

    private static void weigh(byte[] plane, int off, int stride, int w, int h, int scale, int offset, int shift) {
        // Rounds to nearest. For example, scale 64, shift 6 and offset 0 leave a sample unchanged.
        int round = shift > 0 ? 1 << shift - 1 : 0;
        for (int row = 0; row < h; row++) {
            int rowStart = off + row * stride;
            for (int x = 0; x < w; x++) {
                plane[rowStart + x] = (byte) clip(((plane[rowStart + x] & 0xff) * scale + round >> shift) + offset);
            }
        }
    }

    /** Fills {@code order} with the zig-zag scan of an n x n block. */
    private static void zigzag(int[] order, int n) {
        // For n = 4 the order starts 0, 1, 4, 8, 5, 2. Odd diagonals run from high column to low.
        // The order array needs n * n entries.
        int pos = 0;
        for (int diag = 0; diag <= n * 2 - 2; diag++) {
            if ((diag & 1) == 1) {
                int col = Math.min(diag, n - 1);
                while (col >= 0 && diag - col < n) {
                    order[pos] = (diag - col) * n + col;
                    col--;
                    pos++;
                }
            } else {
                int col = Math.max(0, diag - n + 1);
                while (col < n && diag - col >= 0) {
                    order[pos] = (diag - col) * n + col;
                    col++;
                    pos++;
                }
            }
        }
    }

    private static final class Sps {
        int id, pocType, log2Fn, log2Poc, numRef, mbW, mbH;
        int cropL, cropR, cropT, cropB;
        boolean frameMbsOnly, direct8;
    }

    private static final class Pps {
        int id, sps, numRef0, numRef1, bipred, qp, cqp0, cqp1;
        boolean cabac, bottomPoc, constr, weighted, redundant, dbCtrl, t8;
    }

    /**
     * One decoded picture together with the colocated motion data
     * used for temporal direct prediction.
     */
    public static final class Pic {
        public int uid;
        public byte[] y, u, v;
        short[] colX, colY;
        byte[] colRef;
        int[] colUid;
        int poc;
        int frameNum;
        int picNum;
        boolean ref;
        boolean lt;
        int ltIdx;
    }

    // --------------------------------------------------------------------
    // Public API
    // --------------------------------------------------------------------

    /** Offset of the luma plane inside {@link Pic#y}. */
    public int lumaOffset() { return lOff; }

    /** Stride in bytes of the luma plane. */
    public int lumaStride() { return lStride; }

    /** Offset of the chroma planes. */
    public int chromaOffset() { return cOff; }

    /** Stride in bytes of each chroma plane. */
    public int chromaStride() { return cStride; }

    /**
     * Feed one unit of bytes containing Annex-B start-code-delimited
     * NAL units (H.264 elementary stream chunk).
     *
     * @return a decoded frame, or {@code null} when none is ready
     *         or decoding failed
     */
    public Pic decode(byte[] data, int off, int len) {
        damaged = false; orphan = false;
        try {
            int end = off + len;
            int sc = startCode(data, off, end);
            while (sc >= 0 && sc < end) {
                int next = startCode(data, sc, end);
                int nalEnd = next < 0 ? end : next - 3;
                // Zero bytes before the next 3-byte code are dropped. They are the leading zero of
                // a 4-byte start code or trailing padding, not NAL payload.
                while (nalEnd > sc && data[nalEnd - 1] == 0) { nalEnd--; }
                if (nalEnd > sc) {
                    nal(data, sc, nalEnd);
                }
                sc = next;
            }
            return finish();
        } catch (RuntimeException ex) {
            StackTraceElement[] st = ex.getStackTrace();
            lastError = ex.getClass().getSimpleName()
                + (ex.getMessage() != null ? ":" + ex.getMessage()
                    : st.length > 0 ? "@" + st[0].getLineNumber() : "")
                + " t" + sType + (cav ? "v" : "c")
                + " mb" + mbAddr + "/" + mbN
                + " f" + sFirstMb + " q" + sQp + " n" + hEnd
                + " b" + hp + (pps != null && pps.t8 ? " t8" : "");
            // A picture already in progress is still output as damaged. If that also fails, it is
            // dropped.
            if (cur != null && sps != null) {
                try {
                    return finishDamaged();
                } catch (RuntimeException ex2) {
                    // fall through and drop the picture
                }
            }
            cur = null;
            return null;
        }
    }

    /** Visible width in pixels (after crop). */
    public int width() { return W - cropL - cropR; }

    /** Visible height in pixels (after crop). */
    public int height() { return H - cropT - cropB; }

    /**
     * Parameter set tables are kept, so decoding can resume without resending SPS and PPS.
     */
    public void reset() {
        lastOut = null;
        prevPocMsb = 0;
        prevPocLsb = 0;
        for (int i = 0; i < dpbN; i++) {
            dpb[i].ref = false;
        }
        cur = null;
        ready = false;
    }
}
