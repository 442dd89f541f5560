/*
 * Removes the bottom margin of the view's parent in full screen and puts it back otherwise. The
 * margin to restore is captured once, on the first call, and kept in static fields shared by all
 * callers.
 */
package com.velvenia.classic;

import android.view.View;
import android.view.ViewGroup;

/** Zeroes the bottom margin of the view's parent in full screen and restores the
 *  first-seen margin otherwise. */
public final class FsFix {
    private static int mBottom;
    private static boolean saved;

    public static void apply(View any, boolean full) {
        try {
            android.view.ViewParent pp = any.getParent();
            if (pp instanceof View) {
                View page = (View) pp;
                ViewGroup.LayoutParams lp = page.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                    // Only the first call's margin is saved, so a later parent gets that value
                    // back too.
                    if (!saved) { mBottom = m.bottomMargin; saved = true; }
                    m.bottomMargin = full ? 0 : mBottom;
                    page.setLayoutParams(m);
                }
            }
        } catch (Throwable ig) {}
    }

    private FsFix() {}
}
