package com.velvenia.classic;

public final class Avc {
    private final Sps[] spsT = new Sps[32];

    private int nbRef;
    private int nbX;
    private int nbY;
    private int pmx;
    private int pmy;

    private Sps sps;
    private Pic cur;
    private byte[] mbKind;
    private int[] mbCbp;
    private byte[] mbDc;
    private byte[] mbQp;
    private byte[] nzY;
    private byte[] nzU;
    private byte[] nzV;
    private int w4;
    private int wc4;

    private byte[] hb = new byte[1 << 16];
    private int hp;
    private int hEnd;
    private boolean cav;

    private byte[] cd;
    private int cp;
    private int cStart;
    private int cBits;

    private int mbx;
    private int mby;
    private int mbAddr;
    private int lOff;
    private int cOff;
    private int lStride;
    private int cStride;
    private int cbp;
    private int i16mode;
    private int cpm;
    private int lastDqp;

    private int curPoc;

    private int prevPocMsb;
    private int prevPocLsb;

    private static final class Sps {
        int id;
        int log2Fn;
        int log2Poc;
        int numRef;
        int mbW;
        int mbH;
        int cropL;
        int cropR;
        int cropT;
        int cropB;
        int pocType;
        boolean frameMbsOnly;
        boolean direct8;
    }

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

        cbp = 47;
        mbCbp[mbAddr] = 47;
        mbDc[mbAddr] = 7;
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
        return p.frameNum > curFrameNum ? p.frameNum - (1 << sps.log2Fn) : p.frameNum;
    }

    private int curFrameNum;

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
        if (sPocLsb < prevPocLsb && prevPocLsb - sPocLsb >= maxL / 2) msb += maxL;
        else if (sPocLsb > prevPocLsb && sPocLsb - prevPocLsb > maxL / 2) msb -= maxL;
        sPocMsb = msb;
        int top = msb + sPocLsb;
        curPoc = sPocBot < 0 ? top + sPocBot : top;
    }

    private boolean sIdr;
    private int sPocLsb;
    private int sPocMsb;
    private int sPocBot;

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
                    h += (i + 1) * ((p[off - stride + 4 + i] & 255) - (p[off - stride + 2 - i] & 255));
                    v += (i + 1) * ((p[off + (4 + i) * stride - 1] & 255) - (p[off + (2 - i) * stride - 1] & 255));
                }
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

    public static final class Pic {
        public byte[] y;
        public byte[] u;
        public byte[] v;
        boolean ref;
        boolean lt;
        int ltIdx;
        int poc;
        int picNum;
        int frameNum;
        public int uid;

        short[] colX;
        short[] colY;
        byte[] colRef;

        int[] colUid;
    }
}
