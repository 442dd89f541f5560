package com.velvenia.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** The pure-Java WebP fallback of ImageLoader.soft (job 19). */
public class Vp8Test {

    /** halves.webp: a 32x16 lossy WebP, red on the left half, blue on the right. */
    private static byte[] halves() throws Exception {
        InputStream in = Vp8Test.class.getResourceAsStream("halves.webp");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void decodesWebPToArgbRows() throws Exception {
        int[] wh = new int[2];
        int[] px = Vp8.argb(halves(), 0, wh);
        assertArrayEquals(new int[] { 32, 16 }, wh);
        assertEquals(32 * 16, px.length);
        // Row stride is wh[0]: the last pixel of row 5 is on the blue side, the first on the red.
        int left = px[5 * 32], right = px[5 * 32 + 31];
        assertEquals(0xff, left >>> 24);
        assertTrue((left >> 16 & 0xff) > 200 && (left & 0xff) < 60);
        assertTrue((right & 0xff) > 200 && (right >> 16 & 0xff) < 60);
    }

    @Test
    public void thinsToMaxWidthAndRejectsOtherBytes() throws Exception {
        // Power-of-two steps that keep the width at least maxWidth, as ImageLoader's platform path.
        int[] wh = new int[2];
        assertEquals(8 * 4, Vp8.argb(halves(), 7, wh).length);
        assertArrayEquals(new int[] { 8, 4 }, wh);
        assertNull(Vp8.argb("RIFF\0\0\0\0WEBPVP8 broken".getBytes("ISO-8859-1"), 0, new int[2]));
    }
}
