package com.velvenia.classic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

/** Aligns the top panel with the video frame: the first child of the top panel starts
 *  at the visible left edge of the video background, and the info line keeps clear of
 *  the control panel on the right. */
final class Head {
    private Head() {}

    /** Fraction of the bitmap width where the first mostly opaque pixel sits on the middle
     *  row; 0 when the drawable is not a bitmap or nothing is found. */
    private static float edge(Drawable d) {
        // Example: a 400 px wide bitmap whose first pixel with alpha ≥ 200 is at x 40 gives 0.1.
        try {
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                int y = b.getHeight() / 2;
                for (int x = 0; x < b.getWidth(); x++)
                    if ((b.getPixel(x, y) >>> 24) >= 200)   // alpha threshold
                        return (float) x / b.getWidth();
            }
        } catch (Throwable t) {}
        return 0f;
    }

    /** Re-places the header on every global layout pass, if all views are present. */
    public static void fit(final Activity a) {
        try {
            final View p          = view(a, "topPanel");
            final View peg        = view(a, "videoViewWrapper");
            final View pult       = view(a, "layout_pult");
            final View i         = view(a, "tv_info_line");
            if (p instanceof ViewGroup && peg != null && pult != null && i != null
                && ((ViewGroup) p).getChildCount() != 0) {
                final View child = ((ViewGroup) p).getChildAt(0);
                // The listener is never removed and runs on every layout pass. place() only writes
                // values that differ, which stops its own changes from triggering endless
                // relayouts.
                p.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        try { place(p, child, peg, pult, i); mark(a); } catch (Throwable t) {}
                    }
                });
            }
        } catch (Throwable t) {}
    }

    /** Syncs the selected state of btn_radio with the activity's onlyAudioMode field. */
    public static void mark(Activity a) {
        try {
            View b = view(a, "btn_radio");
            if (b != null) {
                // getDeclaredField looks only at the runtime class itself. Any failure leaves the
                // button state unchanged.
                Field f = a.getClass().getDeclaredField("onlyAudioMode");
                f.setAccessible(true);
                boolean on = f.getBoolean(a);
                if (b.isSelected() != on) b.setSelected(on);
            }
        } catch (Throwable t) {}
    }

    public static void place(View p, View child, View peg, View pult, View i) {
        // Views report width 0 before their first layout, so nothing is placed until all three are
        // measured.
        if (p.getWidth() <= 0 || peg.getWidth() <= 0 || pult.getWidth() <= 0) return;
        int[] pp = new int[2], pv = new int[2], pb = new int[2];
        p.getLocationOnScreen(pp);
        peg.getLocationOnScreen(pv);
        pult.getLocationOnScreen(pb);
        // left padding: visible left edge of the video background, relative to the panel
        int left = Math.max(0, pv[0] + Math.round(peg.getWidth() * edge(peg.getBackground()))
            - pp[0]);
        int oldLeft = child.getPaddingLeft();
        if (oldLeft != left) {
            child.setPadding(left, child.getPaddingTop(), child.getPaddingRight(),
                child.getPaddingBottom());
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // lp.width > 0 excludes MATCH_PARENT and WRAP_CONTENT, which must not be adjusted.
            if (lp != null && lp.width > 0) {          // fixed width grows with the padding
                lp.width += (left - oldLeft);
                child.setLayoutParams(lp);
            }
        }
        // right margin of the info line: stay 6 dp clear of the control panel
        float d = p.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams il = i.getLayoutParams();
        if (il instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) il;
            // Distance from the pult's left edge to the panel's right edge, plus 6 dp. Example:
            // panel 0–1000, pult at 800, density 2 gives 212.
            int margin = Math.max(0, pp[0] + p.getWidth() - pb[0] + Math.round(6 * d));
            if (mlp.rightMargin != margin) {
                mlp.rightMargin = margin;
                i.setLayoutParams(mlp);
            }
        }
    }

    private static View view(Activity a, String name) {
        int id = Res.id(a, name, "id");
        // An id of 0 is treated as "view not present".
        return id == 0 ? null : a.findViewById(id);
    }
}
