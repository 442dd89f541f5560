/*
 * Builds one episode row for a list. The constructor lays out a thumbnail frame on the left and a
 * text column on the right. The thumbnail frame stacks the image, a centered failure label, a
 * top-right badge and a bottom-left duration tag. `set()` fills every field and caches the four
 * optional strings. If image loading is disabled, `textOnly()` hides the thumbnail and merges
 * badge and duration into the text lines; otherwise the first image URL is loaded. `Group` places
 * several rows side by side, each built for that column count.
 */
package com.velvenia.classic;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Строка выпуска: превью с плашками и текст справа. Без картинок плашки
 * переносятся в текст.
 */
final class TeleRow extends LinearLayout {
    private final FrameLayout thumbFrame;
    private final ImageView img;
    private final TextView err, dur, top, title, sub, badge;
    /**
     * Fixed at construction from screen width and column count. It also sets the thumbnail height
     * and is handed to the image loader.
     */
    private final int thumbWidth;

    // Состояние картинки: 0 — грузится, 1 — загружена, 2 — не удалось.
    private int state;
    /**
     * URL of the last requested image, used with `state` so a reused row does not restart a
     * finished load for the same picture.
     */
    private String cImg;

    /**
     * Null inputs are kept as empty strings so `textOnly()` can test lengths without null checks.
     */
    private String cTop, cSub, cBadge, cDur;

    TeleRow(Context ctx) {
        this(ctx, 1);
    }

    TeleRow(Context ctx, int columns) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The two colors are the normal and pressed backgrounds.
        setBackgroundDrawable(Ui.pressable(ctx, 0xFF262626, 0xFF343434, 2));
        int pad = Sdk.dp(ctx, 8);
        setPadding(pad, pad, pad, pad);
        // `-1` and `-2` are `MATCH_PARENT` and `WRAP_CONTENT`: full list width, height from
        // content.
        setLayoutParams(new AbsListView.LayoutParams(
                -1, -2));

        thumbFrame = new FrameLayout(ctx);
        thumbFrame.setBackgroundDrawable(Ui.round(0xFF111111, 0, ctx));
        img = new ImageView(ctx);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbFrame.addView(img, new FrameLayout.LayoutParams(-1, -1));
        err = Ui.text(ctx, "", 10, 0xFF7A7A7A, false);
        err.setGravity(Gravity.CENTER);
        err.setVisibility(GONE);
        thumbFrame.addView(err, new FrameLayout.LayoutParams(-1, -1));
        badge = Ui.text(ctx, "", 11, 0xFFFFFFFF, true);
        badge.setBackgroundDrawable(Ui.round(0xCCD02050, 0, ctx));
        badge.setPadding(Sdk.dp(ctx, 4), 0, Sdk.dp(ctx, 4), 0);
        FrameLayout.LayoutParams tr = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        tr.setMargins(0, Sdk.dp(ctx, 3), Sdk.dp(ctx, 3), 0);
        thumbFrame.addView(badge, tr);
        dur = Ui.text(ctx, "", 11, 0xFFFFFFFF, true);
        dur.setBackgroundColor(0xCC000000);
        dur.setPadding(Sdk.dp(ctx, 4), Sdk.dp(ctx, 1), Sdk.dp(ctx, 4), Sdk.dp(ctx, 1));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
        bl.setMargins(Sdk.dp(ctx, 3), 0, 0, Sdk.dp(ctx, 3));
        thumbFrame.addView(dur, bl);
        // Превью — 38% ширины колонки, но не шире 128dp; пропорции 16:9.
        thumbWidth = Math.min(
                Sdk.dp(ctx, 128),
                ctx.getResources().getDisplayMetrics().widthPixels / columns * 38 / 100);
        // Width divides before scaling. For example, 720px wide with 1 column gives 720*38/100 =
        // 273; at density 2 the 128dp cap is 256, so the width is 256 and the height is 256*9/16 =
        // 144.
        addView(thumbFrame, new LinearLayout.LayoutParams(thumbWidth, thumbWidth * 9 / 16));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Sdk.dp(ctx, 12), 0, Sdk.dp(ctx, 4), 0);
        top = Ui.text(ctx, "", 11, 0xFFFA658E, true);
        top.setSingleLine(true);
        col.addView(top);
        title = Ui.text(ctx, "", 16, 0xFFFFFFFF, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(title);
        sub = Ui.text(ctx, "", 12, 0xFF9A9A9A, false);
        sub.setMaxLines(2);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(sub);
        addView(col, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /** Без картинок: плашка и длительность уходят в строки текста. */
    private void textOnly() {
        thumbFrame.setVisibility(GONE);
        // Badge "NEW" and top "Show" give "NEW · Show"; if either is empty, the other is used
        // alone.
        String t = cBadge.length() == 0 ? cTop : (cTop.length() == 0 ? cBadge : cBadge + " · " + cTop);
        top.setText(t);
        top.setVisibility(t.length() == 0 ? GONE : VISIBLE);
        String s = cDur.length() == 0 ? cSub : (cSub.length() == 0 ? cDur : cDur + " · " + cSub);
        sub.setText(s);
        sub.setVisibility(s.length() == 0 ? GONE : VISIBLE);
    }

    void set(String top0, String title0, String sub0, String badge0, String dur0, String[] images) {
        cTop = top0 == null ? "" : top0;
        cSub = sub0 == null ? "" : sub0;
        cBadge = badge0 == null ? "" : badge0;
        cDur = dur0 == null ? "" : dur0;
        top.setText(cTop);
        top.setVisibility(cTop.length() == 0 ? GONE : VISIBLE);
        title.setText(title0 == null ? "" : title0);
        sub.setText(cSub);
        sub.setVisibility(cSub.length() == 0 ? GONE : VISIBLE);
        badge.setText(cBadge);
        badge.setVisibility(cBadge.length() == 0 ? GONE : VISIBLE);
        dur.setText(cDur);
        dur.setVisibility(cDur.length() == 0 ? GONE : VISIBLE);
        // With images off, the row's cached URL is cleared, so the next `set()` with images on
        // always starts a load.
        if (!ImageLoader.enabled()) {
            cImg = null;
            textOnly();
            return;
        }
        thumbFrame.setVisibility(VISIBLE);
        // A null or empty array yields URL "", but the whole array is still passed to the loader.
        String url = (images == null || images.length == 0) ? "" : images[0];
        // Перезагружаем, если картинка сменилась или прошлая загрузка не завершилась.
        if (!url.equals(cImg) || state == 0) {
            cImg = url;
            state = 0;
            err.setVisibility(GONE);
            ImageLoader.load(img, images, thumbWidth, new ImageLoader.Listener() {
                @Override
                public void onLoad() { state = 1; err.setVisibility(GONE); }
                @Override
                public void onFail(String r) {
                    // The failure label covers the image area with a translated "no picture" text.
                    state = 2;
                    err.setText(Tr.t("нет картинки"));
                    err.setVisibility(VISIBLE);
                }
            });
        }
    }

    /** Несколько строк в один ряд, поровну по ширине. */
    static final class Group extends LinearLayout {
        /**
         * Each row gets equal weight and zero base width, so all columns share the width evenly.
         */
        final TeleRow[] rows;
        final int cols;
        Group(Context ctx, int columns) {
            super(ctx);
            cols = columns;
            setOrientation(HORIZONTAL);
            setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            rows = new TeleRow[columns];
            for (int i = 0; i < columns; i++) {
                rows[i] = new TeleRow(ctx, columns);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                // Only rows after the first get a 6dp gap on their left, so there is no gap before
                // the first column.
                if (i > 0) lp.leftMargin = Sdk.dp(ctx, 6);
                addView(rows[i], lp);
            }
        }
    }

}
