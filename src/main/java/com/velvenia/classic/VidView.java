package com.velvenia.classic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Plain view that draws video frames as bitmaps, fitted to the selected aspect ratio.
 * Hides the "video_banner" view once the first frame is drawn.
 */
final class VidView extends View {
    private final Paint paint = new Paint();
    private final Rect dst = new Rect();
    private Bitmap bmp;
    private int pw, ph;
    private boolean seen;
    private final Object lock = new Object();

    VidView(Context ctx) {
        super(ctx);
        paint.setFilterBitmap(true);
        setBackgroundColor(0xFF000000);
    }

    /** Any thread. Sets the frame to draw and invalidates. */
    public void show(Bitmap bm, int w, int h) {
        synchronized (lock) { bmp = bm; pw = w; ph = h; }
        postInvalidate();
    }

    protected void onDraw(Canvas c) {
        synchronized (lock) {
            if (bmp == null || bmp.isRecycled()) return;
            int vw = getWidth(), vh = getHeight();
            if (vw <= 0 || vh <= 0) return;
            int mode = StretchVideoView.mode(getContext());
            float ratio = mode >= 0 && mode < StretchVideoView.RATIO.length
                    ? StretchVideoView.RATIO[mode] : 0f;
            if (ratio == 0f && pw > 0 && ph > 0) ratio = (float) pw / ph;   /* natural frame ratio */
            int dw, dh;
            if (ratio <= 0) { dw = vw; dh = vh; }
            else if ((float) vw / vh > ratio) { dh = vh; dw = Math.round(vh * ratio); }
            else { dw = vw; dh = Math.round(vw / ratio); }
            int left = (vw - dw) / 2, top = (vh - dh) / 2;
            dst.set(left, top, left + dw, top + dh);
            c.drawBitmap(bmp, null, dst, paint);
        }
        if (!seen) {
            seen = true;
            /* First frame drawn: hide the banner. */
            try {
                int id = Res.id(getContext(), "video_banner", "id");
                View b = id == 0 ? null : getRootView().findViewById(id);
                if (b != null) b.setVisibility(GONE);
            } catch (Throwable ignored) {}
        }
    }
}
