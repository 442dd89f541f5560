/*
 * Builds eight fixed integer lookup tables once, when the class is first initialized, and keeps
 * them in static fields for other code in the package to index. Five tables are filled entry by
 * entry and QPC comes from an array literal, while LPS and TC0 are unpacked from hex text by
 * decodeInts, which relies on decodeBytes. All this runs in the static initializer, so a malformed
 * hex string would surface as an ExceptionInInitializerError on first use and leave the class
 * unusable. The arrays are shared and writable, so a write through any field changes the value
 * every reader sees.
 */
package com.velvenia.classic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

final class AvcTab {
    /**
     * Fifty-two entries: indices 0 to 15 stay zero, and from 16 the values never decrease, rising
     * from 4 to 255 with the top two both 255.
     */
    static final int[] ALPHA;
    /**
     * Fifty-two entries: indices 0 to 15 stay zero, and from 16 the values climb from 2 to 18,
     * mostly in pairs, never decreasing.
     */
    static final int[] BETA;
    /**
     * Sixty-three entries giving a group number from 0 to 8: index 0 gives 0, 1 to 15 give 1 and
     * 16 to 31 give 2, then each run of eight (32 to 39, 40 to 47) or four (48 to 51, 52 to 55, 56
     * to 59) adds one, and 60 to 62 give 8.
     */
    static final int[] LAST8;
    static final int[] LPS;
    /**
     * Twenty-two entries, never decreasing from 29 to 39, so a caller's index must stay within 0
     * to 21.
     */
    static final int[] QPC;
    /**
     * Sixty-three entries with values from 0 to 14 that are not ordered, for example indices 5 and
     * 6 hold 5 but index 7 holds 4, so no entry can be derived from its neighbours.
     */
    static final int[] SIG8;
    static final int[] TC0;
    /**
     * Sixty-four entries: indices 0 and 1 are zero, 2 to 62 rise without decreasing from 1 to 38,
     * and index 63 holds 63.
     */
    static final int[] TL;

    static {
        // New Java arrays are zero-filled, so only the non-zero entries are assigned here and in
        // the tables below.
        int[] alpha = new int[52];
        alpha[16] = 4;
        alpha[17] = 4;
        alpha[18] = 5;
        alpha[19] = 6;
        alpha[20] = 7;
        alpha[21] = 8;
        alpha[22] = 9;
        alpha[23] = 10;
        alpha[24] = 12;
        alpha[25] = 13;
        alpha[26] = 15;
        alpha[27] = 17;
        alpha[28] = 20;
        alpha[29] = 22;
        alpha[30] = 25;
        alpha[31] = 28;
        alpha[32] = 32;
        alpha[33] = 36;
        alpha[34] = 40;
        alpha[35] = 45;
        alpha[36] = 50;
        alpha[37] = 56;
        alpha[38] = 63;
        alpha[39] = 71;
        alpha[40] = 80;
        alpha[41] = 90;
        alpha[42] = 101;
        alpha[43] = 113;
        alpha[44] = 127;
        alpha[45] = 144;
        alpha[46] = 162;
        alpha[47] = 182;
        alpha[48] = 203;
        alpha[49] = 226;
        alpha[50] = 255;
        alpha[51] = 255;
        ALPHA = alpha;
        int[] beta = new int[52];
        beta[16] = 2;
        beta[17] = 2;
        beta[18] = 2;
        beta[19] = 3;
        beta[20] = 3;
        beta[21] = 3;
        beta[22] = 3;
        beta[23] = 4;
        beta[24] = 4;
        beta[25] = 4;
        beta[26] = 6;
        beta[27] = 6;
        beta[28] = 7;
        beta[29] = 7;
        beta[30] = 8;
        beta[31] = 8;
        beta[32] = 9;
        beta[33] = 9;
        beta[34] = 10;
        beta[35] = 10;
        beta[36] = 11;
        beta[37] = 11;
        beta[38] = 12;
        beta[39] = 12;
        beta[40] = 13;
        beta[41] = 13;
        beta[42] = 14;
        beta[43] = 14;
        beta[44] = 15;
        beta[45] = 15;
        beta[46] = 16;
        beta[47] = 16;
        beta[48] = 17;
        beta[49] = 17;
        beta[50] = 18;
        beta[51] = 18;
        BETA = beta;
        // Index 0 is never assigned, so it keeps the zero from allocation.
        int[] last8 = new int[63];
        last8[1] = 1;
        last8[2] = 1;
        last8[3] = 1;
        last8[4] = 1;
        last8[5] = 1;
        last8[6] = 1;
        last8[7] = 1;
        last8[8] = 1;
        last8[9] = 1;
        last8[10] = 1;
        last8[11] = 1;
        last8[12] = 1;
        last8[13] = 1;
        last8[14] = 1;
        last8[15] = 1;
        last8[16] = 2;
        last8[17] = 2;
        last8[18] = 2;
        last8[19] = 2;
        last8[20] = 2;
        last8[21] = 2;
        last8[22] = 2;
        last8[23] = 2;
        last8[24] = 2;
        last8[25] = 2;
        last8[26] = 2;
        last8[27] = 2;
        last8[28] = 2;
        last8[29] = 2;
        last8[30] = 2;
        last8[31] = 2;
        last8[32] = 3;
        last8[33] = 3;
        last8[34] = 3;
        last8[35] = 3;
        last8[36] = 3;
        last8[37] = 3;
        last8[38] = 3;
        last8[39] = 3;
        last8[40] = 4;
        last8[41] = 4;
        last8[42] = 4;
        last8[43] = 4;
        last8[44] = 4;
        last8[45] = 4;
        last8[46] = 4;
        last8[47] = 4;
        last8[48] = 5;
        last8[49] = 5;
        last8[50] = 5;
        last8[51] = 5;
        last8[52] = 6;
        last8[53] = 6;
        last8[54] = 6;
        last8[55] = 6;
        last8[56] = 7;
        last8[57] = 7;
        last8[58] = 7;
        last8[59] = 7;
        last8[60] = 8;
        last8[61] = 8;
        last8[62] = 8;
        LAST8 = last8;
        // Each run of eight hex digits becomes one int whose lowest byte is the first digit pair,
        // so the table length is the string length divided by eight.
        LPS = decodeInts("80000000b0000000d0000000f000000080000000a7000000c5000000e3000000800000009e000000bb000000d80000007b00000096000000b2000000cd000000740000008e000000a9000000c30000006f00000087000000a0000000b9000000690000008000000098000000af000000640000007a00000090000000a60000005f00000074000000890000009e0000005a0000006e000000820000009600000055000000680000007b0000008e000000510000006300000075000000870000004d0000005e0000006f000000800000004900000059000000690000007a0000004500000055000000640000007400000042000000500000005f0000006e0000003e0000004c0000005a000000680000003b0000004800000056000000630000003800000045000000510000005e00000035000000410000004d00000059000000330000003e0000004900000055000000300000003b00000045000000500000002e00000038000000420000004c0000002b000000350000003f0000004800000029000000320000003b0000004500000027000000300000003800000041000000250000002d000000360000003e000000230000002b000000330000003b0000002100000029000000300000003800000020000000270000002e000000350000001e000000250000002b000000320000001d0000002300000029000000300000001b00000021000000270000002d0000001a0000001f000000250000002b000000180000001e0000002300000029000000170000001c0000002100000027000000160000001b0000002000000025000000150000001a0000001e0000002300000014000000180000001d0000002100000013000000170000001b0000001f00000012000000160000001a0000001e0000001100000015000000190000001c0000001000000014000000170000001b0000000f0000001300000016000000190000000e0000001200000015000000180000000e0000001100000014000000170000000d0000001000000013000000160000000c0000000f00000012000000150000000c0000000e00000011000000140000000b0000000e00000010000000130000000b0000000d0000000f000000120000000a0000000c0000000f000000110000000a0000000c0000000e00000010000000090000000b0000000d0000000f000000090000000b0000000c0000000e000000080000000a0000000c0000000e00000008000000090000000b0000000d00000007000000090000000b0000000c00000007000000090000000a0000000c00000007000000080000000a0000000b0000000600000008000000090000000b0000000600000007000000090000000a0000000600000007000000080000000900000002000000020000000200000002000000");
        QPC = new int[]{29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39};
        int[] sig8 = new int[63];
        sig8[1] = 1;
        sig8[2] = 2;
        sig8[3] = 3;
        sig8[4] = 4;
        sig8[5] = 5;
        sig8[6] = 5;
        sig8[7] = 4;
        sig8[8] = 4;
        sig8[9] = 3;
        sig8[10] = 3;
        sig8[11] = 4;
        sig8[12] = 4;
        sig8[13] = 4;
        sig8[14] = 5;
        sig8[15] = 5;
        sig8[16] = 4;
        sig8[17] = 4;
        sig8[18] = 4;
        sig8[19] = 4;
        sig8[20] = 3;
        sig8[21] = 3;
        sig8[22] = 6;
        sig8[23] = 7;
        sig8[24] = 7;
        sig8[25] = 7;
        sig8[26] = 8;
        sig8[27] = 9;
        sig8[28] = 10;
        sig8[29] = 9;
        sig8[30] = 8;
        sig8[31] = 7;
        sig8[32] = 7;
        sig8[33] = 6;
        sig8[34] = 11;
        sig8[35] = 12;
        sig8[36] = 13;
        sig8[37] = 11;
        sig8[38] = 6;
        sig8[39] = 7;
        sig8[40] = 8;
        sig8[41] = 9;
        sig8[42] = 14;
        sig8[43] = 10;
        sig8[44] = 9;
        sig8[45] = 8;
        sig8[46] = 6;
        sig8[47] = 11;
        sig8[48] = 12;
        sig8[49] = 13;
        sig8[50] = 11;
        sig8[51] = 6;
        sig8[52] = 9;
        sig8[53] = 14;
        sig8[54] = 10;
        sig8[55] = 9;
        sig8[56] = 11;
        sig8[57] = 12;
        sig8[58] = 13;
        sig8[59] = 11;
        sig8[60] = 14;
        sig8[61] = 10;
        sig8[62] = 12;
        SIG8 = sig8;
        // Decoded the same way as LPS, so entries follow the string's order at eight digits per
        // int.
        TC0 = decodeInts("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000100000000000000000000000100000000000000000000000100000000000000000000000100000000000000010000000100000000000000010000000100000001000000010000000100000001000000010000000100000001000000010000000100000001000000010000000100000001000000010000000200000001000000010000000200000001000000010000000200000001000000010000000200000001000000020000000300000001000000020000000300000002000000020000000300000002000000020000000400000002000000030000000400000002000000030000000400000003000000030000000500000003000000040000000600000003000000040000000600000004000000050000000700000004000000050000000800000004000000060000000900000005000000070000000a00000006000000080000000b00000006000000080000000d000000070000000a0000000e000000080000000b00000010000000090000000c000000120000000a0000000d000000140000000b0000000f000000170000000d0000001100000019000000");
        int[] tl = new int[64];
        tl[2] = 1;
        tl[3] = 2;
        tl[4] = 2;
        tl[5] = 4;
        tl[6] = 4;
        tl[7] = 5;
        tl[8] = 6;
        tl[9] = 7;
        tl[10] = 8;
        tl[11] = 9;
        tl[12] = 9;
        tl[13] = 11;
        tl[14] = 11;
        tl[15] = 12;
        tl[16] = 13;
        tl[17] = 13;
        tl[18] = 15;
        tl[19] = 15;
        tl[20] = 16;
        tl[21] = 16;
        tl[22] = 18;
        tl[23] = 18;
        tl[24] = 19;
        tl[25] = 19;
        tl[26] = 21;
        tl[27] = 21;
        tl[28] = 22;
        tl[29] = 22;
        tl[30] = 23;
        tl[31] = 24;
        tl[32] = 24;
        tl[33] = 25;
        tl[34] = 26;
        tl[35] = 26;
        tl[36] = 27;
        tl[37] = 27;
        tl[38] = 28;
        tl[39] = 29;
        tl[40] = 29;
        tl[41] = 30;
        tl[42] = 30;
        tl[43] = 30;
        tl[44] = 31;
        tl[45] = 32;
        tl[46] = 32;
        tl[47] = 33;
        tl[48] = 33;
        tl[49] = 33;
        tl[50] = 34;
        tl[51] = 34;
        tl[52] = 35;
        tl[53] = 35;
        tl[54] = 35;
        tl[55] = 36;
        tl[56] = 36;
        tl[57] = 36;
        tl[58] = 37;
        tl[59] = 37;
        tl[60] = 37;
        tl[61] = 38;
        tl[62] = 38;
        tl[63] = 63;
        TL = tl;
    }

    /**
     * Turns a string of hex digit pairs into bytes, with the first character of each pair as the
     * high four bits. Digits 0-9, a-f and A-F are accepted and any other character throws a plain
     * RuntimeException; with an odd length the last character is ignored because the byte count
     * rounds down. Example: "7b" gives high 7 and low 11, so 7 << 4 | 11 = 123, while "f0" gives
     * 240, stored as byte -16.
     */
    private static byte[] decodeBytes(String s) {
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[s.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int highNibble = chars[index * 2];
            char lowChar = chars[index * 2 + 1];
            // The comparisons use character codes: 48-57 are '0'-'9', 97-102 are 'a'-'f' and 65-70
            // are 'A'-'F'; a letter maps to 10-15 by subtracting its range start and adding 10.
            if (highNibble >= 48 && highNibble <= 57) {
                highNibble -= 48;
            } else if (highNibble >= 97 && highNibble <= 102) {
                highNibble -= 97;
                highNibble += 10;
            } else {
                // Reached only when the character is neither a digit nor a lowercase letter, so a
                // stray character fails loudly instead of producing a wrong byte.
                if (highNibble < 65 || highNibble > 70) {
                    throw new RuntimeException();
                }
                highNibble -= 65;
                highNibble += 10;
            }
            int lowNibble;
            if (lowChar >= '0' && lowChar <= '9') {
                lowNibble = lowChar - 48;
            } else if (lowChar >= 'a' && lowChar <= 'f') {
                lowNibble = lowChar - 97 + 10;
            } else {
                if (lowChar < 'A' || lowChar > 'F') {
                    throw new RuntimeException();
                }
                lowNibble = lowChar - 65 + 10;
            }
            // Shift binds tighter than |, so this is lowNibble | (highNibble << 4); the cast keeps
            // the low eight bits, turning values 128-255 into negative bytes.
            bytes[index] = (byte) (lowNibble | highNibble << 4);
        }
        return bytes;
    }

    /**
     * Reads the decoded bytes as consecutive 32-bit little-endian ints: "01000000" gives 1, while
     * "00000001" gives 16777216.
     */
    private static int[] decodeInts(String s) {
        byte[] bs = decodeBytes(s);
        ByteBuffer buffer = ByteBuffer.wrap(bs);
        // The order must be set before asIntBuffer, because the view keeps the byte order the
        // buffer has at the moment it is created.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer buffer2 = buffer.asIntBuffer();
        // Integer division drops up to three trailing bytes, and the view holds the same number of
        // ints, so get fills the array exactly without a BufferUnderflowException.
        int[] ints = new int[bs.length / 4];
        buffer2.get(ints);
        return ints;
    }

    private static long[] decodeLongs(String s) {
        byte[] bs = decodeBytes(s);
        ByteBuffer buffer = ByteBuffer.wrap(bs);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        LongBuffer buffer2 = buffer.asLongBuffer();
        long[] longs = new long[bs.length / 8];
        buffer2.get(longs);
        return longs;
    }

    private static short[] decodeShorts(String s) {
        byte[] bs = decodeBytes(s);
        ByteBuffer buffer = ByteBuffer.wrap(bs);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer buffer2 = buffer.asShortBuffer();
        short[] shorts = new short[bs.length / 2];
        buffer2.get(shorts);
        return shorts;
    }
}
