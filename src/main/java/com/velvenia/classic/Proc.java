package com.velvenia.classic;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;

/**
 * Detection and lifetime of the ":player" process.
 */
final class Proc {
    private Proc() {}

    // 0 = not read yet, 1 = player process, 2 = other process.
    private static int sKind = 0;

    /** Whether this is the ":player" process, read once from /proc/self/cmdline. */
    static boolean player() {
        if (sKind == 0) {
            // Set before reading, so any failure counts as another process and the file is read
            // only once.
            sKind = 2;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream("/proc/self/cmdline");
                byte[] b = new byte[256];
                // cmdline holds NUL-separated arguments, so the name ends at the first zero byte
                // within 256 bytes.
                int n = fin.read(b);
                int e = 0;
                while (e < n && b[e] != 0) e++;
                // n is -1 on an empty read, which leaves sKind at 2.
                if (n > 0 && new String(b, 0, e).endsWith(":player")) sKind = 1;
            } catch (Throwable t) {} finally {
                if (fin != null) try { fin.close(); } catch (Throwable t) {}
            }
        }
        return sKind == 1;
    }

    /**
     * Returns true if cold is set; otherwise returns whether this is the player
     * process, tuning memory there.
     */
    static boolean skip(boolean cold) {
        // cold wins without reading the process name.
        if (cold) return true;
        if (!player()) return false;
        Ram.tune();
        return true;
    }

    private static boolean sOpen = false;

    /** Marks the player screen as open. */
    static void opened() { sOpen = true; }

    /** Marks the player screen as closed; in the player process, kills it after 3 s unless reopened. */
    static void closed() {
        sOpen = false;
        // The delay lets opened() within 3 s cancel the kill. The check runs on the main thread.
        if (player()) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!sOpen) android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 3000);
    }
}
