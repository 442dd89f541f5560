/*
 * Builds the app's hand-made widgets and backgrounds in code rather than from XML resources. The
 * static helpers return gradient, rounded and state-dependent drawables, a styled text view and a
 * flat seek bar, each sized through Sdk.dp and, for text, scaled by Form.scale. Icon is a small
 * custom view that paints one of five vector glyphs chosen by an integer kind, unless a background
 * drawable has been set on it.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class Ui {
    /**
     * Private constructor: the class only holds static helpers.
     */
    private Ui() {
    }

    /**
     * Vertical gradient from the top colour to the bottom colour with a one-dp border. Math.max
     * keeps the stroke at least one pixel even when the dp conversion yields zero on a low-density
     * screen.
     */
    public static GradientDrawable flat(Context context, int top, int bottom, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setStroke(Math.max(1, Sdk.dp(context, 1)), stroke);
        return drawable;
    }

    /**
     * StateListDrawable picks the first state set that matches. Pressed and focused both show the
     * pressed colour, so the empty state set must come last as the catch-all for every other
     * state. Each state gets its own rounded drawable from round.
     */
    public static Drawable pressable(Context context, int normal, int pressed, float radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, round(pressed, radius, context));
        states.addState(new int[]{android.R.attr.state_focused}, round(pressed, radius, context));
        states.addState(new int[0], round(normal, radius, context));
        return states;
    }

    public static GradientDrawable round(int color, float radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is given in dp and converted here, so callers pass a dp value such as 6
        // rather than pixels.
        drawable.setCornerRadius(Sdk.dp(context, radius));
        return drawable;
    }

    public static SeekBar seekBar(Context context) {
        SeekBar seekBar = new FlatSeekBar(context);
        // A zero-dp radius gives square corners. The eight-value array holds one x and one y
        // radius per corner, as RoundRectShape expects.
        float radius = Sdk.dp(context, 0);
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(0xff4a4a4a);
        background.setIntrinsicHeight(Sdk.dp(context, 4));
        ShapeDrawable progress = new ShapeDrawable(new RoundRectShape(radii, null, null));
        progress.getPaint().setColor(0xfffa658e);
        progress.setIntrinsicHeight(Sdk.dp(context, 4));
        // ProgressBar sets the level of the layer tagged android.R.id.progress, and ClipDrawable
        // shows a left-anchored share of its child in proportion to that level out of 10000. For
        // progress 30 of max 100 the level is 3000, so the left 30% of the pink bar is drawn over
        // the grey track.
        ClipDrawable progressClip = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ShapeDrawable secondary = new ShapeDrawable(new RectShape());
        secondary.getPaint().setColor(Color.TRANSPARENT);
        // Ids are assigned by layer index, 0 for the track and 1 for the clipped fill, so they
        // must follow the order of this array.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{background, progressClip});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        seekBar.setProgressDrawable(drawable);
        // The thumb is a transparent 16dp oval: it is never seen but still gives the bar its thumb
        // size.
        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.getPaint().setColor(Color.TRANSPARENT);
        thumb.setIntrinsicWidth(Sdk.dp(context, 16));
        thumb.setIntrinsicHeight(Sdk.dp(context, 16));
        seekBar.setThumb(thumb);
        // The offset and the side padding are both half the 16dp thumb width, so the thumb centre
        // can reach either end of the track.
        seekBar.setThumbOffset(Sdk.dp(context, 8));
        seekBar.setPadding(Sdk.dp(context, 8), 0, Sdk.dp(context, 8), 0);
        return seekBar;
    }

    public static TextView text(Context context, String text, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // TextView treats the size as scaled pixels, and it is multiplied by Form.scale first, so
        // a base of 16 with a scale of 0.8 becomes 12.8.
        view.setTextSize(size * Form.scale(context));
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * Glyph button drawn on a canvas. Kind selects the shape, and kind 2 also marks the view
     * selected so that state-based styling can tell that glyph apart.
     */
    public static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int kind;

        public Icon(Context context, int kind) {
            super(context);
            this.kind = kind;
            setClickable(true);
            setFocusable(true);
            setSelected(kind == 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A background drawable takes over: once one is set, no glyph is painted.
            if (getBackground() != null) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            // All coordinates are fractions of the shorter side measured from the centre, so the
            // glyph stays square and centred in a non-square view. In a 100x60 view size is 60,
            // and the triangle's tip sits 16.8 px right of centre.
            float size = Math.min(width, height);
            float cx = width / 2f;
            float cy = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            // The paint is reused, so style and stroke width linger from earlier draws, and each
            // branch sets the style it needs before drawing. Pressing turns the glyph pink instead
            // of white.
            paint.setColor(isPressed() ? 0xfffa658e : 0xffffffff);
            // The path is shared, and reset clears the previous frame's contour.
            path.reset();
            // Kind 1: a filled triangle pointing right.
            if (kind == 1) {
                path.moveTo(cx - size * 0.18f, cy - size * 0.26f);
                path.lineTo(cx + size * 0.28f, cy);
                path.lineTo(cx - size * 0.18f, cy + size * 0.26f);
                path.close();
                canvas.drawPath(path, paint);
            } else if (kind == 2) {
                canvas.drawRect(cx - size * 0.20f, cy - size * 0.24f, cx - size * 0.06f, cy + size * 0.24f, paint);
                canvas.drawRect(cx + size * 0.06f, cy - size * 0.24f, cx + size * 0.20f, cy + size * 0.24f, paint);
            } else if (kind == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size * 0.09f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                path.moveTo(cx + size * 0.10f, cy - size * 0.24f);
                path.lineTo(cx - size * 0.14f, cy);
                path.lineTo(cx + size * 0.10f, cy + size * 0.24f);
                canvas.drawPath(path, paint);
            } else if (kind == 3) {
                paint.setStrokeWidth(size * 0.07f);
                paint.setStyle(Paint.Style.STROKE);
                float[] rows = new float[]{cy - size * 0.20f, cy, cy + size * 0.20f};
                float[] nobs = new float[]{-0.10f, 0.12f, -0.04f};
                for (int i = 0; i < 3; i++) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(cx - size * 0.28f, rows[i], cx + size * 0.28f, rows[i], paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx + size * nobs[i], rows[i], size * 0.07f, paint);
                }
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size * 0.07f);
                canvas.drawArc(new RectF(cx - size * 0.22f, cy - size * 0.22f, cx + size * 0.22f, cy + size * 0.22f), -60f, 270f, false, paint);
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(cx + size * 0.10f, cy - size * 0.30f);
                path.lineTo(cx + size * 0.30f, cy - size * 0.10f);
                path.lineTo(cx + size * 0.04f, cy - size * 0.08f);
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        /**
         * Changes the glyph at runtime, and invalidate makes onDraw repaint with the new kind.
         */
        public void setKind(int value) {
            kind = value;
            setSelected(kind == 2);
            invalidate();
        }
    }
}
