package com.velvenia.classic;

public final class Avc {

    private final int[] coef = new int[256];
    private final int[] cc = new int[128];

    private final int[] bcnt = new int[16];

    private final int[] ccnt = new int[8];

    private Pic cur;

    private boolean curT8;
    private boolean dcInj;

    private boolean dcY0;

    private int lOff, lStride;
    private int cOff, cStride;

    private int mbx, mby;

    private int cbp;

    private final byte[] cabacInitTab;

    public Avc(byte[] t) {
        cabacInitTab = t;
    }

    private static final int[] NMPS = new int[128];
    private static final int[] NLPS = new int[128];
    private static final int[] ZZ4 = new int[16];
    private static final int[] ZZ8 = new int[64];
    private static final int[] DQ4 = new int[52 * 16];
    private static final int[] LS8 = new int[6 * 64];
    private static final int[] BX = {0, 1, 0, 1, 2, 3, 2, 3, 0, 1, 0, 1, 2, 3, 2, 3};
    private static final int[] BY = {0, 0, 1, 1, 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 3, 3};

    private static final int[] BLK_AT = new int[16];

    private static final int[] SIGB = {105, 120, 134, 149, 152, 402};
    private static final int[] LASTB = {166, 181, 195, 210, 213, 417};
    private static final int[] ABSB = {227, 237, 247, 257, 266, 426};
    private static final int[] CBFB = {85, 89, 93, 97, 101};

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
    private static final int[] CBI;
    private static final int[] CBP;

    private static final int[] BU0;
    private static final int[] BU1;
    private static final int[] SUBU;
    private static final int[] SUBS;
    private static final boolean[] NB;
    private static final boolean[] NH;

    static {
        for (int s = 0; s < 64; s++) for (int m = 0; m < 2; m++) {
            NMPS[s * 2 + m] = s < 62 ? (s + 1) * 2 + m : s * 2 + m;
            NLPS[s * 2 + m] = s == 0 ? (AvcTab.TL[s] * 2 + 1 - m) : (AvcTab.TL[s] * 2 + m);
        }
        zigzag(ZZ4, 4); zigzag(ZZ8, 8);
        int[][] t = {
                {10, 16, 13}, {11, 18, 14}, {13, 20, 16},
                {14, 23, 18}, {16, 25, 20}, {18, 29, 23}
        };
        for (int q = 0; q < 52; q++) for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) {
            int p = (r & 1) == 0 ? ((c & 1) == 0 ? 0 : 2) : (c & 1) == 0 ? 2 : 1;
            DQ4[q * 16 + r * 4 + c] = t[q % 6][p] << (q / 6);
        }
        int[][] t8 = {};
        for (int l = 0; l < 6; l++) for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) {
            // position class inside the 8x8 block
            int p = r % 4 == 0 && c % 4 == 0 ? 0
                    : r % 2 == 1 && c % 2 == 1 ? 1
                    : r % 4 == 2 && c % 4 == 2 ? 2
                    : r % 4 == 0 && c % 2 == 1 || r % 2 == 1 && c % 4 == 0 ? 3
                    : r % 4 == 0 && c % 4 == 2 || r % 4 == 2 && c % 4 == 0 ? 4 : 5;
            LS8[l * 64 + r * 8 + c] = t8[l][p] * 16;
        }
        for (int i = 0; i < 16; ++i) {
            BLK_AT[BY[i] * 4 + BX[i]] = i;
        }
        CTL = cv("");
        CTB = cv("");
        CDL = cv("");
        CDB = cv("");
        TZL = cv("");
        TZB = cv("");
        CZL = cv("");
        CZB = cv("");
        RL = cv("");
        RB = cv("");
        CBI = cv("");
        CBP = cv("");
        BU0 = new int[]{};
        BU1 = new int[]{};
        SUBU = new int[]{0, 1, 2, 3, 1, 1, 2, 2, 3, 3, 1, 2, 3};
        SUBS = new int[]{0, 0, 0, 0, 1, 2, 1, 2, 1, 2, 3, 3, 3};
        NB = new boolean[]{false, true, true, true, false, true, true, true,
                false, false, false, false, false, true, true, true};
        NH = new boolean[]{false, false, false, false, true, true, false, true,
                true, true, false, true, true, true, false, true};
    }

    private void addChroma() {
        if ((cbp >> 4) == 0) return;
        byte[] plane;
        int stride = cStride;
        int frameOffset = cOff + mby * 8 * stride + mbx * 8;
        for (int c = 0; c < 2; c++) {
            plane = c == 0 ? cur.u : cur.v;
            for (int b = 0; b < 4; b++) {
                int blockOffset = c * 64 + b * 16;
                int nnz = ccnt[c * 4 + b];
                if (nnz <= 0 && cc[blockOffset] == 0) continue;
                int dst = frameOffset + (b >> 1) * 4 * stride + (b & 1) * 4;
                idct4c(blockOffset, plane, dst, stride, nnz == 0);
            }
        }
    }

    private void addLuma() {
        final byte[] plane = cur.y;
        final int stride = lStride;
        final int blockBase = lOff + mby * 16 * stride + mbx * 16;

        if (cbp != 0 || dcY0) {
            if (curT8) {
                for (int blockIndex = 0; blockIndex < 4; blockIndex++) {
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
                        idct4(coefficientOffset, plane, destination, stride, dcOnly);
                    }
                }
            }
            dcY0 = false;
        }
    }

}
