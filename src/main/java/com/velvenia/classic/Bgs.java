/*
 * Decodes and caches two named background bitmaps for low-memory processes, handing out a new
 * drawable over the cached bitmap on each call.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

final class Bgs {
    private static final HashMap MAP = new HashMap();

    private Bgs() {}

    /**
     * Returns null unless the heap limit is at most 24 MiB and key is "background" or
     * "tvbackground". A key's first decoded bitmap is reused whatever resId later callers pass,
     * while a failed decode is not stored and is retried.
     */
    public static synchronized Drawable get(Context context, int resId, String key) {
        synchronized (Bgs.class) {
            Drawable result = null;

            if (Runtime.getRuntime().maxMemory() <= 25165824L && (key.equals("background") || key.equals("tvbackground"))) {
                try {
                    Bitmap bitmap = (Bitmap) MAP.get(key);

                    if (bitmap == null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = key.equals("background") ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444;

                        bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                        if (bitmap != null) {
                            MAP.put(key, bitmap);
                        }
                    }

                    if (bitmap != null) result = new BitmapDrawable(bitmap);
                } catch (Throwable ignored) { }
            }

            return result;
        }
    }
}
