/*
 * Builds two full-screen overlays, both created hidden (GONE) so the caller decides when to show
 * them. errorView stacks a mark, a message, a details line and a retry button in a scrollable
 * panel. A layout listener shrinks the panel's text and padding through apply until the panel fits
 * the screen height. loadingOverlay dims what is behind it and shows a spinner and a message in a
 * bordered panel; both roots are clickable so touches do not reach views underneath.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class Ui2 {
    private Ui2() {
    }

    /**
     * Sets every size in the error panel from one factor. Text uses the same base sizes as
     * errorView (44, 19, 14, 16) times scale times Form.scale, and paddings are dp values times
     * scale, rounded to pixels; at scale 0.5 the 24dp panel padding becomes 12dp.
     */
    private static void apply(Context context, LinearLayout panel, TextView mark, TextView message, TextView details, TextView retry, float scale) {
        int pad = Math.round(Sdk.dp(context, 24) * scale);
        panel.setPadding(pad, pad, pad, pad);
        mark.setTextSize(44 * scale * Form.scale(context));
        message.setTextSize(19 * scale * Form.scale(context));
        details.setTextSize(14 * scale * Form.scale(context));
        retry.setTextSize(16 * scale * Form.scale(context));
        message.setPadding(0, Math.round(Sdk.dp(context, 8) * scale), 0, 0);
        details.setPadding(0, Math.round(Sdk.dp(context, 8) * scale), 0, Math.round(Sdk.dp(context, 18) * scale));
        retry.setPadding(Math.round(Sdk.dp(context, 28) * scale), Math.round(Sdk.dp(context, 10) * scale), Math.round(Sdk.dp(context, 28) * scale), Math.round(Sdk.dp(context, 10) * scale));
    }

    public static LinearLayout errorView(final Context context, String message, final String details, final Runnable retry) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff161616);
        root.setClickable(true);
        root.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(context);
        // Fill-viewport lets a short panel take the full height and stay centred, while a tall
        // panel can still scroll.
        scroll.setFillViewport(true);
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        final LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        scroll.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        final TextView mark = Ui.text(context, "///", 44, 0xfffa658e, true);
        mark.setGravity(Gravity.CENTER);
        panel.addView(mark);
        final TextView description = Ui.text(context, message, 19, 0xffffffff, true);
        description.setGravity(Gravity.CENTER);
        panel.addView(description);
        final TextView extra = Ui.text(context, details, 14, 0xff9a9a9a, false);
        extra.setGravity(Gravity.CENTER);
        // A long press copies ApiFail.sReport to the clipboard, not the details text shown, and
        // then shows a short toast. Any failure, such as a missing clipboard service, is
        // swallowed, and the press still counts as handled.
        extra.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                try {
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(ApiFail.sReport);
                    Warn.make(context, Tr.t("Скопировано"), Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
                return true;
            }
        });
        panel.addView(extra);
        final TextView action = Ui.text(context, Tr.t("Повторить"), 16, 0xffffffff, true);
        action.setGravity(Gravity.CENTER);
        action.setBackgroundDrawable(Ui.flat(context, 0xffff7ba3, 0xffe24e7b, 0xff8e2447));
        action.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                retry.run();
            }
        });
        panel.addView(action);
        // One-element arrays let the anonymous listener keep and change state between layout
        // passes: the current shrink factor and the root height it was computed for.
        final float[] factor = new float[]{1f};
        final int[] forHeight = new int[1];
        apply(context, panel, mark, description, extra, action, 1f);
        // Runs after each layout pass. Changing text size or padding in apply requests a new
        // layout, so each shrink step leads to the next call until the panel fits or the factor
        // reaches its floor.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    int h = root.getHeight();
                    // Skips while the view is hidden or not yet measured, so no shrinking happens
                    // against a zero height.
                    if (h <= 0 || root.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    // A new height, for example after rotation, restarts from full size, and
                    // shrinking resumes on the following pass.
                    if (h != forHeight[0]) {
                        forHeight[0] = h;
                        factor[0] = 1f;
                        apply(context, panel, mark, description, extra, action, 1f);
                        return;
                    }
                    // Shrink step by step while the content does not fit.
                    if (panel.getHeight() > h && factor[0] > 0.5f) {
                        // Each step keeps 88% of the previous factor, floored at 0.5: 1, 0.88,
                        // 0.774, 0.681, 0.600, 0.528, then 0.5, after which the condition stops
                        // further steps.
                        factor[0] = Math.max(0.5f, factor[0] * 0.88f);
                        apply(context, panel, mark, description, extra, action, factor[0]);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        return root;
    }

    static FrameLayout loadingOverlay(Context context, String message) {
        FrameLayout root = new FrameLayout(context);
        // The 0xaa alpha gives a partly transparent black that dims the screen behind.
        root.setBackgroundColor(0xaa000000);
        root.setClickable(true);
        root.setFocusable(true);
        root.setVisibility(View.GONE);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Sdk.dp(context, 18);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff4a4a4a, 0xff1e1e1e});
        background.setStroke(Math.max(1, Sdk.dp(context, 1)), 0xff9a9a9a);
        panel.setBackgroundDrawable(background);
        // Below a scale of 1 the spinner is fixed at 48dp; otherwise it wraps its natural size.
        int spinner = Form.scale(context) < 1f ? Sdk.dp(context, 48) : -2;
        panel.addView(new ProgressBar(context), new LinearLayout.LayoutParams(spinner, spinner));
        TextView text = Ui.text(context, message, 15, 0xffffffff, false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Sdk.dp(context, 12), 0, 0);
        panel.addView(text, new LinearLayout.LayoutParams(-2, -2));
        // The panel is centred and kept 24dp from the left and right edges.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        int margin = Sdk.dp(context, 24);
        params.setMargins(margin, 0, margin, 0);
        root.addView(panel, params);
        return root;
    }
}
