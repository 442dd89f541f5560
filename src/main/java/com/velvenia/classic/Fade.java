package com.velvenia.classic;

import android.view.View;
import android.view.animation.AlphaAnimation;

/** Fade transition for the control panels (top/bottom). The animations keep their end
 *  state (fillAfter). */
final class Fade {
    /**
     * vis 0 is View.VISIBLE. Show is skipped only when already visible with no animation running,
     * so a panel caught mid-hide fades back in.
     */
    static void set(final View v, final int vis) {
        if (v == null) return;
        // a held panel is never hidden
        if (vis != View.VISIBLE && RadioCtl.held(v)) return;
        if (vis == View.VISIBLE) {                        // show
            if (v.getVisibility() == View.VISIBLE && v.getAnimation() == null) return;
            AlphaAnimation a = new AlphaAnimation(0f, 1f);
            a.setDuration(1000);
            a.setFillAfter(true);
            McFix.show(v, a);
        } else {                                          // hide
            // Hiding is done only from the visible state.
            if (v.getVisibility() != View.VISIBLE) return;
            AlphaAnimation a = new AlphaAnimation(1f, 0f);
            a.setDuration(1000);
            a.setFillAfter(true);
            McFix.hide(v, a);
        }
    }

    /** Is the panel effectively visible (GONE or mid-hide animation = not visible). */
    static boolean shown(View v) { return v.getVisibility() == View.VISIBLE && !McFix.hiding(v); }

    private Fade() {}
}
