/*
 * Shows a quality picker as a list anchored to a view and reports the chosen index to a Listener.
 * show passes the request to ViewMenu.show, while show0 builds a PopupWindow of text rows itself
 * and places it near the anchor. showLive builds four fixed entries, reads the player's current
 * quality by reflection, and applies a pick through reflective calls. sCurrent tracks the single
 * popup opened by show0, and dismiss closes both ViewMenu and that popup.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Quality list for the player.
 */
public final class QualityPopup {

    /**
     * Receives the index of the picked item in the items array.
     */
    public interface Listener {
        void onPick(int value);
    }

    /**
     * The popup opened by show0, or null; show0 closes any earlier one before opening a new one.
     */
    private static PopupWindow sCurrent;

    private QualityPopup() {
    }

    /** Closes any open quality list */
    public static void dismiss() {
        // Also closes the ViewMenu list, so one call clears both kinds of picker.
        ViewMenu.close();
        try {
            if (sCurrent != null) {
                sCurrent.dismiss();
            }
        } catch (Throwable e) {
            /* already gone */
        }
        sCurrent = null;
    }

    public static LinearLayout dummyLayout(Context ctx) {
        return new LinearLayout(ctx);
    }

    public static TextView dummyText(Context ctx) {
        return new TextView(ctx);
    }

    public static void show(Context ctx, View anchor, String[] items,
                            boolean[] enabled, int current, Listener l) {
        // Forwards the request unchanged to ViewMenu.show.
        ViewMenu.show(ctx, anchor, items, enabled, current, l);
    }

    /** Opens the list above the anchor view (below it when there is no
     *  room), the current item highlighted                             */
    public static void show0(Context ctx, View anchor, String[] items,
                            boolean[] enabled, int current, Listener l) {
        // Closes any open list first, so at most one is shown.
        dismiss();

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int py = Sdk.dp(ctx, 4f);
        box.setPadding(py, py, py, py);
        GradientDrawable bg =
                Ui.round(0xF2202020, 8f, ctx);
        bg.setStroke(Sdk.dp(ctx, 1f), 0xff4a4a4a);
        box.setBackgroundDrawable(bg);

        final PopupWindow pw = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        for (int i = 0; i < items.length; i++) {
            // A null enabled array turns every item on; an item is also turned off when Emu.ok
            // rejects its text.
            boolean on = enabled == null || enabled[i];
            if (on && !Emu.ok(items[i])) {
                on = false;
            }
            // The current item gets the accent colour even if it is disabled; other items are
            // white when on and grey when off.
            int color = i == current ? 0xfffa658e
                    : on ? 0xffffffff : 0xff6a6a6a;
            TextView tv = Ui.text(ctx, items[i], 15f, color, i == current);
            tv.setSingleLine(true);
            // Only enabled rows get a press background and a click handler, so disabled rows
            // ignore taps.
            if (on) {
                tv.setBackgroundDrawable(Ui.pressable(ctx, 0,
                        0xff3a3a3a, 6f));
                tv.setClickable(true);
                final int pick = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is closed before the listener runs.
                        dismiss();
                        l.onPick(pick);
                    }
                });
            }
            tv.setPadding(Sdk.dp(ctx, 16f), Sdk.dp(ctx, 9f),
                    Sdk.dp(ctx, 16f), Sdk.dp(ctx, 9f));
            box.addView(tv, new LinearLayout.LayoutParams(-1, -2));
        }

        pw.setBackgroundDrawable(new ColorDrawable(0));
        Old.outside(pw, true);
        pw.setFocusable(true);

        // Measured at wrap size before showing, so its width and height can be used for placement.
        box.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = box.getMeasuredWidth();
        int h = box.getMeasuredHeight();

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Right-aligns the list with the anchor, but never past the left screen edge.
        int x = loc[0] + anchor.getWidth() - w;
        if (x < 0) {
            x = 0;
        }
        // Placed 4 dp above the anchor, or 4 dp below it if there is no room above.
        int y = loc[1] - h - Sdk.dp(ctx, 4f);
        if (y < 0) {
            y = loc[1] + anchor.getHeight() + Sdk.dp(ctx, 4f);
        }
        // Set before showing and cleared if showAtLocation throws, so dismiss never tracks a
        // window that was not shown.
        sCurrent = pw;
        try {
            pw.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        } catch (Throwable e) {
            /* window manager refused: no popup   */
            sCurrent = null;
        }
    }

    /**
     * Shows the quality list for the live player and applies the pick
     * through the player's and the activity's own methods.
     */
    public static void showLive(final View player, View anchor) {
        final Context ctx = player.getContext();
        String[] items = new String[]{
                Tr.t("Низкое (360p)"),
                Tr.t("Среднее (480p)"),
                Tr.t("Высокое (720p)"),
                Tr.t("Очень высокое (1080p)")
        };

        /* the current quality drives the highlight, -1 when unknown */
        int current = -1;
        try {
            // Reads the player's mQuality field by reflection; if this fails, current stays -1 and
            // nothing is highlighted.
            Field f = player.getClass().getDeclaredField("mQuality");
            f.setAccessible(true);
            current = f.getInt(player);
        } catch (Throwable e) {
            /* unknown quality: nothing highlighted */
        }

        QualityPopup.show(ctx, anchor, items, null, current, new QualityPopup.Listener() {
            @Override
            public void onPick(int value) {
                try {
                    // Calls saveQuality on the context first, then setQuality(value, true) on the
                    // player; if the first call throws, the second is skipped.
                    ctx.getClass().getMethod("saveQuality", int.class).invoke(ctx, value);
                    player.getClass().getMethod("setQuality", int.class, boolean.class)
                            .invoke(player, value, Boolean.TRUE);
                } catch (Throwable e) {
                    /* quality stays whatever it was   */
                }
            }
        });
    }
}
