package com.velvenia.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Программа передач: фоновая загрузка, окно ожидания и название текущей передачи.
 * Всё, без чего можно жить, - в try/catch.
 */
final class Sched {
	private Sched() {}

	/**
	 * This id is used for showDialog/removeDialog on the activity.
	 */
	private static final int SCHEDULE_DIALOG = 3;
	/**
	 * The Handler is bound to the Looper of the thread that initialises this class. The posted
	 * code touches views, so that must be the main thread.
	 */
	static final Handler H = new Handler();

	static Dialog sLoading;
	static boolean sBusy;
	static long sNext;
	static int sFails;
	static boolean failed;
	private static ProgressBar sSpin;
	private static TextView sText;
	/**
	 * Each start() bumps this generation, so loops from earlier calls stop.
	 */
	private static int sGen;

	static boolean ready() {
		try {
			LinkedHashMap<String, List<String>> r = WebUtil.getInstance().getGroupedByDays();
			return r != null && !r.isEmpty();
		} catch (Throwable e) { return false; }
	}

	// Текст и спиннер заглушки - по состоянию загрузки.
	static void refreshStub() {
		if (sText != null)
			sText.setText(failed
				? Tr.t("Программа передач\nвременно недоступна.")
				: Tr.t("Пожалуйста, подождите.\nИдёт загрузка программы передач."));
		// спиннер убираем при неудаче
		if (sSpin != null)
			sSpin.setVisibility(failed ? View.GONE : View.VISIBLE);
	}

	// Окно ожидания программы передач; сразу запускает загрузку.
	static Dialog loadingDialog(final Activity activity) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = Sdk.dp(activity, 18f);
		box.setPadding(pad, pad, pad, pad);
		// фон: вертикальный градиент и тонкая рамка
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0xFF4A4A4A, 0xFF1E1E1E});
		bg.setStroke(Math.max(1, Sdk.dp(activity, 1f)), 0xFF9A9A9A);
		box.setBackgroundDrawable(bg);
		final ProgressBar spin = new ProgressBar(activity);
		box.addView(spin, new LinearLayout.LayoutParams(
			Sdk.dp(activity, 48f), Sdk.dp(activity, 48f)));
		final TextView msg = Ui.text(activity, "", 15f, 0xFFFFFFFF, false);
		// These are static references to the newest dialog's views. refreshStub() updates only
		// that dialog.
		sText = msg; sSpin = spin;
		msg.setGravity(Gravity.CENTER);
		msg.setPadding(0, Sdk.dp(activity, 12f), 0, 0);
		box.addView(msg, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(box);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				// Clearing sLoading stops go() and attempt() from updating or reopening the
				// window.
				sLoading = null; activity.removeDialog(SCHEDULE_DIALOG);
			}
		});
		sLoading = dialog;
		refreshStub();

		Runnable go = new Runnable() { public void run() {
			// This runs after the dialog is returned and shown. It does nothing once the schedule
			// is loaded.
			if (sLoading == null || ready()) return;
			if (!failed) attempt(activity); else {
				// окно открыто после неудачи - повтор сразу, без ожидания отсрочки
				sNext = 0; failed = false; refreshStub(); attempt(activity);
			}
		}};
		H.post(go);
		return dialog;
	}

	// Загрузить программу в фоне (не раньше sNext и только при сети) и обновить окно.
	private static void attempt(final Activity activity) {
		// Only one load runs at a time, and never before the backoff time sNext.
		if (sBusy || System.currentTimeMillis() < sNext) return;
		// без сети не пытаемся
		if (!NetWatch.online(activity)) return;
		// sBusy is set and cleared only on H's thread, so no lock is needed.
		sBusy = true;
		failed = false;
		refreshStub();
		new Thread(new Runnable() { public void run() {
			try {
				WebUtil.getInstance().loadTVSchedules();
			} catch (Throwable e) {
				NetGate.api("api.media.example schedule", e);
			}
			H.post(new Runnable() { public void run() {
				sBusy = false;
				// пришло с сервера - сброс счётчика неудач; иначе - отсрочка
				if (ready() && !SchedCache.fromCache) { sFails = 0; }
				else {
					// 5, 10, 20, 40, 80, 160 с, дальше потолок 320 с.
					sNext = System.currentTimeMillis() +
						(5000L << Math.min(sFails++, 6));
				}
				// A schedule loaded from cache still counts as a failure for the backoff, but it
				// is shown.
				if (!ready()) {
					failed = true; refreshStub();
					// окно ожидания открыто - показать ошибку API
					if (sLoading != null && sLoading.isShowing())
						ApiFail.show(activity, null, true);
				} else {
					failed = false;
					if (!activity.isFinishing()) {
						setCorner(activity);
						if (sLoading != null && sLoading.isShowing()) {
							// sLoading is cleared first so go() stops. removeDialog drops the
							// cached dialog, so showDialog builds a fresh one with the loaded
							// data.
							Dialog d = sLoading; sLoading = null; d.dismiss();
							activity.removeDialog(SCHEDULE_DIALOG);
							activity.showDialog(SCHEDULE_DIALOG);
						}
					}
				}
			}});
		}}).start();
	}

	private static void tick(Activity activity) {
		// программа есть - обновить название; взята из кеша - всё равно пробуем сервер
		if (ready()) {
			setCorner(activity);
			// A cached schedule is displayed, but the server is still tried, throttled by sNext.
			if (!SchedCache.fromCache) return;
		}
		attempt(activity);
	}

	// Название текущей передачи - в строку tv_info_line, если она есть.
	static void setCorner(Activity activity) {
		try {
			WebUtil.ScheduleRecord r = WebUtil.getInstance().findNow();
			String name = r != null ? r.title : null;
			// нет записи в программе - название текущей передачи из WebUtil
			if (name == null || name.length() == 0)
				name = WebUtil.getInstance().loadCurrentProgrammName();
			// An id of 0 means no such view, so nothing is set.
			int resId = Res.id(activity, "tv_info_line", "id");
			View v = resId != 0 ? activity.findViewById(resId) : null;
			if ((v instanceof TextView) && name != null && name.length() > 0) {
				// setText is skipped when the text is unchanged, because the tick runs every
				// second.
				if (!name.equals(((TextView) v).getText().toString()))
					((TextView) v).setText(name);
			}
		} catch (Throwable e) { }
	}

	static void start(final Activity activity) {
		// Only the loop with the latest generation keeps running.
		final int gen = ++sGen;
		H.postDelayed(new Runnable() { public void run() {
			if (gen != sGen || activity.isFinishing()) return;
			// окно не видно - проверяем реже
			if (!Vis.on(activity)) { H.postDelayed(this, 4000); return; }
			try { tick(activity); } catch (Throwable e) { }
			H.postDelayed(this, 1000);
		}}, 1000);
	}
}
