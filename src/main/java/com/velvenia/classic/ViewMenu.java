/*
 * Builds small dark pop-up menus from plain Views and shows them beside an anchor view. show
 * builds a two-row settings menu. Its first row hands the resolution list to QualityPopup through
 * reflection, and its second row opens scale, a list of StretchVideoView.NAMES that writes the
 * chosen mode back. frame supplies the shared background box and row builds each clickable entry.
 * open measures the box inside a ScrollView, places the PopupWindow and records it in sCur. Row
 * clicks call close before acting, and show calls it first, so a new menu does not stack on an old
 * one.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/** Settings pop-up menus drawn with plain Android Views: a resolution row and
 *  a scale row, each opening its own list. Only one menu is open at a time. */
final class ViewMenu {

    /**
     * The pop-up open right now, or null. open sets it before showing and clears it if showing
     * throws; close clears it in every case.
     */
    private static PopupWindow sCur;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ViewMenu() {
    }

    /**
     * A failing dismiss is swallowed, and sCur is still reset so the next open starts from an
     * empty slot.
     */
    static void close() {
        try {
            if (sCur != null) sCur.dismiss();
        } catch (Throwable ignore) {
        }
        sCur = null;
    }

    /**
     * Vertical box with a 4-unit inset, a mostly opaque dark rounded fill and a grey border.
     * Math.max keeps the border at least 1 px where the 1-unit size rounds down to 0.
     */
    private static LinearLayout frame(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Sdk.dp(context, 4);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xF2202020);
        back.setCornerRadius(Sdk.dp(context, 8));
        back.setStroke(Math.max(1, Sdk.dp(context, 1)), 0xFF4A4A4A);
        box.setBackgroundDrawable(back);
        return box;
    }

    /** Show {@code box} as a pop-up near {@code anchor}, keeping it inside the
     *  screen and preferring the side above the anchor. */
    private static void open(Context context, View anchor, LinearLayout box) {
        // A 6-unit margin is reserved on every side. On a 1080x1920 screen with an 18 px margin,
        // the pop-up is capped at 1044x1884.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int margin = Sdk.dp(context, 6);
        int maxW = dm.widthPixels - margin * 2;
        int maxH = dm.heightPixels - margin * 2;
        // The ScrollView lets a list taller than maxH scroll instead of being cut off.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // AT_MOST gives the box its natural size up to the caps. The later Math.min calls repeat
        // the cap on the measured result.
        int wSpec = View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST);
        int hSpec = View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST);
        scroll.measure(wSpec, hSpec);
        int w = Math.min(maxW, scroll.getMeasuredWidth());
        int h = Math.min(maxH, scroll.getMeasuredHeight());
        PopupWindow popup = new PopupWindow(scroll, w, h, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Old.outside(popup, true);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int gap = Sdk.dp(context, 4);
        // Right-aligns the pop-up with the anchor's right edge, then clamps it into [margin,
        // screen width - w - margin]. With the anchor at x 900 and width 100, w 400, screen 1080
        // and margin 18: 1000-400=600, min(600, 662)=600, max(18, 600)=600.
        int x = Math.max(margin, Math.min(loc[0] + anchor.getWidth() - w,
                dm.widthPixels - w - margin));
        // Above the anchor first. If that crosses the top margin, the pop-up flips below it; if it
        // then overruns the bottom, it is pulled up, but never above the margin. With anchor top
        // 100, h 300 and gap 12, above gives -212, so with an anchor height of 80 it goes below at
        // 192.
        int y = loc[1] - h - gap;
        if (y < margin) y = loc[1] + anchor.getHeight() + gap;
        if (y + h > dm.heightPixels - margin) y = Math.max(margin, dm.heightPixels - h - margin);
        // Stored before showing so close can reach it, and reset if showAtLocation throws.
        sCur = popup;
        try {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        } catch (Throwable t) {
            sCur = null;
        }
    }

    /** Hand the resolution list to {@link QualityPopup}, calling its
     *  {@code show0} reflectively; failures are ignored. */
    private static void quality(Context context, View anchor, String[] items, boolean[] act, int pos, Object listener) {
        // Looks up the class and its nested Listener by name and invokes the static show0 with
        // exactly this signature. If listener does not implement that interface, or any lookup
        // fails, nothing is shown.
        try {
            Class<?> popup = Class.forName("com.velvenia.classic.QualityPopup");
            Class<?> iface = Class.forName("com.velvenia.classic.QualityPopup$Listener");
            popup.getMethod("show0", Context.class, View.class, String[].class, boolean[].class,
                    int.class, iface).invoke(null, context, anchor, items, act, pos, listener);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Builds one entry. A selected entry gets a check mark, pink bold text and no detail line; the
     * optional detail gets a trailing chevron. Both lines are single-line, ellipsized at the end,
     * and sized by Form.scale.
     */
    private static View row(Context context, String title, String detail, boolean selected,
                            View.OnClickListener onClick) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int padH = Sdk.dp(context, 16);
        int padV = Sdk.dp(context, 9);
        row.setPadding(padH, padV, padH, padV);
        float s = Form.scale(context);
        TextView name = new TextView(context);
        name.setText((selected ? "\u2713  " : "") + title);
        name.setTextSize(15 * s);
        name.setTextColor(selected ? 0xFFFA658E : Color.WHITE);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        if (selected) name.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (detail != null) {
            TextView note = new TextView(context);
            note.setText(detail + "  \u203A");
            note.setTextSize(12 * s);
            note.setTextColor(0xFFAAAAAA);
            note.setSingleLine(true);
            note.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(note, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        StateListDrawable back = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFF4A4A4A);
        pressed.setCornerRadius(Sdk.dp(context, 6));
        // StateListDrawable uses the first state that matches, and the empty set matches
        // everything, so the transparent default must be added after the pressed state.
        back.addState(new int[]{android.R.attr.state_pressed}, pressed);
        back.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        row.setBackgroundDrawable(back);
        row.setClickable(true);
        row.setOnClickListener(onClick);
        return row;
    }

    /**
     * One entry per NAMES index, with the current mode marked. A click closes the menu and stores
     * that index through setMode.
     */
    private static void scale(final Context context, final View anchor) {
        LinearLayout box = frame(context);
        int cur = StretchVideoView.mode(context);
        for (int i = 0; i < StretchVideoView.NAMES.length; i++) {
            // Copied per iteration so each listener keeps its own index rather than the loop
            // variable.
            final int value = i;
            final String name = StretchVideoView.NAMES[i];
            box.addView(row(context, name, null, i == cur, new View.OnClickListener() {
                        public void onClick(View v) {
                            ViewMenu.close();
                            StretchVideoView.setMode(context, value);
                        }
                    }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        open(context, anchor, box);
    }

    /** Settings pop-up: the resolution row opens the quality list, the scale
     *  row opens the scale list. */
    static void show(final Context context, final View anchor, final String[] items,
                     final boolean[] act, final int pos, final Object listener) {
        // Both the quality pop-up and this menu are dismissed first, so only the new menu remains.
        try {
            QualityPopup.dismiss();
            close();
            // An out-of-range pos, such as -1, leaves the resolution detail empty.
            String quality = pos >= 0 && pos < items.length ? items[pos] : "";
            String qTitle = Tr.t("Разрешение");
            String sTitle = Tr.t("Масштабирование");
            // If mode returns an index outside NAMES, this throws and the catch falls back to the
            // quality list alone.
            String sDetail = StretchVideoView.NAMES[StretchVideoView.mode(context)];
            LinearLayout box = frame(context);
            String[] titles = new String[]{qTitle, sTitle};
            String[] details = new String[]{quality, sDetail};
            for (int i = 0; i < 2; i++) {
                final int row = i;
                box.addView(row(context, titles[i], details[i], false, new View.OnClickListener() {
                            public void onClick(View v) {
                                ViewMenu.close();
                                // Row 0 forwards the original quality arguments unchanged; any
                                // other row opens the scale list.
                                if (row == 0) quality(context, anchor, items, act, pos, listener);
                                else scale(context, anchor);
                            }
                        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            open(context, anchor, box);
        } catch (Throwable t) {
            // Fall back to the quality-only popup rather than showing nothing.
            quality(context, anchor, items, act, pos, listener);
        }
    }
}
