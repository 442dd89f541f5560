package com.velvenia.classic;

import android.content.Context;

/** Density conversion for views built in code. */
final class Sdk {
    private Sdk() {}

    /** Pixels for v density-independent pixels, rounded to the nearest pixel. */
    static int dp(Context ctx, float v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
