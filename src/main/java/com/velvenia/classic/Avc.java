/*
 * Decodes an H.264 Annex-B byte stream into padded 4:2:0 frame pictures entirely in Java. decode
 * splits each input chunk at start codes, nal removes emulation-prevention bytes into hb and sends
 * parameter sets to parseSps/parsePps and slices to slice. slice parses the header, builds the
 * reference lists and runs sliceData over the macroblocks through either the CABAC or the CAVLC
 * path. Each macroblock is parsed, predicted (intra or motion-compensated) and has its residual
 * added straight into the current picture, while per-4x4 grids keep modes, motion and coefficient
 * counts as neighbour context. At the end of each call, finish deblocks the picture, pads its
 * borders, applies reference marking and returns it; after a runtime error, finishDamaged patches
 * and returns the partial picture instead.
 */
package com.velvenia.classic;

import java.util.Arrays;

/**
 * Pure-Java H.264 / AVC decoder. Feed Annex-B byte-stream chunks via
 * {@link #decode(byte[], int, int)} and receive decoded frames –
 * either a {@link Pic} when output is ready, or {@code null}
 * while no frame is available.
 */
public final class Avc {

    /**
     * Dequantised luma coefficients, 16 entries per 4x4 block indexed by decoding-order block
     * number, or 64 per 8x8 block when the 8x8 transform is used; the inverse transforms zero the
     * entries they read, so the buffer starts each macroblock empty.
     */
    private final int[] coef = new int[256];
    /**
     * Dequantised chroma coefficients, 64 per plane (Cb first, then Cr) and 16 per 4x4 block;
     * entry 0 of each block receives the value from the chroma DC transform in residual.
     */
    private final int[] cc = new int[128];

    /**
     * Coefficient counts of the current macroblock's 16 luma 4x4 blocks; with the 8x8 transform
     * only entries 0, 4, 8 and 12 are written, one per 8x8 block.
     */
    private final int[] bcnt = new int[16];

    /**
     * AC coefficient counts of the eight chroma 4x4 blocks, Cb at 0..3 and Cr at 4..7; a zero
     * count with a nonzero DC sends addChroma down the DC-only path.
     */
    private final int[] ccnt = new int[8];

    /**
     * Picture being decoded; it is null between pictures, and slice calls startPicture whenever it
     * finds it null.
     */
    private Pic cur;

    private boolean curT8;
    /**
     * dcInj is set only while an intra 16x16 macroblock's luma is added: its DC terms come from
     * the separate DC transform and are not counted in bcnt, so a count of 1 then means one AC
     * coefficient.
     */
    private boolean dcInj;

    /**
     * Set by dcY once intra 16x16 DC values are in coef, so addLuma runs even with a zero luma
     * cbp; addLuma clears it again.
     */
    private boolean dcY0;

    /**
     * Offset of the top-left visible luma sample and the row stride of the padded luma plane;
     * alloc gives it a 32-sample border on every side.
     */
    private int lOff, lStride;
    /**
     * Same pair for each chroma plane, which has a 16-sample border.
     */
    private int cOff, cStride;

    /**
     * Column and row of the current macroblock, kept in step with mbAddr by the slice data loops.
     */
    private int mbx, mby;

    /**
     * Coded block pattern of the current macroblock: bits 0-3 flag the luma 8x8 blocks and bits
     * 4-5 hold the chroma pattern (0 none, 1 DC only, 2 DC and AC).
     */
    private int cbp;

    /**
     * CABAC context initialisation data handed to the constructor; ctxInit reads it as 2048-byte
     * tables of (m, n) byte pairs.
     */
    private final byte[] cabacInitTab;



    // ----- parameter & frame state ------------------------------------

    private Sps sps;
    /**
     * Active picture parameter set of the current slice; slice sets it together with the sps field
     * above.
     */
    private Pps pps;

    /**
     * Crop in luma samples, copied from the active SPS, where parseSps already doubled the coded
     * values.
     */
    public int cropL, cropR, cropT, cropB;

    // ----- per-slice state (parsed from the slice header) --------------

    private int sFrameNum, sType, sNumRef, sNumRef1;
    /**
     * hEnd is the number of unescaped payload bytes in hb; more() looks below it for the final
     * stop bit.
     */
    private int sIdrId, hEnd;
    /**
     * sDirectSpatial picks spatial (true) or temporal direct prediction in B slices, sAdaptive
     * says the slice carries memory management operations, and sLtFlag marks an IDR picture
     * long-term.
     */
    private boolean sIdr, sDirectSpatial, sAdaptive, sLtFlag;
    /**
     * Picture order count lsb and bottom-field delta from the slice header; pocOf turns them into
     * curPoc.
     */
    private int sPocLsb, sPocBot;
    /**
     * Slice deblocking idc, alpha and beta offsets (already doubled), slice QP and cabac_init_idc.
     */
    private int sDbIdc, sAlpha, sBeta, sQp, sCabacIdc;
    /**
     * wpOn enables explicit weighting in P slices, expB explicit weighting in B slices
     * (weighted_bipred_idc 1).
     */
    private boolean wpOn, expB;
    /**
     * nal_ref_idc and nal_unit_type of the NAL unit being decoded, from its header byte.
     */
    private int nalRef, nalType;
    /**
     * True when the current slice uses CAVLC rather than CABAC entropy coding.
     */
    private boolean cav;
    /**
     * Number of memory management operations of the current slice.
     */
    private int mmN;
    /**
     * Memory management operation codes and their first and second arguments (mmA, mmB), in
     * bitstream order; slice stops with an error at 39 entries.
     */
    private final int[] mmOp = new int[40];
    private final int[] mmA = new int[40];
    private final int[] mmB = new int[40];
    /**
     * Entry counts of the list 0 and list 1 reference modification commands held in modOp/modVal
     * and mod1Op/mod1Val.
     */
    private int modN, mod1N;
    private final int[] modOp = new int[40];
    private final int[] modVal = new int[40];
    private final int[] mod1Op = new int[40];
    private final int[] mod1Val = new int[40];

    // ----- motion vectors ----------------------------------------------

    private short[] mvX, mvY, mvX1, mvY1;

    // ----- cabac state -------------------------------------------------

    private byte[] cd;

    // ----- per-macroblock state ----------------------------------------

    private int mbW, mbH, mbN;
    /**
     * sliceNum grows with every slice and is stored per macroblock in mbSlice, which limits
     * neighbour availability to one slice; picSlices counts the slices of the open picture, and
     * finish returns nothing while it is zero.
     */
    private int sliceNum, sFirstMb, picSlices;
    /**
     * Running luma QP of the slice and the last mb_qp_delta, which selects the first-bin context
     * of the next CABAC delta.
     */
    private int qp, lastDqp;
    /**
     * availA/availB: left/top macroblock lies in the current slice. picB marks a picture holding a
     * B slice, which switches deblocking to bsOfB and changes saveCol. anyB is set by the first B
     * slice and not cleared afterwards, so later P macroblocks also clear their list-1 motion.
     */
    private boolean availA, availB, picB, anyB;
    /**
     * Bit position of the RBSP reader inside hb.
     */
    private int hp;

    /**
     * Coded picture size in luma samples, always a multiple of 16.
     */
    private int W, H;
    /**
     * POC msb and lsb of the last finished reference picture, the base for pocOf.
     */
    private int prevPocMsb, prevPocLsb;
    private int curPoc, curFrameNum;
    /**
     * True when the current picture has nal_ref_idc other than 0, so it is marked and its motion
     * saved.
     */
    private boolean curRef;
    /**
     * Last picture returned; finishDamaged copies its samples into macroblocks that could not be
     * decoded.
     */
    private Pic lastOut;

    // ----- reference pictures ------------------------------------------

    private Pic[] dpb = new Pic[20];
    /**
     * Number of pictures in dpb (the array above), which newPic grows by doubling; pictures are
     * reused once unmarked rather than removed.
     */
    private int dpbN;
    /**
     * Reference list 0, up to 32 entries; buildRefs or buildB fill it for each slice.
     */
    private final Pic[] refList = new Pic[32];
    private final Pic[] refL1 = new Pic[32];

    // ----- decoder state -----------------------------------------------

    private boolean ready;
    /**
     * damaged: the returned picture contains macroblocks filled by finishDamaged. orphan: a P
     * slice was dropped for lack of any reference. decode clears both at the start of every call.
     */
    public boolean damaged, orphan;
    /**
     * Diagnostic text that decode builds from the last caught exception and the decoder state at
     * that point.
     */
    String lastError = "";

    /**
     * Parameter sets stored by id, masked to 5 bits for SPS and 8 bits for PPS, so a slice can
     * switch between them.
     */
    private final Sps[] spsT = new Sps[32];
    private final Pps[] ppsT = new Pps[256];

    /**
     * Unescaped RBSP of the current NAL unit followed by 16 zero bytes, so bit readers that look a
     * few bytes ahead stay in bounds; nal grows it when a NAL unit does not fit.
     */
    private byte[] hb = new byte[1 << 16];
    /**
     * Shift that renormalises the CABAC range after an LPS, indexed by rangeLps >> 3; e.g.
     * rangeLps 6 gets shift 6 (384) and rangeLps 200 gets shift 1 (400), so the range returns to
     * at least 256.
     */
    private static final int[] RENORM = {6,5,4,4,3,3,3,3,2,2,2,2,2,2,2,2,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};

    // Per-MB arrays
    private byte[] mbKind, mbT8, mbChroma, mbDc, mbDbIdc, mbAlpha, mbBeta;
    /**
     * Per-macroblock records for neighbour contexts and deblocking. mbKind is 0 intra NxN, 1 intra
     * 16x16, 2 PCM, 3 inter, 4 skipped, 5 B direct 16x16, so kind <= 2 means intra; mbQp holds
     * each macroblock's final luma QP.
     */
    private byte[] mbQp;
    /**
     * mbSlice is the slice number of each macroblock, -1 until it is decoded in the current
     * picture; mbCbp keeps each cbp for the CABAC cbp contexts.
     */
    private int[] mbSlice, mbCbp;

    // Per-4x4 block arrays
    private int w4, h4;
    /**
     * Grids with one entry per 4x4 luma block (w4 per row): intra prediction modes, luma
     * coefficient counts and list-0 reference indices (-1 for none); mvX/mvY above hold the list-0
     * vectors in quarter samples.
     */
    private byte[] ipm, nzY, refG;
    /**
     * Absolute list-0 motion vector differences, capped at 70, read back as CABAC mvd context.
     */
    private byte[] mvdX, mvdY;
    /**
     * uid of the list-0 reference picture per 4x4 block, or -1; comparing uids rather than indices
     * lets deblocking and direct prediction tell whether two blocks use the same picture across
     * lists.
     */
    private int[] refUid;

    /**
     * List-1 counterparts of refG, mvdX/mvdY and refUid, used in B slices.
     */
    private byte[] refG1, mvdX1, mvdY1;
    private int[] refUid1;

    // B direct tracking
    private byte[] dirG, nzX;

    // Pixel buffers
    private byte[] bY, bU, bV;
    /**
     * Chroma AC coefficient counts per 4x4 chroma block, wc4 entries per row; bY/bU/bV above are
     * scratch blocks that receive the list-1 prediction before bi-prediction averages it into the
     * picture.
     */
    private byte[] nzU, nzV;
    /**
     * Chroma 4x4 blocks per row, two per macroblock.
     */
    private int wc4;

    // Reference lists
    private int refN;
    /**
     * CAVLC levels in decoding order, highest frequency first, before they are placed into clev.
     */
    private final int[] lev = new int[16];
    /**
     * Implicit bi-prediction weights set by implicit; 32/32 means a plain rounded average.
     */
    private int iw0, iw1;

    // CABAC engine
    private final byte[] st = new byte[1024];
    /**
     * CABAC decoder state: st (above) holds 1024 contexts as state*2 + MPS, cd is the byte source
     * and cp the next byte to load. cValue carries 7 more low bits than cRange, so it is compared
     * with cRange << 7, while cBits counts up from -8 and a new byte is loaded when it reaches
     * zero; cStart is where the current CABAC segment began.
     */
    private int cp, cBits, cRange, cValue, cStart;

    // CAVLC scratch
    private final int[] cpos = new int[64];
    /**
     * Levels (clev) and scan positions (cpos, above) of the coefficients of one block as produced
     * by cavRead or coefs; residual reads them back in pairs.
     */
    private final int[] clev = new int[64];
    /**
     * Current macroblock is intra; an unavailable neighbour then counts as coded in the CABAC
     * coded-block-flag contexts.
     */
    private boolean curIntra;
    /**
     * Spatial direct reference indices for list 0 and list 1, set by directPred, -1 when a list is
     * not used.
     */
    private int dRef0;
    private int dRef1;
    /**
     * One bit per 4x4 block of the current macroblock (bit y*4 + x), set once that block's motion
     * for the current list is known; fetch treats only such blocks of this macroblock as
     * neighbours.
     */
    private int doneMask;
    /**
     * Public switch that rounds motion vectors to whole samples and skips sub-sample
     * interpolation.
     */
    public boolean fastMc;
    /**
     * Raster address of the current macroblock.
     */
    private int mbAddr;
    /**
     * Reference index found by the last successful fetch; nbX/nbY hold its vector.
     */
    private int nbRef;
    /**
     * Set for P_8x8ref0 so interMb uses reference 0 for every partition without reading indices;
     * interMb consumes and clears it.
     */
    private boolean p8r0;
    /**
     * Motion vector predictor written by predMv, in quarter samples.
     */
    private int pmx;
    private int pmy;
    /**
     * Intra 16x16 luma DC levels in raster order, input to dcY; residual reuses the first four
     * entries for each chroma DC block.
     */
    private final int[] dcLev = new int[16];

    // spatial direct motion vectors: list0 x/y, list1 x/y
    private final int[] dMv = new int[4];
    /**
     * Scratch for the row pass of dcY.
     */
    private final int[] tmp16 = new int[16];
    private int nbX;
    private int nbY;
    /**
     * List-selected views chosen by setList: refG/mvX/mvY/mvdX/mvdY for list 0 or the list-1
     * twins, so one set of parsing and prediction routines serves both lists.
     */
    private byte[] qR;
    private short[] qX;
    private short[] qY;
    /**
     * POC msb of the current picture, remembered into prevPocMsb when a reference picture
     * finishes.
     */
    private int sPocMsb;
    /**
     * Intra neighbour samples gathered for NxN prediction in the layout described at gather; edgeF
     * receives the smoothed copy used by 8x8 prediction.
     */
    private final int[] edge = new int[25];
    private final int[] edgeF = new int[25];
    /**
     * Boundary strengths of the four 4-sample segments of the edge being filtered.
     */
    private final int[] bsA = new int[4];

    /**
     * Public switch for the in-loop deblocking filter run by finish.
     */
    public boolean deblock = true;
    /**
     * Number of active references of the list being parsed, read by parseRef.
     */
    private int qNum;
    /**
     * Number of prediction rectangles stored in pX/pY/pW/pH (4x4 units) for motion compensation.
     */
    private int pN;
    /**
     * Sub-macroblock types of the four 8x8 blocks of a P_8x8 or B_8x8 macroblock.
     */
    private final int[] subT = new int[4];
    /**
     * Partition origins and sizes in 4x4 units for interB, with prU holding list usage (bit 0 list
     * 0, bit 1 list 1).
     */
    private final int[] prBx = new int[4];
    private final int[] prBy = new int[4];
    private final int[] prW = new int[4];
    private final int[] prH = new int[4];
    private final int[] prU = new int[4];
    /**
     * Scratch for the row pass of idct4g and idct8.
     */
    private final int[] it = new int[64];
    /**
     * Top-right (C) and top-left (D) macroblocks lie in the current slice; set in mbSetup.
     */
    private boolean availC;
    private boolean availD;
    /**
     * Intra chroma prediction mode (0 DC, 1 horizontal, 2 vertical, 3 plane).
     */
    private int cpm;
    /**
     * Intra 16x16 luma prediction mode (0 vertical, 1 horizontal, 2 DC, 3 plane).
     */
    private int i16mode;
    /**
     * Log2 weight denominators for chroma and luma explicit weighting.
     */
    private int wpChroma;
    private int wpLuma;
    /**
     * P-slice explicit weights: chroma flags per reference index, luma weight and offset per
     * index, chroma weight and offset at plane*32 + index.
     */
    private final boolean[] wpCf = new boolean[32];
    private final int[] wpLw = new int[32];
    private final int[] wpLo = new int[32];
    private final int[] wpCw = new int[64];
    private final int[] wpCo = new int[64];
    private final int[] pY = new int[16];
    private final int[] pW = new int[16];
    private final int[] pH = new int[16];
    /**
     * Interpolation buffers for lumaMc: mB holds horizontal half samples (16 wide, with a 17th row
     * for positions needing the row below), mH vertical half samples (17 wide for the extra
     * column), mJ centre half samples and mT the unrounded horizontal sums for the centre pass.
     */
    private final int[] mB = new int[17 * 16];
    private final int[] mH = new int[17 * 16];
    private final int[] mJ = new int[16 * 16];
    private final int[] mT = new int[21 * 16];
    /**
     * Byte sizes of one chroma and one luma plane including padding, set by alloc.
     */
    private int cSize;
    private int lSize;
    /**
     * List-selected views of the mvd magnitude grids, paired with qR/qX/qY by setList.
     */
    private byte[] qDX;
    private byte[] qDY;
    /**
     * Counter that gives every picture from newPic a fresh uid.
     */
    private int uidGen;
    /**
     * B-slice explicit weights indexed list*32 + reference index; chroma weights and offsets sit
     * at plane*64 + that index, and luma flags (ewLf) follow below.
     */
    private final boolean[] ewCf = new boolean[64];
    private final int[] ewLw = new int[64];
    private final int[] ewLo = new int[64];
    private final int[] ewCw = new int[128];
    private final int[] ewCo = new int[128];
	/**
	 * Cb and Cr QP after offset and the chroma mapping, set by setChromaQp before residual
	 * dequantisation.
	 */
	private int qpc0;
	private int qpc1;

	// --- explicit weighted prediction, B slices ---
	private final boolean[] ewLf = new boolean[64];

	// --- explicit weighted prediction, P slices ---
	private final boolean[] wpLf = new boolean[32];

	// partition rectangles, in 4x4 block units
	private final int[] pX = new int[16];

    /**
     * Subset of a sequence parameter set: log2Fn and log2Poc are the log2 moduli of frame_num and
     * the POC lsb, mbW/mbH the size in macroblocks, numRef the maximum reference frame count, crop
     * values already in luma samples.
     */
    private static final class Sps {
        int id, pocType, log2Fn, log2Poc, numRef, mbW, mbH;
        int cropL, cropR, cropT, cropB;
        boolean frameMbsOnly, direct8;
    }

    /**
     * Subset of a picture parameter set: default active list sizes, weighted_bipred_idc, base QP,
     * Cb/Cr QP offsets (cqp1 equals cqp0 without the extension), constrained intra prediction and
     * the 8x8 transform switch.
     */
    private static final class Pps {
        int id, sps, numRef0, numRef1, bipred, qp, cqp0, cqp1;
        boolean cabac, bottomPoc, constr, weighted, redundant, dbCtrl, t8;
    }

    /**
     * One decoded picture together with the colocated motion data
     * used for temporal direct prediction.
     */
    public static final class Pic {
        /**
         * Identity assigned by newPic, renewed whenever the picture object is reused.
         */
        public int uid;
        /**
         * Padded planes; callers locate visible samples with lumaOffset/lumaStride and
         * chromaOffset/chromaStride.
         */
        public byte[] y, u, v;
        /**
         * Per-4x4 motion saved by saveCol when the picture was a reference, read by direct
         * prediction when it is list 1 entry 0.
         */
        short[] colX, colY;
        byte[] colRef;
        int[] colUid;
        /**
         * POC, frame_num and picture number (recomputed while lists are built) plus marking state
         * and long-term index.
         */
        int poc;
        int frameNum;
        int picNum;
        boolean ref;
        boolean lt;
        int ltIdx;
    }

    public Avc(byte[] t) {
        cabacInitTab = t;
    }

    /**
     * CABAC transitions indexed by state*2 + MPS: NMPS moves one state up after an MPS and stops
     * at 62, NLPS takes its next state from AvcTab.TL and flips the MPS bit only from state 0.
     */
    private static final int[] NMPS = new int[128];
    private static final int[] NLPS = new int[128];
    /**
     * Zig-zag scans mapping scan index to raster position inside a 4x4 or 8x8 block.
     */
    private static final int[] ZZ4 = new int[16];
    private static final int[] ZZ8 = new int[64];
    /**
     * 4x4 dequantisation factor for each QP 0..51 and raster position: the base value for qp % 6
     * and the position class, shifted left by qp / 6.
     */
    private static final int[] DQ4 = new int[52 * 16];
    /**
     * 8x8 dequantisation base for each qp % 6 and raster position, already multiplied by the flat
     * scaling value 16; residual applies the qp / 6 shift.
     */
    private static final int[] LS8 = new int[6 * 64];
    /**
     * Column and row, in 4x4 units, of each luma block in decoding order, which walks the 8x8
     * quadrants: block 2 is at (0,1) and block 4 at (2,0).
     */
    private static final int[] BX = {0, 1, 0, 1, 2, 3, 2, 3, 0, 1, 0, 1, 2, 3, 2, 3};
    private static final int[] BY = {0, 0, 1, 1, 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 3, 3};

    /**
     * Inverse of BX/BY: decoding-order block index for each raster 4x4 position.
     */
    private static final int[] BLK_AT = new int[16];

    /**
     * CABAC context bases per residual category used by coefs, by position in each array: 0 intra
     * 16x16 DC, 1 intra 16x16 AC, 2 luma 4x4, 3 chroma DC, 4 chroma AC, 5 luma 8x8, for
     * significance, last, level and coded-block flags.
     */
    private static final int[] SIGB = {105, 120, 134, 149, 152, 402};
    private static final int[] LASTB = {166, 181, 195, 210, 213, 417};
    private static final int[] ABSB = {227, 237, 247, 257, 266, 426};
    private static final int[] CBFB = {85, 89, 93, 97, 101};

    /**
     * CAVLC tables as parallel code length and code arrays for vlc; entry k of a coeff_token table
     * encodes totalCoeff * 4 + trailing ones, as cavRead unpacks it.
     */
    private static final int[] CTL;
    private static final int[] CTB;
    private static final int[] CDL;
    private static final int[] CDB;

    /**
     * Total-zeros tables (16 entries per coefficient count), their chroma DC counterparts and the
     * run-before tables (16 entries per zeros-left group).
     */
    private static final int[] TZL;
    private static final int[] TZB;
    private static final int[] CZL;
    private static final int[] CZB;
    private static final int[] RL;
    private static final int[] RB;
    /**
     * CAVLC coded_block_pattern code number to cbp, for intra (CBI) and inter (CBP) macroblocks.
     */
    private static final int[] CBI;
    private static final int[] CBP;

    /**
     * BU0/BU1 give the list usage (1 list 0, 2 list 1, 3 both) of the first and second partition
     * of B 16x8/8x16 types, indexed by (mbType - 4) >> 1; SUBU/SUBS give each B sub-macroblock
     * type's list usage and shape (0 8x8, 1 8x4, 2 4x8, 3 4x4).
     */
    private static final int[] BU0;
    private static final int[] BU1;
    private static final int[] SUBU;
    private static final int[] SUBS;
    // Quarter-sample positions (fracY * 4 + fracX) that need the horizontal / vertical half-sample planes.
    private static final boolean[] NB;
    private static final boolean[] NH;

    static {
        // Builds both transition tables for all 64 states and both MPS values.
        for (int s = 0; s < 64; s++) for (int m = 0; m < 2; m++) {
            NMPS[s * 2 + m] = s < 62 ? (s + 1) * 2 + m : s * 2 + m;
            NLPS[s * 2 + m] = s == 0 ? (AvcTab.TL[s] * 2 + 1 - m) : (AvcTab.TL[s] * 2 + m);
        }
        zigzag(ZZ4, 4); zigzag(ZZ8, 8);
        // Dequantisation bases per qp % 6 for the three 4x4 position classes: both coordinates
        // even, both odd, or mixed.
        int[][] t = {
                {10, 16, 13}, {11, 18, 14}, {13, 20, 16},
                {14, 23, 18}, {16, 25, 20}, {18, 29, 23}
        };
        for (int q = 0; q < 52; q++) for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) {
            int p = (r & 1) == 0 ? ((c & 1) == 0 ? 0 : 2) : (c & 1) == 0 ? 2 : 1;
            // E.g. q = 14 at row 1, column 1: class 1, base t[2][1] = 20, shifted by 14 / 6 = 2
            // gives 80.
            DQ4[q * 16 + r * 4 + c] = t[q % 6][p] << (q / 6);
        }
        // 8x8 bases per qp % 6 for six position classes, chosen below by each coordinate's
        // remainder modulo 4 and 2.
        int[][] t8 = {
                {20, 18, 32, 19, 25, 24}, {22, 19, 35, 21, 28, 26}, {26, 23, 42, 24, 33, 31},
                {28, 25, 45, 26, 35, 33}, {32, 28, 51, 30, 40, 38}, {36, 32, 58, 34, 46, 43}
        };
        for (int l = 0; l < 6; l++) for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) {
            // position class inside the 8x8 block
            int p = r % 4 == 0 && c % 4 == 0 ? 0
                    : r % 2 == 1 && c % 2 == 1 ? 1
                    : r % 4 == 2 && c % 4 == 2 ? 2
                    : r % 4 == 0 && c % 2 == 1 || r % 2 == 1 && c % 4 == 0 ? 3
                    : r % 4 == 0 && c % 4 == 2 || r % 4 == 2 && c % 4 == 0 ? 4 : 5;
            LS8[l * 64 + r * 8 + c] = t8[l][p] * 16;
        }
        // Inverts the BX/BY decoding order into a raster lookup.
        for (int i = 0; i < 16; ++i) {
            BLK_AT[BY[i] * 4 + BX[i]] = i;
        }
        // The VLC tables are octal-escaped string literals; cv turns each character into one table
        // int.
        CTL = cv("\1\0\0\0\6\2\0\0\10\6\3\0\11\10\7\5\12\11\10\6\13\12\11\7\15\13\12\10\15\15\13\11\15\15\15\12\16\16\15\13\16\16\16\15\17\17\16\16\17\17\17\16\20\17\17\17\20\20\20\17\20\20\20\20\20\20\20\20"
                + "\2\0\0\0\6\2\0\0\6\5\3\0\7\6\6\4\10\6\6\4\10\7\7\5\11\10\10\6\13\11\11\6\13\13\13\7\14\13\13\11\14\14\14\13\14\14\14\13\15\15\15\14\15\15\15\15\15\16\15\15\16\16\16\15\16\16\16\16"
                + "\4\0\0\0\6\4\0\0\6\5\4\0\6\5\5\4\7\5\5\4\7\5\5\4\7\6\6\4\7\6\6\4\10\7\7\5\10\10\7\6\11\10\10\7\11\11\10\10\11\11\11\10\12\11\11\11\12\12\12\12\12\12\12\12\12\12\12\12"
                + "\6\0\0\0\6\6\0\0\6\6\6\0\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6");
        CTB = cv("\1\0\0\0\5\1\0\0\7\4\1\0\7\6\5\3\7\6\5\3\7\6\5\4\17\6\5\4\13\16\5\4\10\12\15\4\17\16\11\4\13\12\15\14\17\16\11\14\13\12\15\10\17\1\11\14\13\16\15\10\7\12\11\14\4\6\5\10"
                + "\3\0\0\0\13\2\0\0\7\7\3\0\7\12\11\5\7\6\5\4\4\6\5\6\7\6\5\10\17\6\5\4\13\16\15\4\17\12\11\4\13\16\15\14\10\12\11\10\17\16\15\14\13\12\11\14\7\13\6\10\11\10\12\1\7\6\5\4"
                + "\17\0\0\0\17\16\0\0\13\17\15\0\10\14\16\14\17\12\13\13\13\10\11\12\11\16\15\11\10\12\11\10\17\16\15\15\13\16\12\14\17\12\15\14\13\16\11\14\10\12\15\10\15\7\11\14\11\14\13\12\5\10\7\6\1\4\3\2"
                + "\3\0\0\0\0\1\0\0\4\5\6\0\10\11\12\13\14\15\16\17\20\21\22\23\24\25\26\27\30\31\32\33\34\35\36\37\40\41\42\43\44\45\46\47\50\51\52\53\54\55\56\57\60\61\62\63\64\65\66\67\70\71\72\73\74\75\76\77");
        CDL = cv("\2\0\0\0\6\1\0\0\6\6\3\0\6\7\7\6\6\10\10\7");
        CDB = cv("\1\0\0\0\7\1\0\0\4\6\1\0\3\3\2\5\2\3\2\0");
        TZL = cv("\1\3\3\4\4\5\5\6\6\7\7\10\10\11\11\11\3\3\3\3\3\4\4\4\4\5\5\6\6\6\6\0\4\3\3\3\4\4\3\3\4\5\5\6\5\6\0\0\5\3\4\4\3\3\3\4\3\4\5\5\5\0\0\0\4\4\4\3\3\3\3\3\4\5\4\5\0\0\0\0"
                + "\6\5\3\3\3\3\3\3\4\3\6\0\0\0\0\0\6\5\3\3\3\2\3\4\3\6\0\0\0\0\0\0\6\4\5\3\2\2\3\3\6\0\0\0\0\0\0\0\6\6\4\2\2\3\2\5\0\0\0\0\0\0\0\0\5\5\3\2\2\2\4\0\0\0\0\0\0\0\0\0"
                + "\4\4\3\3\1\3\0\0\0\0\0\0\0\0\0\0\4\4\2\1\3\0\0\0\0\0\0\0\0\0\0\0\3\3\1\2\0\0\0\0\0\0\0\0\0\0\0\0\2\2\1\0\0\0\0\0\0\0\0\0\0\0\0\0\1\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0");
        TZB = cv("\1\3\2\3\2\3\2\3\2\3\2\3\2\3\2\1\7\6\5\4\3\5\4\3\2\3\2\3\2\1\0\0\5\7\6\5\4\3\4\3\2\3\2\1\1\0\0\0\3\7\5\4\6\5\4\3\3\2\2\1\0\0\0\0\5\4\3\7\6\5\4\3\2\1\1\0\0\0\0\0"
                + "\1\1\7\6\5\4\3\2\1\1\0\0\0\0\0\0\1\1\5\4\3\3\2\1\1\0\0\0\0\0\0\0\1\1\1\3\3\2\2\1\0\0\0\0\0\0\0\0\1\0\1\3\2\1\1\1\0\0\0\0\0\0\0\0\1\0\1\3\2\1\1\0\0\0\0\0\0\0\0\0"
                + "\0\1\1\2\1\3\0\0\0\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\0\0\0\0\1\1\1\0\0\0\0\0\0\0\0\0\0\0\0\0\1\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0");
        CZL = cv("\1\2\3\3\1\2\2\0\1\1\0\0");
        CZB = cv("\1\1\1\0\1\1\0\0\1\0\0\0");
        RL = cv("\1\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\2\2\0\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\0\0\0\0\2\2\2\3\3\0\0\0\0\0\0\0\0\0\0\0\2\2\3\3\3\3\0\0\0\0\0\0\0\0\0\0\2\3\3\3\3\3\3\0\0\0\0\0\0\0\0\0\3\3\3\3\3\3\3\4\5\6\7\10\11\12\13\0");
        RB = cv("\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\2\1\0\0\0\0\0\0\0\0\0\0\0\0\0\3\2\1\1\0\0\0\0\0\0\0\0\0\0\0\0\3\2\3\2\1\0\0\0\0\0\0\0\0\0\0\0\3\0\1\3\2\5\4\0\0\0\0\0\0\0\0\0\7\6\5\4\3\2\1\1\1\1\1\1\1\1\1\0");
        CBI = cv("\57\37\17\0\27\33\35\36\7\13\15\16\47\53\55\56\20\3\5\12\14\23\25\32\34\43\45\52\54\1\2\4\10\21\22\24\30\6\11\26\31\40\41\42\44\50\46\51");
        CBP = cv("\0\20\1\2\4\10\40\3\5\12\14\17\57\7\13\15\16\6\11\37\43\45\52\54\41\42\44\50\47\53\55\56\21\22\24\30\23\25\32\34\27\33\35\36\26\31\46\51");
        // Two-partition B types take list usage from these tables; sub-macroblock types from
        // SUBU/SUBS.
        BU0 = new int[]{1, 2, 1, 2, 1, 2, 3, 3, 3};
        BU1 = new int[]{1, 2, 2, 1, 3, 3, 1, 2, 3};
        SUBU = new int[]{0, 1, 2, 3, 1, 1, 2, 2, 3, 3, 1, 2, 3};
        SUBS = new int[]{0, 0, 0, 0, 1, 2, 1, 2, 1, 2, 3, 3, 3};
        // For each quarter-sample code fracY*4 + fracX, whether lumaMc needs the horizontal (NB)
        // or vertical (NH) half-sample plane.
        NB = new boolean[]{false, true, true, true, false, true, true, true,
                false, false, false, false, false, true, true, true};
        NH = new boolean[]{false, false, false, false, true, true, false, true,
                true, true, false, true, true, true, false, true};
    }

    /**
     * Adds the chroma residual of the current macroblock onto the already predicted samples of
     * both planes; 4x4 blocks with no counted coefficient and a zero DC are left untouched.
     */
    private void addChroma() {
        // A zero chroma pattern means neither DC nor AC values were parsed.
        if ((cbp >> 4) == 0) return;
        byte[] plane;
        int stride = cStride;
        // Top-left of the macroblock's 8x8 area in each chroma plane.
        int frameOffset = cOff + mby * 8 * stride + mbx * 8;
        for (int c = 0; c < 2; c++) {
            plane = c == 0 ? cur.u : cur.v;
            for (int b = 0; b < 4; b++) {
                // cc is laid out plane*64 + block*16, matching residual.
                int blockOffset = c * 64 + b * 16;
                int nnz = ccnt[c * 4 + b];
                if (nnz <= 0 && cc[blockOffset] == 0) continue;
                // Block b sits at row b >> 1 and column b & 1 of the 2x2 chroma grid, e.g. block 3
                // at (4, 4) samples.
                int dst = frameOffset + (b >> 1) * 4 * stride + (b & 1) * 4;
                // A zero AC count selects the DC-only add.
                idct4c(blockOffset, plane, dst, stride, nnz == 0);
            }
        }
    }

    /**
     * Adds the luma residual of the current macroblock onto its prediction, through idct8 per
     * coded 8x8 block or idct4 per 4x4 block with a count or a nonzero DC.
     */
    private void addLuma() {
        final byte[] plane = cur.y;
        final int stride = lStride;
        final int blockBase = lOff + mby * 16 * stride + mbx * 16;

        // Chroma bits in cbp also pass this test; blocks with zero counts and zero DC are then
        // skipped inside.
        if (cbp != 0 || dcY0) {
            if (curT8) {
                for (int blockIndex = 0; blockIndex < 4; blockIndex++) {
                    // Only entry blockIndex*4 carries the 8x8 count.
                    if (bcnt[blockIndex * 4] > 0) {
                        final int coefficientOffset = blockIndex * 64;
                        final int destination = blockBase + (blockIndex >> 1) * 8 * stride + (blockIndex & 1) * 8;
                        idct8(coefficientOffset, plane, destination, stride);
                    }
                }
            } else {
                for (int blockIndex = 0; blockIndex < 16; blockIndex++) {
                    final int nnz = bcnt[blockIndex];
                    final int coefficientOffset = blockIndex * 16;
                    if (nnz > 0 || coef[coefficientOffset] != 0) {
                        final int destination = blockBase + BY[blockIndex] * 4 * stride + BX[blockIndex] * 4;
                        // DC-only when nothing was counted, or when the single counted
                        // coefficient is a non-injected DC.
                        final boolean dcOnly = nnz == 0 ||
                                (nnz == 1 && !dcInj && coef[coefficientOffset] != 0);
                        // A DC-only block adds one rounded value to all 16 samples instead of
                        // running the full transform.
                        idct4(coefficientOffset, plane, destination, stride, dcOnly);
                    }
                }
            }
            // Cleared so the next macroblock does not see stale intra 16x16 DC state.
            dcY0 = false;
        }
    }

    /**
     * Sizes every per-picture and per-block array for the active SPS and empties the DPB; slice
     * calls it when the macroblock dimensions change, so pictures of the old size are no longer
     * referenced.
     */
    private void alloc() {
        mbW = sps.mbW; mbH = sps.mbH; mbN = mbW * mbH;
        W = mbW * 16; H = mbH * 16;

        w4 = mbW * 4; h4 = mbH * 4;
        wc4 = mbW * 2;

        // 32-sample luma and 16-sample chroma borders give motion compensation room to read
        // outside the picture; e.g. 1280x720 gives lStride 1344 and lOff 1344 * 32 + 32 = 43040.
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

        // Rebinds the q* views to the newly allocated list-0 arrays; otherwise they would point at
        // arrays of the previous size.
        setList(0);

        // Chroma count grids, two 4x4 blocks per macroblock in each direction.
        nzU = new byte[wc4 * (mbH * 2)];
        nzV = new byte[wc4 * (mbH * 2)];

        dpbN = 0;
        cur = null;
    }

    /**
     * Applies reference list modification commands in order. Ops 0 and 1 subtract or add value + 1
     * to a running predicted frame number, wrapping modulo maxFn, and look up the short-term
     * picture with the resulting picture number; op 2 looks up the long-term picture with index
     * value. The found picture is moved or inserted at writeIdx, which then advances; an unmatched
     * command changes nothing. Returns the entry count, which insertions can raise to 32.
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
                // E.g. curFrameNum 5, maxFn 16, op 0 with value 6: predFn = 5 - 7 wraps to 14,
                // which is above 5, so the search number is -2, matching the picture with frameNum
                // 14.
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
                // Only entries from writeIdx on are searched, so a picture already placed by an
                // earlier command is inserted again rather than moved.
                for (int j = writeIdx; j < count; j++)
                    if (list[j] == target) { existing = j; break; }
                if (existing == count) {
                    // A full 32-entry list takes no insertion, and writeIdx does not advance for
                    // that command.
                    if (count >= 32) continue;
                    for (int j = count; j > writeIdx; j--) list[j] = list[j - 1];
                    count++;
                    list[writeIdx] = target;
                } else {
                    while (existing > writeIdx) { list[existing] = list[existing - 1]; existing--; }
                    list[writeIdx] = target;
                }
                writeIdx++;
            }
        }
        return count;
    }

    /**
     * Bi-prediction combine of dst (list 0) with src (list 1, at offset 0) in place: a rounded
     * average for the default 32/32 weights, otherwise (a*w0 + b*w1 + 32) >> 6 clipped; e.g. w0
     * 40, w1 24, samples 100 and 200 give (4000 + 4800 + 32) >> 6 = 138.
     */
    private void avg(byte[] dst, int dOff, int dStr, byte[] src, int sStr, int w, int h) {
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

    /**
     * Explicit bi-prediction: ((a*w0 + b*w1 + 2^shift) >> (shift + 1)) + offset, clipped, where
     * the caller passes the rounded mean of both lists' offsets; e.g. shift 5, weights 32/32,
     * offset 0, samples 100 and 200 give (3200 + 6400 + 32) >> 6 = 150.
     */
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
        // List 0 (backward false) puts POCs below curPoc first in descending order, then the rest
        // ascending; list 1 is the mirror. E.g. curPoc 10 with POCs 4, 8, 12, 16: list 0 is 8, 4,
        // 12, 16 and list 1 is 12, 16, 8, 4. A POC equal to curPoc counts as after.
        boolean aBefore = backward ? (a.poc > curPoc) : (a.poc < curPoc);
        boolean bBefore = backward ? (b.poc > curPoc) : (b.poc < curPoc);
        if (aBefore != bBefore) return aBefore;
        return aBefore ? (backward ? a.poc < b.poc : a.poc > b.poc)
                       : (backward ? a.poc > b.poc : a.poc < b.poc);
    }

    /**
     * Decodes one CABAC bin with context ctxIdx (masked to 1024) and updates that context. The
     * range loses the LPS subrange, looked up from the state index and range bits 6-7; a value
     * below the remaining range yields the MPS with at most one doubling, otherwise the LPS with a
     * RENORM shift. Input bytes enter the low bits of cValue whenever cBits reaches zero.
     */
    private int bin(int ctxIdx) {
        int ci = ctxIdx & 1023;
        int state = st[ci] & 0xFF;
        int stateIdx = state >> 1;          // index into LPS range table
        int mps = state & 1;
        int rangeLps = AvcTab.LPS[(stateIdx << 2) + ((cRange >> 6) & 3)];
        cRange -= rangeLps;
        int scaledRange = cRange << 7;
        int bit;
        if (cValue < scaledRange) {
            bit = mps;
            st[ci] = (byte)NMPS[state];
            // scaledRange >= 32768 means cRange is still at least 256, so no renormalisation is
            // needed.
            if (scaledRange >= 32768) return bit;
            cRange = scaledRange >> 6;
            cValue <<= 1;
            if (++cBits == 0) { cBits = -8; cValue |= cd[cp++] & 0xFF; }
        } else {
            bit = mps ^ 1;
            int renorm = RENORM[rangeLps >> 3];
            // The LPS takes the upper part of the interval, so the MPS part is removed from the
            // value before shifting.
            cValue = (cValue - scaledRange) << renorm;
            cRange = rangeLps << renorm;
            st[ci] = (byte)NLPS[state];
            cBits += renorm;
            // Once cBits is non-negative the next byte is placed at bit cBits to line up with the
            // bits already shifted.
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
        return (dx >= 4 || dx <= -4 || dy >= 4 || dy <= -4) ? 1 : 0;
    }

    // Boundary strength for B frames with bidirectional reference comparison
    private int bsOfB(int idx4P, int idx4Q, boolean intraP, boolean intraQ, boolean isMbBoundary) {
        if (intraP || intraQ) return isMbBoundary ? 4 : 3;
        if (nzY[idx4P] != 0 || nzY[idx4Q] != 0 || nzX[idx4P] != 0 || nzX[idx4Q] != 0) return 2;

        int refP0 = refUid[idx4P], refP1 = refUid1[idx4P];
        int refQ0 = refUid[idx4Q], refQ1 = refUid1[idx4Q];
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
        if (refP0 == refP1)
            return (mvFar(mxP0, myP0, mxQ0, myQ0) || mvFar(mxP1, myP1, mxQ1, myQ1)) &&
                   (mvFar(mxP0, myP0, mxQ1, myQ1) || mvFar(mxP1, myP1, mxQ0, myQ0)) ? 1 : 0;
        return ((refP0 == refQ0)
                ? (mvFar(mxP0, myP0, mxQ0, myQ0) || mvFar(mxP1, myP1, mxQ1, myQ1))
                : (mvFar(mxP0, myP0, mxQ1, myQ1) || mvFar(mxP1, myP1, mxQ0, myQ0))
               ) ? 1 : 0;
    }

    /**
     * Builds both B reference lists: short-term pictures by POC around the current picture (list 0
     * before, list 1 after), long-term ones appended by index, modifications applied, then entries
     * up to each active count padded with entry 0. Returns false when either list is empty, which
     * makes slice throw.
     */
    private boolean buildB() {
        // Picture numbers are refreshed for the frame number of the current picture before
        // modifications look them up.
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

        // Indices below the active count then always refer to a picture, even when fewer
        // references exist.
        for (int i = n0; i < sNumRef; i++) refList[i] = refList[0];
        for (int i = n1; i < sNumRef1; i++) refL1[i] = refL1[0];
        return true;
    }

    /**
     * P-slice list 0: short-term references in descending picture number (most recent first), then
     * long-term ones in ascending index, then modifications; returns false when no reference
     * exists, after which slice drops the slice as orphan.
     */
    private boolean buildRefs() {
        int total = 0;
        for (int i = 0; i < dpbN; i++) {
            if (!dpb[i].ref || dpb[i].lt || dpb[i] == cur) continue;
            dpb[i].picNum = picNumOf(dpb[i]);
            int pos = total;
            // Insertion sort by picture number; e.g. frame numbers 3, 5, 4 with current 6 end as
            // 5, 4, 3.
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
        // Unused slots up to the active count repeat entry 0.
        for (int i = total; i < sNumRef; i++) refList[i] = refList[0];
        return true;
    }

    /**
     * Decodes an equiprobable bin: one more bit enters cValue and is compared with the unchanged
     * range, with no context update.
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

    /**
     * Starts the arithmetic decoder at byte offset of hb with range 510 and the first two bytes as
     * value, i.e. the usual 9 bits plus 7 extra low bits, and 8 bits still to be consumed before
     * the next load.
     */
    private void cabacStart(int offset) {
        cStart = offset;
        cd = hb;
        cp = offset + 2;
        cRange = 510;
        cValue = (cd[offset] & 0xFF) << 8 | (cd[offset + 1] & 0xFF);
        cBits = -8;
    }

    /**
     * Parses one CAVLC residual block, writes positions and levels to cpos/clev from index
     * firstCoeff and returns the coefficient count. ctx is the predicted count nC choosing the
     * coeff_token table, or negative for chroma DC; then come trailing-one signs, levels with an
     * adaptive suffix length, total zeros and run-before, which place coefficients from the
     * highest scan position downward.
     */
    private int cavRead(int ctx, int maxCoeffs, int firstCoeff) {
        int totalCoeff = 0;
        int coded;
        if (ctx < 0) {
            coded = vlc(CDL, CDB, 0, 20);
            totalCoeff = coded >> 2;
        } else {
            // nC 0-1, 2-3, 4-7 and 8 or more pick table groups 0-3; e.g. nC 5 selects group 2 at
            // entry offset 136.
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
            // A trailing one is +1 or -1 from a single sign bit.
            if (i < trailingOnes) { lev[i] = 1 - u(1) * 2; continue; }
            int prefix = 0;
            do {
                if (u(1) != 0) break;
                prefix++;
            } while (prefix <= 25);
            if (prefix > 25) throw new IllegalStateException("e25");

            // levelCode is the prefix capped at 15, shifted by the suffix length, plus suffix
            // bits: prefix 14 with suffix length 0 reads 4 bits, prefix 15 or more reads prefix -
            // 3 bits, and suffix length 0 with prefix 15 or more adds 15.
            int coeff = (prefix < 15 ? prefix : 15) << sufLen;
            int suffixBits = sufLen > 0 || prefix >= 14 ? (prefix == 14 && sufLen == 0 ? 4 : (prefix >= 15 ? prefix - 3 : sufLen)) : 0;
            if (suffixBits > 0) coeff += u(suffixBits);
            if (prefix >= 15 && sufLen == 0) coeff += 15;
            if (prefix >= 16) coeff += (1 << (prefix - 3)) - 4096;
            // The first level after fewer than three trailing ones cannot have magnitude 1, so its
            // code is shifted by 2.
            if (i == trailingOnes && trailingOnes < 3) coeff += 2;
            // Even codes become positive and odd ones negative: 0 gives 1, 1 gives -1, 2 gives 2,
            // 3 gives -2.
            coeff = (coeff & 1) == 0 ? (coeff + 2) >> 1 : (-coeff - 1) >> 1;
            lev[i] = coeff;
            if (sufLen == 0) sufLen = 1;
            // The suffix length grows by one, up to 6, when the magnitude exceeds 3 << (sufLen -
            // 1).
            if ((coeff < 0 ? -coeff : coeff) > 3 << sufLen - 1 && sufLen < 6) sufLen++;
        }

        // Decode total zeros
        int totalZeros = 0;
        // A block already holding the maximum count has no zeros, so total zeros is not read.
        if (totalCoeff < maxCoeffs) {
            if (maxCoeffs == 4)
                totalZeros = vlc(CZL, CZB, (totalCoeff - 1) * 4, 4);
            else
                totalZeros = vlc(TZL, TZB, (totalCoeff - 1) * 16, 16);
        }

        // Place coefficients in reverse scan order
        int pos = totalCoeff - 1 + totalZeros;
        for (int i = 0; i < totalCoeff; i++) {
            // lev[0] is the highest-frequency level, so it is stored last and cpos ends in
            // ascending order.
            cpos[firstCoeff + totalCoeff - 1 - i] = pos;
            clev[firstCoeff + totalCoeff - 1 - i] = lev[i];
            if (i < totalCoeff - 1) {
                int run_before = 0;
                if (totalZeros > 0) {
                    // Run-before tables are chosen by zeros left, capped at 7; with no zeros left
                    // each run is 0.
                    run_before = vlc(RL, RB, ((totalZeros < 7 ? totalZeros : 7) - 1) * 16, 16);
                    totalZeros -= run_before;
                }
                pos -= (1 + run_before);
                if (pos < 0) throw new IllegalStateException("e32");
            }
        }
        return totalCoeff;
    }

    /**
     * CABAC coded_block_flag context for a chroma AC block: neighbours inside the macroblock
     * always count, outside ones only when available, and an unavailable neighbour counts as coded
     * for intra and uncoded for inter; the result is left + 2 * top.
     */
    private int cbfChroma(byte[] flags, int dx, int dy) {
        int bx = mbx * 2 + dx;
        int by = mby * 2 + dy;
        int bi = by * wc4 + bx;
        int a = (dx > 0) || availA ? (flags[bi - 1] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        int b = (dy > 0) || availB ? (flags[bi - wc4] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        return a + b * 2;
    }

    /**
     * Same rule for the DC flags kept per macroblock in mbDc (bit 0 luma DC, bits 1-2 Cb and Cr
     * DC).
     */
    private int cbfDc(int bit) {
        int a = availA ? (mbDc[mbAddr - 1] & bit) != 0 ? 1 : 0 : (curIntra ? 1 : 0);
        int b = availB ? (mbDc[mbAddr - mbW] & bit) != 0 ? 1 : 0 : (curIntra ? 1 : 0);
        return a + b * 2;
    }

    /**
     * Same rule for a luma 4x4 block using nzY.
     */
    private int cbfLuma(int dx, int dy) {
        int bx = mbx * 4 + dx;
        int by = mby * 4 + dy;
        int bi = by * w4 + bx;
        int a = (dx > 0) || availA ? (nzY[bi - 1] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        int b = (dy > 0) || availB ? (nzY[bi - w4] != 0 ? 1 : 0) : (curIntra ? 1 : 0);
        return a + b * 2;
    }

    /**
     * Eighth-sample bilinear chroma prediction of a w x h block at integer (x, y) with fraction
     * (xf, yf), written to dst at dOff with the chroma stride. The origin is clamped to at least
     * -(w + 1) and at most half the width or height so reads stay in the 16-sample padding; e.g.
     * xf 2, yf 6 weights the four samples 12, 4, 36 and 12 (sum 64).
     */
    private void chromaMc(byte[] src, int x, int y, int w, int h, byte[] dst, int dOff, int xf, int yf) {
        int stride = this.cStride;
        int maxX = W >> 1;
        int maxY = H >> 1;
        if (x < -(w + 1)) x = -(w + 1);
        else if (x > maxX) x = maxX;
        if (y < -(h + 1)) y = -(h + 1);
        else if (y > maxY) y = maxY;
        int eoff = cOff + y * stride + x;
        if (fastMc || xf == 0 && yf == 0) {
            // fast mode rounds the eighth-pel offset to the nearest full pel
            if (fastMc) {
                // A fraction of 4 or more rounds to the next whole sample.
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
                int v = (8 - xf) * (8 - yf) * (src[p] & 255);
                v += xf * (8 - yf) * (src[p + 1] & 255);
                v += (8 - xf) * yf * (src[p + stride] & 255);
                v += xf * yf * (src[p + stride + 1] & 255);
                dst[row * stride + dOff + col] = (byte) (v + 32 >> 6);
            }
        }
    }

    /**
     * Chroma QP for luma QP plus offset, both arguments simply summed and clipped to 0..51; sums
     * from 30 up go through the AvcTab.QPC lookup.
     */
    private int chromaQp(int c, int qp) {
        int q = qp + c;
        if (q < 0) q = 0;
        else if (q > 51) q = 51;
        if (q >= 30) q = AvcTab.QPC[q - 30];
        return q;
    }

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

    /**
     * Resets both lists and the direct flags of the current macroblock before B parsing fills
     * them.
     */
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

    /**
     * Clamps c into [a, b]; the value comes last.
     */
    private static int clip3(int a, int b, int c) {
        return c < a ? a : (c > b ? b : c);
    }

    /**
     * CABAC residual block of category c with up to max coefficients. The significance map reads
     * significant and last flags for every position but the final one, which is implied when
     * reached; levels are then read from the last significant coefficient back to the first.
     * Positions go to cpos, levels to clev, and the count is returned.
     */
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
                // Chroma DC contexts stop growing after position 2; the 8x8 category maps
                // positions through AvcTab.SIG8 and AvcTab.LAST8.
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
        // Reaching the final position without a last flag means it is significant.
        if (!full) cpos[n++] = max - 1;
        // levels, coded from last to first
        int base = ABSB[c];
        int gt1 = 0, anyEq = 0;
        int cGt1 = c == 3 ? 3 : 4;
        for (int k = n - 1; k >= 0; k--) {
            // First-bin context: 0 once any level above 1 appeared, otherwise 1 + the number of
            // ones so far, capped at 4.
            int cc = gt1 != 0 ? 0 : (anyEq < 3 ? anyEq + 1 : 4);
            int lvl;
            if (bin(base + cc) == 0) {
                lvl = 1;
                anyEq++;
            } else {
                // Greater-than-one contexts count previous larger levels, capped at 3 for chroma
                // DC and 4 elsewhere.
                cc = gt1 < cGt1 ? gt1 : cGt1;
                lvl = 2;
                while (lvl < 15 && bin(base + 5 + cc) != 0) lvl++;
                // The unary part saturates at level 15; an Exp-Golomb k = 0 suffix follows, e.g.
                // bypass bits 1, 0, then 1 give 15 + 1 + 1 = 17.
                if (lvl >= 15) {
                    // exp-Golomb (k = 0) suffix in bypass mode
                    int e = 0;
                    while (bypass() != 0) {
                        lvl += 1 << e;
                        if (++e > 24) throw new IllegalStateException("e18");
                    }
                    while (e-- > 0) lvl += bypass() << e;
                }
                gt1++;
            }
            int lv = lvl;
            // Sign comes last as one bypass bit.
            if (bypass() != 0) lv = -lv;
            clev[k] = lv;
        }
        return n;
    }

    /**
     * Spatial direct colZero test: true when list 1 entry 0 is short-term with saved motion and
     * its colocated block used index 0 with both vector components within ±1. With
     * direct_8x8_inference the corner 4x4 block of each 8x8 (0 or 3 on each axis) stands for all
     * of it.
     */
    private boolean colZero(int x4, int y4) {
        Pic p = refL1[0];
        if (p.colRef == null || p.lt) return false;
        int bx = x4, by = y4;
        if (sps.direct8) {
            bx = (bx >> 1) * 3;
            by = (by >> 1) * 3;
        }
        int i = (mby * 4 + by) * w4 + (mbx * 4 + bx);
        if (p.colRef[i] != 0) return false;
        short cx = p.colX[i], cy = p.colY[i];
        return cx >= -1 && cx <= 1 && cy >= -1 && cy <= 1;
    }

    /**
     * Initialises all 1024 contexts for the slice QP: preState = ((m * qp) >> 4) + n with signed
     * bytes, clipped to 1..126, stored as state*2 + MPS; e.g. 70 gives state 6 with MPS 1 (byte
     * 13) and 60 gives state 3 with MPS 0 (byte 6).
     */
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
     * One int per character of the escaped table string.
     */
    private static int[] cv(String s) {
        int[] a = new int[s.length()];
        for (int i = 0; i < a.length; i++) a[i] = s.charAt(i);
        return a;
    }

    // ---- reconstruction -------------------------------------------------

    private void dcLevReset() {
        // Clears DC levels before a new intra 16x16 macroblock so uncoded positions are zero.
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
        // Dequantises with the DC factor of qp % 6 times 16: from qp 36 shift left by qp / 6 - 6,
        // below it round and shift right by 6 - qp / 6. E.g. qp 28: factor 256, qbits 4, a sum of
        // 3 gives (768 + 2) >> 2 = 192.
        int qbits = qp / 6;
        int s = DQ4[qp % 6 * 16] * 16;
        for (int x = 0; x < 4; x++) {
            int e0 = t[x], e1 = t[x + 4], e2 = t[x + 8], e3 = t[x + 12];
            int b0 = e0 + e2, b1 = e0 - e2, b2 = e1 - e3, b3 = e1 + e3;
            int[] r = {b0 + b3, b1 + b2, b1 - b2, b0 - b3};
            for (int y = 0; y < 4; y++) {
                int v = r[y] * s;
                if (qp >= 36) v <<= qbits - 6;
                else v = v + (1 << 5 - qbits) >> 6 - qbits;
                // Each result becomes entry 0 of the 4x4 block at that raster position, located
                // through BLK_AT.
                coef[BLK_AT[y * 4 + x] * 16] = v;
            }
        }
        dcY0 = true;
    }

    /**
     * Filters every decoded macroblock in raster order; macroblocks never decoded (mbSlice -1) and
     * those whose slice disabled filtering (idc 1) are skipped.
     */
    private void deblockPicture() {
        for (int a = 0; a < mbN; a++) {
            if (mbSlice[a] < 0 || mbDbIdc[a] == 1) continue;
            filterMb(a, a % mbW, a / mbW);
        }
    }

    /**
     * CABAC B macroblock: skip flag, then the B_Direct_16x16 test, then the binarised mb_type. The
     * bins give types 1-22 for interB, while the four-bin pattern 1101 after the second bin
     * introduces an intra type.
     */
    private void decodeB() {
        int i = mbAddr;
        // Skip flag context 24 plus one for each available neighbour that is not skipped.
        int cs = 24;
        cs += (availA && mbKind[i - 1] != 4 ? 1 : 0);
        cs += (availB && mbKind[i - mbW] != 4 ? 1 : 0);
        if (bin(cs) != 0) {
            skipB();
            return;
        }
        int t = 0;
        cs = 27;
        // Direct test context 27 plus one for each available neighbour that is neither skipped nor
        // direct.
        cs += (availA && mbKind[i - 1] != 4 && mbKind[i - 1] != 5 ? 1 : 0);
        cs += (availB && mbKind[i - mbW] != 4 && mbKind[i - mbW] != 5 ? 1 : 0);
        boolean notDirect = bin(cs) != 0;
        if (notDirect) {
            int r = 1;
            // Short codes: 1 (L0 16x16) or 2 (L1 16x16).
            if (bin(30) == 0) r += bin(32);
            else {
                r = bin(31) << 3;
                r |= bin(32) << 2;
                r |= bin(32) << 1;
                r |= bin(32);
                // Four-bin values 0-7 give types 3-10, 14 gives 11 and 15 gives B_8x8 (22); 8-12
                // take one more bin and become 12-21.
                if (r < 8) r += 3;
                else if (r == 13) {
                    intraMb(intraType(32, false));
                    return;
                } else if (r == 14) r = 11;
                else if (r == 15) r = 22;
                else {
                    r = r << 1 | bin(32);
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
            if (mbt < 5) {
                p8r0 = mbt == 4;
                interMb(mbt >= 3 ? 3 : mbt);
                return;
            }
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
            // P skip flag context 11 plus one per available neighbour that is not skipped.
            int cs = 11;
            cs += (availA && mbKind[mbAddr - 1] != 4 ? 1 : 0);
            cs += (availB && mbKind[mbAddr - mbW] != 4 ? 1 : 0);
            if (bin(cs) != 0) {
                skipMb();
                return;
            }
            boolean intra = bin(14) != 0;
            if (!intra) {
                // P mb_type bins: 0,0 give 16x16 (0), 0,1 give 8x8 (3), 1,0 give 8x16 (2), 1,1
                // give 16x8 (1).
                interMb(bin(15) == 0 ? bin(16) * 3 : 2 - bin(17));
                return;
            }
            mbt = intraType(17, false);
        } else {
            int cs = 3;
            cs += (availA && mbKind[mbAddr - 1] != 0 ? 1 : 0);
            cs += (availB && mbKind[mbAddr - mbW] != 0 ? 1 : 0);
            if (bin(cs) != 0)
                mbt = intraType(3, true);
        }
        intraMb(mbt);
    }

    /**
     * Writes direct motion into each 8x8 block whose bit is set in p. Spatial mode gives every 4x4
     * block the refs and vectors from directPred, with a list whose ref is 0 falling to a zero
     * vector where colZero holds; temporal mode goes to temporalBlocks. dirG marks the blocks as
     * direct for CABAC contexts.
     */
    private void directBlocks(int p) {
        if (sDirectSpatial) {
            int x = mbx * 4, y = mby * 4;
            int a = dRef0 >= 0 ? refList[dRef0].uid : -1;
            int b = dRef1 >= 0 ? refL1[dRef1].uid : -1;
            for (int k = 0; k < 4; k++) {
                if ((p >> k & 1) == 0) continue;
                for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                    int xi = (k & 1) * 2 + i;
                    int yi = (k >> 1) * 2 + j;
                    int o = (y + yi) * w4 + x + xi;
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
            // A list with ref -1 carries zero vectors.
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

    /**
     * Spatial direct setup: for each list the reference is the smallest non-negative index among
     * left, top and top-right (top-left when that is missing), and the vector is the 16x16 median
     * prediction for it. With no reference in either list both use index 0 and zero vectors.
     * Temporal mode needs nothing here.
     */
    private void directPred() {
        if (sDirectSpatial) {
            int x = mbx * 4, y = mby * 4;
            int[] refs = new int[2];
            for (int l = 0; l < 2; l++) {
                setList(l);
                // An empty doneMask hides the current macroblock, so only neighbouring macroblocks
                // are consulted.
                doneMask = 0;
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
            setList(0);
            dRef0 = refs[0];
            dRef1 = refs[1];
            if (dRef0 < 0 && dRef1 < 0) {
                dRef0 = 0;
                dRef1 = 0;
            }
            if (dRef0 >= sNumRef || dRef1 >= sNumRef1) throw new IllegalStateException("e16");
        }
    }

    /**
     * Adds prediction rectangles for the selected direct 8x8 blocks: one per 4x4 block without
     * direct_8x8_inference, otherwise one per 8x8, merged into a single 16x16 rectangle when all
     * four quadrants carry identical motion.
     */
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

    /** True when the first slice NAL unit found has nal_ref_idc 0. */
    public static boolean disposable(byte[] nal) {
        // Scans 00 00 01 start codes; only slice NAL types 1 and 5 decide the result, and false
        // comes back when none is found.
        for (int i = 0; i + 3 < nal.length; i++) {
            if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 1) {
                int nt = nal[i + 3] & 0x1F;
                if (nt == 1 || nt == 5) {
                    return ((nal[i + 3] >> 5) & 3) == 0;
                }
                // With the loop increment this moves i to the NAL header byte of the code just
                // seen.
                i += 2;
            }
        }
        return false;
    }

    /**
     * Replicates border samples into the padding of all three planes so motion compensation can
     * read outside the picture.
     */
    private void extend(Pic p) {
        extendPlane(p.y, lStride, lOff, W, H, 32);
        extendPlane(p.u, cStride, cOff, W/2, H/2, 16);
        extendPlane(p.v, cStride, cOff, W/2, H/2, 16);
    }

    /**
     * Extends each row left and right first, then copies the widened top and bottom rows outward,
     * so corners take the corner sample.
     */
    private static void extendPlane(byte[] v, int stride, int org, int w, int h, int pad) {
        for (int y = 0; y < h; y++) {
            int base = org + y * stride;
            byte l = v[base], r = v[base + w - 1];
            for (int i = 1; i <= pad; i++) { v[base - i] = l; v[base + w - 1 + i] = r; }
        }
        int top = org - pad, bot = org + (h - 1) * stride - pad, row = pad * 2 + w;
        for (int i = 1; i <= pad; i++) {
            System.arraycopy(v, top, v, top - i * stride, row);
            System.arraycopy(v, bot, v, bot + i * stride, row);
        }
    }

    /** Neighbour support for mv/ref prediction (per 4x4 partition); sets nbRef, nbX and nbY. */
    private boolean fetch(int x, int y) {
        // Positions left of, above or right of the 4x4 grid are unavailable.
        if (x < 0 || y < 0 || x >= w4) return false;
        int mb = (x >> 2) + (y >> 2) * mbW;
        // Blocks of the current macroblock count once doneMask marks them; others count when they
        // belong to the current slice, and a macroblock not yet decoded still has -1 from
        // startPicture.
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
            // [1,2,1] smoothing of the top row and top-right extension; the first top sample uses
            // the top-left sample when it exists, else weights 3:1, and the last one weights 1:3.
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
        // The left column is stored reversed, so its smoothing runs downward through decreasing
        // indices to edge[0].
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
            // bS below 4 changes only p0 and q0 by a delta clipped to tc0 + 1; e.g. p1 60, p0 70,
            // q0 80, q1 90 with tc 2 give (40 - 30 + 4) >> 3 = 1, so p0 becomes 71 and q0 79. bS 4
            // uses fixed 3-tap averages.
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
            int p2 = v[p - stride * 3] & 0xFF, q2 = v[p + stride * 2] & 0xFF;
            int ap = p2 - p0; if (ap < 0) ap = -ap;
            int aq = q2 - q0; if (aq < 0) aq = -aq;
            if (bS < 4) {
                int tc0 = AvcTab.TC0[indexA * 3 + bS - 1];
                // tc grows by one for each smooth side (|p2 - p0| or |q2 - q0| below beta), and
                // that side's p1 or q1 is also moved within ±tc0.
                int tc = tc0 + (ap < beta ? 1 : 0) + (aq < beta ? 1 : 0);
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
                // Strong bS 4 filtering also needs |p0 - q0| below alpha / 4 + 2 and a smooth
                // side, and then rewrites three samples of that side; otherwise only p0 or q0
                // takes a 3-tap average.
                boolean strong = ad < (alpha >> 2) + 2;
                if (ap < beta && strong) {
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

    /**
     * Deblocks one macroblock: vertical edges (dir 0) then horizontal ones, four luma edges 4
     * samples apart per direction. The picture border, edges to another slice under idc 2 and odd
     * internal edges of 8x8-transform macroblocks are skipped. Strengths come per 4x4 pair; alpha
     * and beta from both sides' mean QP plus slice offsets, and chroma is filtered on even luma
     * edges with its own mapped QP.
     */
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
                    if (disableIdc == 2 && mbSlice[qNb] != mbSlice[mb]) continue;
                }
                if (t8 && (edge & 1) != 0) continue; // 8x8 transform: odd internal edges are not filtered
                // Internal edges have this macroblock on both sides.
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
                if (bsAny == 0) continue;
                int qpP = mbEdge ? mbQp[qNb] : qpQ;
                // E.g. qpP 30 and qpQ 33 give (30 + 33 + 1) >> 1 = 32, plus the doubled slice
                // offset for indexA and indexB.
                int qpAvg = (qpP + qpQ + 1) >> 1;
                int indexA0 = clip3(0, 51, qpAvg + fA), indexB0 = clip3(0, 51, qpAvg + fB);
                int alpha = AvcTab.ALPHA[indexA0], beta = AvcTab.BETA[indexB0];
                // For vertical edges samples across the edge are 1 apart and the 16 positions run
                // down in lS steps; horizontal edges swap the two.
                if (dir == 0) filterLuma(Y, lo + edge * 4, lS, 1, bsA, alpha, beta, indexA0);
                else filterLuma(Y, lo + edge * 4 * lS, 1, lS, bsA, alpha, beta, indexA0);
                // Chroma edges lie at 0 and 4 chroma samples, matching luma edges 0 and 2.
                if ((edge & 1) != 0) continue;
                int ce = edge >> 1;
                for (int ch = 0; ch < 2; ch++) {
                    int cqpOff = ch == 0 ? pps.cqp0 : pps.cqp1;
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
        // No picture is returned when no slice of it was decoded.
        if (cp == null || picSlices == 0) { cur = null; return null; }
        if (deblock) deblockPicture();
        extend(cp);
        marking(cp);
        // Only reference pictures advance the POC base and keep motion for later direct
        // prediction.
        if (curRef) {
            saveCol(cp);
            prevPocMsb = sPocMsb;
            prevPocLsb = sPocLsb;
        }
        // Kept as the fill source for a later damaged picture.
        lastOut = cp;
        cur = null;
        picSlices = 0;
        return cp;
    }

    /** Emit damaged frames with missing macroblocks filled (previous picture, else grey). */
    private Pic finishDamaged() {
        Pic p = cur;
        // The previous output is used only when it is a different picture object.
        Pic fill = (lastOut != null && lastOut != p) ? lastOut : null;
        for (int m = 0; m < mbN; m++) {
            // Fills macroblocks never decoded in this picture plus the one being decoded when the
            // error occurred; grey 0x80 is used when no earlier picture exists.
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
            // The filled area gets no motion, so saveCol records none for it.
            for (int y = 0; y < 4; y++) {
                int base = (my * 4 + y) * w4 + mx * 4;
                for (int x = 0; x < 4; x++) {
                    refG[base + x] = refG1[base + x] = -1;
                    refUid[base + x] = refUid1[base + x] = -1;
                    mvX[base + x] = mvY[base + x] = 0;
                    mvX1[base + x] = mvY1[base + x] = 0;
                }
            }
        }
        // The damaged picture is not deblocked, only padded and marked.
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
        int[] e = edge;
        // For w = 4 the layout is left [0..3] bottom-up, top-left [4], top [5..8], top-right
        // [9..12]; for w = 8 the same scheme fills 25 entries.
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
                for (int x = w; x < w * 2; x++) e[w + 1 + x] = last;
            }
        }
    }

    /**
     * Adds one luma 4x4 residual: DC-only blocks add (dc + 32) >> 6 to all 16 samples, e.g. DC 100
     * adds 2; other blocks run the full transform. The read coefficients are zeroed.
     */
    private void idct4(int n, byte[] p, int at, int stride, boolean dcOnly) {
        int[] t = coef;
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

    /**
     * Chroma version of idct4 working on cc.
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

    /**
     * Left macroblock usable for intra prediction: available and, under constrained intra
     * prediction, intra itself; intraB, intraC and intraD apply the same rule above.
     */
    private boolean intraA() {
        if (!availA) return false;
        return !pps.constr || mbKind[mbAddr - 1] <= 2;
    }

    // 4x4 inverse transform, added onto the pixels
    private void idct4g(int[] c, int base, byte[] r, int off, int rowStride) {
        int[] t = it;
        for (int i = 0; i < 4; i++) {
            int row = base + i * 4;
            int s0 = c[row];
            int s1 = c[row + 1];
            int s2 = c[row + 2];
            int s3 = c[row + 3];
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
     * 8x8 inverse transform: even part from d0, d2, d4, d6, odd part from d1, d3, d5, d7 with
     * shift-based factors, row pass into the scratch then column pass added to the samples with (x
     * + 32) >> 6 rounding; coefficients are zeroed as read.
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
     * Implicit weights (weighted_bipred_idc 2) from POC distances: tb from list 0 to the current
     * picture, td from list 0 to list 1, dsf as in temporal direct, w1 = dsf >> 2 and w0 = 64 -
     * w1. Long-term refs, equal POCs or w1 outside -64..128 keep 32/32. E.g. POCs 0 and 8 with
     * current 2: tx 2048, dsf 64, w1 16, w0 48.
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
        if (w1 < -64 || w1 > 128) return;
        iw1 = w1;
        iw0 = 64 - w1;
    }

    /**
     * Fills list with short-term references ordered by before (insertion sort), then long-term
     * ones by ascending index; returns the total.
     */
    private int initB(Pic[] list, boolean field) {
        int n = 0;
        for (int i = 0; i < dpbN; i++) {
            Pic p = dpb[i];
            if (!p.ref || p.lt || p == cur) continue;
            int k = n;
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
     * B macroblock with mb_type mb: 0 direct, 1-3 one 16x16 partition using list 0, list 1 or
     * both, 4-21 two partitions, 22 B_8x8. Following the bitstream order it reads all list-0 then
     * list-1 reference indices, then all list-0 then list-1 mvds, then cbp and residual; motion
     * compensation runs after parsing and the residual is added on top.
     */
    private void interB(int mb) {
        mbKind[mbAddr] = (byte) (mb == 0 ? 5 : 3);
        curIntra = false;
        int px = mbx * 4;
        int py = mby * 4;
        clearMotion();
        pN = 0;
        boolean t8ok = true;
        if (mb == 0) {
            directPred();
            directBlocks(15);
            directRects(15);
            // A direct 16x16 macroblock may use the 8x8 transform only with direct_8x8_inference.
            t8ok = sps.direct8;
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
                        // Direct 8x8 blocks without inference and sub-partitions below 8x8 rule
                        // out the 8x8 transform.
                        if (!sps.direct8) t8ok = false;
                    } else if (SUBS[t] != 0) {
                        t8ok = false;
                    }
                }
                if (anyDirect != 0) {
                    directPred();
                    directBlocks(anyDirect);
                }
            } else if (mb > 3) {
                parts = 2;
                // Even types are 16x8, odd ones 8x16; e.g. mb 5 is 8x16 with both partitions on
                // list 0 (BU0[0] = BU1[0] = 1).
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
            // Reference indices are written through qR (refG or refG1 per setList) together with
            // the picture uid, before any vector is read, because CABAC ref contexts look at
            // neighbouring indices.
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
                    // With one active reference the index is 0 and not coded.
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
                // doneMask restarts per list, since the neighbours of each list become known
                // separately.
                doneMask = 0;
                for (int q = 0; q < parts; q++) {
                    int bx = prBx[q];
                    int by = prBy[q];
                    int pw = prW[q];
                    int ph = prH[q];
                    int allMask = 0;
                    for (int dy = 0; dy < ph; dy++) {
                        for (int dx = 0; dx < pw; dx++) {
                            allMask |= 1 << (((by + dy) << 2) + bx + dx);
                        }
                    }
                    // Direct sub-blocks already hold motion; marking them done lets later
                    // partitions use them as neighbours, and their rectangles are added once in
                    // the list-0 pass.
                    if (mb == 22 && subT[q] == 0) {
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
                                // Blocks not using this list keep ref -1 but are marked done, so
                                // neighbours see them as present with no reference.
                                for (int dy = 0; dy < sh; dy++) {
                                    for (int dx = 0; dx < sw; dx++) {
                                        doneMask |= 1 << (((by + oy + dy) << 2) + bx + ox + dx);
                                    }
                                }
                            }
                            if (l == 0) rect(bx + ox, by + oy, sw, sh);
                        }
                    } else {
                        // Shape for predMv: 0 median, 1/2 top/bottom half of 16x8, 3/4 left/right
                        // half of 8x16.
                        int col = parts == 1 ? 0 : ((mb & 1) == 0 ? q + 1 : q + 3);
                        if (uses) mvPart(px, py, bx, by, pw, ph, col);
                        else doneMask |= allMask;
                        // Rectangles are added once, during the list-0 pass; mvPart adds none in B
                        // slices.
                        if (l == 0) rect(bx, by, pw, ph);
                    }
                }
            }
        }
        setList(0);
        cbp = parseCbp();
        mbCbp[mbAddr] = cbp;
        curT8 = false;
        // The 8x8 transform flag is coded only with luma coefficients present.
        if ((cbp & 15) != 0 && pps.t8 && t8ok) curT8 = t8flag();
        mbT8[mbAddr] = curT8 ? (byte) 1 : (byte) 0;
        if (cbp != 0) {
            parseDqp();
            residual(false);
        } else {
            // Without coded residual there is no mb_qp_delta, so the CABAC delta context resets.
            lastDqp = 0;
        }
        mbQp[mbAddr] = (byte) qp;
        mcMbB();
        addLuma();
        addChroma();
    }

    /**
     * P macroblock with partition code mb (0 16x16, 1 16x8, 2 8x16, 3 8x8): sub-types first for
     * 8x8, then all reference indices, then all mvds, then cbp and residual; motion compensation
     * then residual addition follow.
     */
    private void interMb(int mb) {
        mbKind[mbAddr] = 3;
        curIntra = false;
        int px = mbx * 4;
        int py = mby * 4;
        int parts;
        doneMask = 0;
        boolean t8ok = true;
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
                    // CABAC P sub types: bin 1 gives 8x8 (0); 0,0 gives 8x4 (1); 0,1,1 gives 4x8
                    // (2); 0,1,0 gives 4x4 (3).
                    if (bin(21) != 0) t = 0;
                    else if (bin(22) == 0) t = 1;
                    else if (bin(23) != 0) t = 2;
                    else t = 3;
                }
                subT[q] = t;
                // Any sub-partition smaller than 8x8 rules out the 8x8 transform.
                if (t != 0) t8ok = false;
            }
        }
        {
            int ref = sNumRef;
            qNum = ref;
            // The P_8x8ref0 flag applies to this macroblock only.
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
        if ((cbp & 15) != 0 && pps.t8 && t8ok) curT8 = t8flag();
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

    private boolean intraB() {
        return availB && (!pps.constr || mbKind[mbAddr - mbW] <= 2);
    }

    private boolean intraC() {
        return availC && (!pps.constr || mbKind[mbAddr - mbW + 1] <= 2);
    }

    private boolean intraD() {
        return availD && (!pps.constr || mbKind[mbAddr - mbW - 1] <= 2);
    }

    /**
     * Intra macroblock of type mbType (0 NxN, 1-24 16x16, 25 PCM): clears its motion (both lists
     * in B slices), parses modes, chroma mode, cbp and residual, then reconstructs luma and chroma
     * in place.
     */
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
                // The transform size flag precedes the prediction modes because it decides between
                // 16 4x4 and four 8x8 modes.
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
                    lastDqp = 0;
                }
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
                // Intra 16x16 always carries mb_qp_delta and the DC block, even with a zero cbp.
                parseDqp();
                residual(true);
                mbQp[mbAddr] = (byte) qp;
                predI16();
                dcInj = true;
                addLuma();
                dcInj = false;
            }
            // Chroma prediction and residual come after luma for NxN and 16x16; PCM already wrote
            // raw chroma.
            reconChroma();
        }
    }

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
            type = bin((noFirstBin ? 6 : 3) + ctxOff) * 2 + withChroma + bin((noFirstBin ? 7 : 3) + ctxOff);
        }
        return type;
    }

    /**
     * Quarter-sample luma prediction of a blkW x blkH block at integer (srcX, srcY) with fraction
     * (fracX, fracY), written at dstOff with the luma stride. Half-sample planes are computed only
     * as needed: horizontal (NB), vertical (NH) and centre; quarter positions average two of them
     * or a half sample with an integer sample, e.g. code 1 averages each integer sample with the
     * horizontal half sample to its right.
     */
    private void lumaMc(byte[] src, int srcX, int srcY, int blkW, int blkH,
                        byte[] dst, int dstOff, int fracX, int fracY) {
        int dstStride = this.lStride;
        // Clamp the block origin to [-(blkW+3), W+1] so that a vector far outside the picture
        // addresses only a bounded margin. The filters then reach at most 2 samples before and 3
        // past that block.
        if (srcX < -(blkW + 3)) srcX = -(blkW + 3);
        else if (srcX > W + 1) srcX = W + 1;
        if (srcY < -(blkH + 3)) srcY = -(blkH + 3);
        else if (srcY > H + 1) srcY = H + 1;

        if (fastMc) {
            // Fractions of 2 or more round up to the next whole sample; the origin is then clamped
            // again.
            if (fracX >= 2) srcX++;
            if (fracY >= 2) srcY++;
            fracY = fracX = 0;
            if (srcX < -(blkW + 3)) srcX = -(blkW + 3);
            else if (srcX > W + 1) srcX = W + 1;
            if (srcY < -(blkH + 3)) srcY = -(blkH + 3);
            else if (srcY > H + 1) srcY = H + 1;
        }
        int srcOff = lOff + srcY * dstStride + srcX;
        // Quarter-sample position of the motion vector.
        int code = fracY * 4 + fracX;

        if (code == 0) {
            for (int row = 0; row < blkH; row++) {
                System.arraycopy(src, srcOff + row * dstStride,
                                 dst, dstOff + row * dstStride, blkW);
            }
            return;
        }

        int[] phb = this.mB;
        int[] phh = this.mH;
        int[] phj = this.mJ;

        if (NB[code]) {
            // Codes 13-15 read the horizontal half sample of the row below, so one extra row is
            // built.
            int rows = (fracY == 3) ? blkH + 1 : blkH;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < blkW; col++) {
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
            // Codes 7, 11 and 15 read the vertical half sample of the next column, so one extra
            // column is built.
            int cols = (fracX == 3) ? blkW + 1 : blkW;
            for (int row = 0; row < blkH; row++) {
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

        if (code == 6 || code == 9 || code == 10 || code == 11 || code == 14) {
            int[] tmp = this.mT;
            // The first pass keeps unrounded horizontal sums for rows -2..blkH+2. A 16-row block
            // needs 21 rows, which is the size of mT.
            for (int row = -2; row < blkH + 3; row++) {
                for (int col = 0; col < blkW; col++) {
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
            for (int row = 0; row < blkH; row++) {
                for (int col = 0; col < blkW; col++) {
                    int idx = (row + 2) * 16 + col;
                    // Vertical 6-tap filter over the stored horizontal sums; both passes carry a
                    // factor 32, so the result is rounded with 512 and shifted by 10.
                    int v = tmp[idx - 32]
                          - tmp[idx - 16] * 5
                          + tmp[idx]      * 20
                          + tmp[idx + 16] * 20
                          - tmp[idx + 32] * 5
                          + tmp[idx + 48] + 512;
                    phj[row * 16 + col] = clip(v >> 10);
                }
            }
            // Code 10 (both fractions 2) is the centre sample itself.
            if (code == 10) {
                for (int row = 0; row < blkH; row++) {
                    for (int col = 0; col < blkW; col++) {
                        dst[dstOff + row * dstStride + col] =
                                (byte) phj[row * 16 + col];
                    }
                }
                return;
            }
        }

        for (int row = 0; row < blkH; row++) {
            int rowOff = srcOff + row * dstStride;
            for (int col = 0; col < blkW; col++) {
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
                    // The remaining code, 11, averages the centre sample with the vertical half
                    // sample to its right.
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
     * Reference marking of a finished reference picture. IDR drops every other reference and
     * becomes short- or long-term per sLtFlag. Otherwise the memory management operations run in
     * order (1 unmark short-term, 2 unmark long-term, 3 short-term to long-term, 4 drop long-term
     * indices from a bound, 5 unmark all, 6 current to long-term), or the sliding window drops the
     * lowest-numbered short-term reference. The picture ends marked, short-term unless op 6
     * applied.
     */
    private void marking(Pic pic) {
        boolean ltUsed = false;
        if (curRef) {
            int i, r, s;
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
                        int arg = mmA[i];
                        for (r = 0; r < dpbN; r++) {
                            Pic p = dpb[r];
                            if (p.ref && !p.lt && p != pic) {
                                // E.g. log2Fn 4, current frame 2, frameNum 15 gives -1, which op 1
                                // with argument 2 targets since 2 - 3 = -1.
                                int n = p.frameNum > curFrameNum ? p.frameNum - (1 << logFn) : p.frameNum;
                                if (n == curFrameNum - (arg + 1)) {
                                    if (op == 1) {
                                        p.ref = false;
                                    } else {
                                        // Long-term index mmB is freed first, then the picture
                                        // takes it.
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
                        ltUsed = true;
                    }
                }
            } else {
                // Sliding window: drop the short-term reference with the lowest picture number.
                int refCount = 0;
                Pic oldest = null;
                int oldestKey = 0;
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
                // The window counts long-term references too and keeps at least one reference when
                // numRef is 0.
                if (refCount >= Math.max(1, sps.numRef) && oldest != null) {
                    oldest.ref = false;
                }
            }

            pic.ref = true;
            if (!ltUsed) pic.lt = false;
        }
    }

    /**
     * Per-macroblock reset before parsing: records the slice, derives availability of left (A),
     * top (B), top-right (C) and top-left (D) from mbSlice, copies slice deblocking parameters and
     * clears counts and flags. Intra modes default to 2 (DC), which NxN prediction then sees for
     * non-NxN neighbours.
     */
    private void mbSetup() {
        int mb = mbAddr;
        mbSlice[mb] = sliceNum;
        availA = mbx > 0 && mbSlice[mb - 1] == sliceNum;
        availB = mby > 0 && mbSlice[mb - mbW] == sliceNum;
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
            ipm[base] = 2; ipm[base + 1] = 2;
            ipm[base + 2] = 2; ipm[base + 3] = 2;
        }
        // nzX is written only by the CAVLC 8x8 path, so only CAVLC clears it.
        if (cav) {
            for (int r = 0; r < 4; r++) {
                int base = rowBase + r * w4;
                nzX[base] = 0; nzX[base + 1] = 0;
                nzX[base + 2] = 0; nzX[base + 3] = 0;
            }
        }
        int nzOff = mby * 2 * wc4 + mbx * 2;
        nzU[nzOff] = 0;
        nzU[nzOff + 1] = 0;
        nzU[nzOff + wc4] = 0;
        nzU[nzOff + wc4 + 1] = 0;
        nzV[nzOff] = 0;
        nzV[nzOff + 1] = 0;
        nzV[nzOff + wc4] = 0;
        nzV[nzOff + wc4 + 1] = 0;
    }

    /**
     * P motion compensation of each rectangle in pX..pH from its list-0 picture into cur:
     * quarter-sample luma, eighth-sample chroma, then explicit weights when enabled for that
     * reference. Rectangles whose index has no picture are left unpredicted.
     */
    private void mcMb() {
        int lumaStride = this.lStride;
        int chromaStride = this.cStride;

        for (int sub = 0; sub < pN; sub++) {
            int idx = (mby * 4 + pY[sub]) * w4 + mbx * 4 + pX[sub];
            byte rf = refG[idx];
            if (rf < 0 || rf >= refList.length || refList[rf] == null) continue;
            Pic ref = refList[rf];
            short mvx = mvX[idx];
            short mvy = mvY[idx];

            int blkX = mbx * 16 + pX[sub] * 4;
            int blkY = mby * 16 + pY[sub] * 4;
            int w = pW[sub] * 4;
            int h = pH[sub] * 4;

            lumaMc(ref.y, blkX + (mvx >> 2), blkY + (mvy >> 2),
                    w, h, cur.y, lOff + blkY * lumaStride + blkX,
                    mvx & 3, mvy & 3);
            if (wpOn && wpLf[rf]) {
                weigh(cur.y, lOff + blkY * lumaStride + blkX, lumaStride,
                        w, h, wpLw[rf], wpLo[rf], wpLuma);
            }

            // Chroma uses the same vector at half resolution: integer part mv >> 3, fraction mv &
            // 7, e.g. mvx -5 gives -1 and 3.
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
                weigh(cur.v, dstCOff, chromaStride, w >> 1, h >> 1,
                        wpCw[rf + 32], wpCo[rf + 32], wpChroma);
            }
        }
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
            // Bi-predicted blocks predict list 0 into cur and list 1 into the bY/bU/bV scratch at
            // offset 0 with the same strides, then combine in place.
            if (ref1 >= 0 && ref0 >= 0) {
                if (expB) {
                    mcOne(refList[ref0], mvX[blk], mvY[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                    mcOne(refL1[ref1], mvX1[blk], mvY1[blk], x, y, width, height, bY, bU, bV, 0, 0);
                    // List-1 weights sit at 32 + index, Cr chroma weights 64 further.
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
                // Single-list blocks predict straight into cur and are weighted only under
                // explicit weighting.
                int list = ref1 < 0 ? 0 : 1;
                int wIdx = list * 32 + (ref1 < 0 ? ref0 : ref1);
                if (list == 0) {
                    mcOne(refList[ref0], mvX[blk], mvY[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                } else {
                    mcOne(refL1[ref1], mvX1[blk], mvY1[blk], x, y, width, height, cur.y, cur.u, cur.v, lDst, cDst);
                }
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
        lumaMc(pic.y, x + (mvx >> 2), y + (mvy >> 2), width, height, dstY, lDst, mvx & 3, mvy & 3);
        int cx = (x >> 1) + (mvx >> 3);
        int cy = (y >> 1) + (mvy >> 3);
        chromaMc(pic.u, cx, cy, width >> 1, height >> 1, dstU, cDst, mvx & 7, mvy & 7);
        chromaMc(pic.v, cx, cy, width >> 1, height >> 1, dstV, cDst, mvx & 7, mvy & 7);
    }

    /**
     * Median of three by clamping c into [min(a, b), max(a, b)]; e.g. med(1, 5, 9) = 5.
     */
    private static int med(int a, int b, int c) {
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
        // So -1 (unavailable) loses to any index: minPos(-1, 2) = 2, minPos(-1, -1) = -1.
        if (a >= 0 && b >= 0) {
            return a < b ? a : b;
        }
        return a > b ? a : b;
    }

    /**
     * more_rbsp_data: true while the reader is before the RBSP stop bit, the last 1 bit before
     * trailing zero bytes; e.g. last nonzero byte 0x80 at index i puts the stop bit at i * 8.
     */
    private boolean more() {
        int i = hEnd - 1;
        while (i >= 0 && hb[i] == 0) {
            i--;
        }
        return i >= 0 && hp < i * 8 + 7 - Integer.numberOfTrailingZeros(hb[i] & 0xFF);
    }

    /**
     * True when a component differs by 4 or more quarter samples, i.e. at least one whole sample.
     */
    private static boolean mvFar(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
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
        // The CABAC mvd context uses the sum of the left and top neighbours' stored mvd
        // magnitudes.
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
        // The predictor is formed after the difference is read and added to it.
        predMv(x, y, bw, ref, shape);
        int pmx = this.pmx;
        int pmy = this.pmy;
        int absX = mvdX < 0 ? -mvdX : mvdX;
        int absY = mvdY < 0 ? -mvdY : mvdY;
        // Stored magnitudes are capped at 70; context selection only separates sums below 3, up to
        // 32 and above, so the cap leaves it unchanged.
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
                doneMask |= 1 << (((by + row) << 2) + bx + col);
            }
        }
        // P partitions add their rectangle here; interB adds B rectangles itself.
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
            // Both neighbours present give the rounded mean, e.g. 3 and 6 give 5.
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
        nalRef = header >> 5 & 3;
        // Only SPS (7), PPS (8) and slice NAL units (1 and 5) are processed; all other types are
        // ignored.
        if (nalType != 7 && nalType != 8 && nalType != 5 && nalType != 1) {
            return;
        }
        int len = end - off - 1;
        // The 16 extra bytes leave room for the zero tail written below.
        if (hb.length < len + 16) {
            hb = new byte[len + 16];
        }
        int out = 0;
        int zeros = 0;
        for (int i = off + 1; i < end; i++) {
            int b = data[i];
            // A 0x03 after two zeros is dropped and the zero count restarts, so 00 00 03 00 yields
            // 00 00 00.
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
        // The whole current macroblock counts here, unlike fetch, which also checks doneMask.
        if (mx == mbx && my == mby) {
            return true;
        }
        return mbSlice[mx + my * mbW] == sliceNum;
    }

    /**
     * Reuses a picture that is neither referenced nor current, or allocates a new one.
     */
    private Pic newPic() {
        Pic pic = null;
        for (int i = 0; i < dpbN; i++) {
            // A picture is reusable once unmarked, unless it is the picture being decoded.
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
                Pic[] grown = new Pic[dpbN * 2];
                System.arraycopy(dpb, 0, grown, 0, dpbN);
                dpb = grown;
            }
            dpb[dpbN++] = pic;
        }
        // A fresh uid even on reuse, so uids saved earlier no longer match this picture.
        pic.uid = ++uidGen;
        pic.ref = false;
        pic.lt = false;
        return pic;
    }

    /**
     * CABAC cbp: each luma 8x8 bit uses the left and top 8x8 bits (from this macroblock's bits
     * already read, else the neighbour's cbp, 1 when unavailable) in context 73 + !left + 2 *
     * !top; then one bin for any chroma and one more for AC. CAVLC maps the ue code through CBI or
     * CBP.
     */
    private int parseCbp() {
        if (!cav) {
            int cbp = 0;
            for (int b8 = 0; b8 < 4; b8++) {
                int left = (b8 & 1) != 0 ? cbp >> b8 - 1 & 1
                        : availA ? mbCbp[mbAddr - 1] >> b8 + 1 & 1 : 1;
                int top = b8 >= 2 ? cbp >> b8 - 2 & 1
                        : availB ? mbCbp[mbAddr - mbW] >> b8 + 2 & 1 : 1;
                cbp |= bin((top ^ 1) * 2 + (left ^ 1) + 73) << b8;
            }
            // Chroma contexts count neighbours with any chroma (first bin) or with chroma AC
            // (second bin).
            int ctxA = availA && mbCbp[mbAddr - 1] >> 4 != 0 ? 1 : 0;
            int ctxB = availB && mbCbp[mbAddr - mbW] >> 4 != 0 ? 1 : 0;
            if (bin(77 + ctxA + ctxB * 2) != 0) {
                int acA = availA && mbCbp[mbAddr - 1] >> 4 == 2 ? 1 : 0;
                int acB = availB && mbCbp[mbAddr - mbW] >> 4 == 2 ? 1 : 0;
                cbp |= (bin(81 + acA + acB * 2) + 1) << 4;
            }
            return cbp;
        }
        int code = ue();
        if (code > 47) {
            throw new IllegalStateException("e29");
        }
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
            // Context counts available non-PCM intra neighbours with a nonzero chroma mode; the
            // value is truncated unary up to 3.
            int ctx = (availA && mbKind[mbAddr - 1] <= 1 && mbChroma[mbAddr - 1] != 0 ? 1 : 0)
                    + (availB && mbKind[mbAddr - mbW] <= 1 && mbChroma[mbAddr - mbW] != 0 ? 1 : 0);
            if (bin(64 + ctx) != 0) {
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

    /**
     * Reads mb_qp_delta and applies it with wrap into 0..51, e.g. qp 50 with delta 3 becomes 1.
     * CABAC codes it in unary, k bins mapping to 1, -1, 2, -2, ..., with the first context chosen
     * by whether the previous delta was nonzero.
     */
    private void parseDqp() {
        if (cav) {
            lastDqp = se();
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
                dqp = (k & 1) != 0 ? k + 1 >> 1 : -(k >> 1);
            }
            lastDqp = dqp;
            qp = (qp + dqp + 52) % 52;
        }
    }

    /**
     * CABAC motion vector difference: unary prefix, Exp-Golomb (k = 3) suffix and sign.
     */
    private int parseMvd(int ctxBase, int sum) {
        int mvd = 0;
        // First-bin context from the neighbours' mvd sum: below 3, up to 32, above 32.
        if (bin(ctxBase + (sum < 3 ? 0 : sum > 32 ? 2 : 1)) != 0) {
            int ctx = ctxBase + 3;
            // Prefix bins 1 to 4 use contexts base+3 to base+6; later bins stay on base+6, up to 9
            // bins.
            for (mvd = 1; mvd < 9 && bin(ctx) != 0; mvd++) {
                if (mvd < 4) {
                    ctx++;
                }
            }
            // After 9 prefix ones an Exp-Golomb k = 3 suffix follows in bypass, e.g. bits 0 then
            // 101 give 9 + 5 = 14.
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
            // Outside neighbours count only when usable for intra; a missing one makes the
            // predicted mode 2 (DC).
            int left = bx > 0 || leftIntra ? ipm[idx - 1] : -1;
            int top = by > 0 || topIntra ? ipm[idx - w4] : -1;
            int mode;
            if (left >= 0 && top >= 0) {
                mode = left < top ? left : top;
            } else {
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
                // The remaining mode skips the predicted one: predicted 3 with rem 3 gives 4, rem
                // 1 gives 1.
                mode = rem < mode ? rem : rem + 1;
            }
            ipm[idx] = (byte) mode;
            // An 8x8 mode is copied into all four 4x4 entries so 4x4 neighbours find it.
            if (is8x8) {
                ipm[idx + 1] = (byte) mode;
                ipm[w4 + idx] = (byte) mode;
                ipm[idx + w4 + 1] = (byte) mode;
            }
        }
    }

    /**
     * Reads a PPS into ppsT. Slice groups and extension scaling matrices are rejected, pic_init_qs
     * is read and discarded, and the transform extension is read only when more RBSP data follows;
     * otherwise the Cr offset equals the Cb offset.
     */
    private void parsePps() {
        Pps pps = new Pps();
        pps.id = ue();
        pps.sps = ue();
        pps.cabac = u(1) == 1;
        pps.bottomPoc = u(1) == 1;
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
        pps.cqp1 = pps.cqp0;
        if (more()) {
            pps.t8 = u(1) == 1;
            if (u(1) == 1) {
                throw new IllegalStateException("e5");
            }
            pps.cqp1 = se();
        }
        // Indexed by the low byte of the id.
        ppsT[pps.id & 0xFF] = pps;
    }

    /**
     * Reads a reference index: CAVLC te(v) is one inverted bit with two active references and ue
     * otherwise; CABAC is unary, its first context counting left and top neighbours with an index
     * above 0.
     */
    private int parseRef(int x, int y) {
        if (cav) {
            int ref;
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

    /**
     * Reads the SPS fields used here. High profiles must signal 4:2:0, and their scaling lists are
     * only parsed through; POC type 1 fields are read past, frame_mbs_only must be set, and crop
     * offsets are doubled into luma samples.
     */
    private void parseSps() {
        int profile = u(8);
        u(8);
        u(8);

        Sps s = new Sps();
        s.id = ue();
        // High profiles carry chroma format, bit depths and scaling lists
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244
            || profile == 44 || profile == 83 || profile == 86 || profile == 118
            || profile == 128) {
            int chromaIdc = ue();
            if (chromaIdc != 1) throw new IllegalStateException("e2");
            ue();
            ue();
            u(1);
            if (u(1) == 1) {
                for (int i = 0; i < 8; i++) {
                    // Lists 0-5 have 16 entries and lists 6-7 have 64.
                    if (u(1) == 1) skipScaling(i < 6 ? 16 : 64);
                }
            }
        }
        s.log2Fn = ue() + 4;
        s.pocType = ue();
        if (s.pocType == 0) {
            s.log2Poc = ue() + 4;
        } else if (s.pocType == 1) {
            u(1);
            se();
            se();
            int cnt = ue();
            for (int i = 0; i < cnt; i++) se();
        }
        s.numRef = ue();
        u(1);
        s.mbW = ue() + 1;
        s.mbH = ue() + 1;
        s.frameMbsOnly = u(1) == 1;
        if (!s.frameMbsOnly) throw new IllegalStateException("e3");
        s.direct8 = u(1) == 1;
        if (u(1) == 1) {
            s.cropL = ue() << 1;
            s.cropR = ue() << 1;
            s.cropT = ue() << 1;
            s.cropB = ue() << 1;
        }
        spsT[s.id & 31] = s;
    }

    /**
     * I_PCM: 384 raw bytes (256 luma, 64 Cb, 64 Cr) from the next byte boundary; CAVLC continues
     * after them, while CABAC restarts its decoder there. Counts are set as fully coded (16 for
     * the CAVLC nC, 1 for CABAC flags) and cbp and DC flags all set, as neighbour contexts expect
     * of PCM.
     */
    private void pcmMb() {
        mbKind[mbAddr] = 2;
        byte[] data;
        int pos;
        // Raw samples start at the next byte boundary of the bitstream
        if (cav) {
            pos = (hp + 7) >> 3;
            data = hb;
            if (pos + 384 > hEnd) throw new IllegalStateException("e31");
        } else {
            // The boundary is derived from the bytes the arithmetic decoder has loaded and its bit
            // counter cBits.
            pos = cStart + (((cp - cStart) * 8 + cBits + 1 + 7) >> 3);
            data = cd;
            if (pos < 0 || pos + 384 > cd.length) throw new IllegalStateException("e31");
        }
        byte[] Y = cur.y;
        byte[] U = cur.u;
        byte[] V = cur.v;
        int base16 = lOff + mby * 16 * lStride + mbx * 16;
        for (int j = 0; j < 16; j++) {
            System.arraycopy(data, pos, Y, base16 + j * lStride, 16);
            pos += 16;
        }
        int baseC = cOff + mby * 8 * cStride + mbx * 8;
        for (int j = 0; j < 8; j++) {
            System.arraycopy(data, pos, U, baseC + j * cStride, 8);
            pos += 8;
        }
        for (int j = 0; j < 8; j++) {
            System.arraycopy(data, pos, V, baseC + j * cStride, 8);
            pos += 8;
        }
        if (cav) hp = pos * 8;
        else cabacStart(pos);

        // 47 is luma pattern 15 with chroma pattern 2.
        cbp = 47;
        mbCbp[mbAddr] = 47;
        mbDc[mbAddr] = 7;
        // Deblocking uses QP 0 for a PCM macroblock; the running qp is kept for the next
        // macroblock.
        mbQp[mbAddr] = 0;
        lastDqp = 0;
        int w4 = this.w4;
        int yb = mby * 4 * w4 + mbx * 4;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                nzY[yb + r * w4 + c] = (byte) (cav ? 16 : 1);
            }
        }
        int c4 = wc4;
        int cb = mby * 2 * c4 + mbx * 2;
        for (int r = 0; r < 2; r++) {
            nzU[cb + r * c4] = (byte) (cav ? 16 : 1);
            nzU[cb + 1 + r * c4] = (byte) (cav ? 16 : 1);
            nzV[cb + r * c4] = (byte) (cav ? 16 : 1);
            nzV[cb + 1 + r * c4] = (byte) (cav ? 16 : 1);
        }
    }

    private int picNumOf(Pic p) {
        // Frame numbers above the current one belong to the previous wrap and become negative,
        // e.g. log2Fn 4, current 3, frameNum 14 gives -2.
        return p.frameNum > curFrameNum ? p.frameNum - (1 << sps.log2Fn) : p.frameNum;
    }

    private void pocOf() {
        if (sps.pocType != 0) {
            curPoc = 0;
            sPocMsb = 0;
            return;
        }
        if (sIdr) {
            prevPocMsb = 0;
            prevPocLsb = 0;
        }
        int maxL = 1 << sps.log2Poc;
        int msb = prevPocMsb;
        // The msb steps by maxL when the lsb jumps by at least half the range from the previous
        // reference; e.g. maxL 256, previous lsb 250, current 4: 246 >= 128, so msb 256 and POC
        // 260.
        if (sPocLsb < prevPocLsb && prevPocLsb - sPocLsb >= maxL / 2) msb += maxL;
        else if (sPocLsb > prevPocLsb && sPocLsb - prevPocLsb > maxL / 2) msb -= maxL;
        sPocMsb = msb;
        int top = msb + sPocLsb;
        // The frame POC is the smaller of top and bottom, so only a negative bottom delta changes
        // it; POC types other than 0 give 0.
        curPoc = sPocBot < 0 ? top + sPocBot : top;
    }

    /**
     * Intra chroma prediction of one 8x8 block with mode cpm; a and b say whether left and top may
     * be used.
     */
    private void predChroma(byte[] p, int off, int stride, boolean a, boolean b) {
        switch (cpm) {
            case 0: {
                for (int blk = 0; blk < 4; blk++) {
                    int bx = (blk & 1) * 4;
                    int by = (blk >> 1) * 4;
                    int s4 = 0;
                    int s1 = 0;
                    if (b) {
                        for (int i = 0; i < 4; i++) s4 += p[off - stride + bx + i] & 255;
                    }
                    if (a) {
                        for (int i = 0; i < 4; i++) s1 += p[off + (by + i) * stride - 1] & 255;
                    }
                    int v;
                    // DC per 4x4 quarter: quarters 0 and 3 average both edges when both exist,
                    // quarter 1 prefers the top edge and quarter 2 the left; e.g. a top sum of 400
                    // gives (400 + 2) >> 2 = 100.
                    if ((blk == 0 || blk == 3) && a && b) v = (s1 + s4 + 4) >> 3;
                    else if (blk == 1 && b) v = (s4 + 2) >> 2;
                    else if (blk == 1 && a) v = (s1 + 2) >> 2;
                    else if (blk == 2 && a) v = (s1 + 2) >> 2;
                    else if (blk == 2 && b) v = (s4 + 2) >> 2;
                    else if (a) v = (s1 + 2) >> 2;
                    else if (b) v = (s4 + 2) >> 2;
                    else v = 128;
                    byte dc = (byte) v;
                    for (int i = 0; i < 4; i++) {
                        for (int k = 0; k < 4; k++) {
                            p[off + (by + i) * stride + bx + k] = dc;
                        }
                    }
                }
                break;
            }
            case 1: {
                for (int y = 0; y < 8; y++) {
                    byte v = p[off + y * stride - 1];
                    for (int x = 0; x < 8; x++) p[off + y * stride + x] = v;
                }
                break;
            }
            case 2: {
                for (int y = 0; y < 8; y++) {
                    System.arraycopy(p, off - stride, p, off + y * stride, 8);
                }
                break;
            }
            default: {
                int h = 0;
                int v = 0;
                for (int i = 0; i < 4; i++) {
                    // Plane gradients weight sample differences around the centre of the top row
                    // and left column by distance 1..4.
                    h += (i + 1) * ((p[off - stride + 4 + i] & 255) - (p[off - stride + 2 - i] & 255));
                    v += (i + 1) * ((p[off + (4 + i) * stride - 1] & 255) - (p[off + (2 - i) * stride - 1] & 255));
                }
                // The plane base adds the bottom sample of the left column and the last sample of
                // the top row.
                int tl = p[off + 7 * stride - 1];
                int tr = p[off - stride + 7];
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        p[off + y * stride + x] = (byte) clip(((x - 3) * ((h * 34 + 32) >> 6) + ((tl & 255) + (tr & 255)) * 16 + (y - 3) * ((v * 34 + 32) >> 6) + 16) >> 5);
                    }
                }
                break;
            }
        }
    }

    /**
     * Intra 16x16 luma prediction: 0 vertical, 1 horizontal, 2 DC over the usable edges (128 when
     * none), 3 plane with slopes (5 * H + 32) >> 6.
     */
    private void predI16() {
        byte[] p = cur.y;
        int stride = lStride;
        int off = lOff + mby * 16 * stride + mbx * 16;
        boolean a = intraA();
        boolean b = intraB();
        switch (i16mode) {
            case 0:
                for (int i = 0; i < 16; i++) {
                    System.arraycopy(p, off - stride, p, off + i * stride, 16);
                }
                break;
            case 1:
                for (int i = 0; i < 16; i++) {
                    byte val = p[off + i * stride - 1];
                    for (int k = 0; k < 16; k++) p[off + i * stride + k] = val;
                }
                break;
            case 2: {
                int v;
                if (a && b) {
                    int s = 0;
                    for (int i = 0; i < 16; i++) s += p[off - stride + i] & 255;
                    for (int i = 0; i < 16; i++) s += p[off + i * stride - 1] & 255;
                    v = (s + 16) >> 5;
                } else if (a) {
                    int s = 0;
                    for (int i = 0; i < 16; i++) s += p[off + i * stride - 1] & 255;
                    v = (s + 8) >> 4;
                } else if (b) {
                    int s = 0;
                    for (int i = 0; i < 16; i++) s += p[off - stride + i] & 255;
                    v = (s + 8) >> 4;
                } else {
                    v = 128;
                }
                byte dc = (byte) v;
                for (int i = 0; i < 16; i++) {
                    for (int k = 0; k < 16; k++) p[off + i * stride + k] = dc;
                }
                break;
            }
            default: {
                int h = 0;
                int v = 0;
                for (int i = 0; i < 8; i++) {
                    h += (i + 1) * ((p[off - stride + 8 + i] & 255) - (p[off - stride + 6 - i] & 255));
                    v += (i + 1) * ((p[off + (8 + i) * stride - 1] & 255) - (p[off + (6 - i) * stride - 1] & 255));
                }
                int tl = p[off + 15 * stride - 1];
                int tr = p[off - stride + 15];
                for (int j = 0; j < 16; j++) {
                    for (int i = 0; i < 16; i++) {
                        int val = 16 * ((tl & 255) + (tr & 255)) + 16 + (i - 7) * ((h * 5 + 32) >> 6) + (j - 7) * ((v * 5 + 32) >> 6);
                        p[off + j * stride + i] = (byte) clip(val >> 5);
                    }
                }
                break;
            }
        }
    }

    /**
     * Motion vector predictor for a partition at 4x4 position (p, q) of width size and reference
     * p2, from left A, top B and top-right C (top-left when C is missing). Shapes 1-4 take B, A, A
     * or C directly when its reference matches. Otherwise only A available gives A, exactly one
     * matching reference gives that neighbour, else the component-wise median, e.g. (4,0), (8,-2),
     * (2,6) give (4,0).
     */
    private void predMv(int p, int q, int size, int p2, int mode) {
        int lRef = -1;
        int lx = 0;
        int ly = 0;
        int tRef = -1;
        int tx = 0;
        int ty = 0;
        int rRef = -1;
        int rx = 0;
        int ry = 0;
        boolean hasL = fetch(p - 1, q);
        if (hasL) {
            lRef = nbRef;
            lx = nbX;
            ly = nbY;
        }
        boolean hasT = fetch(p, q - 1);
        if (hasT) {
            tRef = nbRef;
            tx = nbX;
            ty = nbY;
        }
        // Top-right neighbour, falling back to top-left when unavailable
        boolean hasR = fetch(p + size, q - 1);
        if (!hasR) hasR = fetch(p - 1, q - 1);
        if (hasR) {
            rRef = nbRef;
            rx = nbX;
            ry = nbY;
        }
        if (mode == 1 && tRef == p2) {
            pmx = tx;
            pmy = ty;
        } else if (mode == 2 && lRef == p2) {
            pmx = lx;
            pmy = ly;
        } else if (mode == 3 && lRef == p2) {
            pmx = lx;
            pmy = ly;
        } else if (mode == 4 && rRef == p2) {
            pmx = rx;
            pmy = ry;
        } else {
            if (!hasT && !hasR && hasL) {
                pmx = lx;
                pmy = ly;
            } else {
                int cnt = (lRef == p2 ? 1 : 0) + (tRef == p2 ? 1 : 0) + (rRef == p2 ? 1 : 0);
                if (cnt == 1) {
                    if (lRef == p2) {
                        pmx = lx;
                        pmy = ly;
                    } else if (tRef == p2) {
                        pmx = tx;
                        pmy = ty;
                    } else {
                        pmx = rx;
                        pmy = ry;
                    }
                } else {
                    pmx = med(lx, tx, rx);
                    pmy = med(ly, ty, ry);
                }
            }
        }
    }

    /**
     * Intra 4x4 or 8x8 prediction from s laid out as in gather: 0 vertical, 1 horizontal, 2 DC, 3
     * diagonal down-left, 4 diagonal down-right, 5 vertical-right, 6 horizontal-down, 7
     * vertical-left, 8 horizontal-up. In mode 4 the diagonal x = y filters left row 0, top-left
     * and top column 0.
     */
    private void predNxN(int mode, int size, int[] s, boolean pa, boolean pb, byte[] p, int off, int stride) {
        switch (mode) {
            case 0:
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        p[off + y * stride + x] = (byte) s[size + 1 + x];
                    }
                }
                break;
            case 1:
                for (int y = 0; y < size; y++) {
                    byte v = (byte) s[size - 1 - y];
                    for (int x = 0; x < size; x++) p[off + y * stride + x] = v;
                }
                break;
            case 2: {
                int v;
                int shift = size == 4 ? 2 : 3;
                if (pb && pa) {
                    int sum = 0;
                    for (int i = 0; i < size; i++) sum += s[size + 1 + i];
                    for (int i = 0; i < size; i++) sum += s[size - 1 - i];
                    v = (sum + size) >> (shift + 1);
                } else if (pb) {
                    int sum = 0;
                    for (int i = 0; i < size; i++) sum += s[size + 1 + i];
                    v = (sum + (size >> 1)) >> shift;
                } else if (pa) {
                    int sum = 0;
                    for (int i = 0; i < size; i++) sum += s[size - 1 - i];
                    v = (sum + (size >> 1)) >> shift;
                } else {
                    v = 128;
                }
                byte dc = (byte) v;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) p[off + y * stride + x] = dc;
                }
                break;
            }
            default:
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int v;
                        switch (mode) {
                            case 3:
                                if (x == size - 1 && y == size - 1) {
                                    v = (s[2 * size + size - 1] + 3 * s[2 * size + size] + 2) >> 2;
                                } else {
                                    int idx = size + 1 + x + y;
                                    v = (s[idx] + 2 * s[idx + 1] + s[idx + 2] + 2) >> 2;
                                }
                                break;
                            case 4: {
                                int idx = size + x - y;
                                v = (s[idx - 1] + 2 * s[idx] + s[idx + 1] + 2) >> 2;
                                break;
                            }
                            case 5: {
                                int z = 2 * x - y;
                                if (z >= 0) {
                                    int k = x - (y >> 1);
                                    if ((z & 1) == 0) v = (s[size + k] + s[size + k + 1] + 1) >> 1;
                                    else v = (s[size + k - 1] + 2 * s[size + k] + s[size + k + 1] + 2) >> 2;
                                } else if (z == -1) {
                                    v = (s[size - 1] + 2 * s[size] + s[size + 1] + 2) >> 2;
                                } else {
                                    int k = size - y + 2 * x;
                                    v = (s[k] + 2 * s[k + 1] + s[k + 2] + 2) >> 2;
                                }
                                break;
                            }
                            case 6: {
                                int z = 2 * y - x;
                                if (z >= 0) {
                                    int k = y - (x >> 1);
                                    if ((z & 1) == 0) v = (s[size - k] + s[size - 1 - k] + 1) >> 1;
                                    else v = (s[size - k + 1] + 2 * s[size - k] + s[size - 1 - k] + 2) >> 2;
                                } else if (z == -1) {
                                    v = (s[size - 1] + 2 * s[size] + s[size + 1] + 2) >> 2;
                                } else {
                                    int k = size + x - 2 * y;
                                    v = (s[k] + 2 * s[k - 1] + s[k - 2] + 2) >> 2;
                                }
                                break;
                            }
                            case 7: {
                                int k = (y >> 1) + x;
                                if ((y & 1) == 0) v = (s[size + 1 + k] + s[size + 2 + k] + 1) >> 1;
                                else v = (s[size + 1 + k] + 2 * s[size + 2 + k] + s[size + 3 + k] + 2) >> 2;
                                break;
                            }
                            default: {
                                int z = 2 * y + x;
                                int k = (x >> 1) + y;
                                if (z > 2 * size - 3) {
                                    // Positions past the end of the left column repeat the
                                    // bottom-left sample.
                                    v = s[0];
                                } else if (z == 2 * size - 3) {
                                    v = (s[size - size + 1] + 3 * s[size - size] + 2) >> 2;
                                } else if ((z & 1) == 0) {
                                    v = (s[size - 1 - k] + s[size - 2 - k] + 1) >> 1;
                                } else {
                                    v = (s[size - 1 - k] + 2 * s[size - 2 - k] + s[size - 3 - k] + 2) >> 2;
                                }
                                break;
                            }
                        }
                        p[off + y * stride + x] = (byte) v;
                    }
                }
                break;
        }
    }

	/**
	 * P-slice pred_weight_table: both log2 denominators, then per active reference an optional
	 * luma weight and offset and optional Cb and Cr pairs; entries whose flag is 0 keep old
	 * values, which mcMb does not read without the flag.
	 */
	private void predWeight() {
		wpLuma = ue();
		wpChroma = ue();
		for (int r = 0; r < sNumRef; r++) {
			wpLf[r] = u(1) == 1;
			if (wpLf[r]) {
				wpLw[r] = se();
				wpLo[r] = se();
			}
			wpCf[r] = u(1) == 1;
			if (wpCf[r]) {
				for (int pl = 0; pl < 2; pl++) {
					wpCw[pl * 32 + r] = se();
					wpCo[pl * 32 + r] = se();
				}
			}
		}
	}

	/**
	 * B-slice table for both lists; absent entries default to weight 1 << denominator and offset
	 * 0, because avgW always combines both lists' weights.
	 */
	private void predWeightB() {
		wpLuma = ue();
		wpChroma = ue();
		for (int list = 0; list < 2; list++) {
			int count = list == 0 ? sNumRef : sNumRef1;
			for (int r = 0; r < count; r++) {
				int idx = list * 32 + r;
				ewLf[idx] = u(1) == 1;
				ewLw[idx] = 1 << wpLuma;
				ewLo[idx] = 0;
				if (ewLf[idx]) {
					ewLw[idx] = se();
					ewLo[idx] = se();
				}
				ewCf[idx] = u(1) == 1;
				for (int pl = 0; pl < 2; pl++) {
					ewCw[pl * 64 + idx] = 1 << wpChroma;
					ewCo[pl * 64 + idx] = 0;
				}
				if (ewCf[idx]) {
					for (int pl = 0; pl < 2; pl++) {
						ewCw[pl * 64 + idx] = se();
						ewCo[pl * 64 + idx] = se();
					}
				}
			}
		}
	}

	/**
	 * Predicts both chroma planes with the parsed mode, then adds the chroma residual.
	 */
	private void reconChroma() {
		boolean lA = intraA(), lB = intraB();
		int coff = cOff + mby * 8 * cStride + (mbx * 8);
		predChroma(cur.u, coff, cStride, lA, lB);
		predChroma(cur.v, coff, cStride, lA, lB);
		addChroma();
	}

	/**
	 * Intra NxN luma: each 8x8 or 4x4 block in decoding order gathers its neighbours (smoothed for
	 * 8x8), is predicted and gets its residual at once, so later blocks predict from reconstructed
	 * samples.
	 */
	private void reconNxN() {
		byte[] plane = cur.y;
		int stride = this.lStride;
		boolean lA = intraA(), lB = intraB();
		boolean lC = intraC(), lD = intraD();
		int off = lOff + mby * 16 * stride + (mbx * 16);
		int bx0 = mbx * 4, by0 = mby * 4;
		if (curT8) {
			for (int n8 = 0; n8 < 4; n8++) {
				int l8x = (n8 & 1) * 8;
				int l8y = (n8 >> 1) * 8;
				boolean a = l8x > 0 || lA;
				boolean b = l8y > 0 || lB;
				// Top-left: block 3 always has it, block 0 needs D, block 1 the top macroblock and
				// block 2 the left one.
				boolean d2 = n8 == 3 ? true : (n8 == 0 ? lD : n8 == 1 ? lB : lA);
				// Top-right: block 0 uses the top macroblock, block 1 the top-right one, block 2
				// the already decoded block 1, block 3 none.
				boolean c2 = n8 == 0 ? lB : n8 == 1 ? lC : n8 == 2;
				int off8 = off + l8y * stride + l8x;
				int mode = ipm[(by0 + (n8 >> 1) * 2) * w4 + bx0 + (n8 & 1) * 2];
				gather(plane, off8, stride, 8, a, b, d2, c2);
				filter8(a, b, d2);
				predNxN(mode, 8, edgeF, a, b, plane, off8, stride);
				if (cbp != 0 && bcnt[n8 * 4] > 0) {
					idct8(n8 * 64, plane, off8, stride);
				}
			}
			return;
		}
		for (int n = 0; n < 16; n++) {
			int lx = BX[n], ly = BY[n];
			boolean a = lx > 0 || lA;
			boolean b = ly > 0 || lB;
			// Top-left inside the macroblock exists except on the left or top edge, where A, B or
			// D decide.
			boolean d2 = lx > 0 ? (ly > 0 || lB) : (ly > 0 ? lA : lD);
			boolean c2;
			if (ly == 0)
				c2 = lx < 3 ? lB : lC;
			else
				c2 = lx < 3 && BLK_AT[(ly - 1) * 4 + lx + 1] < n;
			int off4 = off + ly * 4 * stride + lx * 4;
			int mode = ipm[(by0 + ly) * w4 + bx0 + lx];
			gather(plane, off4, stride, 4, a, b, d2, c2);
			predNxN(mode, 4, edge, a, b, plane, off4, stride);
			if (cbp != 0 && bcnt[n] > 0) {
				idct4(n * 16, plane, off4, stride, bcnt[n] == 1 && coef[n * 16] != 0);
			}
		}
	}

	/**
	 * Appends one prediction rectangle in 4x4 units.
	 */
	private void rect(int x, int y, int w, int h) {
		pX[pN] = x;
		pY[pN] = y;
		pW[pN] = w;
		pH[pN] = h;
		pN++;
	}

	/**
	 * CABAC ref_idx context condition: the neighbour has an index above 0 and, in B slices, is not
	 * direct-predicted.
	 */
	private boolean refGt0(int xn, int yn) {
		if (!nbAvail(xn, yn)) {
			return false;
		}
		int n4 = w4 * yn + xn;
		return qR[n4] > 0 && (sType != 1 || dirG[n4] == 0);
	}

	/**
	 * Parses and dequantises the residual of the current macroblock: intra 16x16 DC then dcY, luma
	 * per coded 8x8 (one 8x8 block or four 4x4), chroma DC of both planes with a 2x2 Hadamard,
	 * then chroma AC when the pattern is 2. Coefficients go to coef and cc, counts to bcnt, ccnt
	 * and the nz grids.
	 */
	private void residual(boolean i16) {
		// Chroma QPs come from the QP that includes this macroblock's delta.
		setChromaQp();
		int cbp = this.cbp & 15;
		int cbpC = this.cbp >> 4;
		int q = qp;

		// ---- luma DC block (Intra16x16) ----
		if (i16) {
			dcLevReset();
			int ndc = 0;
			boolean dcCoded;
			if (cav) {
				ndc = cavRead(nCY(0, 0), 16, 0);
				dcCoded = ndc > 0;
			} else {
				dcCoded = bin(CBFB[0] + cbfDc(1)) != 0;
				if (dcCoded) {
					mbDc[mbAddr] |= 1;
					ndc = coefs(0, 16);
				}
			}
			if (dcCoded) {
				for (int p = 0; p < ndc; p++) {
					dcLev[ZZ4[cpos[p]]] = clev[p];
				}
				dcY();
			} else {
				dcY0 = false;
			}
		}
		int bx0 = mbx * 4, by0 = mby * 4;

		// ---- luma 4x4 blocks grouped by 8x8 ----
		for (int blk8 = 0; blk8 < 4; blk8++) {
			if (((cbp & 15) >> blk8 & 1) == 0) {
				continue;
			}
			if (curT8) {
				int n16;
				// CAVLC 8x8 is four interleaved 4x4 reads: position p of sub-block k becomes 8x8
				// scan position 4p + k, e.g. sub-block 2, position 3 gives 14.
				if (cav) {
					n16 = 0;
					for (int k = 0; k < 4; k++) {
						int n = blk8 * 4 + k;
						int got = cavRead(nCY(BX[n], BY[n]), 16, n16);
						for (int r = n16; r < n16 + got; r++)
							cpos[r] = cpos[r] * 4 + k;
						n16 += got;
						nzY[(by0 + BY[n]) * w4 + bx0 + BX[n]] = (byte) got;
					}
				} else {
					n16 = coefs(5, 64);
				}
				int shift = this.qp / 6;
				int n6 = this.qp;
				for (int p = 0; p < n16; p++) {
					int zz = ZZ8[cpos[p]];
					int v = LS8[n6 % 6 * 64 + zz];
					int pos = clev[p];
					// E.g. qp 24 at zz 0 with level 2: base 320, shift 4, (640 + 2) >> 2 = 160.
					coef[zz + blk8 * 64] = this.qp >= 36 ? (v * pos << shift - 6) : ((v * pos + (1 << 5 - shift)) >> 6 - shift);
				}
				bcnt[blk8 * 4] = n16;
				int off8 = (by0 + (blk8 >> 1) * 2) * w4 + bx0 + (blk8 & 1) * 2;
				// CAVLC keeps per-4x4 counts in nzY for nC prediction and the 8x8 total in nzX for
				// deblocking; CABAC stores the 8x8 count in nzY.
				if (cav) {
					byte v8 = (byte) n16;
					nzX[off8] = v8;
					nzX[off8 + 1] = v8;
					nzX[off8 + w4] = v8;
					nzX[off8 + w4 + 1] = v8;
				} else {
					nzY[off8] = (byte) n16;
					nzY[off8 + 1] = (byte) n16;
					nzY[off8 + w4] = (byte) n16;
					nzY[off8 + w4 + 1] = (byte) n16;
				}
				continue;
			}
			// Intra 16x16 AC uses category 1 with 15 coefficients starting at scan position 1.
			int catLuma = i16 ? 1 : 2;
			int maxLuma = i16 ? 15 : 16;
			int topLuma = i16 ? 1 : 0;
			for (int k = 0; k < 4; k++) {
				int n = blk8 * 4 + k;
				int bx = BX[n], by = BY[n];
				int n9;
				if (cav) {
					int nc = nCY(bx, by);
					n9 = cavRead(nc, maxLuma, 0);
					if (n9 == 0)
						continue;
				} else {
					boolean coded = bin(CBFB[catLuma] + cbfLuma(bx, by)) != 0;
					if (!coded)
						continue;
					n9 = coefs(catLuma, maxLuma);
				}
				for (int p = 0; p < n9; p++) {
					int zz = ZZ4[cpos[p] + topLuma];
					// E.g. qp 28 at zz 0 with level 3: factor 16 << 4 = 256, giving 768.
					coef[n * 16 + zz] = DQ4[zz + q * 16] * clev[p];
				}
				bcnt[n] = n9;
				nzY[(by0 + by) * w4 + bx0 + bx] = (byte) n9;
			}
		}

		// ---- chroma DC blocks ----
		if (cbpC == 0) {
			return;
		}
		for (int pl = 0; pl < 2; pl++) {
			int co = pl * 64;
			for (int i = 0; i < 4; i++)
				dcLev[i] = 0;
			int n7 = 0;
			boolean dcCoded;
			if (cav) {
				n7 = cavRead(-1, 4, 0);
				dcCoded = n7 > 0;
			} else {
				dcCoded = bin(CBFB[3] + cbfDc(2 << pl)) != 0;
				if (dcCoded) {
					mbDc[mbAddr] |= 2 << pl;
					n7 = coefs(3, 4);
				}
			}
			if (dcCoded) {
				for (int p = 0; p < n7; p++) {
					dcLev[cpos[p]] = clev[p];
				}
				// 2x2 Hadamard, then (f * 16 << qp / 6) >> 5; e.g. qpc 26 with a0 = 1 gives (208
				// << 4) >> 5 = 104.
				int t0 = dcLev[0], t1 = dcLev[1], t2 = dcLev[2], t3 = dcLev[3];
				int a0 = t0 + t1 + t2 + t3;
				int a1 = t0 - t1 + t2 - t3;
				int a2 = t0 + t1 - t2 - t3;
				int a3 = t0 - t1 - t2 + t3;
				int qpc = pl == 0 ? qpc0 : qpc1;
				int v0 = DQ4[qpc % 6 * 16];
				int tt = v0 * 16;
				int dq = qpc / 6;
				cc[co] = (a0 * tt << dq) >> 5;
				cc[co + 16] = (a1 * tt << dq) >> 5;
				cc[co + 32] = (a2 * tt << dq) >> 5;
				cc[co + 48] = (a3 * tt << dq) >> 5;
			}
		}

		// ---- chroma AC blocks ----
		if (cbpC != 2) {
			return;
		}
		for (int pl = 0; pl < 2; pl++) {
			byte[] nz = pl == 0 ? nzU : nzV;
			int qpc = pl == 0 ? qpc0 : qpc1;
			for (int i = 0; i < 4; i++) {
				int cx = i & 1, cy = i >> 1;
				int n8;
				if (cav) {
					int ncc = nCC(nz, cx, cy);
					n8 = cavRead(ncc, 15, 0);
					if (n8 == 0)
						continue;
				} else {
					boolean coded = bin(CBFB[4] + cbfChroma(nz, cx, cy)) != 0;
					if (!coded)
						continue;
					n8 = coefs(4, 15);
				}
				for (int p = 0; p < n8; p++) {
					// AC positions start at scan index 1, leaving the DC from the pass above in
					// entry 0.
					int zz = ZZ4[cpos[p] + 1];
					cc[i * 16 + pl * 64 + zz] = DQ4[zz + qpc * 16] * clev[p];
				}
				ccnt[pl * 4 + i] = n8;
				nz[(mby * 2 + cy) * wc4 + mbx * 2 + cx] = (byte) n8;
			}
		}
	}

	/**
	 * True when two 4x4 blocks have identical references and vectors in both lists.
	 */
	private boolean sameMo(int n4a, int n4b) {
		return refG[n4a] == refG[n4b] && refG1[n4a] == refG1[n4b] && mvX[n4a] == mvX[n4b] && mvY[n4a] == mvY[n4b]
			&& mvX1[n4a] == mvX1[n4b] && mvY1[n4a] == mvY1[n4b];
	}

	/**
	 * Saves this picture's per-4x4 motion for later direct prediction: in B pictures list 0 where
	 * it has a reference, else list 1; in other pictures list 0. Arrays are reused while the grid
	 * size is unchanged.
	 */
	private void saveCol(Pic pic) {
		int n = w4 * h4;
		if (pic.colRef == null || pic.colRef.length != n) {
			pic.colRef = new byte[n];
			pic.colX = new short[n];
			pic.colY = new short[n];
			pic.colUid = new int[n];
		}
		if (picB) {
			for (int i = 0; i < n; i++) {
				if (refG[i] >= 0) {
					pic.colRef[i] = refG[i];
					pic.colUid[i] = refUid[i];
					pic.colX[i] = mvX[i];
					pic.colY[i] = mvY[i];
				} else {
					pic.colUid[i] = refUid1[i];
					pic.colRef[i] = refG1[i];
					pic.colX[i] = mvX1[i];
					pic.colY[i] = mvY1[i];
				}
			}
		} else {
			System.arraycopy(refUid, 0, pic.colUid, 0, n);
			System.arraycopy(refG, 0, pic.colRef, 0, n);
			System.arraycopy(mvX, 0, pic.colX, 0, n);
			System.arraycopy(mvY, 0, pic.colY, 0, n);
		}
	}

	private int se() {
		int v = ue();
		// Maps ue values to signed ones: 1 gives 1, 2 gives -1, 3 gives 2, 4 gives -2.
		return (v & 1) != 0 ? (v + 1) >> 1 : -(v >> 1);
	}

	/**
	 * Cb and Cr QPs: luma QP plus the PPS offsets, clipped to 0..51, mapped through AvcTab.QPC
	 * from 30 up.
	 */
	private void setChromaQp() {

		int qpCb = qp + pps.cqp0;
		int qpCr = qp + pps.cqp1;
		if (qpCb < 0) {
			qpCb = 0;
		} else if (qpCb > 51) {
			qpCb = 51;
		}
		if (qpCr < 0) {
			qpCr = 0;
		} else if (qpCr > 51) {
			qpCr = 51;
		}
		if (qpCb >= 30)
			qpCb = AvcTab.QPC[qpCb - 30];
		qpc0 = qpCb;
		if (qpCr >= 30)
			qpCr = AvcTab.QPC[qpCr - 30];
		qpc1 = qpCr;
	}

	/**
	 * Binds the q* views to list 0 or list 1 arrays for the shared parsing and prediction
	 * routines.
	 */
	private void setList(int list) {
		if (list == 0) {
			this.qR = this.refG;
			this.qX = this.mvX;
			this.qY = this.mvY;
			this.qDX = this.mvdX;
			this.qDY = this.mvdY;
		} else {
			this.qR = this.refG1;
			this.qX = this.mvX1;
			this.qY = this.mvY1;
			this.qDX = this.mvdX1;
			this.qDY = this.mvdY1;
		}
	}

	/**
	 * B_Skip: whole-macroblock direct prediction with no residual; QP is kept and the CABAC delta
	 * context reset.
	 */
	private void skipB() {
		mbKind[ mbAddr] = 4;
		curIntra = false;
		lastDqp = 0;
		mbQp[ mbAddr] = (byte) qp;
		clearMotion();
		pN = 0;
		directPred();
		directBlocks(15);
		directRects(15);
		mcMbB();

	}

	private void skipMb() {
		mbKind[ mbAddr] = 4;
		curIntra = false;
		lastDqp = 0;
		mbQp[ mbAddr] = (byte) qp;
		int bx = mbx * 4;
		int by = mby * 4;
		// P_Skip motion vector: zero whenever either the left or top
		// neighbour is missing or has ref 0 with a zero vector,
		// otherwise the ordinary 16x16 predictor
		boolean b = nbAvail(bx - 1, by);
		boolean c = nbAvail(bx, by - 1);
		// Neighbour indices are read only after both availability tests pass.
		int n4a = w4 * by + bx - 1;
		int n4b = (by - 1) * w4 + bx;
		boolean zero = !b || !c
			|| (refG[n4a] == 0 && mvX[n4a] == 0 && mvY[n4a] == 0)
			|| (refG[n4b] == 0 && mvX[n4b] == 0 && mvY[n4b] == 0);
		int vx = 0;
		int vy = 0;
		if (!zero) {
			doneMask = 0;
			predMv(bx, by, 4, 0, 0);
			vx = pmx;
			vy = pmy;
		}

		// P_Skip always predicts from list 0 index 0 as one 16x16 rectangle.
		int uid = refList[0].uid;
		for (int y = 0; y < 4; y++) {
			int b4 = (by + y) * w4 + bx;
			for (int x = 0; x < 4; x++) {
				refG[b4 + x] = 0;
				refUid[b4 + x] = uid;
				mvX[b4 + x] = (short) vx;
				mvY[b4 + x] = (short) vy;
				mvdX[b4 + x] = 0;
				mvdY[b4 + x] = 0;
			}
		}
		pN = 1;
		pX[0] = 0;
		pY[0] = 0;
		pW[0] = 4;
		pH[0] = 4;
		mcMb();

	}

	/**
	 * Parses a scaling list only to advance the reader; once a delta makes the next value 0, the
	 * remaining entries read no more deltas.
	 */
	private void skipScaling(int n) {
		int last = 8;
		int next = 8;
		for (int j = 0; j < n; j++) {
			if (next != 0) {
				next = (last + se() + 256) % 256;
			}
			last = next == 0 ? last : next;
		}
	}

    // --------------------------------------------------------------------
    // Slice header + slice data
    // --------------------------------------------------------------------

    private void slice() {
        sFirstMb = ue();
        // Slice types 5-9 fold onto 0-4.
        sType = ue() % 5;
        int ppsId = ue() & 0xFF;
        Pps pps = ppsT[ppsId];
        if (pps == null) { throw new IllegalStateException("e6"); }
        Sps sps = spsT[pps.sps & 0x1F];
        if (sps == null) { throw new IllegalStateException("e7"); }
        if (sType > 2) { throw new IllegalStateException("e9"); }
        this.pps = pps;
        cav = !pps.cabac;
        // A change of macroblock dimensions reallocates everything; another SPS of the same size
        // only updates the crop.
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
        // num_ref_idx_active_override replaces the PPS defaults.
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
        wpOn = pps.weighted && sType == 0;
        if (wpOn) {
            predWeight();
        }
        expB = sType == 1 && pps.bipred == 1;
        if (expB) {
            predWeightB();
        }
        mmN = 0; sAdaptive = false; sLtFlag = false;
        // dec_ref_pic_marking is present only in reference NAL units.
        if (nalRef != 0) {
            if (sIdr) {
                // no_output_of_prior_pics is read and discarded.
                u(1);
                sLtFlag = u(1) == 1;
            } else if (u(1) == 1) {
                sAdaptive = true;
                for (;;) {
                    int op = ue();
                    if (op == 0) { break; }
                    mmOp[mmN] = op;
                    mmA[mmN] = 0; mmB[mmN] = 0;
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
                // slice offsets are coded divided by 2.
                sAlpha = se() * 2;
                sBeta = se() * 2;
            }
        }
        pocOf();
        // finish runs at the end of every decode call, so slices are gathered into one picture
        // only when they arrive in the same call.
        if (cur == null) {
            startPicture();
        }
        if (sType == 1) {
            anyB = true;
            picB = true;
            if (!buildB()) { throw new IllegalStateException("e13"); }
        } else if (sType == 0) {
            if (!buildRefs()) { orphan = true; cur = null; return; }
        }
        // The new slice number is set before sliceData so its macroblocks are told apart from
        // earlier slices.
        sliceNum++;
        picSlices++;
        sliceData();
    }

    /**
     * CABAC slice data: the decoder starts at the byte after the header, rounded up, with contexts
     * set for the slice QP; macroblocks decode in raster order until end_of_slice or the last
     * macroblock.
     */
    private void sliceData() {
        if (cav) {
            sliceDataCav();
            return;
        }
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
            if (terminate() != 0) { return; }
            addr++;
            if (addr >= mbN) { return; }
            mbx++;
            if (mbx == mbW) { mbx = 0; mby++; }
        } while (true);
    }

    /**
     * CAVLC slice data alternates mb_skip_run (P/B) with coded macroblocks until more() finds no
     * data; a skip run that ends the slice returns straight after it.
     */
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
                if (run > 0 && !more()) { return; }
            }
            if (addr < mbN) {
                mbAddr = addr;
                decodeCav(false);
                addr++;
                if (++mbx == mbW) { mbx = 0; mby++; }
            }
        } while (addr < mbN && more());
    }

    // --------------------------------------------------------------------
    // Start-code scanner over the Annex-B byte stream. Returns the index
    // just past a 3-byte start code, or -1.
    // --------------------------------------------------------------------

    private static int startCode(byte[] d, int from, int end) {
        for (int i = from; i + 2 < end; i++) {
            // When the third byte is above 1, no start code can begin at i, i + 1 or i + 2, so
            // three positions are skipped; bytes above 0x7F are negative in Java and take the full
            // check.
            if (d[i + 2] > 1) { i += 2; continue; }
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) { return i + 3; }
        }
        return -1;
    }

    // --------------------------------------------------------------------
    // Picture assembly
    // --------------------------------------------------------------------

    private void startPicture() {
        // An IDR drops every reference before its picture is allocated, freeing them for reuse.
        if (sIdr) {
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
        // Marks all macroblocks undecoded so availability and damage fill start afresh.
        for (int i = 0; i < mbN; i++) {
            mbSlice[i] = -1;
        }
        sliceNum = 0; picSlices = 0;
    }

    /**
     * B sub_mb_type: CAVLC ue up to 12; CABAC maps its binarisation onto 0-12 with contexts 36-39.
     */
    private int subTypeB() {
        if (cav) {
            int v = ue();
            if (v > 12) { throw new IllegalStateException("e28"); }
            return v;
        }
        if (bin(36) == 0) { return 0; }
        if (bin(37) == 0) { return 1 + bin(39); }
        if (bin(38) == 0) { return 3 + bin(39) * 2 + bin(39); }
        if (bin(39) != 0) { return 11 + bin(39); }
        return 7 + bin(39) * 2 + bin(39);
    }

    /**
     * Counts available left and top macroblocks that use the 8x8 transform.
     */
    private int t8Ctx() {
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
                    colBx = (bx >> 1) * 3;
                    colBy = (by >> 1) * 3;
                } else {
                    colBy = by;
                    colBx = bx;
                }
                int colIdx = (colBy + baseY) * w4 + baseX + colBx;
                int refIdx = 0;
                int mvColX, mvColY;
                // The colocated reference becomes the list-0 index with the same picture uid,
                // falling back to 0; an intra or motion-less colocated block gives ref 0 and zero
                // motion.
                if (col.colRef != null && col.colRef[colIdx] >= 0) {
                    int colRefUid = col.colUid[colIdx];
                    refIdx = -1;
                    for (int k = 0; k < sNumRef; k++) {
                        if (refList[k].uid == colRefUid) { refIdx = k; break; }
                    }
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
                if (!ref0.lt && td != 0) {
                    int tb = clip3(-128, 127, curPoc - ref0.poc);
                    // E.g. colocated POC 8, ref POC 0, current 4: td 8, tb 4, scale (2048 * 4 +
                    // 32) >> 6 = 128, so a colocated 16 gives list 0 (2048 + 128) >> 8 = 8 and
                    // list 1 -8.
                    int scale = clip3(-1024, 1023, (Math.abs(td / 2) + 16384) / td * tb + 32 >> 6);
                    l0X = scale * mvColX + 128 >> 8;
                    l0Y = scale * mvColY + 128 >> 8;
                    l1X = l0X - mvColX;
                    l1Y = l0Y - mvColY;
                } else {
                    // Long-term references or equal POCs copy the colocated vector to list 0 and
                    // give list 1 zero.
                    l0X = mvColX;
                    l0Y = mvColY;
                    l1X = 0;
                    l1Y = 0;
                }
                int idx = (by + baseY) * w4 + baseX + bx;
                refG[idx] = (byte) refIdx;
                refG1[idx] = 0;
                refUid[idx] = ref0.uid;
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
        // Subtracts 2 from the range; a value at or above the rest means the end, otherwise one
        // renormalisation step as after an MPS.
        cRange -= 2;
        int scaled = cRange << 7;
        if (cValue >= scaled) { return 1; }
        if (scaled < 32768) {
            cRange = scaled >> 6;
            cValue <<= 1;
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
            // Bit hp, counted from the most significant bit of each byte.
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
                // E.g. 00101: two leading zeros and suffix 01 give 3 + 1 = 4.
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
            // Compares the top len bits of a 16-bit window starting at the current bit with each
            // code and returns the first match.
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
        // Single-list weighting: ((x * scale + 2^(shift - 1)) >> shift) + offset, clipped; e.g.
        // shift 5, scale 40, offset -3, sample 100 give 125 - 3 = 122.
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
        int pos = 0;
        for (int diag = 0; diag <= n * 2 - 2; diag++) {
            // Odd diagonals run down-left, even ones up-right; for n = 4 the scan starts 0, 1, 4,
            // 8, 5, 2.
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
        // Status flags describe only the picture returned by this call.
        damaged = false; orphan = false;
        try {
            int end = off + len;
            int sc = startCode(data, off, end);
            while (sc >= 0 && sc < end) {
                int next = startCode(data, sc, end);
                int nalEnd = next < 0 ? end : next - 3;
                // Trailing zero bytes, such as the first byte of a 4-byte start code, are trimmed
                // from the NAL unit.
                while (nalEnd > sc && data[nalEnd - 1] == 0) { nalEnd--; }
                if (nalEnd > sc) {
                    nal(data, sc, nalEnd);
                }
                sc = next;
            }
            // The picture built from this call's slices is finished and returned; null when none
            // was decoded.
            return finish();
        } catch (RuntimeException ex) {
            StackTraceElement[] st = ex.getStackTrace();
            // Records the message or throwing line, slice type, entropy mode, macroblock position,
            // first macroblock, slice QP, payload size and bit position.
            lastError = ex.getClass().getSimpleName()
                + (ex.getMessage() != null ? ":" + ex.getMessage()
                    : st.length > 0 ? "@" + st[0].getLineNumber() : "")
                + " t" + sType + (cav ? "v" : "c")
                + " mb" + mbAddr + "/" + mbN
                + " f" + sFirstMb + " q" + sQp + " n" + hEnd
                + " b" + hp + (pps != null && pps.t8 ? " t8" : "");
            // The partial picture is completed by finishDamaged when possible; a second failure
            // drops it.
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
     * Unmarks every reference and clears POC history, the last output and the open picture;
     * parameter sets and buffers are kept.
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
