package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

/** Adaptive layout: tablet detection, control scale and column count derived from the
 *  display metrics, plus recreating the activity when that form changes. */
final class Form {
    private Form() {}

    private static int sTablet = -1;        // -1 = not yet computed
    private static int sKey;                // screen size the cached decision belongs to

    /** Is this a tablet? The decision is cached per screen size. */
    static boolean tablet(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Uses min and max, so rotating the screen keeps the key. Example: 1080x1920 gives
        // 1080*31+1920 = 35400.
        int key = Math.min(dm.widthPixels, dm.heightPixels) * 31 + Math.max(dm.widthPixels, dm.heightPixels);
        if (sTablet < 0 || key != sKey) {
            sTablet = decide(ctx, dm) ? 1 : 0;
            sKey = key;
        }
        return sTablet == 1;
    }

    private static boolean decide(Context ctx, DisplayMetrics dm) {
        try {
            float d = dm.density > 0 ? dm.density : 1f;
            float sw = Math.min(dm.widthPixels, dm.heightPixels) / d;   // smallest width in dp
            float lw = Math.max(dm.widthPixels, dm.heightPixels) / d;
            int layout = screenLayout(ctx);
            if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE) return true;
            if (sw >= 600) return true;
            float x = dm.xdpi, y = dm.ydpi;
            // trust xdpi/ydpi only when plausible and not just the density bucket value
            boolean sane = x >= 80 && x <= 400 && y >= 80 && y <= 400
                && Math.abs(x - y) < 0.3f * Math.max(x, y)
                && Math.abs(x - 160f * d) > 6;
            if (sane) {
                // Example: 1200x1920 at 224 dpi gives 5.36 x 8.57 in, about 10.1 in diagonal, so
                // tablet. Diagonals from 5.9 to under 6.6 fall through to the layout check.
                double dx = dm.widthPixels / x, dy = dm.heightPixels / y;
                double dia = Math.sqrt(dx * dx + dy * dy);   // physical diagonal in inches
                if (dia >= 6.6) return true;     // clearly tablet
                if (dia < 5.9) return false;     // clearly phone
            }
            // fallback: large screen layout with enough room in dp
            return layout == Configuration.SCREENLAYOUT_SIZE_LARGE && lw >= 800f && sw >= 440f;
        } catch (Throwable ig) { return false; }
    }

    /** Screen size bucket of Configuration.screenLayout, read by reflection. */
    private static int screenLayout(Context ctx) {
        try {
            Configuration cfg = ctx.getResources().getConfiguration();
            java.lang.reflect.Field f = cfg.getClass().getField("screenLayout");
            int sl = f.getInt(cfg);
            // Low 4 bits are the size bucket: 3 = large, 4 = xlarge. A failed lookup returns 0,
            // which matches neither.
            return sl & Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Throwable ig) { return 0; }
    }

    /** Control scale: 1.0 on normal phones, less on very small ones, more on tablets. */
    static float scale(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float d = dm.density > 0 ? dm.density : 1f;
        float sw = Math.min(dm.widthPixels, dm.heightPixels) / d;
        if (tablet(ctx)) {
            if (sw >= 1400) return 2.2f;
            if (sw >= 1000) return 1.9f;
            return sw >= 800 ? 1.6f : 1.35f;
        }
        // Example: sw 240 dp gives 0.8. Scale never drops below 0.6.
        return sw >= 300 ? 1f : Math.max(0.6f, sw / 300f);   // phone: no upscaling, small screens shrink
    }

    /** Two columns on tablets at least 700 dp wide, otherwise one. */
    static int columns(Context ctx) {
        if (!tablet(ctx)) return 1;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float d = dm.density > 0 ? dm.density : 1f;
        return dm.widthPixels / d >= 700 ? 2 : 1;
    }

    /** dp value multiplied by the control scale. */
    static int dp(Context ctx, float v) {
        return Sdk.dp(ctx, v * scale(ctx));
    }

    /** Form key: scale step, tablet flag and column count. */
    private static int quantum(Context ctx) {
        // Packs scale step, tablet bit and columns (1 or 2, fits under ×4). Example: scale 1.35,
        // tablet, 2 columns gives (27*2+1)*4+2 = 222.
        int q = Math.round(scale(ctx) * 20f);
        return (q * 2 + (tablet(ctx) ? 1 : 0)) * 4 + columns(ctx);
    }

    /**
     * Records the current key without recreating, so the next refit only reacts to later changes.
     */
    static void mark(Activity a) {
        a.getWindow().getDecorView().setTag(Integer.valueOf(quantum(a)));
    }

    /** Stores the form key on the window; recreates the activity when it changed. */
    static void refit(Activity a) {
        View decor = a.getWindow().getDecorView();
        Object tag = decor.getTag();
        Integer q = Integer.valueOf(quantum(a));
        // The first call only records the key.
        if (tag == null) {
            decor.setTag(q);
        } else if (!q.equals(tag)) {
            decor.setTag(q);
            Old.recreate(a);
        }
    }
}
