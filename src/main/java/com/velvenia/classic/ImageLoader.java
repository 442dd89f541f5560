package com.velvenia.classic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/** Async image loading into ImageViews with a byte-bounded LRU cache. A single low-priority
 *  worker thread drains the request queue; decoding is serialized and subsampled to the
 *  requested width. */
public final class ImageLoader {
    private ImageLoader() {}

    /** Whether the heap is large enough (at least 24 MB) for the loader. */
    static boolean enabled() { return Runtime.getRuntime().maxMemory() >= 24 * 1024 * 1024; }

    public interface Listener { void onLoad(); void onFail(String why); }

    static final Handler UI = new Handler(Looper.getMainLooper());

    // Request headers: the device's User-Agent, and an Accept that offers WebP on API 14+.
    static final String[] HDR = { "User-Agent", Old.ua(), "Accept",
        Compat.sdk() >= 14 ? "image/webp,image/apng,image/*,*/*;q=0.8" : "image/jpeg,image/png,image/*;q=0.8" };

    // LRU cache keyed by URL, access-ordered, bounded by bitmap bytes (see cap()).
    static final Map CACHE = new LinkedHashMap(32, 0.75f, true);
    private static int sBytes;
    private static final LinkedList QUEUE = new LinkedList();
    private static int sWorkers;

    public static void clear() { synchronized (CACHE) { CACHE.clear(); sBytes = 0; } synchronized (QUEUE) { QUEUE.clear(); } }

    // Cache budget: max heap / 8, clamped to [2, 16] MB.
    private static int cap() { long m = Runtime.getRuntime().maxMemory() / 8; if (m < 2000000L) m = 2000000L; if (m > 16000000L) m = 16000000L; return (int) m; }
    /**
     * Caller must hold the CACHE lock. Size is rowBytes * height, e.g. a 500x400 RGB_565 bitmap
     * costs 1000 * 400 = 400000 bytes.
     */
    static void remember(String u, Bitmap b) { CACHE.put(u, b); sBytes += b.getRowBytes() * b.getHeight();
        // Evicts the least recently accessed entries first, never the bitmap just added and never
        // the last entry, so a single bitmap over the budget still stays cached.
        for (Iterator it = CACHE.values().iterator(); sBytes > cap() && CACHE.size() > 1 && it.hasNext(); ) { Bitmap o = (Bitmap) it.next(); if (o != b) { it.remove(); sBytes -= o.getRowBytes() * o.getHeight(); } } }

    /** Shared monitor so that only one decode runs at a time. */
    private static final Object DECODE = new Object();
    /** Serialized decode: one thread decodes at a time, every caller funnels through here. */
    public static Bitmap decode(byte[] b, int maxWidth) { synchronized (DECODE) { return decodeOne(b, maxWidth); } }

    private static Bitmap decodeOne(byte[] b, int maxWidth) { try {
        // Detect a WebP container by its RIFF/WEBP magic.
        boolean webp = webp(b);
        Bitmap bmp = null;
        BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inJustDecodeBounds = true;
        // Bounds-only pass reads the size without allocating pixels. outWidth stays 0 for data the
        // platform cannot parse, which skips straight to the WebP fallbacks.
        BitmapFactory.decodeByteArray(b, 0, b.length, opt);
        if (opt.outWidth > 0) {
            // Largest power-of-two step, up to 32, that keeps the decoded width at least maxWidth.
            // E.g. 2000 px wide with maxWidth 300 gives 4, decoding at 500 px.
            int s = 1; while (maxWidth > 0 && opt.outWidth / (s * 2) >= maxWidth && s < 32) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            o2.inPreferredConfig = Bitmap.Config.RGB_565; // 2 bytes/px
            bmp = BitmapFactory.decodeByteArray(b, 0, b.length, o2);
        }
        if (bmp == null && webp) bmp = BitmapFactory.decodeByteArray(b, 0, b.length); // retry with default options
        if (bmp == null && webp) bmp = soft(b, maxWidth);                             // pure-Java fallback decoder
        if (bmp == null) return null;
        if (maxWidth > 0 && bmp.getWidth() > maxWidth) {
            // The exact width comes from scaling with aspect kept: 500x400 scaled to 300 wide
            // gives 240 high.
            Bitmap r = Bitmap.createScaledBitmap(bmp, maxWidth, Math.max(1, bmp.getHeight() * maxWidth / bmp.getWidth()), true);
            // createScaledBitmap may return the same object; recycling it then would free the
            // result.
            if (r != bmp) bmp.recycle(); return r;
        }
        return bmp; // not wider than maxWidth: no up-scaling
    } catch (Throwable t) { CrashLog.crumbSafe("img " + t); return null; /* OOM / decode error -> fail soft */ } }

    /**
     * Log aid: the first 20 bytes, with non-printable ones shown as '.'.
     */
    static String head(byte[] b) { StringBuffer s = new StringBuffer(); for (int i = 0; i < 20 && i < b.length; i++) { int c = b[i] & 0xff; s.append(c >= 32 && c < 127 ? (char) c : '.'); }
        // for a WebP body also append the chunk type at bytes 12..15
        if (webp(b)) { s.append(' '); for (int i = 12; i < 16 && i < b.length; i++) s.append((char)(b[i] & 0xff)); }
        return s.toString(); }

    static String host(String u) { String h = ""; try { int s = u.indexOf("://"), p = u.indexOf('/', s + 3); h = p < 0 ? u.substring(s + 3) : u.substring(s + 3, p); } catch (Exception e) {} return h; }

    /** Show the first cached or loadable image of `urls` in `view`, scaled down to at most
     *  maxWidth. Cache hits are painted at once; misses are queued for the worker thread. */
    public static void load(final ImageView view, final String[] urls, final int maxWidth, final Listener cb) {
        // A fresh tag per call; the paint step compares identity, so a result for an older request
        // on this view is dropped.
        final Object tag = new Object(); view.setTag(tag); // marks the latest request for this view
        if (urls == null || urls.length == 0) { view.setImageBitmap(null); if (cb != null) cb.onFail(Tr.t("нет картинки")); return; }
        // Only urls[0] is looked up here on the calling thread; the others are checked by the
        // worker.
        Bitmap hit; synchronized (CACHE) { hit = (Bitmap) CACHE.get(urls[0]); }
        if (hit != null) { view.setImageBitmap(hit); if (cb != null) cb.onLoad(); return; }
        view.setImageBitmap(null); // clear the previous image while loading
        final Runnable work = new Runnable() { @Override public void run() {
            Bitmap bmp = null; String why = "";
            // Tries each URL in turn until one yields a bitmap. An HTTP or empty-body failure
            // moves on to the next URL, while an undecodable body ends the loop. why holds the
            // last failure.
            for (int u = 0; u < urls.length && bmp == null; u++) {
                try {
                    synchronized (CACHE) { bmp = (Bitmap) CACHE.get(urls[u]); } if (bmp != null) break;
                    NetFix.Result net = NetFix.fetch(urls[u], HDR);
                    // retry transient 5xx up to twice, with a growing pause
                    for (int i = 0; i < 2 && net.status >= 500 && net.status < 600; i++) {
                        // Pauses 800 then 1600 ms, so there are at most three fetches per URL.
                        try { Thread.sleep(800 * (i + 1)); } catch (InterruptedException e) {}
                        net = NetFix.fetch(urls[u], HDR);
                    }
                    if (net.status < 200 || net.status >= 300) { why = "HTTP " + net.status + "\n" + host(urls[u]); }
                    else if (net.body == null || net.body.length == 0) { why = Tr.t("пустой ответ"); }
                    else {
                        // on a failed decode, free memory and try once more
                        bmp = decode(net.body, maxWidth);
                        if (bmp == null) { System.gc(); try { Thread.sleep(400); } catch (Throwable t) {} bmp = decode(net.body, maxWidth); }
                        if (bmp != null) synchronized (CACHE) { remember(urls[u], bmp); }
                        else { CrashLog.crumbSafe("img? " + net.body.length + "b " + head(net.body) + Ram.use()); why = Tr.t("нет картинки"); break; }
                    }
                } catch (Throwable t) { why = t.getClass().getName(); int d = why.lastIndexOf('.'); if (d >= 0) why = why.substring(d + 1); }
            }
            // paint on the main thread, but only if this view is still bound to the request (recycled lists)
            final Bitmap got = bmp; final String failed = why;
            UI.post(new Runnable() { @Override public void run() { if (view.getTag() != tag) return; if (got != null) { view.setImageBitmap(got); if (cb != null) cb.onLoad(); } else if (cb != null) cb.onFail(failed); } });
        } };
        // A single worker thread at background priority drains the queue, newest request first.
        synchronized (QUEUE) { QUEUE.addLast(work);
            // sWorkers changes only under the QUEUE lock, so at most one worker runs. It exits
            // only after seeing an empty queue under that lock, so a request added later starts a
            // new worker.
            if (sWorkers < 1) { sWorkers++;
                (new Thread(new Runnable() { @Override public void run() {
                    try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Throwable t) {}
                    // removeLast serves the newest request first.
                    for (;;) { Runnable r; synchronized (QUEUE) { if (QUEUE.isEmpty()) { sWorkers--; return; } r = (Runnable) QUEUE.removeLast(); }
                        // A failing job must not end the worker, or queued requests would wait
                        // until the next load() call.
                        try { r.run(); } catch (Throwable t) {}
                    } } })).start(); }
        }
    }

    /** Decode WebP bytes with the bundled pure-Java decoder; null if unsupported. */
    private static Bitmap soft(byte[] b, int maxWidth) {
        int[] wh = new int[2];
        // Fills wh with width and height; null means the bytes could not be decoded here.
        int[] argb = Vp8.argb(b, maxWidth, wh);
        if (argb == null) return null;
        // RGB_565: half the memory of ARGB_8888
        Bitmap out = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.RGB_565);
        out.setPixels(argb, 0, wh[0], 0, 0, wh[0], wh[1]);
        return out;
    }

    // RIFF....WEBP container magic
    private static boolean webp(byte[] b) {
        // Needs more than 12 bytes so that indexes 8..11 exist.
        return b.length > 12 && b[0]=='R' && b[1]=='I' && b[2]=='F' && b[3]=='F' && b[8]=='W' && b[9]=='E' && b[10]=='B' && b[11]=='P';
    }
}
