package com.velvenia.classic;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.List;

/**
 * Вырез под камеру: отступы контента по прямоугольникам выреза.
 * Всё через reflection и в try/catch, поэтому на старом Android ничего не ломается.
 */
final class Safe {
	private Safe() {}

	public static void apply(Activity activity) { apply(activity, false); }

	public static void apply(Activity activity, boolean refresh) {
		try {
			// Display cutout APIs exist only from API 28.
			if (Compat.sdk() < 28) return;
			final View decor = activity.getWindow().getDecorView();
			// Starting at -1 makes the first update always call setPadding, even when all sides
			// are 0. There is one array per apply() call, shared by the listener and the post.
			final int[] pad = new int[]{-1, -1, -1, -1}; // l, t, r, b - последние заданные отступы
			try { // разрешить рисовать в вырезе
				android.view.WindowManager.LayoutParams lp =
					activity.getWindow().getAttributes();
				java.lang.reflect.Field f =
					lp.getClass().getField("layoutInDisplayCutoutMode");
				int mode = Compat.sdk() >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
				                              : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				f.setInt(lp, mode);
				// The changed field takes effect only after setAttributes.
				activity.getWindow().setAttributes(lp);
			} catch (Throwable e) { }
			// пересчёт после каждого лейаута и один раз сразу
			try {
				decor.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() { update(activity, decor, pad); }
					});
				// This runs once after the current layout, so padding is set even if no further
				// layout happens.
				decor.post(new Runnable() { public void run() { update(activity, decor, pad); } });
			} catch (Throwable e) { }
		} catch (Throwable e) { }
	}

	// прямоугольники выреза. Пробуем 2 способа, пока не получится:
	@SuppressWarnings("unchecked")
	private static List rects(Activity activity, View decor) {
		try { // 1) дисплей (API 31+)
			if (Compat.sdk() >= 31) {
				android.view.Display d = activity.getWindowManager().getDefaultDisplay();
				Object cu = d.getClass().getMethod("getCutout").invoke(d);
				if (cu != null) {
					List r = (List) cu.getClass().getMethod("getBoundingRects").invoke(cu);
					// An empty list from the display falls through to the window insets.
					if (r != null && !r.isEmpty()) return r;
				}
			}
		} catch (Throwable e) { }
		try { // 2) корневые insets окна
			Object insets = View.class.getMethod("getRootWindowInsets").invoke(decor);
			if (insets != null) {
				Object cutout = insets.getClass().getMethod("getDisplayCutout").invoke(insets);
				if (cutout != null)
					return (List) cutout.getClass().getMethod("getBoundingRects").invoke(cutout);
			}
		} catch (Throwable e) { }
		return null;
	}

	public static void update(Activity activity, View decor, int[] pad) {
		try {
			View content = activity.findViewById(android.R.id.content);
			// Sizes are 0 before the first layout. In that case nothing is computed.
			if (content == null || content.getWidth() <= 0 || content.getHeight() <= 0) return;
			List rects = rects(activity, decor);
			// отступы считаем от границ контента, а не экрана
			int[] loc = new int[2];
			content.getLocationOnScreen(loc);
			// The content rectangle is in screen coordinates, matching the cutout rects.
			int cl = loc[0], ct = loc[1], cr = cl + content.getWidth(), cb = ct + content.getHeight();
			int L = 0, T = 0, R = 0, B = 0;
			for (int i = 0; rects != null && i < rects.size(); i++) {
				android.graphics.Rect c = (android.graphics.Rect) rects.get(i);
				// Cutouts that do not overlap the content add no padding.
				if (Math.min(c.right, cr) <= Math.max(c.left, cl) ||
					Math.min(c.bottom, cb) <= Math.max(c.top, ct)) continue;
				// к какому краю контента вырез ближе - с той стороны и отступ
				int dl = c.left - cl, dr = cr - c.right, dt = c.top - ct, db = cb - c.bottom;
				// Example: content 0..1080 x 0..2340 and a cutout (500,0,580,80) give dl=500,
				// dr=500, dt=0, db=2260. That yields T = 80. On ties, left wins, then right, then
				// top.
				int m = Math.min(Math.min(dl, dr), Math.min(dt, db));
				// With several cutouts, each side keeps the largest inset.
				if (m == dl) L = Math.max(L, c.right - cl);
				else if (m == dr) R = Math.max(R, cr - c.left);
				else if (m == dt) T = Math.max(T, c.bottom - ct);
				else B = Math.max(B, cb - c.top);
			}
			// отступы только при изменении: иначе setPadding на каждом лейауте
			// вызывал бы новый лейаут
			if (L != pad[0] || T != pad[1] || R != pad[2] || B != pad[3]) {
				// Padding is stored before setPadding, so the layout it triggers sees no change.
				pad[0] = L; pad[1] = T; pad[2] = R; pad[3] = B;
				content.setPadding(L, T, R, B);
			}
		} catch (Throwable e) { }
	}
}
