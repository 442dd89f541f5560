package com.velvenia.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.velvenia.stubs.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Own media stack (jobs 17, 18) against the stand-in: the own HLS audio player turns the segments'
 * AAC into an M4A stream served through the loopback proxy, and the software video shows decoded
 * frames on the clock of that player's MediaPlayer (Robolectric's, whose position follows the
 * scheduler clock: the tests drive it in 10 ms steps). Expected audio comes from stubs/media/audio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OwnMediaTest {
    private ServiceController<BackgroundAudioService> radio;

    @After
    public void tearDown() {
        if (radio != null) radio.destroy();
        VidPlayer.stopActive();
        Emu.stop();
        // Process-wide switches the tests (or CrashLog on a device without the decoder) turn on.
        Emu.broken = false;
        ReflectionHelpers.setStaticField(RadioState.class, "own", false);
    }

    /** The platform player refuses the first pipe: the own player sets up again and is fed. */
    @Test
    public void ownPlayerSetUpAgainAfterAFailedStartIsFed() throws Exception {
        StandIn.ensure();
        Emu.broken = true;
        int next = (Integer) ReflectionHelpers.getStaticField(AacPipe.class, "seq") + 1;
        ShadowMediaPlayer.addException(DataSource.toDataSource(StreamProxy.get().pipeUrl(next)), new IOException("refused"));
        radio = Robolectric.buildService(BackgroundAudioService.class).create().startCommand(0, 1);
        OldAudioPlayer old = ReflectionHelpers.getField(radio.get(), "old");
        MediaPlayer mp = ReflectionHelpers.getField(old, "mediaPlayer");
        String src = ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
        assertEquals(StreamProxy.get().pipeUrl(next + 1), src);
        Thread worker = ReflectionHelpers.getField(old, "worker");
        worker.join(2000);
        assertTrue("no worker feeds the pipe", worker.isAlive());
    }

    /** Job 17: radio on a device whose platform player fails plays through the own player. */
    @Test
    public void radioOwnPlayerServesSegmentsAacAsM4a() throws Exception {
        StandIn.ensure();
        Emu.broken = true;
        radio = Robolectric.buildService(BackgroundAudioService.class).create().startCommand(0, 1);
        OldAudioPlayer old = ReflectionHelpers.getField(radio.get(), "old");
        MediaPlayer mp = ReflectionHelpers.getField(old, "mediaPlayer");
        String src = ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
        assertTrue(src, src.startsWith("http://127.0.0.1:"));

        // Read it as the MediaPlayer would: ftyp, moov, the mdat header, then one 1024-byte slot a frame.
        HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
        assertEquals("audio/mp4", c.getContentType());
        DataInputStream in = new DataInputStream(c.getInputStream());
        List<String> types = new ArrayList<String>();
        byte[] moov = null;
        long at = 0, mdat;
        while (true) {
            mdat = in.readInt() & 0xffffffffL;
            byte[] t = new byte[4];
            in.readFully(t);
            types.add(new String(t, "ISO-8859-1"));
            at += 8;
            if (types.get(types.size() - 1).equals("mdat")) break;
            byte[] body = new byte[(int) mdat - 8];
            in.readFully(body);
            at += body.length;
            if (types.get(types.size() - 1).equals("moov")) moov = body;
        }
        assertEquals(Arrays.asList("ftyp", "moov", "mdat"), types);
        ByteBuffer stsz = box(moov, "trak/mdia/minf/stbl/stsz");
        assertEquals(1024, stsz.getInt(4));
        long n = stsz.getInt(8) & 0xffffffffL;
        assertEquals(at, box(moov, "trak/mdia/minf/stbl/stco").getInt(8));
        assertEquals(8 + 1024 * n, mdat);
        assertEquals(at + 1024 * n, c.getContentLengthLong());
        // AudioSpecificConfig in esds: that of the segments' ADTS headers (AAC LC, 44.1 kHz, mono).
        ByteBuffer e = box(skip(box(skip(box(moov, "trak/mdia/minf/stbl/stsd"), 8), "mp4a"), 28), "esds");
        e.position(4 + 2 + 3 + 2 + 13);
        assertEquals(0x0502, e.getShort());
        assertEquals(2 << 11 | 4 << 7 | 1 << 3, e.getShort());

        // The slots: the frames of consecutive segments of the loop (the window starts at any of them).
        byte[][] slots = new byte[200][1024];
        for (byte[] slot : slots) in.readFully(slot);
        c.disconnect();
        List<List<byte[]>> seg = new ArrayList<List<byte[]>>();
        for (int i = 0; i < 4; i++) seg.add(aac(new File("stubs/media/audio/" + i + ".ts")));
        int first = -1;
        for (int i = 0; i < 4; i++) if (Arrays.equals(seg.get(i).get(0), slotFrame(slots[0], seg.get(i).get(0)))) first = i;
        assertTrue("first slot is no segment's first frame", first >= 0);
        for (int k = 0, i = first, f = 0; k < slots.length; k++, f++) {
            if (f == seg.get(i).size()) { i = (i + 1) % 4; f = 0; }
            assertArrayEquals("slot " + k, seg.get(i).get(f), slotFrame(slots[k], seg.get(i).get(f)));
        }
    }

    /** Job 18, live: a device without an H.264 decoder plays the live screen through VidPlayer. */
    @Test
    public void liveShowsFramesOnAudioClock() throws Exception {
        StandIn.ensure();
        noDecoder();
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        framesFollowClock(a);
        // Stopped by another player, the live one is pointed at its view again and still hears
        // of the surface.
        VidPlayer live = ReflectionHelpers.getStaticField(VidPlayer.class, "sActive");
        VidPlayer.stopActive();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        Emu.setPath(v, StreamProxy.maybe(a.getCurrentQualityVideo()), a);
        assertTrue(shadowOf(v).getFakeSurfaceHolder().getCallbacks().contains(ReflectionHelpers.getField(live, "cb")));
    }

    /** Job 18, episode: the player screen from a master playlist at 360p (CABAC, B-frames, 8x8). */
    @Test
    public void episodeShowsFramesOnAudioClock() throws Exception {
        StandIn.ensure();
        noDecoder();
        RuntimeEnvironment.getApplication().getSharedPreferences("teleshow", 0).edit().putInt("quality", 1).commit();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TeleshowPlayerActivity.class)
                .putExtra("url", "https://wv.velvenia.tv/vod/601001/master.m3u8").putExtra("title", "Evening Brief");
        Activity a = Robolectric.buildActivity(TeleshowPlayerActivity.class, it).setup().get();
        framesFollowClock(a);
        VidPlayer p = ReflectionHelpers.getStaticField(VidPlayer.class, "sActive");
        Avc avc = ReflectionHelpers.getField(ReflectionHelpers.getField(p, "sw"), "avc");
        assertEquals(640, avc.width());
    }

    /**
     * Framing rules under the stream: packed audio (raw ADTS behind an ID3 tag), a CRC-protected
     * header, a frame cut off at the end, and the plain slots used once stuffing is refused.
     */
    @Test
    public void adtsFramingRules() throws Exception {
        List<byte[]> raw = aac(new File("stubs/media/audio/0.ts"));
        byte[] f0 = raw.get(0), f1 = raw.get(1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 1, 2});   // 130-byte tag (syncsafe size)
        b.write(new byte[130]);
        b.write(adts(f0, true));
        b.write(adts(f1, false));
        b.write(adts(f1, false), 0, 20);
        File f = File.createTempFile("seg", ".aac");
        Files.write(f.toPath(), b.toByteArray());
        byte[] d = OldAudioPlayer.toAdts(f);
        f.delete();
        ArrayList fs = M4a.frames(d);
        assertEquals(2, fs.size());
        assertEquals(9, ((int[]) fs.get(0))[2]);
        byte[] slots = M4a.pad(d, fs, 0, 2, false);
        byte[] want = new byte[2048];
        System.arraycopy(f0, 0, want, 0, f0.length);
        System.arraycopy(f1, 0, want, 1024, f1.length);
        assertArrayEquals(want, slots);

        // A programme map whose section starts in the next packet is passed over.
        byte[] ts = Files.readAllBytes(new File("stubs/media/audio/0.ts").toPath());
        byte[] split = new byte[188];
        Arrays.fill(split, (byte) 0xff);
        split[0] = 0x47;
        split[1] = (byte) (0x40 | ts[188 + 15] & 0x1f);   // unit start, the map's pid from the PAT
        split[2] = ts[188 + 16];
        split[3] = 0x10;
        split[4] = (byte) 183;   // pointer field: the section begins past this packet
        ByteArrayOutputStream with = new ByteArrayOutputStream();
        with.write(ts, 0, 2 * 188);   // the SDT and the PAT
        with.write(split);
        with.write(ts, 2 * 188, ts.length - 2 * 188);
        f = File.createTempFile("seg", ".ts");
        Files.write(f.toPath(), with.toByteArray());
        assertArrayEquals(TsAudio.extract(new File("stubs/media/audio/0.ts")), OldAudioPlayer.toAdts(f));
        f.delete();
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A device without the H.264 decoder; CrashLog's launch check (once a process) sets Emu.broken so. */
    private static void noDecoder() {
        ShadowMediaCodecList.reset();
        Emu.broken = true;
    }

    /** The picture comes up, stands still while the audio clock does, moves when it moves. */
    private static void framesFollowClock(Activity a) throws Exception {
        VidView v = null;
        for (int i = 0; i < 400 && (v == null || !picture(v)); i++) {
            run(100);
            v = find(a.getWindow().getDecorView());
        }
        assertTrue("no picture in the VidView", v != null && picture(v));
        run(2500);   // into the next segment
        Thread.sleep(300);
        int[] held = pixels(v);
        Thread.sleep(1000);
        assertArrayEquals("picture moved without the clock", held, pixels(v));
        run(300);
        assertFalse("picture stood still with the clock", Arrays.equals(held, pixels(v)));
        // The frame shown is the one due by the clock, within a frame or two, once the decoder
        // has had the CPU (the clock stands still meanwhile).
        Object sw = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(VidPlayer.class, "sActive"), "sw");
        int shown = 0, now = 0;
        for (int i = 0; i < 30; i++) {
            shown = ReflectionHelpers.getField(sw, "shown");
            now = ((SwVid.Clock) ReflectionHelpers.getField(sw, "clock")).ms();
            if (shown > now - 150) break;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("shown " + shown + " at " + now, shown <= now + 4 && shown > now - 150);
    }

    private static void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static int[] pixels(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** More than half the view is not black. */
    private static boolean picture(View v) {
        int lit = 0;
        int[] px = pixels(v);
        for (int p : px) if ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255) > 96) lit++;
        return lit > px.length / 2;
    }

    private static VidView find(View v) {
        if (v instanceof VidView) return (VidView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            VidView r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** The body of the box at path (a/b/c) in a box body. */
    private static ByteBuffer box(byte[] b, String path) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        for (String t : path.split("/")) {
            while (!new String(b, bb.position() + 4, 4).equals(t)) bb.position(bb.position() + bb.getInt(bb.position()));
            bb.limit(bb.position() + bb.getInt(bb.position())).position(bb.position() + 8);
        }
        return bb.slice();
    }

    private static ByteBuffer box(ByteBuffer b, String path) {
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return box(a, path);
    }

    private static ByteBuffer skip(ByteBuffer b, int n) {
        b.position(b.position() + n);
        return b;
    }

    /**
     * The frame a slot carries: its bits up to the frame's closing ID_END (raw's last set bit ends
     * it), when they are followed by fill elements (DSE), a new ID_END and zeros to the slot's end.
     */
    private static byte[] slotFrame(byte[] slot, byte[] raw) {
        int z = raw.length - 1;
        while (raw[z] == 0) z--;
        int a0 = z * 8 + 7 - Integer.numberOfTrailingZeros(raw[z] & 255) - 2, p = a0;
        for (int id; (id = bits(slot, p, 3)) != 7; p += 16 + 8 * bits(slot, p + 8, 8)) if (id != 4 || p > 8192 - 19) return null;
        for (p += 3; p < 8192; p++) if (bits(slot, p, 1) != 0) return null;
        byte[] out = Arrays.copyOf(raw, raw.length);
        for (int i = 0; i < a0; i++) if (bits(slot, i, 1) != bits(raw, i, 1)) out[i >> 3] ^= (byte) (0x80 >> (i & 7));
        return out;
    }

    private static int bits(byte[] b, int at, int n) {
        int v = 0;
        for (int i = at; i < at + n; i++) v = v << 1 | (b[i >> 3] >> (7 - (i & 7)) & 1);
        return v;
    }

    /** The AAC frames (without ADTS headers) of a segment: the PES payloads of its audio stream. */
    private static List<byte[]> aac(File ts) throws Exception {
        byte[] d = Files.readAllBytes(ts.toPath());
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        for (int p = 0, pid = -1; p + 188 <= d.length; p += 188) {
            int id = (d[p + 1] & 0x1f) << 8 | d[p + 2] & 255, o = p + 4 + ((d[p + 3] & 0x20) != 0 ? 1 + (d[p + 4] & 255) : 0);
            boolean start = (d[p + 1] & 0x40) != 0;
            if (start && pid < 0 && d[o] == 0 && d[o + 1] == 0 && d[o + 2] == 1 && (d[o + 3] & 0xe0) == 0xc0) pid = id;
            if (id != pid || (d[p + 3] & 0x10) == 0) continue;
            if (start) o += 9 + (d[o + 8] & 255);
            es.write(d, o, p + 188 - o);
        }
        byte[] a = es.toByteArray();
        List<byte[]> out = new ArrayList<byte[]>();
        for (int i = 0, len; i < a.length; i += len) {
            assertEquals(0xfff, bits(a, i * 8, 12));
            len = bits(a, i * 8 + 30, 13);
            out.add(Arrays.copyOfRange(a, i + ((a[i + 1] & 1) != 0 ? 7 : 9), i + len));
        }
        return out;
    }

    /** An ADTS frame (AAC LC, 44.1 kHz, mono) around a raw block, with a CRC word or without. */
    private static byte[] adts(byte[] raw, boolean crc) {
        int h = crc ? 9 : 7, len = h + raw.length;
        byte[] f = Arrays.copyOf(new byte[] {(byte) 0xff, (byte) (crc ? 0xf0 : 0xf1), 1 << 6 | 4 << 2,
                (byte) (1 << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1f), (byte) 0xfc}, len);
        System.arraycopy(raw, 0, f, h, raw.length);
        return f;
    }
}
