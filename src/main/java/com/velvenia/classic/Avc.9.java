package com.velvenia.classic;

/**
 * H.264/AVC decoder.
 */
public final class Avc {

	private static final int[] ZZ4 = new int[16];
	private static final int[] ZZ8 = new int[64];
	private static final int[] DQ4 = new int[832];
	private static final int[] LS8 = new int[384];
	private static final int[] BX;
	private static final int[] BY;
	private static final int[] BLK_AT;
	private static final int[] CBFB;

	private int cOff;
	private int cStride;
	private boolean cav;
	private int cbp;
	private Pic cur;
	private boolean curIntra;
	private boolean curT8;
	private boolean dcY0;
	private byte[] dirG;
	private int doneMask;
	private int h4;
	private byte[] ipm;
	private int lOff;
	private int lStride;
	private int lastDqp; // last macroblock mb_qp_delta
	private int mbAddr;
	private byte[] mbDc;
	private byte[] mbKind;
	private byte[] mbQp;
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
	private byte[] nzU;
	private byte[] nzV;
	private byte[] nzX;
	private byte[] nzY;
	private int pN; // motion partitions of the current macroblock
	private boolean picB;
	private int pmx;
	private int pmy;
	private Pps pps;
	private byte[] qDX;
	private byte[] qDY;
	private byte[] qR;
	private short[] qX;
	private short[] qY;
	private int qp;
	private int qpc0;
	private int qpc1;
	private byte[] refG;
	private byte[] refG1;
	private int[] refUid;
	private int[] refUid1;
	private int sNumRef;
	private int sNumRef1;
	private int sType;
	private int w4;
	private int wc4;
	private int wpChroma;
	private int wpLuma;

	// --- explicit weighted prediction, B slices ---
	private final boolean[] ewLf = new boolean[64];
	private final boolean[] ewCf = new boolean[64];
	private final int[] ewLw = new int[64];
	private final int[] ewLo = new int[64];
	private final int[] ewCw = new int[128];
	private final int[] ewCo = new int[128];

	// --- explicit weighted prediction, P slices ---
	private final boolean[] wpLf = new boolean[32];
	private final boolean[] wpCf = new boolean[32];
	private final int[] wpLw = new int[32];
	private final int[] wpLo = new int[32];
	private final int[] wpCw = new int[64];
	private final int[] wpCo = new int[64];

	private final Pic[] refList = new Pic[32];

	// --- residual staging ---
	private final int[] coef = new int[256];
	private final int[] cc = new int[128];
	private final int[] dcLev = new int[16];
	private final int[] bcnt = new int[16];
	private final int[] ccnt = new int[8];
	private final int[] cpos = new int[64];
	private final int[] clev = new int[64];

	// partition rectangles, in 4x4 block units
	private final int[] pX = new int[16];
	private final int[] pY = new int[16];
	private final int[] pW = new int[16];
	private final int[] pH = new int[16];

	private final int[] edge = new int[25];
	private final int[] edgeF = new int[25];

	/** One reference picture together with its co-located motion store. */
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
					// Cb weights sit at r and Cr weights at 32+r.
					wpCw[pl * 32 + r] = se();
					wpCo[pl * 32 + r] = se();
				}
			}
		}
	}

	private void predWeightB() {
		wpLuma = ue();
		wpChroma = ue();
		for (int list = 0; list < 2; list++) {
			int count = list == 0 ? sNumRef : sNumRef1;
			for (int r = 0; r < count; r++) {
				// List 1 entries start at index 32. Chroma adds 64 for the Cr plane.
				int idx = list * 32 + r;
				ewLf[idx] = u(1) == 1;
				// When no weight is sent, the defaults are weight 1<<denominator and offset 0.
				// Together these give plain, unweighted prediction.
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

	private void reconChroma() {
		boolean lA = intraA(), lB = intraB();
		int coff = cOff + mby * 8 * cStride + (mbx * 8);
		predChroma(cur.u, coff, cStride, lA, lB);
		predChroma(cur.v, coff, cStride, lA, lB);
		addChroma();
	}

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
				// The bottom-right 8x8 always has its top-left neighbour inside the macroblock,
				// and it is the only one with no top-right neighbour.
				boolean d2 = n8 == 3 ? true : (n8 == 0 ? lD : n8 == 1 ? lB : lA);
				boolean c2 = n8 == 0 ? lB : n8 == 1 ? lC : n8 == 2;
				int off8 = off + l8y * stride + l8x;
				int mode = ipm[(by0 + (n8 >> 1) * 2) * w4 + bx0 + (n8 & 1) * 2];
				gather(plane, off8, stride, 8, a, b, d2, c2);
				// The 8x8 prediction uses the filtered edge samples in edgeF, not the raw ones in
				// edge.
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
				// The last argument marks a block whose only coefficient is the DC term.
				idct4(n * 16, plane, off4, stride, bcnt[n] == 1 && coef[n * 16] != 0);
			}
		}
	}

	/**
	 * Appends one partition. pN must stay below 16.
	 */
	private void rect(int x, int y, int w, int h) {
		pX[pN] = x;
		pY[pN] = y;
		pW[pN] = w;
		pH[pN] = h;
		pN++;
	}

	private boolean refGt0(int xn, int yn) {
		if (!nbAvail(xn, yn)) {
			return false;
		}
		int n4 = w4 * yn + xn;
		// When sType is 1, a neighbour counts only if its dirG entry is 0.
		return qR[n4] > 0 && (sType != 1 || dirG[n4] == 0);
	}

	private void residual(boolean i16) {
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
					// Bit 0 records a coded luma DC block, and bits 1 and 2 record coded Cb and Cr
					// DC blocks for later context selection.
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
				if (cav) {
					n16 = 0;
					for (int k = 0; k < 4; k++) {
						int n = blk8 * 4 + k;
						int got = cavRead(nCY(BX[n], BY[n]), 16, n16);
						// Each interleaved 4x4 scan position maps into the 8x8 scan as pos*4+k,
						// e.g. position 2 of the k=1 block becomes 9.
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
					// For qp 36 and above the scale shifts left by qp/6-6. Below that it rounds
					// and shifts right by 6-qp/6, e.g. qp 30 adds 1 and shifts right by 1.
					coef[zz + blk8 * 64] = this.qp >= 36 ? (v * pos << shift - 6) : ((v * pos + (1 << 5 - shift)) >> 6 - shift);
				}
				bcnt[blk8 * 4] = n16;
				int off8 = (by0 + (blk8 >> 1) * 2) * w4 + bx0 + (blk8 & 1) * 2;
				// CAVLC keeps the per-4x4 counts in nzY and puts the 8x8 total in nzX. CABAC puts
				// the total into all four nzY entries.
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
			// An Intra16x16 AC block has no DC term, so it carries at most 15 coefficients and its
			// scan index starts at 1.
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
				// A 2x2 Hadamard transform turns the four chroma DC levels into the DC terms of
				// the four 4x4 blocks, spaced 16 apart in cc.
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
					// Chroma AC blocks skip scan position 0, which comes from the chroma DC block.
					int zz = ZZ4[cpos[p] + 1];
					cc[i * 16 + pl * 64 + zz] = DQ4[zz + qpc * 16] * clev[p];
				}
				ccnt[pl * 4 + i] = n8;
				nz[(mby * 2 + cy) * wc4 + mbx * 2 + cx] = (byte) n8;
			}
		}
	}

	private boolean sameMo(int n4a, int n4b) {
		return refG[n4a] == refG[n4b] && refG1[n4a] == refG1[n4b] && mvX[n4a] == mvX[n4b] && mvY[n4a] == mvY[n4b]
			&& mvX1[n4a] == mvX1[n4b] && mvY1[n4a] == mvY1[n4b];
	}

	private void saveCol(Pic pic) {
		int n = w4 * h4;
		// The stores are reallocated only when the picture size in 4x4 blocks changes.
		if (pic.colRef == null || pic.colRef.length != n) {
			pic.colRef = new byte[n];
			pic.colX = new short[n];
			pic.colY = new short[n];
			pic.colUid = new int[n];
		}
		// A B picture stores list 0 motion where its reference index is non-negative and list 1
		// motion otherwise.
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
		// Maps the unsigned Exp-Golomb code number to a signed value: 0→0, 1→1, 2→-1, 3→2, 4→-2,
		// so odd codes are positive.
		return (v & 1) != 0 ? (v + 1) >> 1 : -(v >> 1);
	}

	private void setChromaQp() {

		int idx45 = qp + pps.cqp0;
		int idx46 = qp + pps.cqp1;
		if (idx45 < 0) {
			idx45 = 0;
		} else if (idx45 > 51) {
			idx45 = 51;
		}
		if (idx46 < 0) {
			idx46 = 0;
		} else if (idx46 > 51) {
			idx46 = 51;
		}
		// After clamping to 0..51, indices below 30 are used unchanged and higher ones are mapped
		// through QPC.
		if (idx45 >= 30)
			idx45 = AvcTab.QPC[idx45 - 30];
		qpc0 = idx45;
		if (idx46 >= 30)
			idx46 = AvcTab.QPC[idx46 - 30];
		qpc1 = idx46;
	}

	private void setList(int list) {
		// Points the shared q* arrays at one list's motion data, so the same code serves both
		// lists.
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

	private void skipB() {
		mbKind[ mbAddr] = 4;
		curIntra = false;
		lastDqp = 0;
		mbQp[ mbAddr] = (byte) qp;
		clearMotion();
		pN = 0;
		directPred();
		// Mask 15 selects direct prediction for all four 8x8 quadrants.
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

		// A P_Skip macroblock always uses reference index 0. Its motion vector differences are
		// cleared so they read as zero to later neighbours.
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
	 * Reads and discards n scaling-list deltas. Once next reaches 0, no further deltas are read
	 * and the remaining entries repeat last.
	 */
	private void skipScaling(int n) {
		int last = 8;
		int next = 8;
		for (int j = 0; j < n; j++) {
			if (next != 0) {
				// Adding 256 before the modulo keeps the result in 0..255 for negative deltas,
				// e.g. last 8 and delta -10 give 254.
				next = (last + se() + 256) % 256;
			}
			last = next == 0 ? last : next;
		}
	}
}
