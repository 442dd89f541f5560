package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Software H.264 (job 18): a stand-in segment goes the way VidPlayer sends it (Mp4Out collects the
 * access units into Units, Avc decodes them with SwVid's tables) and the pictures are compared with
 * ffmpeg's decode of the same segment. src/test/resources/avc/V0.ref holds, from
 * {@code ffmpeg -i stubs/media/V/0.ts -f rawvideo -pix_fmt yuv420p}: n, n frame numbers in display
 * order (the I frame, a B frame if any, the last frame), then for each of those frames the rounded
 * mean of every 16x16 luma block and of every 8x8 block of U and of V; last, the CRC-32 (big-endian)
 * of all frames' YUV in display order.
 */
@RunWith(RobolectricTestRunner.class)
public class AvcTest {

    @Test
    public void cavlcSegmentMatchesReference() throws Exception {
        check("cavlc", 320, 180);
    }

    /** High profile: CABAC, B-frames (decoded out of display order) and the 8x8 transform. */
    @Test
    public void cabacSegmentWithBFramesMatchesReference() throws Exception {
        check("cabac", 640, 360);
    }

    /** Bytes left after an I slice's last macroblock end the slice; they do not stall the decoder. */
    @Test
    public void bytesAfterTheLastMacroblockEndTheSlice() throws Exception {
        Mp4Out mo = new Mp4Out(File.createTempFile("seg", ".mp4"), true);
        mo.collect(true);
        mo.add(new File("stubs/media/cavlc/0.ts"));
        byte[] g = Units.get((Object[]) mo.frames().get(0));
        mo.units().drop();
        final byte[] more = Arrays.copyOf(g, g.length + 2);
        more[g.length] = 0x12;
        more[g.length + 1] = (byte) 0x80;
        final Avc avc = new Avc(SwVid.tables(RuntimeEnvironment.getApplication()));
        final Avc.Pic[] p = new Avc.Pic[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                p[0] = avc.decode(more, 0, more.length);
            }
        });
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse("the decoder stalled", t.isAlive());
        assertNotNull(p[0]);
    }

    /**
     * Segments collected one after another: times stay on the first one's audio, and each unit
     * reads back though a read came between the adds.
     */
    @Test
    public void segmentsCollectedTogetherKeepTheFirstAnchorAndEveryUnit() throws Exception {
        Mp4Out mo = new Mp4Out(File.createTempFile("seg", ".mp4"), true);
        mo.collect(true);
        mo.add(new File("stubs/media/cavlc/0.ts"));
        Object[] first = (Object[]) mo.frames().get(0);
        assertNotNull(Units.get(first));
        mo.add(new File("stubs/media/cavlc/1.ts"));
        mo.release();
        ArrayList fr = mo.frames();
        assertEquals(first[1], ((Object[]) fr.get(0))[1]);
        for (Object u : fr) assertNotNull(Units.get((Object[]) u));
        mo.units().drop();
    }

    private static void check(String v, int w, int h) throws Exception {
        File tmp = File.createTempFile("seg", ".mp4");
        Mp4Out mo = new Mp4Out(tmp, true);
        mo.collect(true);
        mo.add(new File("stubs/media/" + v + "/0.ts"));
        mo.release();
        ArrayList fr = mo.frames();
        Avc avc = new Avc(SwVid.tables(RuntimeEnvironment.getApplication()));
        // Avc hands out each picture as it is decoded; SwVid shows them by pts.
        TreeMap<Integer, byte[]> shown = new TreeMap<Integer, byte[]>();
        for (int i = 0; i < fr.size(); i++) {
            Object[] u = (Object[]) fr.get(i);
            byte[] g = Units.get(u);
            Avc.Pic p = avc.decode(g, 0, g.length);
            assertNotNull("unit " + i + " " + avc.lastError, p);
            assertFalse("unit " + i + " " + avc.lastError, avc.damaged);
            shown.put((Integer) u[1], yuv(avc, p));
        }
        mo.units().drop();
        assertEquals(w, avc.width());
        assertEquals(h, avc.height());
        ArrayList<byte[]> order = new ArrayList<byte[]>(shown.values());
        byte[] ref = read("/avc/" + v + "0.ref");
        int n = ref[0], per = (ref.length - 5 - n) / n;
        for (int k = 0; k < n; k++) {
            byte[] got = means(order.get(ref[1 + k]), w, h);
            assertEquals(per, got.length);
            for (int i = 0; i < per; i++) {
                int d = Math.abs((got[i] & 255) - (ref[1 + n + k * per + i] & 255));
                assertTrue(v + " frame " + ref[1 + k] + " block " + i + " off by " + d, d <= 1);
            }
        }
        // Close in the means, and then the same pictures to the sample.
        CRC32 crc = new CRC32();
        for (byte[] f : order) crc.update(f);
        assertEquals(ByteBuffer.wrap(ref, ref.length - 4, 4).getInt(), (int) crc.getValue());
    }

    /** The visible picture as planar YUV 4:2:0. */
    private static byte[] yuv(Avc avc, Avc.Pic p) {
        int w = avc.width(), h = avc.height(), o = 0;
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++, o += w) {
            System.arraycopy(p.y, avc.lumaOffset() + (avc.cropT + y) * avc.lumaStride() + avc.cropL, f, o, w);
        }
        for (int c = 0; c < 2; c++) {
            for (int y = 0; y < h / 2; y++, o += w / 2) {
                int at = avc.chromaOffset() + (avc.cropT / 2 + y) * avc.chromaStride() + avc.cropL / 2;
                System.arraycopy(c == 0 ? p.u : p.v, at, f, o, w / 2);
            }
        }
        return f;
    }

    /** Block means: 16x16 luma, then 8x8 U and 8x8 V. */
    private static byte[] means(byte[] f, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        means(out, f, 0, w, h, 16);
        means(out, f, w * h, w / 2, h / 2, 8);
        means(out, f, w * h * 5 / 4, w / 2, h / 2, 8);
        return out.toByteArray();
    }

    private static void means(ByteArrayOutputStream out, byte[] f, int at, int w, int h, int b) {
        for (int by = 0; by < h; by += b) {
            for (int bx = 0; bx < w; bx += b) {
                int s = 0, c = 0;
                for (int y = by; y < Math.min(by + b, h); y++) {
                    for (int x = bx; x < Math.min(bx + b, w); x++, c++) s += f[at + y * w + x] & 255;
                }
                out.write((s + c / 2) / c);
            }
        }
    }

    private static byte[] read(String name) throws Exception {
        InputStream in = AvcTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }
}
