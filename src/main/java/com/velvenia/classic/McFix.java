package com.velvenia.classic;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.WeakHashMap;

// Show/hide helpers for the media controller panel: a fade-out that ends with the view
// made invisible, and a fade-in that resumes from the current alpha when it interrupts
// a fade-out. Bookkeeping is kept in a WeakHashMap keyed by view.
final class McFix {

    // view -> System.currentTimeMillis() at hide start; entry present == hiding.
    private static final WeakHashMap HIDING = new WeakHashMap();

    private McFix() {}

    // Stop any pending end-of-animation hide and drop the hiding entry.
    private static void cancel(View view) {
        // The tag holds the pending end-of-fade Runnable. A tag of any other type is left in
        // place.
        Object t = view.getTag();
        if (t instanceof Runnable) {
            view.removeCallbacks((Runnable) t);
            view.setTag(null);
        }
        HIDING.remove(view);
    }

    /**
     * Fades the view out with the given animation and makes it invisible once the
     * animation has ended. Does nothing while the view is already hiding or is held
     * by RadioCtl.
     */
    public static void hide(final View view, Animation anim) {
        // Without this check, a second hide during the fade would restart it from full alpha.
        if (McFix.hiding(view) || RadioCtl.held(view)) {
            return;
        }
        cancel(view);
        Immersive.sync(view, true);
        HIDING.put(view, new Long(System.currentTimeMillis()));
        view.startAnimation(anim);
        long d;
        try {
            // If the duration can't be read, 1000 ms is assumed.
            d = anim.getDuration();
        } catch (Throwable x) {
            d = 1000;
        }
        Runnable r = new Runnable() {
            public void run() {
                try {
                    McFix.HIDING.remove(view);
                    view.clearAnimation();
                    view.setVisibility(View.INVISIBLE);
                } catch (Throwable x) {
                    // Never throw back into the message loop.
                }
            }
        };
        view.setTag(r);
        // The 30 ms margin lets the fade finish before the view turns invisible.
        view.postDelayed(r, d + 30);
    }

    /** Is this view currently fading out? */
    public static boolean hiding(View view) {
        return HIDING.containsKey(view);
    }

    /**
     * Makes the view visible and fades it in. If the view was hiding, only the
     * remaining alpha range is animated so it doesn't pop to full alpha.
     */
    public static void show(View view, Animation anim) {
        // Read before cancel() drops the entry.
        Long started = (Long) HIDING.get(view);
        Animation out = view.getAnimation();
        cancel(view);

        if (RadioCtl.held(view)) {
            // Held views are shown at once, without animation.
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
        } else {
            Animation a = anim;
            if (started != null) {
                float total, fade;
                try {
                    total = Math.max(1, anim.getDuration());
                    fade = out == null ? total : Math.max(1, out.getDuration());
                } catch (Throwable x) {
                    total = fade = 1000;
                }
                long elapsed = System.currentTimeMillis() - started.longValue();
                // Assumes a linear fade-out from 1 to 0. For example, a fade-out of 400 and
                // elapsed 100 give cur 0.75, and a fade-in of 400 a remaining duration of
                // round(0.25 * 400) = 100 ms.
                float cur = Math.max(0f, 1f - (float) elapsed / fade);
                AlphaAnimation aa = new AlphaAnimation(cur, 1f);
                // Remaining part of the fade, resumed from the current alpha.
                aa.setDuration(Math.max(1, Math.round((1f - cur) * total)));
                // Keeps alpha at 1 after the animation ends.
                aa.setFillAfter(true);
                a = aa;
            }
            Immersive.sync(view, false);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(a);
        }
    }
}
