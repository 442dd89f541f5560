package com.velvenia.classic;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Video on top of OldAudioPlayer's audio playback.
 *  • vod: downloaded segments are queued, decoded and shown when the audio clock reaches them; stale ones are dropped;
 *  • live: segments are fetched from the media playlist following the sequence marks reported by the audio side;
 *  • frames go to SwVid, or nothing is shown in sound-only mode.
 */
final class VidPlayer extends OldAudioPlayer {
    private static VidPlayer sActive;

    private final SurfaceHolder holder;
    private int height;
    private SurfaceHolder.Callback cb;
    private volatile boolean soundOnly;
    /** Warn once when the video decoder fails. */
    private boolean swWarned, swFailed;

    VidPlayer(Context ctx, SurfaceHolder holder, String url, boolean vod, int maxHeight, Listener l) {
        super(ctx, url, vod, l);
        this.holder = holder;
        this.height = maxHeight;
        VidPlayer prev = sActive;
        sActive = this;
        /* Only one video at a time. */
        if (prev != null && prev != this) {
            try { prev.stop(); } catch (Throwable ignored) {}
        }
        cleanLeftovers();
        try { holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL); } catch (Throwable ignored) {}
        cb = new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) { if (sw != null) sw.surface(true); }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
                if (sw != null) sw.size(w, hh);
            }
            public void surfaceDestroyed(SurfaceHolder h) { if (sw != null) sw.surface(false); }
        };
        holder.addCallback(cb);
    }

    /** Deletes segment files left in the cache by earlier players. */
    private void cleanLeftovers() {
        try {
            File[] files = ctx.getCacheDir().listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                if (name.startsWith("v") && (name.endsWith(".mp4") || name.endsWith(".ts"))) files[i].delete();
            }
        } catch (Throwable ignored) {}
    }

    /** Re-points this player at a new url if it uses the same surface holder. */
    boolean reload(SurfaceHolder h, String url, int maxHeight, Listener l) {
        if (h != holder) return false;
        this.listener = l; this.url = url; this.height = maxHeight;
        this.paused = false; this.stopped = false; this.swFailed = false; this.swWarned = false;
        holder.addCallback(cb); /* stop() removed it */
        launch(0);
        return true;
    }

    /** Switches to sound only; cannot be switched back. */
    void onlySound(boolean on) {
        if (on) soundOnly = true;
    }

    /* ---- hooks from OldAudioPlayer ------------------------------------ */

    protected void onLaunched(final int myGen) {
        if (soundOnly || !wantSw()) return;
        /* Video thread runs at the lowest priority. */
        Thread vt = new Thread(new Runnable() { public void run() {
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST); }
            catch (Throwable ignored) {}
            if (vod) vodLoop(myGen); else liveLoop(myGen);
        }});
        vt.setDaemon(true); vt.start();
    }

    protected void onReset() {
        /* Drop queued and pending segments and release the shown frames. */
        synchronized (this) { while (mail.size() > 0) ((File) ((Object[]) mail.remove(0))[1]).delete(); }
        synchronized (marks) { marks.clear(); }
        h.removeCallbacks(tick);
        while (pending.size() > 0) ((Seg) pending.remove(0)).units.drop();
        if (sw != null) sw.play(null, null);
        if (shown != null) { shown.drop(); shown = null; }
    }

    protected void onSegment(int myGen, File f, double start, double dur, long seq) {
        if (soundOnly) { f.delete(); }
        else if (vod) {
            /* Queue the downloaded file for decoding. */
            Object[] item = {new Integer(myGen), f, new Double(start), new Double(dur)};
            synchronized (this) {
                mail.add(item);
                /* Drop entries that are already over. */
                long now = vclock();
                for (int i = 0; i < mail.size(); ) {
                    Object[] x = (Object[]) mail.get(i);
                    double xs = (Double) x[2], xn = (Double) x[3];
                    if ((xs + xn) * 1000.0 < now - 200.0) {
                        mail.remove(i); ((File) x[1]).delete();
                    } else i++;
                }
                while (mail.size() > 8) { Object[] b = (Object[]) mail.remove(mail.size() - 1); ((File) b[1]).delete(); }
                notifyAll();
            }
        } else {
            /* Live: only the sequence timing is kept; the video thread fetches segments itself. */
            f.delete();
            synchronized (marks) {
                marks.add(new double[]{seq, start, dur});
                while (marks.size() > 8) marks.remove(0);
            }
        }
    }

    /** 0 while sound-only. */
    protected int audioHeight() { return soundOnly ? 0 : height; }

    /** Live audio uses the audio-only session path of the stream url. */
    protected String audioUrl() {
        String u = url;
        if (vod) return u;
        int s = u.indexOf("/ses_"), e = s < 0 ? -1 : u.indexOf('/', s + 1);
        if (e > 0) u = u.substring(0, s + 1) + "ses_audio_only" + u.substring(e);
        return u;
    }

    /* ---- live --------------------------------------------------- */

    /* Sequence marks {seq, start, dur} reported for live audio segments. */
    private final ArrayList marks = new ArrayList();

    /** VOD: decodes queued files in order, skipping ones already in the past. */
    private void vodLoop(int myGen) {
        while (myGen == gen && !stopped) {
            Object[] it = null;
            synchronized (this) {
                while (mail.size() == 0 && myGen == gen && !stopped) {
                    try { wait(1000); } catch (InterruptedException e) { return; }
                }
                long now = vclock();
                while (mail.size() > 0) {
                    Object[] first = (Object[]) mail.remove(0);
                    if (mail.size() > 0 && ((Double) first[2] + (Double) first[3]) * 1000.0 < now - 200) {
                        ((File) first[1]).delete();   /* already over and a newer one is queued */
                        continue;
                    }
                    it = first; break;
                }
            }
            if (it == null) continue;
            if ((Integer) it[0] != myGen) { ((File) it[1]).delete(); continue; }
            try {
                double start = (Double) it[2], dur = (Double) it[3];
                File f = (File) it[1];
                Seg seg;
                try { seg = decode(f.getPath(), start, dur); }
                finally { f.delete(); }
                if (seg != null) offer(myGen, seg);
            } catch (Throwable x) { CrashLog.crumbSafe("vid video: " + x); }
        }
    }

    private void liveLoop(int myGen) {
        String url = this.url;
        String mediaUrl = url, lastU = null;
        long lastDone = -1, advance = 6000;
        for (;;) {
            if (myGen != gen || stopped) break;
            try {
                double[] next = markFor(-1, vclock(), advance);
                if (next == null || (long) next[0] <= lastDone) { Thread.sleep(300); continue; }
                if (lastU == null) {
                    /* First pass: resolve a 360p variant from a master playlist; on failure the url is used as is. */
                    lastU = mediaUrl;
                    String b = NetFix.get(url, "UTF-8");
                    if (Hls.isMaster(b)) {
                        mediaUrl = Hls.pick(Hls.parseMaster(b, url), 360).url;
                    }
                }
                Hls.Media m = Hls.parseMedia(NetFix.get(mediaUrl, "UTF-8"), mediaUrl);
                long seq = Math.max((long) next[0], m.mediaSequence);
                int idx = (int) (seq - m.mediaSequence);
                if (idx >= m.segs.size()) { Thread.sleep(700); continue; }
                double[] mk = markFor(seq, 0, 0);
                if (mk == null) { Thread.sleep(300); continue; }
                long t0 = System.currentTimeMillis();
                /* Download the segment through the TLS sink into a file, then decode it. */
                File f = segFile();
                SegSink fos = new SegSink(f);
                Seg seg;
                try {
                    TlsKeep.SINK.set(fos);
                    NetFix.Result r = NetFix.fetch((String) m.segs.get(idx));
                    if (r.status >= 400) throw new IOException("HTTP " + r.status);
                    if (fos.n == 0 && r.body != null && r.body.length > 0) fos.write(r.body, 0, r.body.length);
                } catch (Exception e) { f.delete(); throw e; }
                finally { TlsKeep.SINK.set(null); fos.close(); }
                try { seg = decode(f.getPath(), mk[1], mk[2]); }
                finally { f.delete(); }
                /* Lead for the next pick: time this segment took plus a margin. */
                advance = System.currentTimeMillis() - t0 + 1500;
                lastDone = seq;
                if (seg != null) offer(myGen, seg);
            } catch (InterruptedException e) { break; }
            catch (Throwable x) {
                /* Log and back off before retrying. */
                CrashLog.crumbSafe("vid live video: " + x);
                try { Thread.sleep(1500); }
                catch (InterruptedException e) { break; }
            }
        }
    }

    /**
     * Mark for sequence want; with want < 0, the first mark starting after now + lead (or the one after the last).
     * Sequences without a mark are extrapolated from the nearest one.
     */
    private double[] markFor(long want, long now, long lead) {
        synchronized (marks) {
            int n = marks.size();
            if (n == 0) return null;
            double[] last = (double[]) marks.get(n - 1);
            long w = want;
            if (w < 0) {
                w = (long) last[0] + 1;
                for (int i = 0; i < n; i++) {
                    double[] m = (double[]) marks.get(i);
                    if (m[1] * 1000.0 > now + lead) { w = (long) m[0]; break; }
                }
            }
            double[] best = (double[]) marks.get(0);
            for (int i = 0; i < n; i++) {
                double[] m = (double[]) marks.get(i);
                if ((long) m[0] == w) return m;
                best = Math.abs((long) m[0] - w) < Math.abs((long) best[0] - w) ? m : best;
            }
            return new double[]{w, best[1] + (w - (long) best[0]) * best[2], best[2]};
        }
    }

    /** Highest video height to request on this device. */
    static int maxHeight() {
        if (Compat.videoSupported()) return 1080;
        int api = Compat.sdk(), h = Ram.cap();
        if (api <= 4) return Math.min(h, 360);
        if (api <= 7) return Math.min(h, 720);
        return h;
    }

    private static final class Seg {
        final ArrayList frames; final double start, dur; final Units units;
        Seg(ArrayList f, double s, double d, Units u) { frames = f; start = s; dur = d; units = u; }
    }

    /** Decode downloaded full segment to frames; caller deletes file. */
    private Seg decode(String path, double start, double dur) throws Exception {
        File sf = segFile();
        Mp4Out mo = new Mp4Out(sf, true);
        mo.collect(true);
        try { mo.add(new File(path)); mo.release(); }
        catch (Exception e) { mo.abort(); throw e; }
        finally { sf.delete(); }
        ArrayList fr = mo.frames();
        Units u = mo.units();
        if (fr == null || fr.size() == 0) { u.drop(); return null; }
        return new Seg(fr, start, dur, u);
    }

    private void offer(final int myGen, final Seg seg) {
        h.post(new Runnable() { public void run() {
            if (myGen != gen || stopped) { seg.units.drop(); return; }   /* stale */
            pending.add(seg);
            pump();
        }});
    }

    /* ---- show frames --------------------------------------------- */

    private SwVid sw;
    private long lastP = Long.MIN_VALUE; private long lastT, lastOut;
    private int segmentCounter;
    /** Per-instance prefix for cache file names. */
    private final String prefix = "v" + (System.currentTimeMillis() % 100000) + "_";
    private Units shown;          /* currently rendered frames; freed on next swap */
    private View host;            /* view handed to SwVid */
    void host(View v) { host = v; }

    /** Video only while the software decoder is available and hasn't failed. */
    private boolean wantSw() { return !swFailed && SwVid.tables(ctx) != null; }

    private boolean ensureSw() {
        if (sw != null) return true;
        sw = SwVid.create(ctx, holder, host, new SwVid.Fail() {
            public void failed(final String code) {
            /* Warn once and stay sound-only. */
            ui(new Runnable() { public void run() {
                if (!swWarned) {
                    swWarned = true; swFailed = true;
                    Warn.error(ctx, Tr.t("Видео не поддерживается этим устройством, играет только звук.") + "\n" + Tr.t("Код ") + code);
                }
            }});
        }});
        if (sw == null) { swFailed = true; return false; }
        return true;
    }

    /** Shows pending segments whose start has come; drops those already over. */
    private void pump() {
        h.removeCallbacks(tick);
        if (stopped) return;
        long p = vclock();
        while (pending.size() > 0) {
            Seg seg = (Seg) pending.get(0);
            if (seg.start * 1000.0 > p + 100.0) break;   /* not time yet */
            pending.remove(0);
            if ((seg.start + seg.dur) * 1000.0 < p - 200.0) { seg.units.drop(); continue; }   /* already in past */
            show(seg);
        }
        if (pending.size() > 0) h.postDelayed(tick, 150);
    }

    private final Runnable tick = new Runnable() { public void run() { pump(); } };

    private File segFile() {
        return new File(ctx.getCacheDir(), prefix + "s" + (segmentCounter++) + ".ts");
    }

    private void show(Seg seg) {
        /* No renderer: drop the segment. */
        if (!ensureSw()) { seg.units.drop(); return; }
        final double start = seg.start;
        sw.play(seg.frames, new SwVid.Clock() {
            public int ms() { return (int) (vclock() - (long) (start * 1000.0)); }
        });
        Units old = shown;
        shown = seg.units;
        if (old != null) old.drop();
    }

    /** Stops the currently active player. */
    static void stopActive() {
        VidPlayer v = sActive;
        if (v != null) { sActive = null; v.stop(); }
    }

    /**
     * Playback clock extrapolated between position updates. It never goes backward
     * unless the position jumps (seek/restart).
     */
    private synchronized long vclock() {
        long p = getPositionMs(), now = SystemClock.uptimeMillis();
        if (lastP != Long.MIN_VALUE && p >= lastP - 300 && p - lastP <= 5000) {
            if (p != lastP) { lastP = p; lastT = now; }
            if (playing()) p += now - lastT; else lastT = now;
            if (p < lastOut) p = lastOut;     /* never backward */
        } else { lastP = p; lastT = now; }   /* seek/restart: take the position as is */
        return lastOut = p;
    }

    public void stop() {
        try { holder.removeCallback(cb); } catch (Throwable ignored) {}
        super.stop();
        synchronized (this) { notifyAll(); /* wakes the vod loop */ }
        /* Release the renderer on the UI thread. */
        ui(new Runnable() { public void run() {
            if (sw != null) { sw.stop(); sw = null; }
        }});
    }

    /** Decoded segments waiting to be shown. */
    private final ArrayList pending = new ArrayList();
    /** Downloaded vod files {gen, file, start, dur} waiting for decode. */
    private final ArrayList mail = new ArrayList();
}
