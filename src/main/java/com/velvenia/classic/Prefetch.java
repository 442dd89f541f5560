package com.velvenia.classic;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Prefetches upcoming HLS segments in the background and hands them out of a
 * bounded in-memory cache; the oldest entries are evicted first.
 */
final class Prefetch {

    /**
     * URLs being fetched by ahead(). All shared state here is guarded by LOCK.
     */
    private static final HashSet<String> BUSY = new HashSet<String>();
    /**
     * Keeps insertion order, so the first key is the oldest entry. bytes holds the sum of the
     * cached body lengths.
     */
    private static final LinkedHashMap<String, NetFix.Result> CACHE =
            new LinkedHashMap<String, NetFix.Result>();
    /**
     * Maps each URL to its position in order.
     */
    private static final HashMap<String, Integer> IDX = new HashMap<String, Integer>();
    private static final Object LOCK = new Object();
    private static ArrayList<String> order = new ArrayList<String>();
    private static boolean vod;
    private static int bytes;

    private Prefetch() {}

    /**
     * Returns a segment, waiting for an in-flight prefetch of it, taking it out
     * of the cache if present and otherwise fetching it directly. Starts the
     * lookahead from the segment's position.
     */
    public static NetFix.Result fetch(String url) throws IOException {
        NetFix.Result r;
        long deadline = System.currentTimeMillis() + 25000;
        synchronized (LOCK) {
            // Waits at most 25 s in total for an in-flight prefetch, waking on notifyAll or every
            // second.
            while (BUSY.contains(url) && System.currentTimeMillis() < deadline) {
                try { LOCK.wait(1000); } catch (InterruptedException e) {}
            }
            // Removed on use, so each cached segment is handed out only once.
            r = CACHE.remove(url);
            if (r != null && r.body != null) bytes -= r.body.length;
            Integer idx = IDX.get(url);
            if (idx != null) {
                final int i = idx;
                // Started on cache misses too. The new thread waits on LOCK until this block ends.
                new Thread(new Runnable() { public void run() { ahead(i); } }).start();
            }
        }
        if (r != null) return r;
        // The network fetch runs outside the lock.
        return NetFix.fetch(url);
    }

    /** Lookahead: the next two segments after index i, skipping those cached or in flight. */
    private static void ahead(int i) {
        final ArrayList<String> todo = new ArrayList<String>();
        synchronized (LOCK) {
            // Negative i is allowed: -1 gives indices 0 and 1, and lower values skip the negative
            // indices.
            for (int k = i + 1; k <= i + 2 && k < order.size(); k++) {
                if (k < 0) continue;
                String u = order.get(k);
                if (!CACHE.containsKey(u) && !BUSY.contains(u)) {
                    todo.add(u);
                    // Marked busy under the lock so fetch() waits instead of downloading the
                    // segment twice.
                    BUSY.add(u);
                }
            }
        }
        if (todo.size() == 0) return;
        new Thread(new Runnable() { public void run() {
            for (int k = 0; k < todo.size(); k++) {
                String u = todo.get(k);
                NetFix.Result r = null;
                try { r = NetFix.fetch(u); } catch (Throwable th) { /* fetch() falls back to a direct request */ }
                synchronized (LOCK) {
                    BUSY.remove(u);
                    // A failed fetch caches nothing, and waiters wake and fetch directly. Bodies
                    // of half the limit or more are never cached.
                    if (r != null && r.body != null && r.body.length < limit() / 2) {
                        CACHE.put(u, r);
                        bytes += r.body.length;
                        // Evicts the oldest entries first. The new entry is under half the limit,
                        // so it is never evicted here.
                        while (bytes > limit() && CACHE.size() > 0) {
                            String oldest = CACHE.keySet().iterator().next();
                            bytes -= CACHE.remove(oldest).body.length;
                        }
                    }
                    LOCK.notifyAll();
                }
            }
        } }).start();
    }

    /** Cache limit: a sixth of the maximum heap, clamped to 1.5–12 MB. */
    private static int limit() {
        long heap = Runtime.getRuntime().maxMemory();
        long cap = heap / 6;
        // A 64 MiB heap gives about 11.2 MB. A 256 MiB heap is capped at 12 MB, and an 8 MiB heap
        // is raised to 1.5 MB.
        return (int) Math.max(1500000, Math.min(12000000, cap));
    }

    /**
     * Collects the segment URLs of a media playlist, resolved against its URL,
     * and starts prefetching.
     */
    public static void scan(String body, String baseUrl) {
        try {
            ArrayList<String> urls = new ArrayList<String>();
            URI base = new URI(baseUrl);
            boolean end = body.indexOf("#EXT-X-ENDLIST") >= 0;
            // trim() below also strips the \r of CRLF lines.
            String[] lines = body.split("\n");
            for (int k = 0; k < lines.length; k++) {
                String line = lines[k].trim();
                if (line.length() == 0 || line.charAt(0) == '#') continue;
                if (line.indexOf(".m3u8") >= 0) return; // master playlist: nothing to prefetch
                urls.add(base.resolve(line).toString());
            }
            // An empty list keeps the previous playlist.
            if (urls.size() == 0) return;
            synchronized (LOCK) {
                // Entries cached from the old playlist stay until they are handed out or evicted.
                order = urls;
                vod = end;
                IDX.clear();
                for (int q = 0; q < urls.size(); q++) IDX.put(urls.get(q), q);
            }
            // With 6 live segments, ahead(2) fetches indices 3 and 4, not the last one.
            if (end) ahead(-1); // finished playlist: prefetch from the start
            else ahead(urls.size() - 4); // live: prefetch near the end of the playlist
        } catch (Throwable t) {}
    }
}
