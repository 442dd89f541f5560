package com.velvenia.classic;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Стиль контролов нативного плеера: размеры кнопок, перемотки и времени.
 *
 * Поля плеера достаются рефлексией, и всё под try/catch: если какого-то поля
 * не окажется, контролы останутся как есть.
 */
final class TeleBar {
    private TeleBar() {}

    /** Параметры кнопки: заданный размер, отступ 2dp по краям, по центру по вертикали. */
    private static LinearLayout.LayoutParams box(Activity a, int w, int h) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        // The margin is at least 1px, even if Sdk.dp returns 0 for 2dp.
        int m = Math.max(1, Sdk.dp(a, 2));
        lp.setMargins(m, m, m, m);
        lp.gravity = Gravity.CENTER_VERTICAL;
        return lp;
    }

    /**
     * Reads a field declared on the activity's own class, not on its superclasses. Any failure,
     * including a missing field, gives null.
     */
    private static Object field(Activity a, String name) {
        try {
            Field f = a.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(a);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Собственный размер drawable с таким именем; если его нет или размер
     * неизвестен — запасной fw x fh.
     */
    private static int[] size(Activity a, String name, int fw, int fh) {
        try {
            int id = Res.id(a, name, "drawable");
            if (id != 0) {
                Drawable d = a.getResources().getDrawable(id);
                // Colors and shapes report -1 here. The positive check sends them to the fallback
                // size, so the aspect-ratio division below never uses them.
                if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                    return new int[] { d.getIntrinsicWidth(), d.getIntrinsicHeight() };
                }
            }
        } catch (Throwable ignore) {}
        return new int[] { fw, fh };
    }

    /** Перемотка занимает всё свободное место в строке, высотой не ниже 32dp. */
    private static void style(Activity a, SeekBar sb, int rowH) {
        int h = Math.max(Sdk.dp(a, 32), rowH);
        sb.setPadding(0, 0, 0, 0);
        int side = Math.max(2, Sdk.dp(a, 8));
        // Width 0 with weight 1 lets the bar take whatever width the buttons and times leave.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, h, 1);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(side, 0, side, 0);
        sb.setLayoutParams(lp);
    }

    /** Ширина поля времени — под «0:00:00», чтобы строка не прыгала. */
    private static void width(TextView t) {
        if (t != null) {
            // The cast truncates the measured width. The 2px slack keeps the widest time from
            // being clipped or wrapped.
            int w = (int) t.getPaint().measureText("0:00:00") + 2;
            t.setMinWidth(w);
            t.setGravity(Gravity.CENTER);
        }
    }

    public static void fix(Activity a) {
        try {
            View play = (View) field(a, "playBtn");
            // A field of a different type throws ClassCastException here. The outer catch then
            // leaves every control unchanged.
            ImageButton quality = (ImageButton) field(a, "qualityBtn");
            SeekBar sb = (SeekBar) field(a, "seek");
            TextView cur = (TextView) field(a, "cur");
            TextView total = (TextView) field(a, "total");
            // The play button and seek bar are required. The other views are optional and are
            // checked where they are used.
            if (play == null || sb == null) return;
            float s = 1;
            float scale = Form.scale(a);
            // Масштаб формы кнопки только уменьшает, но не растягивает.
            if (!(scale >= 1)) s = scale;

            // Нижняя граница ширины кнопки — под палец.
            int base = Sdk.dp(a, 34);
            int[] tile = size(a, "btn_play", Sdk.dp(a, 40),
                    Sdk.dp(a, 30));
            int bw = Math.max(Math.round(tile[0] * s), base);
            // The height follows the drawable's aspect ratio at the chosen width. Example: tile
            // 120x90, s 0.5, base 68 gives bw = max(60, 68) = 68 and bh = round(90*68/120) = 51.
            int bh = Math.round((float) (tile[1] * bw) / tile[0]);

            // Обе кнопки получают общий размер — наибольший из двух.
            int[] qualityTile = size(a, "btn_video_quality_not_selected",
                    tile[0], tile[1]);
            // The fallback for this drawable is the play tile, so without it both buttons compute
            // identical sizes.
            int qw = Math.max(Math.round(s * qualityTile[0]), base);
            int qh = Math.round((float) (qualityTile[1] * qw) / qualityTile[0]);
            int bw2 = Math.max(bw, qw), bh2 = Math.max(bh, qh);

            ViewGroup buttonRow = (ViewGroup) play.getParent();
            if (play instanceof ImageView)
                ((ImageView) play).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            play.setLayoutParams(box(a, bw2, bh2));
            if (quality != null) {
                quality.setLayoutParams(box(a, bw2, bh2));
                quality.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            try {
                int backId = Res.id(a, "back_controller", "drawable");
                if (backId != 0) {
                    Drawable bg = a.getResources().getDrawable(backId);
                    buttonRow.setBackgroundDrawable(bg);
                }
            } catch (Throwable ignore) {}

            int p = Math.max(1, Sdk.dp(a, 2));
            buttonRow.setPadding(p, p, p, p);
            style(a, sb, bh2);
            width(cur);
            width(total);
            // --- Компактная раскладка для узких экранов ------------------
            // Уже 520dp время и перемотка уходят в отдельную строку над кнопками.
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            // This is the width in dp of the current orientation, so rotating the screen can
            // change the result.
            float widthDp = dm.widthPixels / dm.density;
            boolean compact = !(widthDp >= 520f)
                    && cur != null && total != null;
            View refView = buttonRow;
            // The move only happens when the seek bar still sits in the button row and that row
            // has a parent to be replaced in.
            if (compact && sb.getParent() == buttonRow
                    && buttonRow.getParent() instanceof ViewGroup) {
                ViewGroup ctrl = (ViewGroup) buttonRow.getParent();
                int ctrlIdx = ctrl.indexOfChild(buttonRow);
                // Index, layout params and background are captured before buttonRow leaves ctrl, so
                // the column can take its exact slot and look.
                ViewGroup.LayoutParams ctrlLp = buttonRow.getLayoutParams();
                Drawable ctrlBg = buttonRow.getBackground();
                LinearLayout column = new LinearLayout(a);
                column.setOrientation(LinearLayout.VERTICAL);
                LinearLayout timeRow = new LinearLayout(a);
                timeRow.setOrientation(LinearLayout.HORIZONTAL);
                timeRow.setGravity(Gravity.CENTER_VERTICAL);
                int pw = Math.max(1, Sdk.dp(a, 2));
                timeRow.setPadding(pw, pw, pw, 0);
                // A view can have only one parent, and addView throws IllegalStateException
                // otherwise. So these views are removed before joining timeRow, and buttonRow leaves
                // ctrl before joining column.
                buttonRow.removeView(cur);
                buttonRow.removeView(sb);
                buttonRow.removeView(total);
                LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(
                        0, Math.max(Sdk.dp(a, 40), Sdk.dp(a, 30)), 1f);
                sbLp.gravity = Gravity.CENTER_VERTICAL;
                int sm = Math.max(2, Sdk.dp(a, 6));
                sbLp.setMargins(sm, 0, sm, 0);
                timeRow.addView(cur, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                timeRow.addView(sb, sbLp);
                timeRow.addView(total, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Распорка после кнопки запуска прижимает остальные кнопки вправо.
                View sep = new View(a);
                // The index is taken after the seek bar and times were removed, so it counts only
                // the remaining buttons.
                int sepIdx = buttonRow.indexOfChild(play) + 1;
                buttonRow.addView(sep, sepIdx,
                        new LinearLayout.LayoutParams(0, 1, 1f));
                ctrl.removeView(buttonRow);
                // Фон переносится на обёртку, чтобы не рисовать его дважды.
                column.setBackgroundDrawable(ctrlBg);
                buttonRow.setBackgroundDrawable(null);
                column.addView(timeRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                column.addView(buttonRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ctrl.addView(column, ctrlIdx, ctrlLp);
                // The loop below skips refView, so the row just styled, or the column now holding
                // it, is not resized again.
                refView = column;
            }
            // Остальные строки контролов: первая кнопка каждой — того же размера.
            View controls = (View) field(a, "controls");
            if (controls instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) controls;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != refView && child instanceof LinearLayout
                            && ((LinearLayout) child).getChildCount() > 0) {
                        ((LinearLayout) child).getChildAt(0).setLayoutParams(box(a, bw2, bh2));
                        child.setPadding(p, p, p, p);
                    }
                }
            }
        } catch (Throwable ignore) {}
    }
}
