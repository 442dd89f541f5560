package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/** Run the app fullscreen (hide status + nav bar) through system UI visibility flags:
 *  sticky immersive on API 19+, and layout into the display cutout on API 28+. */
final class Immersive {
    private Immersive() {}
    private static volatile Integer sWant;                  // last requested visibility, re-applied by the delayed repost
    private static WeakReference sAct; // activity currently immersive

    /**
     * Identity check against the activity saved by the last apply(true). It is false after
     * apply(false) or once that activity is collected.
     */
    public static boolean active(Context c) { return sAct != null && sAct.get() == c; }
    private static final WeakHashMap MARGINS = new WeakHashMap(); // view -> saved margins (l,t,r,b)
    public static void apply(View fullscreen, boolean on) {
        try {
            Context ctx = fullscreen.getContext();
            if (!(ctx instanceof Activity)) return;
            Activity act = (Activity) ctx;
            // Set before any API-level check, so active() reflects the request even where the
            // flags cannot be applied.
            sAct = on ? new WeakReference(act) : null;
            View content = act.findViewById(android.R.id.content); // drop any inset padding when leaving
            if (!on && content != null) content.setPadding(0, 0, 0, 0);
            // Runs on every API level; only the visibility flags below need API 14.
            margins(fullscreen, on); // zero ancestor margins when on, restore them when off
            if (Compat.sdk() < 14) return;
            int vis = 0;
            if (on) {
                vis = Compat.sdk() >= 16 ? 1798 : 6;
                if (Compat.sdk() >= 19) vis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            try {
                // Looked up by reflection so the class loads on API levels without the method.
                Method m = act.getWindow().getDecorView().getClass().getMethod("setSystemUiVisibility", int.class);
                m.invoke(act.getWindow().getDecorView(), vis);
            } catch (Throwable t) {}
            if (Compat.sdk() >= 28) {
                WindowManager.LayoutParams p = act.getWindow().getAttributes();
                // The field is set reflectively since it is absent before API 28.
                p.getClass().getField("layoutInDisplayCutoutMode").setInt(p, on
                    ? (Compat.sdk() >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
                act.getWindow().setAttributes(p);
            }
        } catch (Throwable t) { /* fail soft: bars remain */ }
    }
    /** Set the system UI visibility: hide status and nav bars when on; when off on API 16+,
     *  pad the content view by the nav bar size. Re-applied after 200 ms while the activity
     *  is still immersive. */
    static void bars(View v, boolean on) { try {
        if (Compat.sdk() < 14) return;
        Context ctx = v.getContext();
        if (!(ctx instanceof Activity)) return;
        Activity act = (Activity) ctx;
        int vis = 0, nav[] = new int[2];            // nav[]: right/bottom inset we pad, when bars stay
        if (Compat.sdk() >= 16) {
        vis = 1796;                  // LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | LAYOUT_STABLE | FULLSCREEN
            // When on, nav stays {0, 0}, so the padding below clears any inset left by an earlier
            // off call.
            if (!on) nav = nav(act);
        } else if (on) vis = 6;                // FULLSCREEN | HIDE_NAVIGATION
        if (on) {
            vis |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Compat.sdk() >= 19) vis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        View content = act.findViewById(android.R.id.content);
        // Below API 16 the padding is not touched.
        if (content != null && Compat.sdk() >= 16) content.setPadding(0, 0, nav[0], nav[1]);
        View dv = act.getWindow().getDecorView();
        // Stored rather than captured, so the repost 200 ms later applies the latest request even
        // if a later call changed it. The repost does nothing once the activity is no longer
        // immersive.
        sWant = vis;
        set(dv, sWant);
        // re-assert once more after a short delay, if the activity is still immersive
        dv.postDelayed(new Runnable() { @Override public void run() { if (active(ctx)) set(dv, sWant); } }, 200);
    } catch (Throwable t) {} }

    /** Zero the margins of the view and up to 7 ancestors (stopping at the content view) when on,
     *  saving them first; restore the saved margins when off. */
    private static void margins(View v, boolean on) {
        View c = v;
        // Covers the view itself plus at most 7 ancestors. The content view is handled, then the
        // walk stops.
        for (int depth = 0; c != null && depth < 8; depth++) {
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                int[] saved = (int[]) MARGINS.get(c);
                if (on) { // save once, zero every time
                    // Only non-zero margins are saved, so views that had none stay at zero when
                    // turning off. An existing entry is not overwritten on repeated on calls.
                    if (saved == null && (mp.leftMargin != 0 || mp.topMargin != 0 || mp.rightMargin != 0 || mp.bottomMargin != 0))
                        MARGINS.put(c, new int[] { mp.leftMargin, mp.topMargin, mp.rightMargin, mp.bottomMargin });
                    mp.setMargins(0, 0, 0, 0); c.setLayoutParams(mp);
                } else if (saved != null) { mp.setMargins(saved[0], saved[1], saved[2], saved[3]); c.setLayoutParams(mp); MARGINS.remove(c); }
            }
            if (c.getId() == android.R.id.content) break;
            ViewParent parent = c.getParent();
            c = parent instanceof View ? (View) parent : null;
        }
    }

    /** Difference between the real and the usable display size {rightPx, bottomPx}, i.e. the
     *  space taken by the bars; {0, 0} if it can't be read. */
    private static int[] nav(Activity act) { try {
        Display d = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics full = new DisplayMetrics(), real = new DisplayMetrics();
        d.getMetrics(full);
        // getRealMetrics is reached by reflection; where it is missing the catch returns {0, 0}.
        // E.g. real 1080x1920 against usable 1080x1794 gives {0, 126}.
        d.getClass().getMethod("getRealMetrics", DisplayMetrics.class).invoke(d, real);
        return new int[]{ Math.max(0, real.widthPixels - full.widthPixels), Math.max(0, real.heightPixels - full.heightPixels) };
    } catch (Throwable t) { return new int[2]; } }

    /** setSystemUiVisibility via reflection, failing silently where it is unavailable. */
    public static void set(View v, Integer vis) {
        try { v.getClass().getMethod("setSystemUiVisibility", int.class).invoke(v, vis); }
        catch (Throwable t) { /* bars stay as they are */ }
    }

    /** Re-apply bars() while the view's activity is immersive. */
    public static void sync(View fullscreen, boolean on) {
        // Only the activity last made immersive is updated; calls from other contexts are ignored.
        if (active(fullscreen.getContext())) bars(fullscreen, on);
    }

}
