/*
 * A SeekBar that does its own drawing: onDraw never calls super, so the platform track and thumb
 * are not drawn. The constructor builds two gradient drawables once, and each draw only moves
 * their bounds.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.widget.SeekBar;

/** Slim dark progress bar with a flat red fill, drawn instead of the native SeekBar track. */
public class FlatSeekBar extends SeekBar {
    private final GradientDrawable back, fill;
    private int track;

    public FlatSeekBar(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Both floors keep the bar visible at low density: the radius is at least 1 px and the
        // track at least 6 px.
        float radius = Math.max(1f, Sdk.dp(context, 2));
        track = Math.max(6, Sdk.dp(context, 12));

        back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF2E2E2E, 0xFF1A1A1A });
        back.setCornerRadius(radius);
        back.setStroke(Math.max(1, Math.round(density)), 0xFF4B4B4B);

        fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFFFF7BA3, 0xFFE24E7B });
        fill.setCornerRadius(radius);
        fill.setStroke(Math.max(1, Math.round(density)), 0xFF8E2447);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        // The bar is centred vertically and never taller than the view.
        int barHeight = Math.min(track, height);
        int top = (height - barHeight) / 2;
        int left = getPaddingLeft();
        back.setBounds(left, top, left + width, top + barHeight);
        back.draw(canvas);

        int max = getMax();
        int progress = getProgress();
        // Skips the fill at zero progress and avoids dividing by a zero max.
        if (max <= 0 || progress <= 0) return;

        // The long product stops overflow when progress is large; width 300, progress 50 and max
        // 200 give 75 px.
        int filled = (int)Math.min(width, (long)width * progress / max);
        if (filled > 0) {
            fill.setBounds(left, top, left + filled, top + barHeight);
            fill.draw(canvas);
        }
    }
}
