package com.velvenia.classic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

// Periodically trims the app's cache directory by file age and total size.
final class CacheSweep {

    private static boolean sStarted;

    private CacheSweep() {
    }

    // outside the player process the first sweep clears what the cache held before start;
    // later sweeps, and all sweeps in the player process, only remove
    // files older than twenty minutes; a sweep runs every three minutes
    static void start(final Context ctx) {
        if (sStarted) {
            return;
        }
        sStarted = true;
        final Handler h = new Handler(Looper.getMainLooper());
        final boolean[] early = new boolean[1];
        final long since = System.currentTimeMillis();
        early[0] = !Proc.player();
        h.post(new Runnable() {
            public void run() {
                final long age = early[0] ? -1 : 20 * 60 * 1000;
                early[0] = false;
                new Thread(new Runnable() {
                    public void run() {
                        sweep(ctx, age < 0 ? System.currentTimeMillis() - since : age, 40 * 1024 * 1024);
                    }
                }).start();
                h.postDelayed(this, 3L * 60 * 1000);
            }
        });
    }

    // delete everything older than maxAge, and then, if the rest is
    // still too big, the oldest files as long as they are at least
    // 90 seconds old
    static void sweep(Context ctx, long maxAge, long maxBytes) {
        try {
            File[] fs = ctx.getCacheDir().listFiles();
            if (fs == null) {
                return;
            }
            long now = System.currentTimeMillis();
            long total = 0;
            for (int i = 0; i < fs.length; i++) {
                if (!fs[i].isFile()) {
                    fs[i] = null;
                    continue;
                }
                if (now - fs[i].lastModified() > maxAge) {
                    fs[i].delete();
                    fs[i] = null;
                    continue;
                }
                total = total + fs[i].length();
            }
            while (total > maxBytes) {
                int oldest = -1;
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i] != null && (oldest < 0 || fs[i].lastModified() < fs[oldest].lastModified())) {
                        oldest = i;
                    }
                }
                if (oldest < 0 || now - fs[oldest].lastModified() < 90 * 1000) {
                    return;
                }
                total = total - fs[oldest].length();
                fs[oldest].delete();
                fs[oldest] = null;
            }
        } catch (Throwable th) {
        }
    }

}
