/*
 * Sizes a horizontal strip of control cells, each an icon above a label, so the whole row fits a
 * target width, and keeps it fitted after layout. align and alignLive work out the width available
 * and call fit, then guard, whose layout listener refits the strip while it still sticks out of
 * the screen. alignLive then calls joint to line up a separate button with the panel, and settle
 * corrects that button after each layout. The original sizes are cached in view tags, so repeated
 * fits start from the same values. The two WeakHashMaps make sure each strip and each button gets
 * only one layout listener.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/** Fits the row of control cells (icon above label) into the available width. */
final class Pult {

    /** Width the panel was last fitted to, for rotation detection         */
    static int sFittedWidth;
    /**
     * Holds each button that already has a settle listener, so a second joint call adds no second
     * listener; weak keys let views that are gone be collected.
     */
    private static final WeakHashMap SETTLED = new WeakHashMap();
    /**
     * Maps each strip to the int[] {target width, total reduction so far, tries left} that its
     * guard listener reads and guard resets.
     */
    private static final WeakHashMap GUARDED = new WeakHashMap();

    private Pult() {
    }

    /** Fits a strip to the screen width minus a 24 dp margin */
    public static void align(final View nav) {
        // Views that are not LinearLayouts are left alone.
        if (nav instanceof LinearLayout) {
            int screenW = nav.getContext().getResources().getDisplayMetrics().widthPixels;
            // The target is the screen width minus 24 dp, e.g. 1080 px at density 3 gives 1080 -
            // 72 = 1008 px.
            int maxW = screenW - Math.round(24f *
                    nav.getContext().getResources().getDisplayMetrics().density);
            fit((LinearLayout) nav, maxW, false);
            guard((LinearLayout) nav, maxW, false);
        }
    }

    public static void alignLive(final Activity player) {
        try {
            // A resource id of 0 means the name was not found, so there is no panel and nothing is
            // fitted.
            int panelResId = Res.id(player, "layout_pult_controls", "id");
            View panel = panelResId == 0 ? null : player.findViewById(panelResId);
            if (!(panel instanceof LinearLayout)) {
                return;
            }
            int screenW = player.getResources().getDisplayMetrics().widthPixels;
            View root = player.findViewById(android.R.id.content);
            // The width left for the panel is the screen width minus the first content child's
            // side padding and the panel's own side margins.
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
                View content = ((ViewGroup) root).getChildAt(0);
                screenW -= content.getPaddingLeft() + content.getPaddingRight();
            }
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                screenW -= ((ViewGroup.MarginLayoutParams) lp).leftMargin +
                        ((ViewGroup.MarginLayoutParams) lp).rightMargin;
            }
            fit((LinearLayout) panel, screenW, true);
            guard((LinearLayout) panel, screenW, true);
            /* keep the right edge of the button in line with the panel */
            int buttonResId = Res.id(player, "btn_pult", "id");
            View button = buttonResId == 0 ? null : player.findViewById(buttonResId);
            if (button != null) {
                // Runs after fit, so widthOf can read the panel width that fit wrote into its
                // layout params.
                joint(panel, button);
            }
        } catch (Throwable e) {
            /* the strip keeps its original size */
        }
    }

    /** Sizes every cell (icon above label) of the strip so the row fits in
     *  maxW, shrinking gaps, cells and label text when it does not.
     *  (scaled: drawable sizes follow Form.scale, capped at 1)            */
    public static void fit(final LinearLayout root, final int maxW,
                            final boolean scaled) {
        try {
            final Context ctx = root.getContext();
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // Falls back to density 1 if the metrics report 0, so dp conversions never collapse to
            // zero.
            float density = dm.density > 0f ? dm.density : 1f;
            int n = root.getChildCount();
            if (n < 1) {
                return;
            }
            // When scaled, drawable and text sizes are multiplied by Form.scale, but never by more
            // than 1, so they can shrink but not grow.
            float fontMul = scaled ? Math.min(1f, Form.scale(ctx)) : 1f;
            // The gap on each side of a cell is 4 dp with a floor of 2 px, e.g. 8 px at density 2.
            int buttonGap = Math.max(2, Math.round(4f * density));
            int edge = Math.round(11f * density);
            // Raises the side padding to at least 11 dp; padding that is already larger is kept.
            if (root.getPaddingLeft() < edge || root.getPaddingRight() < edge) {
                root.setPadding(Math.max(root.getPaddingLeft(), edge),
                        root.getPaddingTop(),
                        Math.max(root.getPaddingRight(), edge),
                        root.getPaddingBottom());
            }
            int shellW = root.getPaddingLeft() + root.getPaddingRight();
            View[] buttons = new View[n];
            TextView[] labels = new TextView[n];
            int[] buttonW = new int[n];
            int[] buttonH = new int[n];
            float labelPx = 0f;
            int buttonTop = 0;
            int labelTop = 0;

            // In each cell the first TextView is the label and the first other child is the icon.
            // A cell that is not a LinearLayout, or one missing either part, ends the fit before
            // any cell is resized.
            for (int i = 0; i < n; i++) {
                View cell = root.getChildAt(i);
                if (!(cell instanceof LinearLayout)) {
                    return;
                }
                LinearLayout box = (LinearLayout) cell;
                for (int j = 0; j < box.getChildCount(); j++) {
                    View part = box.getChildAt(j);
                    if (part instanceof TextView && labels[i] == null) {
                        labels[i] = (TextView) part;
                    } else if (!(part instanceof TextView) && buttons[i] == null) {
                        buttons[i] = part;
                    }
                }
                if (buttons[i] == null || labels[i] == null) {
                    return;
                }

                /* remember the original button size once, so repeated
                 * fits start from the same values                       */
                if (!(buttons[i].getTag() instanceof int[])) {
                    // The icon size comes from a positive layout width or height, else the
                    // background's intrinsic size times fontMul, else 44 dp.
                    ViewGroup.LayoutParams buttonLp = buttons[i].getLayoutParams();
                    Drawable bg = buttons[i].getBackground();
                    int displayW = buttonLp.width > 0 ? buttonLp.width
                            : (bg != null && bg.getIntrinsicWidth() > 0
                            ? Math.round(bg.getIntrinsicWidth() * fontMul)
                            : Math.round(44f * density));
                    int displayH = buttonLp.height > 0 ? buttonLp.height
                            : (bg != null && bg.getIntrinsicHeight() > 0
                            ? Math.round(bg.getIntrinsicHeight() * fontMul)
                            : Math.round(44f * density));
                    int smallW = Math.min(displayW, displayH);
                    // An icon whose smaller side is under 24 px is enlarged by 24/side, capped at
                    // 1.7. For example, 20x30 gives factor 1.2 and becomes 24x36, while 10x10
                    // gives 2.4, which is capped to 1.7, so it becomes 17x17.
                    if (smallW > 0 && smallW < 24) {
                        float touchFactor = Math.min(1.7f, 24f / smallW);
                        displayW = Math.round(displayW * touchFactor);
                        displayH = Math.round(displayH * touchFactor);
                    }
                    // The tag is written only once, so later fits (from guard or recheck) start
                    // from these sizes and not from already shrunk ones; these tags must not be
                    // used for anything else.
                    buttons[i].setTag(new int[]{displayW, displayH});
                }
                int[] drawn = (int[]) buttons[i].getTag();
                buttonW[i] = drawn[0];
                buttonH[i] = drawn[1];

                /* the original label size is remembered the same way */
                if (!(labels[i].getTag() instanceof Float)) {
                    // The cached label size is the current text size times fontMul, with a floor
                    // of 11 px.
                    labels[i].setTag(new Float(Math.max(11f,
                            labels[i].getTextSize() * fontMul)));
                }
                // The largest cached label size over all cells is used for every label, so all
                // labels share one text size.
                labelPx = Math.max(labelPx,
                        ((Float) labels[i].getTag()).floatValue());
                /* and so are the top margins of the cell and the label */
                if (!(cell.getTag() instanceof int[])) {
                    // Caches the cell's top margin, capped at 9 dp, and the label's own top
                    // margin.
                    cell.setTag(new int[]{Math.min(((LinearLayout.LayoutParams)
                                    cell.getLayoutParams()).topMargin,
                                    Math.round(9f * density)),
                            ((LinearLayout.LayoutParams)
                                    labels[i].getLayoutParams()).topMargin});
                }
                int[] margins = (int[]) cell.getTag();
                // The margins applied to every cell are those cached for the last cell.
                buttonTop = margins[0];
                labelTop = margins[1];
            }

            ViewGroup.LayoutParams shellLp = root.getLayoutParams();
            float widest = 0f;
            for (int i = 0; i < n; i++) {
                labels[i].getPaint().setTextSize(labelPx);
                // Each label is measured at the shared size plus 2 px of slack; the widest label
                // sets the cell width.
                widest = Math.max(widest,
                        labels[i].getPaint().measureText(
                                labels[i].getText().toString()) + 2f);
            }

            /* the cell is as wide as the widest label or button */
            int labelW = (int) Math.ceil(widest);
            for (int i = 0; i < n; i++) {
                labelW = Math.max(labelW, buttonW[i]);
            }
            // Only cells that are not GONE count toward the row width; if all are GONE, every cell
            // counts so the width is not zero.
            int slots = 0;
            for (int k = 0; k < n; k++) {
                if (root.getChildAt(k).getVisibility() != View.GONE) {
                    slots++;
                }
            }
            if (slots < 1) {
                slots = n;
            }
            // The width needed, e.g. labelW 100, gap 8 and 5 slots with shellW 44, gives (100 +
            // 16) * 5 + 44 = 624.
            int wantW = (labelW + 2 * buttonGap) * slots + shellW;
            int lines = 1;
            if (wantW > maxW) {
                /* too wide: narrow gaps, split the width evenly over the
                 * cells and scale the margins down, 0.6 at most          */
                buttonGap = Math.max(1, Math.round(2f * density));
                // Splits the space evenly: with maxW 500 and shellW 44 over 5 slots at density 2,
                // (500 - 44) / 5 - 2 * 4 = 83 px, but never below 16 dp.
                labelW = Math.max(Math.round(16f * density),
                        (maxW - shellW) / slots - 2 * buttonGap);
                // The margins scale by maxW / wantW, at least 0.6, e.g. 500 / 624 gives 0.80.
                float shrink = Math.max(0.6f, (float) maxW / wantW);
                buttonTop = Math.round(buttonTop * shrink);
                labelTop = Math.round(shrink * labelTop);
                // The text size may not drop below the larger of 10 px and 8 scaled pixels.
                float labelMin = Math.max(10f, 8f * dm.scaledDensity);
                /* shrink the label text until every label fits in two
                 * lines without breaking a word, or the floor is hit     */
                while (true) {
                    // Each pass checks every label at the current size. A label that overflows the
                    // cell needs two lines, and it fails if it has more than two words or if any
                    // word alone is wider than the cell. The size drops by 1 px per pass until all
                    // labels fit or the floor is reached.
                    lines = 1;
                    boolean fits = true;
                    for (int i = 0; i < n; i++) {
                        labels[i].getPaint().setTextSize(labelPx);
                        String whole = labels[i].getText().toString();
                        if (labels[i].getPaint().measureText(whole) + 2f > labelW) {
                            // One overflowing label makes every label two lines high, since lines
                            // is applied to all of them.
                            lines = Math.max(lines, 2);
                            String[] words = whole.split(" ");
                            if (words.length > 2) {
                                fits = false;
                            }
                            for (String word : words) {
                                if (labels[i].getPaint().measureText(word) + 2f > labelW) {
                                    fits = false;
                                }
                            }
                        }
                    }
                    if (fits) {
                        break;
                    }
                    if (labelPx <= labelMin) {
                        break;
                    }
                    labelPx = Math.max(labelMin, labelPx - 1f);
                }
            }

            int iconRow = 0;
            int lineAll = 0;
            for (int j = 0; j < n; j++) {
                View cell = root.getChildAt(j);
                /* the icon never gets wider than the cell, and keeps its
                 * aspect ratio                                          */
                int realW = Math.min(buttonW[j], labelW);
                // Scales the height by the same ratio as the width, e.g. a 60x40 icon in a 48 px
                // cell becomes 48x32.
                int realH = Math.round(buttonH[j] * ((float) realW / buttonW[j]));
                // The tallest scaled icon sets the icon row height used for the strip height.
                iconRow = Math.max(iconRow, realH);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();
                lp.width = labelW;
                lp.leftMargin = buttonGap;
                lp.rightMargin = buttonGap;
                lp.topMargin = buttonTop;
                cell.setLayoutParams(lp);
                ((LinearLayout) cell).setGravity(Gravity.CENTER_HORIZONTAL);

                LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams) buttons[j].getLayoutParams();
                iconLp.width = realW;
                iconLp.height = realH;
                iconLp.gravity = Gravity.CENTER_HORIZONTAL;
                buttons[j].setLayoutParams(iconLp);

                LinearLayout.LayoutParams textLp = (LinearLayout.LayoutParams) labels[j].getLayoutParams();
                textLp.width = labelW;
                textLp.leftMargin = 0;
                textLp.rightMargin = 0;
                textLp.topMargin = labelTop;
                textLp.gravity = Gravity.CENTER_HORIZONTAL;
                labels[j].setLayoutParams(textLp);
                // Text that is still too long after the shrink loop is cut with an ellipsis once
                // it passes the line limit.
                labels[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, labelPx);
                labels[j].setSingleLine(false);
                labels[j].setHorizontallyScrolling(false);
                labels[j].setMaxLines(lines);
                labels[j].setEllipsize(TextUtils.TruncateAt.END);
                labels[j].setGravity(Gravity.CENTER_HORIZONTAL);
                // getFontMetricsInt(null) returns the line spacing; the largest across labels is
                // used for the height.
                lineAll = Math.max(lineAll,
                        labels[j].getPaint().getFontMetricsInt(null));
            }
            root.setMinimumHeight(0);
            /* the width of all visible cells plus the shell padding */
            shellLp.width = shellW + (labelW + 2 * buttonGap) * slots;
            // The strip height adds padding, cell margin, tallest icon, label margin and the label
            // lines, plus 8 dp.
            shellLp.height = root.getPaddingTop() + buttonTop
                    + iconRow + labelTop + lineAll * lines
                    + root.getPaddingBottom() + Math.round(8f * density);
            root.setLayoutParams(shellLp);
        } catch (Throwable e) {
            /* the strip keeps its original size */
        }
    }

    /** Watches the laid out strip: while it still sticks out of the screen
     *  it is fitted again to a narrower width, up to six times            */
    private static void guard(final LinearLayout root, final int maxW,
                              final boolean scaled) {
        // A strip that is already guarded gets a new target and six fresh tries, and no second
        // listener.
        synchronized (GUARDED) {
            final int[] state = (int[]) GUARDED.get(root);
            if (state != null) {
                state[0] = maxW;
                state[1] = 0;
                state[2] = 6;
                return;
            }
            final int[] fresh = new int[]{maxW, 0, 6};
            GUARDED.put(root, fresh);
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Stops after six refits, and while the strip is hidden or not laid out.
                        if (fresh[2] <= 0 || root.getVisibility() != View.VISIBLE
                                || root.getWidth() <= 0) {
                            return;
                        }
                        int[] at = new int[2];
                        root.getLocationOnScreen(at);
                        /* how far the strip sticks out on either side */
                        int screenW = root.getResources().getDisplayMetrics()
                                .widthPixels;
                        // The overflow is the larger of the overhang past the left edge and past
                        // the right edge. For example, at x = 10 with width 1000 on a 1000 px
                        // screen, the excess is 10.
                        int excess = Math.max(-at[0],
                                at[0] + root.getWidth() - screenW);
                        if (excess > 0) {
                            fresh[2]--;
                            // The reduction adds up across tries and is always taken from the
                            // original target; the extra 2 px helps ensure each refit ends up
                            // narrower.
                            fresh[1] += excess + 2;
                            fit(root, fresh[0] - fresh[1], scaled);
                            root.requestLayout();
                        }
                    } catch (Throwable e) {
                        // Any error stops further refits.
                        fresh[2] = 0;
                    }
                }
            });
        }
    }

    /** Moves the right margin of the button so that the opaque right edges
     *  of the panel and the button line up                                */
    public static void joint(final View panel, final View button) {
        try {
            if (!(panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    || !(button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }
            final ViewGroup.MarginLayoutParams ref = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
            final ViewGroup.MarginLayoutParams btn = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            final float boxW = widthOf(panel);
            final float btnW = widthOf(button);
            final float refRes = solidRight(panel.getBackground());
            final float btnRes = solidRight(button.getBackground());
            if (boxW <= 0f || btnW <= 0f) {
                return;
            }
            // Sets the right margin so that the transparent right tails of the panel and the
            // button line up. For example, panel margin 10, width 400 at 0.95 opaque (20 px tail),
            // button width 100 at 0.9 (10 px tail) gives 10 + 20 - 10 = 20.
            btn.rightMargin = Math.round(ref.rightMargin
                    + boxW * (1f - refRes) - btnW * (1f - btnRes));
            button.setLayoutParams(btn);
            // This estimate uses layout widths; settle then corrects it from the real screen
            // positions.
            settle(panel, button);
        } catch (Throwable e) {
            /* the button stays where it is */
        }
    }

    /** Fits the panel again when the screen width has changed */
    public static void recheck(Activity player) {
        // sFittedWidth starts at 0, so the first call always fits; later calls refit only when the
        // width changes, e.g. on rotation.
        int w = player.getResources().getDisplayMetrics().widthPixels;
        if (w != sFittedWidth) {
            sFittedWidth = w;
            alignLive(player);
        }
    }

    /** Corrects the margin after layout from the measured screen positions,
     *  up to 8 times                                                     */
    private static void settle(final View ref, final View btn) {
        synchronized (SETTLED) {
            // One listener per button; repeated joint calls only reuse the one already installed.
            if (SETTLED.containsKey(btn)) {
                return;
            }
            SETTLED.put(btn, Boolean.TRUE);
            // Allows up to eight corrections; a single-element array lets the listener change the
            // count.
            final int[] left = {8};
            btn.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (left[0] <= 0 || ref.getVisibility() != View.VISIBLE
                                || btn.getVisibility() != View.VISIBLE
                                || ref.getWidth() <= 0 || btn.getWidth() <= 0) {
                            return;
                        }
                        int[] a = new int[2];
                        int[] b = new int[2];
                        ref.getLocationOnScreen(a);
                        btn.getLocationOnScreen(b);
                        float refRes = solidRight(ref.getBackground());
                        float btnRes = solidRight(btn.getBackground());
                        // Each edge is the view's screen x plus the opaque fraction of its width.
                        float refEdge = a[0] + ref.getWidth() * refRes;
                        float btnEdge = b[0] + btn.getWidth() * btnRes;
                        int gap = Math.round(btnEdge - refEdge);
                        // A zero gap stops the correction without using up a try.
                        if (gap == 0
                                || !(btn.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                            return;
                        }
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
                        lp.rightMargin += gap;
                        left[0]--;
                        btn.setLayoutParams(lp);
                    } catch (Throwable e) {
                        // Any error stops further corrections.
                        left[0] = 0;
                    }
                }
            });
        }
    }

    /** Fraction of the bitmap width up to the last opaque pixel in the
     *  middle row; 1 when it cannot be told                               */
    public static float solidRight(Drawable bg) {
        try {
            // For a state list, the drawable for the current state is checked.
            if (bg instanceof StateListDrawable) {
                bg = bg.getCurrent();
            }
            if (bg instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) bg).getBitmap();
                int y = b.getHeight() / 2;
                for (int x = b.getWidth() - 1; x >= 0; x--) {
                    // Scans the middle row from the right; an alpha of 200 or more out of 255
                    // counts as opaque. For example, if the last opaque pixel is x = 89 in a 100
                    // px bitmap, the result is 0.9.
                    if ((b.getPixel(x, y) >>> 24) >= 200) {
                        return (x + 1f) / b.getWidth();
                    }
                }
            }
        } catch (Throwable e) {
            /* treated as fully opaque */
        }
        // Used for non-bitmap drawables, a middle row with no opaque pixel, or any error.
        return 1f;
    }

    /**
     * Uses a positive layout width, otherwise the view's unconstrained measured width.
     */
    private static float widthOf(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null && lp.width > 0) {
            return lp.width;
        }
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredWidth();
    }

    /** Sets the width of the view to that of its content without the
     *  background                                                       */
    public static void shrink(View button) {
        try {
            /* measure without the background, which would set the width */
            Drawable bg = button.getBackground();
            // The background is removed during the measure so that its size does not set the
            // width, and it is put back right after.
            button.setBackgroundDrawable(null);
            button.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
            int w = button.getMeasuredWidth();
            button.setBackgroundDrawable(bg);
            ViewGroup.LayoutParams lp = button.getLayoutParams();
            // Fixes the width to the measured content width.
            lp.width = w;
            button.setLayoutParams(lp);
        } catch (Throwable e) {
            /* the view keeps its size */
        }
    }
}
