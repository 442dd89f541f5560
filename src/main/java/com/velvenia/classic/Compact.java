/*
 * Adapts the player screen for small displays in four ways: it forces landscape, rebuilds the
 * radio-mode panel, watches the video wrapper for children that overflow it, and shrinks the whole
 * content tree by the ratio from Form.scale when that ratio is below 0.99. scale recurses through
 * the views, scaling text sizes, fixed sizes, padding and margins, but leaves the subtree whose id
 * matches pultId untouched. Padding and margins use a gentler ratio than sizes do. The radio panel
 * and the video wrapper get global-layout listeners that keep adjusting after the first layout.
 * Pult.alignLive runs on both the scaled and the unscaled path.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class Compact {

    /**
     * Set by fix before scale runs; scale uses it to skip the pult controls subtree, and 0 means
     * no such id, so nothing is skipped.
     */
    private static int pultId;

    private Compact() { }

    public static void fix(Activity activity) {
        // These three run before the scale check and each catches its own errors, so they apply
        // even at full scale.
        landscape(activity);
        radio(activity);
        settleFrame(activity);
        try {
            float scale = Form.scale(activity);
            if (scale >= 0.99f) {
                Pult.alignLive(activity);
                return;
            }
            // This id must be resolved before scale walks the tree, because scale compares each
            // view's id against it.
            pultId = Res.id(activity, "layout_pult_controls", "id");
            scale(activity.findViewById(android.R.id.content), scale);
            int controllerId = Res.id(activity, "mediacontroller_layout", "id");
            View controller = controllerId == 0 ? null
                    : activity.findViewById(controllerId);
            if (controller != null && controller.getBackground() != null
                    && controller.getLayoutParams() != null) {
                // The controller bar's height becomes its background's intrinsic height times the
                // ratio, replacing whatever height the layout gave it.
                controller.getLayoutParams().height = scaleDimension(
                        controller.getBackground().getIntrinsicHeight(), scale);
                controller.setLayoutParams(controller.getLayoutParams());
                if (controller instanceof LinearLayout) {
                    ((LinearLayout) controller).setGravity(Gravity.CENTER_VERTICAL);
                }
            }
            Pult.alignLive(activity);
        } catch (Throwable ignored) { }
    }

    private static void landscape(final Activity activity) {
        // From GINGERBREAD on, sensor landscape allows either landscape side; older releases get
        // plain landscape after a 3-second delay, which is skipped if the activity is finishing by
        // then.
        if (Compat.sdk() >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch (Throwable ignored) { }
        } else {
            try {
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!activity.isFinishing()) {
                                activity.setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        } catch (Throwable ignored) { }
                    }
                }, 3000);
            } catch (Throwable ignored) { }
        }
    }

    static void radio(final Activity activity) {
        try {
            int layoutId = Res.id(activity, "radioModeLayout", "id");
            View radioModeLayout = layoutId == 0 ? null
                    : activity.findViewById(layoutId);
            if (!(radioModeLayout instanceof RelativeLayout)) {
                return;
            }
            final RelativeLayout relativeLayout = (RelativeLayout) radioModeLayout;
            // Only a panel made of exactly an image followed by two text views is rebuilt; a panel
            // of any other shape is left as it is.
            if (relativeLayout.getChildCount() != 3) {
                return;
            }
            View child0 = relativeLayout.getChildAt(0);
            View child1 = relativeLayout.getChildAt(1);
            View child2 = relativeLayout.getChildAt(2);
            if (!(child0 instanceof ImageView) || !(child1 instanceof TextView)
                    || !(child2 instanceof TextView)) {
                return;
            }
            final ImageView animationView = (ImageView) child0;
            final TextView titleView = (TextView) child1;
            final TextView descriptionView = (TextView) child2;
            relativeLayout.removeAllViews();
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            float density = activity.getResources().getDisplayMetrics().density;
            int inset = Math.round(6 * density);
            linearLayout.setPadding(inset, inset, inset, inset);
            animationView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            animationView.setAdjustViewBounds(false);
            // Height 0 with weight 1 lets the image take whatever height the two texts leave.
            linearLayout.addView(animationView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
            final TextView[] texts = { titleView, descriptionView };
            // The listener's state lives in these arrays so the anonymous class can change it: the
            // original text sizes, the last height seen, the passes left (24) and the current
            // shrink factor.
            final float[] baseSize = new float[texts.length];
            final int[] lastHeight = new int[1];
            final int[] pass = new int[] { 24 };
            final float[] factor = new float[] { 1f };
            for (int ti = 0; ti < texts.length; ti++) {
                texts[ti].setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.topMargin = ti == 0 ? 0 : Math.round(2 * density);
                linearLayout.addView(texts[ti], textParams);
            }
            relativeLayout.addView(linearLayout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        /* height changed: restart from the base text sizes */
                        int h = relativeLayout.getHeight();
                        // A new height restores the texts to their base sizes and grants another
                        // 24 passes at factor 1; before baseSize is captured, the current size is
                        // simply reapplied.
                        if (h > 0 && h != lastHeight[0]) {
                            lastHeight[0] = h;
                            pass[0] = 24;
                            factor[0] = 1f;
                            for (int ti = 0; ti < texts.length; ti++) {
                                texts[ti].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        baseSize[ti] == 0
                                        ? texts[ti].getTextSize() : baseSize[ti]);
                            }
                        }
                        // The height reset above still runs while the panel is hidden, but no
                        // shrinking happens until the panel is visible.
                        if (h <= 0 || pass[0] <= 0
                                || relativeLayout.getVisibility() != View.VISIBLE) {
                            return;
                        }
                        // Base sizes are captured once, on the first visible layout that has a
                        // height.
                        if (baseSize[0] == 0) {
                            for (int ti = 0; ti < texts.length; ti++) {
                                baseSize[ti] = texts[ti].getTextSize();
                            }
                        }
                        float sp = relativeLayout.getResources().getDisplayMetrics()
                                .scaledDensity;
                        float minSize = 9 * sp;
                        /* shrink the texts until the image keeps 40% of the height
                           and the texts stay within their line limits */
                        boolean bad = animationView.getHeight() < h * 0.4f;
                        if (titleView.getLineCount() > 2
                                || descriptionView.getLineCount() > 3) {
                            bad = true;
                        }
                        // Each pass multiplies the factor by 0.9, and the resulting setTextSize
                        // triggers another layout and so another pass. After three passes, a 20 px
                        // title becomes 20 × 0.729 ≈ 14.6 px, and no text goes below 9 sp.
                        // Shrinking stops once the layout fits, the title reaches the minimum or
                        // the passes run out.
                        if (bad && titleView.getTextSize() > minSize) {
                            pass[0]--;
                            factor[0] *= 0.9f;
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    Math.max(minSize, baseSize[0] * factor[0]));
                            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    Math.max(minSize, baseSize[1] * factor[0]));
                        } else {
                            pass[0] = 0;
                        }
                    } catch (Throwable ignored) {
                        // A failure stops further shrinking until the height changes.
                        pass[0] = 0;
                    }
                }
            });
        } catch (Throwable ignored) { }
    }

    /**
     * Positive sizes scale but never go below 1 px, e.g. 1 × 0.3 rounds to 0 and becomes 1; zero
     * and negative values such as MATCH_PARENT and WRAP_CONTENT pass through unchanged.
     */
    private static int scaleDimension(int value, float ratio) {
        if (value > 0) {
            return Math.max(1, Math.round(value * ratio));
        }
        return value;
    }

    private static void scale(View view, float ratio) {
        if (pultId != 0 && view != null && view.getId() == pultId) {
            return;
        }
        if (view == null) {
            return;
        }
        // Padding and margins shrink twice as fast as the ratio but never below half: a ratio of
        // 0.8 gives 0.6, and a ratio of 0.75 or less gives 0.5.
        float gentle = Math.max(0.5f, 1f - (1f - ratio) * 2f);
        view.setPadding(
            scaleDimension(view.getPaddingLeft(), gentle),
            scaleDimension(view.getPaddingTop(), gentle),
            scaleDimension(view.getPaddingRight(), gentle),
            scaleDimension(view.getPaddingBottom(), gentle)
        );
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            float minimal = 10 * view.getResources().getDisplayMetrics().scaledDensity;
            // Text never goes below 10 sp, whatever the ratio.
            float scaled = Math.max(minimal, textView.getTextSize() * ratio);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled);
            /* single line only for short wrap-content labels */
            if (textView.getText() != null && textView.getText().length() <= 16
                    && textView.getLayoutParams() != null
                    && textView.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                textView.setSingleLine(true);
            }
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                try {
                    background.setFilterBitmap(true);
                } catch (Throwable ignored) { }
            }
            // These flags are recorded before the button branch changes the values, so a size
            // filled in from the background is not scaled a second time below.
            boolean dynamicWidth = params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
            boolean dynamicHeight = params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
            if (background != null && (view instanceof ImageButton || view instanceof Button)
                    && background.getIntrinsicWidth() > 0) {
                /* wrap-content buttons take their background's intrinsic size */
                if (dynamicWidth) {
                    params.width = scaleDimension(background.getIntrinsicWidth(), ratio);
                }
                if (dynamicHeight) {
                    params.height = scaleDimension(background.getIntrinsicHeight(), ratio);
                }
            }
            // A wrap-content size set above is already scaled.
            if (params.width > 0 && !dynamicWidth) {
                params.width = scaleDimension(params.width, ratio);
            }
            if (params.height > 0 && !dynamicHeight) {
                params.height = scaleDimension(params.height, ratio);
            }
            // Margins go through scaleMargin, which, unlike scaleDimension, has no 1 px floor and
            // also scales negative margins.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(
                    scaleMargin(margins.leftMargin, gentle),
                    scaleMargin(margins.topMargin, gentle),
                    scaleMargin(margins.rightMargin, gentle),
                    scaleMargin(margins.bottomMargin, gentle)
                );
            }
            // Reapplying the params makes the view pick up the changed sizes and margins.
            view.setLayoutParams(params);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                // Children are scaled after their parent, each with the same original ratio rather
                // than a compounded one.
                scale(viewGroup.getChildAt(i), ratio);
            }
        }
    }

    static void settleFrame(final Activity activity) {
        /* re-lay out the video wrapper until no child overflows it,
           at most 12 times */
        try {
            int wrapperId = Res.id(activity, "videoViewWrapper", "id");
            View frame = wrapperId == 0 ? null
                    : activity.findViewById(wrapperId);
            if (!(frame instanceof ViewGroup)) {
                return;
            }
            // The counter is shared with FrameSettler, which decrements it for each relayout and
            // sets it to zero once nothing overflows or an error occurs.
            final int[] remaining = new int[] { 12 };
            frame.getViewTreeObserver().addOnGlobalLayoutListener(
                    new FrameSettler(frame, remaining));
        } catch (Throwable ignored) { }
    }

    private static int scaleMargin(int value, float ratio) {
        // Zero stays zero; any other value, negative ones included, is scaled and may round to 0:
        // 1 × 0.5 rounds to 1, but 1 × 0.4 gives 0.
        if (value == 0) {
            return 0;
        }
        return Math.round(value * ratio);
    }

}
