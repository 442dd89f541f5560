/*
 * Reports whether the active network is connected, and polls on a Handler until an activity is
 * both visible and online before relaunching it with its own intent.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/*
 * Network state checks and restarting an activity once the device is back online.
 */
final class NetWatch {
    private NetWatch() {}

    /** True when the active network is connected; also true when the state can't be read. */
    public static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable ignore) {
            return true;
        }
    }

    /* Restarts the activity once it is visible and the device is online; checks every 2.5 s (every 5 s while not visible). */
    public static void restartWhenOnline(final Activity a) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                if (!Vis.on(a)) { h.postDelayed(this, 5000); return; }
                if (!online(a)) { h.postDelayed(this, 2500); return; }
                Intent it = a.getIntent();
                // Finishes first and then starts a new instance with the same intent; the first
                // check runs 2.5 s after the call.
                a.finish();
                a.startActivity(it);
            }
        }, 2500);
    }
}
