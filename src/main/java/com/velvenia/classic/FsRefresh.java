package com.velvenia.classic;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/** Forces a relayout and redraw of the whole window after a full-screen switch. */
final class FsRefresh {
    private FsRefresh() {}

    /** Touch all views under the root: requestLayout + invalidate. */
    private static void all(View v) {
        // Walks the whole tree recursively, so cost grows with the number of views.
        v.requestLayout();
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i));
        }
    }

    static void run(View anchor) {
        if (anchor == null) return;
        // Posting to the main looper keeps the view work on the UI thread whatever thread calls
        // run().
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override public void run() {
                try { all(anchor.getRootView()); } catch (Throwable ig) {}
            }
        };
        // once now and twice more shortly after
        h.post(r);
        h.postDelayed(r, 250);
        h.postDelayed(r, 700);
    }
}
