package com.velvenia.classic;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/** Small text helpers shared by the screens. */
public class TextUtil {
    /**
     * Not final, so it can be reassigned at runtime.
     */
    static int RAINCOLOR = Color.parseColor("#FD6C95");

    /** Paints the first occurrence of `needle` in `s` accent; leaves the span unset if absent. */
    static void highlight(SpannableString s, String needle, int fg) {
        // Only the first match is colored. A null needle throws.
        int x = s.toString().indexOf(needle);
        if (x >= 0) {
            s.setSpan(new ForegroundColorSpan(fg), x, x + needle.length(), 0);
        }
    }
}
