/*
 * VideoView whose measured size follows one display mode shared by every instance, stored in the
 * view preferences under scale. NAMES and RATIO are parallel arrays indexed by mode. Each
 * constructor registers the view through a weak reference. setMode saves the new index and asks
 * every live view to lay out again, which runs onMeasure with the new ratio. own(true) hands
 * measuring back to VideoView and fixes the surface at 1x1 until own(false).
 */
package com.velvenia.classic;

import android.util.AttributeSet;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StretchVideoView extends VideoView {

    /**
     * Weak references let registered views still be collected; cleared references are pruned in
     * setMode.
     */
    private static final ArrayList<WeakReference<StretchVideoView>> ALL = new ArrayList<WeakReference<StretchVideoView>>();

    static final String[] NAMES = {
        Tr.t("Исходное (Авто)"),
        Tr.t("Во весь экран (Растянуть)"),
        Tr.t("4:3 (Классика)"),
        Tr.t("5:4 (Компактный)"),
        Tr.t("3:2 (Фотоформат)"),
        Tr.t("14:9 (Универсальный)"),
        Tr.t("16:9 (Широкоэкранный)"),
        Tr.t("16:10 (Планшетный)"),
        Tr.t("21:9 (Кино)"),
        Tr.t("1:1 (Квадрат)")
    };

    /**
     * 0 keeps VideoView's own measuring, -1 fills the whole measured frame, and a positive value
     * is width divided by height.
     */
    static final float[] RATIO = { 0f, -1f, 4f/3f, 5f/4f, 3f/2f, 14f/9f, 16f/9f, 16f/10f, 21f/9f, 1f };
    /**
     * -1 means the mode has not been loaded yet; load reads it once per process.
     */
    private static int mode = -1;
    /**
     * Volatile so a value set from another thread is seen by onMeasure.
     */
    private volatile boolean own;

    public StretchVideoView(android.content.Context context) {
        super(context);
        init(context);
    }

    public StretchVideoView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StretchVideoView(android.content.Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private static int measureMode(int spec) { return android.view.View.MeasureSpec.getMode(spec); }

    /** Loads the saved mode and registers this view so mode changes re-layout it. */
    private void init(android.content.Context context) {
        try {
            if (!Compat.videoSupported()) {
                getHolder().setType(0);
            }
        } catch (Throwable ignored) {}
        load(context);
        synchronized (ALL) {
            ALL.add(new WeakReference<StretchVideoView>(this));
        }
    }

    private static void load(android.content.Context context) {
        if (mode < 0) {
            mode = 0;
            try {
                int saved = context.getApplicationContext()
                        .getSharedPreferences("view", android.content.Context.MODE_PRIVATE)
                        .getInt("scale", 0);
                // A saved index outside RATIO falls back to mode 0.
                if (saved >= 0 && saved < RATIO.length) mode = saved;
            } catch (Throwable ignored) {}
        }
    }

    static int mode(android.content.Context context) {
        load(context);
        return mode;
    }

    static void setMode(android.content.Context context, int value) {
        // Out-of-range values are ignored, with no save and no relayout.
        if (value < 0 || value >= RATIO.length) return;
        mode = value;
        try {
            context.getApplicationContext()
                    .getSharedPreferences("view", android.content.Context.MODE_PRIVATE)
                    .edit().putInt("scale", value).commit();
        } catch (Throwable ignored) {}
        synchronized (ALL) {
            // Walking backwards lets remove(i) drop cleared references without skipping the entry
            // after them.
            for (int i = ALL.size() - 1; i >= 0; i--) {
                StretchVideoView view = ALL.get(i).get();
                if (view == null) {
                    ALL.remove(i);
                } else {
                    view.requestLayout();
                    view.invalidate();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = (mode >= 0 && mode < RATIO.length) ? RATIO[mode] : 0f;
        if (own) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (ratio == 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int wMode = measureMode(widthMeasureSpec);
        int hMode = measureMode(heightMeasureSpec);

        // When a side has no size limit the ratio cannot be fitted, so VideoView measures instead.
        if (wMode == android.view.View.MeasureSpec.UNSPECIFIED || hMode == android.view.View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);

        // ratio = -1: "Во весь экран" — take the whole frame.
        // ratio > 0 : shrink one side so the view has the requested ratio.
        if (ratio > 0f && width > 0 && height > 0) {
            // The side that is too long shrinks. In 1280x720 at 4:3, 1.78 > 1.33, so width becomes
            // 960; at 21:9, 1.78 < 2.33, so height becomes round(1280/2.333) = 549.
            if ((float) width / (float) height > ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }

        // For mode -1 both spec sizes are used in full, whether EXACTLY or AT_MOST.
        setMeasuredDimension(width, height);
    }

    void own(boolean value) {
        own = value;
        if (value) {
            try {
                getHolder().setFixedSize(1, 1);
            } catch (Throwable ignored) {}
        } else {
            try {
                // Lets the surface follow the view's size again.
                getHolder().setSizeFromLayout();
            } catch (Throwable ignored) {}
        }
        requestLayout();
    }
}
