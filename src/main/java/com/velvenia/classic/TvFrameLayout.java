/*
 * RelativeLayout that pads its content by fixed fractions of its own size, recomputed in
 * onSizeChanged. setPadding with all zeros switches this off. Any other call switches it back on,
 * and once the view has a size the requested values are replaced by the proportional ones.
 */
package com.velvenia.classic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TvFrameLayout extends RelativeLayout {
    private boolean framed = true;

    public TvFrameLayout(Context context) {
        super(context);
    }

    public TvFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvFrameLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Padding is 2.85% of width on the left, 4.10% of height on top, 3.25% of width on the right
     * and 4.85% of height at the bottom; 2000×200 gives 57, 8, 65, 10. super.setPadding bypasses
     * the override, and it is called only when a value changes, avoiding extra layout passes.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!framed || w <= 0 || h <= 0) return;
        int l = Math.round(w * 0.0285f);
        int t = Math.round(h * 0.0410f);
        int r = Math.round(w * 0.0325f);
        int b = Math.round(h * 0.0485f);
        if (l != getPaddingLeft() || t != getPaddingTop()
                || r != getPaddingRight() || b != getPaddingBottom()) {
            super.setPadding(l, t, r, b);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            framed = false;
            super.setPadding(0, 0, 0, 0);
            return;
        }
        framed = true;
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            super.setPadding(Math.round(w * 0.0285f), Math.round(h * 0.0410f),
                    Math.round(w * 0.0325f), Math.round(h * 0.0485f));
        } else {
            // Before layout the given values apply as is, until the first size change replaces
            // them.
            super.setPadding(left, top, right, bottom);
        }
    }
}
