/*
 * Checks a Host's playback position every 5 s on the main thread. It calls recover() when the
 * network returns after being offline, or when a position repeats too often. start() with a new
 * host creates and schedules a fresh instance. A position of -2 ends a guard's rescheduling.
 */
package com.velvenia.classic;

import android.os.Handler;
import android.os.Looper;

//страховой трос эфирного плеера: раз в 5с смотрю на то,
//ЧТО плеер реально несёт
final class AudioGuard implements Runnable {
    interface Host {
        long position();
        void recover();
    }

    private static AudioGuard inst;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Host host;
    private long last = -1;
    private int same;
    private boolean off;

    private AudioGuard(Host host) {
        this.host = host;
    }

    static void start(Host host) {
        if (inst == null || inst.host != host) {
            inst = new AudioGuard(host);
            inst.h.postDelayed(inst, 5000);
        }
    }

    public void run() {
        try {
            long pos = host.position();
            // Returns before rescheduling and clears inst only if this is still the current guard.
            if (pos == -2) {
                if (inst == this)
                    inst = null;
                return;
            }
            // While offline the counters reset, so a pause during an outage is not taken for a
            // stall.
            if (!NetWatch.online(CrashLog.ctx())) {
                off = true;
                same = 0;
                last = -1;
            } else if (off) {
                off = false;
                same = 0;
                last = -1;
                CrashLog.crumbSafe("radio: network is back, restarting");
                host.recover();
            } else if (pos >= 0 && pos == last) {
                same++;
                // Example: a stuck nonzero position is first recorded in last, then recovers on
                // the third repeat, about 15 s later; a stuck 0 needs 8 repeats, about 40 s.
                // Negative values other than -2 fall to the reset branch.
                int lim = pos > 0 ? 3 : 8;
                if (same >= lim) {
                    same = 0;
                    last = -1;
                    if (pos == 0)
                        RadioState.errorText("stalled");
                    host.recover();
                }
            } else {
                same = 0;
                last = pos;
            }
        } catch (Throwable t) {
        }
        // The catch above keeps a failing host call from stopping this schedule.
        h.postDelayed(this, 5000);
    }
}
