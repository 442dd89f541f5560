/*
 * Global-layout listener for the video wrapper. On each layout it checks whether any visible child
 * sticks out past the wrapper's padded bounds, allowing 1 px of tolerance. If one does, it posts a
 * RelayoutTask and spends one count from the shared remaining counter. A layout with no overflow,
 * or an error, sets the counter to 0, after which each call returns at once; the listener itself
 * stays registered.
 */
package com.velvenia.classic;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class FrameSettler implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View frame;
    private final int[] remaining;

    FrameSettler(View frame, int[] remaining) {
        this.frame = frame;
        this.remaining = remaining;
    }

    @Override
    public void onGlobalLayout() {
        try {
            ViewGroup wrapper = (ViewGroup) frame;
            // Zero width means the wrapper is not laid out yet, so no attempt is spent.
            if (wrapper.getWidth() == 0 || remaining[0] <= 0) {
                return;
            }
            boolean overflowing = false;
            for (int c = 0; c < wrapper.getChildCount(); c++) {
                View child = wrapper.getChildAt(c);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                if (child.getLeft() < wrapper.getPaddingLeft() - 1
                        || child.getTop() < wrapper.getPaddingTop() - 1
                        || child.getRight() > wrapper.getWidth()
                                - wrapper.getPaddingRight() + 1
                        || child.getBottom() > wrapper.getHeight()
                                - wrapper.getPaddingBottom() + 1) {
                    overflowing = true;
                }
            }
            if (!overflowing) {
                remaining[0] = 0;
                return;
            }
            remaining[0]--;
            // Posting defers requestLayout until the current layout pass has finished.
            frame.post(new RelayoutTask(frame));
        } catch (Throwable ignored) {
            remaining[0] = 0;
        }
    }

}
