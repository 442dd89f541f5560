package com.velvenia.classic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio-only HLS player built on {@code android.media.MediaPlayer}: it downloads
 * each segment, pulls the AAC frames out of it (MPEG-TS via {@link TsAudio}),
 * wraps them in an MP4 stream ({@link M4a}) and feeds that to {@code MediaPlayer}
 * through an {@link AacPipe}.
 */
public class OldAudioPlayer {
    // Limit passed to AacPipe.push for each chunk of frames.
    private static final int AHEAD = 450000;

    protected final Handler h = new Handler(Looper.getMainLooper());
    protected final Context ctx;
    protected volatile Listener listener;

    protected volatile String url;
    protected final boolean vod;

    // Position math: where within the whole asset the current output begins,
    // and the asset length.
    protected volatile double baseSec;
    protected volatile double totalSec;
    private double seekAt = -1;
    private Runnable seekJob;

    // Bumped on every launch and stop; callbacks and workers of an older
    // generation ignore themselves.
    protected volatile int gen;
    protected volatile boolean paused;
    private volatile boolean ready;
    private volatile boolean done;
    protected volatile boolean stopped;

    private AacPipe pipe;
    private Thread worker;
    private int errors;
    private int initFails;
    // Launches that failed within 4 s of starting; guards against restart loops.
    private int quick;
    private long launchedAt;
    /**
     * Starts on; three failed prepares turn it off for the rest of this instance's life, and
     * nothing turns it back on.
     */
    private boolean stuffed = true;
    private MediaPlayer mediaPlayer;
    private int segmentCounter;

    public interface Listener {
        void onBuffering(boolean yes);

        void onEnd();

        void onError(String message);
    }

    public OldAudioPlayer(Context c, String url, boolean vod, Listener l) {
        // The application context, not the caller's, is kept, since the player can outlive any
        // Activity.
        this.ctx = c.getApplicationContext();
        this.url = url;
        this.vod = vod;
        this.listener = l;
        // Remove segment files left behind by an earlier run.
        sweep();
    }

    // A run that ended abnormally can leave its segment files behind, so sweep
    // leftovers up front.
    private void sweep() {
        try {
            File[] stale = ctx.getCacheDir().listFiles();
            for (int i = 0; stale != null && i < stale.length; i++) {
                // Only our own segment files (a<N>.seg).
                String name = stale[i].getName();
                // Same naming pattern as the worker's a<N>.seg files, so other cache files
                // survive.
                if (name.startsWith("a") && name.endsWith(".seg")) {
                    stale[i].delete();
                }
            }
        } catch (Throwable t) {
            // best-effort only
        }
    }

    private void attach(final MediaPlayer mp, final int g) {
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // Callbacks from a player that has been replaced or released, or from an older
                // generation, are dropped.
                if (g != gen || stopped || p != mediaPlayer) {
                    return;
                }
                CrashLog.crumbSafe("aud prepared");
                ready = true;
                errors = 0;
                // A successful prepare restores both retry budgets, so they limit consecutive
                // failures only.
                initFails = 0;
                buffering(false);
                if (!paused) {
                    try {
                        p.start();
                    } catch (Throwable t) {
                        // nothing to do
                    }
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, final int extra) {
                CrashLog.crumbSafe("aud error " + what + "/" + extra);
                if (g != gen || stopped || p != mediaPlayer) {
                    return true;
                }
                // A VOD stream that was fully written and had already played treats a late error
                // as the end of playback.
                if (vod && done && ready) {
                    finished();
                } else if (!ready) {
                    // Failed before preparing: after three failures turn frame
                    // stuffing off and try again; if it still fails, give up with
                    // a visible error.
                    initFails++;
                    // Example: failures 1-3 run with stuffing and the third turns it off. Three
                    // more failures without it give the error, so six pre-prepare failures in all,
                    // each relaunched after 1.5 s.
                    if (initFails >= 3) {
                        initFails = 0;
                        if (stuffed) {
                            CrashLog.crumbSafe("aud: stuffing refused");
                            stuffed = false;
                        } else {
                            fail(Tr.t("Не удалось воспроизвести звук."));
                            return true;
                        }
                    }
                    // VOD resumes at the current position; live starts again at 0 and lets the
                    // worker find the live edge.
                    final double pos = (vod ? getPositionMs() / 1000.0 : 0);
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped if a newer launch or a stop happened during the delay.
                            if (g == gen && !stopped) {
                                launch(pos);
                            }
                        }
                    }, 1500);
                } else {
                    retry(Tr.t("Не удалось воспроизвести звук."));
                }
                // Always reported as handled.
                return true;
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (g != gen || stopped || p != mediaPlayer) {
                    return;
                }
                if (vod && done) {
                    finished();
                } else {
                    retry(Tr.t("Звуковой поток прервался."));
                }
            }
        });
    }

    // Unhook the player's callbacks, stop and release it.
    private static void drop(MediaPlayer p) {
        if (p == null) {
            return;
        }
        try {
            // The listeners are cleared first so that stop and release cannot call back into this
            // object.
            p.setOnCompletionListener(null);
            p.setOnErrorListener(null);
            p.setOnPreparedListener(null);
        } catch (Throwable ignore) {
            // already unhooked
        }
        try {
            p.stop();
        } catch (Throwable t) {
            // never prepared / errored — nothing to stop
        }
        try {
            p.release();
        } catch (Throwable t) {
            // freeing a reference, not critical
        }
    }

    private void finished() {
        try {
            listener.onEnd();
        } catch (Throwable t) {
            // a stale callback is harmless here
        }
    }

    protected String audioUrl() {
        return url;
    }

    // Passed to Hls.pick when choosing a variant from a master playlist.
    protected int audioHeight() {
        return 0;
    }

    // Retire the current instance and tell the listener.
    protected final void fail(final String msg) {
        CrashLog.crumbSafe("aud fail " + msg);
        // Captured now, so the error goes to the listener set at the time of failure.
        final Listener l = listener;
        stopped = true;
        // Bumping the generation makes the worker and any pending callbacks of this run stand
        // down.
        gen++;
        ui(new Runnable() {
            @Override
            public void run() {
                try {
                    releasePlayer();
                    l.onError(msg);
                } catch (Throwable t) {
                    // a stale callback is harmless here
                }
            }
        });
    }

    public long getDurationMs() {
        // Stays 0 for live, because only VOD passes set totalSec.
        return (long) (totalSec * 1000);
    }

    // A pending seek target if there is one, else the base offset of the current
    // output plus the player's position.
    public long getPositionMs() {
        // During the seek debounce the target is reported, so the position does not jump back.
        if (seekAt >= 0) {
            return (long) (seekAt * 1000);
        }
        return (long) (baseSec * 1000) + position();
    }

    // Start a new generation: on the main thread, replace the player and pipe and
    // start a worker that feeds the new pipe from startSec.
    protected final void launch(final double startSec) {
        // This state is reset at once on the calling thread. The rest runs on the main thread and
        // is skipped if another launch or a stop comes first.
        gen++;
        final int g = gen;
        baseSec = startSec;
        done = false;
        ready = false;
        seekAt = -1;
        launchedAt = System.currentTimeMillis();
        CrashLog.crumbSafe("aud launch from " + startSec);
        ui(new Runnable() {
            @Override
            public void run() {
                if (g != gen || stopped) {
                    return;
                }
                // Closing the old pipe here unblocks the previous worker before the new pipe
                // opens.
                releasePlayer();
                onReset();
                buffering(true);
                pipe = AacPipe.open();
                // Must follow AacPipe.open, because startStream reads the pipe's URL from the
                // field.
                startStream(g);
                // A failed setup has already retried (a newer launch) or failed (stopped).
                if (g != gen || stopped) {
                    return;
                }
                // The worker keeps its own pipe reference, so later launches that replace the
                // field cannot redirect it.
                final AacPipe p = pipe;
                // One worker at a time: interrupt the previous one.
                if (worker != null) {
                    worker.interrupt();
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable ignore) {
                            // best-effort only
                        }
                        work(g, startSec, p);
                    }
                });
                t.setDaemon(true);
                worker = t;
                t.start();
                onLaunched(g);
            }
        });
    }

    protected void onReset() {
    }

    protected void onLaunched(int g) {
    }

    /**
     * Whoever overrides this owns the file; nothing deletes it after this call.
     */
    protected void onSegment(int g, File seg, double startSec, double durSec, long seq) {
        seg.delete();
    }

    protected final void buffering(final boolean yes) {
        ui(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onBuffering(yes);
                } catch (Throwable t) {
                    // a stale callback is harmless here
                }
            }
        });
    }

    protected final boolean playing() {
        return ready && !paused && !stopped;
    }

    // Relaunch a few times, with a guard against restart loops (relaunches that
    // die within 4 s of starting), and report the message once those run out.
    private void retry(String msg) {
        CrashLog.crumbSafe("aud retry " + errors);
        // A relaunch that dies this fast counts as quick; more than two in a row
        // stops the loop and shows the error.
        if (System.currentTimeMillis() - launchedAt < 4000) {
            quick++;
        } else {
            quick = 0;
        }
        errors++;
        if (errors > 3 || quick > 2) {
            fail(msg);
            return;
        }
        launch(vod ? getPositionMs() / 1000.0 : 0);
    }

    // False if interrupted while sleeping or superseded by a newer launch or stop.
    private boolean sleepy(int g, long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            return false;
        }
        // Also false when a newer launch or a stop happened during the sleep.
        return g == gen && !stopped;
    }

    // Release the current player and close the current pipe.
    private void releasePlayer() {
        MediaPlayer old = mediaPlayer;
        // The fields are cleared before drop, so callbacks fired while stopping see p !=
        // mediaPlayer and return.
        mediaPlayer = null;
        ready = false;
        AacPipe oldPipe = pipe;
        pipe = null;
        drop(old);
        // Closing the pipe lets a worker blocked in push unwind.
        if (oldPipe != null) {
            oldPipe.close();
        }
    }

    // The player's position in ms; 0 while not prepared.
    private long position() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null || !ready) {
            return 0;
        }
        try {
            return mp.getCurrentPosition();
        } catch (Throwable t) {
            return 0;
        }
    }

    // Create a MediaPlayer on the pipe's URL and prepare it asynchronously.
    private void startStream(final int g) {
        try {
            String inUrl = pipe.url();
            // No pipe URL fails outright, without using the retry budget.
            if (inUrl == null) {
                fail(Tr.t("Не удалось открыть звуковой поток."));
                return;
            }
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            attach(player, g);
            player.setDataSource(inUrl);
            player.prepareAsync();
        } catch (Throwable t) {
            // Any setup exception uses one retry.
            retry(Tr.t("Не удалось воспроизвести звук."));
        }
    }

    // Sniff whether the file is MPEG-TS and extract its AAC frames, or else strip
    // leading ID3 tags off the raw bytes.
    static byte[] toAdts(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        int first;
        try {
            first = in.read();
        } finally {
            in.close();
        }
        // 0x47 is the MPEG-TS sync byte. An empty file reads -1 and yields an empty array.
        if (first == 0x47) {
            return TsAudio.extract(f);
        }
        byte[] raw = readAll(f);
        int off = 0;
        // Skip every ID3v2 tag: the 10-byte header carries a 28-bit size spread
        // over the low 7 bits of four bytes.
        while (raw.length - off > 10 && raw[off] == 'I' && raw[off + 1] == 'D' && raw[off + 2] == '3') {
            // The size excludes the 10-byte header. Example: size bytes 00 00 02 01 give 2<<7|1 =
            // 257, so 267 bytes are skipped.
            int size = ((raw[off + 6] & 0x7f) << 21) | ((raw[off + 7] & 0x7f) << 14)
                    | ((raw[off + 8] & 0x7f) << 7) | (raw[off + 9] & 0x7f);
            off += 10 + size;
        }
        // No tag: hand the bytes on as they are.
        if (off == 0) {
            return raw;
        }
        byte[] out = new byte[raw.length - off];
        System.arraycopy(raw, off, out, 0, out.length);
        return out;
    }

    private static byte[] readAll(File f) throws IOException {
        // The whole file is read into memory at once.
        byte[] buf = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(buf);
        } finally {
            in.close();
        }
        return buf;
    }

    // Worker loop: resolve the playlist, download segments in order, turn each into
    // AAC frames and push them into one MP4 stream whose total frame count is fixed
    // up front. VOD ends with the playlist; live keeps polling and relaunches once
    // the frame budget is used up.
    private void work(int g, double startSec, AacPipe out) {
        try {
            String media = audioUrl();
            String pl = NetFix.get(media, "UTF-8");
            if (Hls.isMaster(pl)) {
                Hls.Variant v = Hls.pick(Hls.parseMaster(pl, media), audioHeight());
                if (v == null) {
                    throw new Exception(Tr.t("пустой список потоков"));
                }
                media = v.url;
            }

            // The stream header and frame budget are set by the first segment that
            // yields frames.
            boolean begun = false;
            long want = 0;
            int failStreak = 0;
            // True only on the first pass. Live then starts four segments back from the newest and
            // continues after lastSeq on later passes.
            boolean seek = true;
            long lastSeq = -1;
            double at = startSec;
            while (g == gen && !stopped) {
                String pl2 = NetFix.get(media, "UTF-8");
                Hls.Media mpl = Hls.parseMedia(pl2, media);
                ArrayList<String> segs = mpl.segs;
                if (segs.size() == 0) {
                    throw new Exception(Tr.t("пустой список потоков"));
                }
                int idx = 0;
                if (vod) {
                    totalSec = mpl.total;
                    at = 0;
                    // Finds the segment holding startSec, never past the last one. Example:
                    // durations 6,6,6 with start 13 give idx 2 and at 12.
                    while (idx < segs.size() - 1 && at + mpl.durs.get(idx) <= startSec) {
                        at += mpl.durs.get(idx);
                        idx++;
                    }
                } else {
                    // Example: lastSeq 100 with mediaSequence 98 gives idx 3. If the window has
                    // moved past lastSeq+1, it starts at the oldest listed segment.
                    idx = (seek ? Math.max(0, segs.size() - 4)
                            : (int) Math.max(0, lastSeq + 1 - mpl.mediaSequence));
                }
                boolean progressed = false;
                while (idx < segs.size() && g == gen && !stopped) {
                    double segDur = mpl.durs.get(idx);
                    // The counter also advances on retries, so file names never repeat within one
                    // instance.
                    File seg = new File(ctx.getCacheDir(), "a" + (segmentCounter++) + ".seg");
                    try {
                        // Stream the body straight to the file instead of holding
                        // it in memory.
                        SegSink sink = new SegSink(seg);
                        try {
                            // The sink is set only around this fetch and cleared in finally, so
                            // later fetches on this thread never reach a closed sink.
                            TlsKeep.SINK.set(sink);
                            NetFix.Result res = NetFix.fetch(segs.get(idx));
                            if (res.status >= 400) {
                                throw new Exception("HTTP " + res.status);
                            }
                            // Nothing went through the sink: write the returned body.
                            if (sink.n == 0 && res.body != null && res.body.length > 0) {
                                sink.write(res.body, 0, res.body.length);
                            }
                        } finally {
                            TlsKeep.SINK.set(null);
                            sink.close();
                        }
                    } catch (Exception se) {
                        seg.delete();
                        // Retry the same segment a few times, then give up.
                        if (++failStreak <= 5) {
                            if (sleepy(g, 1500)) {
                                continue;
                            }
                            return;
                        }
                        throw se;
                    }
                    failStreak = 0;
                    byte[] bytes;
                    try {
                        bytes = toAdts(seg);
                    } catch (IOException ioe) {
                        // An unreadable segment ends the pass with an error.
                        seg.delete();
                        throw ioe;
                    }
                    onSegment(g, seg, at, segDur, mpl.mediaSequence + idx);
                    ArrayList<int[]> fs = M4a.frames(bytes);
                    if (fs.size() > 0) {
                        int[] cfg = M4a.params(bytes, fs);
                        int rate = M4a.rate(cfg[1]);
                        // Only the first frames of a VOD launch are trimmed.
                        if (!begun && vod && seek) {
                            // Drop the frames before the requested start.
                            long already = (long) ((startSec - at) * rate / M4a.SLOT);
                            long skip = Math.max(0, Math.min(fs.size() - 1, already));
                            double stamp = at;
                            if (skip > 0) {
                                bytes = M4a.slice(bytes, fs, (int) skip);
                                fs = M4a.frames(bytes);
                                stamp = at + (double) skip * M4a.SLOT / rate;
                            }
                            baseSec = stamp;
                        }
                        if (!begun) {
                            begun = true;
                            // Exact frame count up front — the stream's length never
                            // depends on when we stop writing it.
                            if (vod) {
                                // Stop 60 frames short of the end.
                                want = Math.max(1, (long) ((totalSec - baseSec) * rate / M4a.SLOT) - 60);
                            } else {
                                // Live: two hours' worth of frames.
                                want = 2L * 3600 * rate / M4a.SLOT;
                            }
                            byte[] header = M4a.stream(cfg[0], cfg[1], cfg[2], want);
                            // The declared size is the header plus 1024 bytes per frame; for
                            // example, want 100 gives header + 102400.
                            out.begin(header, header.length + (long) M4a.SLOT * want);
                        }
                        for (int f = 0; f < fs.size() && want > 0; ) {
                            // Up to 48 frames per push; each AAC frame holds 1024
                            // samples, so the budget counts frames.
                            int take = (int) Math.min(Math.min(fs.size(), f + 48), f + want);
                            byte[] out2 = M4a.pad(bytes, fs, f, take, stuffed);
                            want -= take - f;
                            f = take;
                            // A closed pipe ends the worker quietly.
                            if (!out.push(out2, AHEAD)) {
                                return;
                            }
                        }
                        if (want <= 0) {
                            // Frame budget used up: VOD finishes the stream, live
                            // relaunches onto a fresh stream.
                            if (vod) {
                                done = true;
                                out.finish();
                            } else {
                                // launch bumps the generation, so this worker would stop anyway.
                                launch(0);
                            }
                            return;
                        }
                    }
                    lastSeq = mpl.mediaSequence + idx;
                    at += segDur;
                    progressed = true;
                    idx++;
                }
                if (vod) {
                    // VOD makes one pass over the playlist. done is set before finish so that a
                    // later completion or error counts as the end.
                    done = true;
                    out.finish();
                    return;
                }
                // Live with no new segment yet: wait before polling again.
                if (!progressed && !sleepy(g, 4000)) {
                    return;
                }
                seek = false;
            }
        } catch (Throwable t) {
            if (g != gen || stopped) {
                return;
            }
            // A Throwable without a message reports "null".
            fail(String.valueOf(t.getMessage()));
        }
    }

    public void pause() {
        // Set at once, so a prepare that finishes later does not start playback.
        paused = true;
        ui(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && ready) {
                        mediaPlayer.pause();
                    }
                } catch (Throwable t) {
                    // pausing a player in a terminal state is a no-op
                }
            }
        });
    }

    public void resume() {
        paused = false;
        ui(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && ready) {
                        mediaPlayer.start();
                    }
                } catch (Throwable t) {
                    // starting a player that finished meanwhile is a no-op
                }
            }
        });
    }

    // Debounced: only the last seek within 700 ms relaunches.
    public void seekTo(long ms) {
        if (!vod || stopped) {
            return;
        }
        errors = 0;
        // Set at once, so getPositionMs reports the target until launch clears it.
        final double secs = (seekAt = ms / 1000.0);
        if (seekJob != null) {
            h.removeCallbacks(seekJob);
        }
        seekJob = new Runnable() {
            @Override
            public void run() {
                seekJob = null;
                if (!stopped) {
                    launch(secs);
                }
            }
        };
        // Example: seeks at 0, 300 and 600 ms cause one launch, at 1300 ms.
        h.postDelayed(seekJob, 700);
    }

    public void start(double startSec) {
        // Only errors is reset; quick and initFails carry over.
        errors = 0;
        launch(startSec);
    }

    public void stop() {
        // Both are set on the calling thread so the worker sees them at once; releasing happens on
        // the main thread.
        stopped = true;
        gen++;
        if (seekJob != null) {
            h.removeCallbacks(seekJob);
            seekJob = null;
        }
        // Interrupt the worker so a blocked sleep unwinds.
        if (worker != null) {
            worker.interrupt();
        }
        ui(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                onReset();
            }
        });
    }

    protected final void ui(Runnable r) {
        // On the main thread the task runs inline, before anything already posted to the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            h.post(r);
        }
    }
}
