package com.velvenia.classic;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread heartbeat. A daemon thread posts the ping to the main looper every second; when the
 * looper has not run it for 3 s, the stall goes into CrashLog's crumbs, once per stall.
 */
final class Beat implements Runnable {
    private static final long EVERY = 1000;
    private static final long STALL = 3000;
    private static Beat sBeat;

    /** Wall-clock time at which the main looper last ran the ping; the ping sets it. */
    volatile long ack;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable ping = new Runnable() {
        public void run() {
            // Records, in wall-clock milliseconds, when this ran.
            ack = System.currentTimeMillis();
        }
    };

    private Beat() {
        ack = System.currentTimeMillis();
    }

    /** Starts the heartbeat once per process; later calls do nothing. */
    static synchronized void start() {
        if (sBeat != null) return;
        sBeat = new Beat();
        Thread t = new Thread(sBeat, "beat");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        long sent = 0;
        boolean told = false;
        while (true) {
            long now = System.currentTimeMillis();
            if (ack >= sent) {
                // The last ping ran: send the next one.
                told = false;
                sent = now;
                main.post(ping);
            } else if (!told && now - sent >= STALL) {
                // Not reposted while it waits, so a blocked looper gets no pile of pings.
                told = true;
                CrashLog.crumbSafe("main thread stalled " + (now - sent) + " ms");
            }
            try {
                Thread.sleep(EVERY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
