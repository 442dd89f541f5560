package com.velvenia.classic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

public final class Retry {
    private Retry() {}

    private static int sCount;
    private static long sWindow;
    private static WeakReference sAct;
    private static volatile boolean sGaveUp;
    private static long sLast;
    private static boolean sPending;
    private static volatile boolean sProbing;

	// Перезапуск плеера не чаще раза в 3 с: ранний вызов откладывается до конца паузы.
	static void auto(Activity act) {
		try {
			if (paused(act)) return; // Он сам поставил паузу - не трогаем.
			long now = System.currentTimeMillis();
			// Example: last restart at 10,000 ms and a call at 11,200 ms gives wait = 1,800 ms.
			long wait = 3000 - (now - sLast);
			if (wait <= 0) {
				sLast = now;
				restart(act);
			} else if (!sPending) {
				// отложенный перезапуск - только один за раз
				sPending = true;
				final Activity q = act;
				// The Handler binds to the caller's Looper. On a thread without one, construction
				// throws and the catch drops the retry.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// This is cleared before the checks, so a finished or paused activity does
						// not block later deferred retries.
						sPending = false;
						if (!q.isFinishing() && !paused(q)) {
							sLast = System.currentTimeMillis();
							restart(q);
						}
					}
				}, wait);
			}
		} catch (Throwable e) { }
	}

    // Ошибка плеера: сначала тихие перезапуски, потом свой HLS-плеер или окно ошибки.
	public static void auto(final Activity act, final int what, final int extra) {
		CrashLog.crumb("player error " + what + "/" + extra);
		sAct = new WeakReference(act);
		// коды 38 и -38 не перезапускаем
		if (what == 38 || what == -38) return;
		if (!Compat.videoSupported()) return; // видео на устройстве не поддерживается
		long now = System.currentTimeMillis();
		// ошибки считаем в пределах минуты
		if (now - sWindow > 60000) { sWindow = now; sCount = 0; sGaveUp = false; }
		// A count of 99 skips the quiet restarts and goes straight to the fallback checks.
		sCount++;
		// эти ошибки повтором не лечатся - сразу к запасному пути
		if (what == android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN &&
			(extra == Integer.MIN_VALUE ||
			 extra == android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED ||
			 extra == android.media.MediaPlayer.MEDIA_ERROR_MALFORMED))
			sCount = 99;
		// после 4 ошибок - свой HLS-плеер, кроме сетевой ошибки 1/-1004
		if (sCount >= 4 && !(what == android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN &&
			extra == android.media.MediaPlayer.MEDIA_ERROR_IO) &&
			Emu.fallback()) {
			// Errors from the fallback player start again with up to three quiet restarts.
			sCount = 0;
			CrashLog.crumb("native player failed, own HLS player");
			try {
				View root = act.findViewById(android.R.id.content);
				VideoView v = Stall.findVideo(root);
				if (v != null) v.stopPlayback();
			} catch (Throwable e) { }
			restart(act, false);
		}
		else if (sCount < 4) auto(act);
		else if (!sGaveUp) {
			// The dialog is shown once per window. The flag is cleared by a new window or by
			// netBack().
			sGaveUp = true;
			CrashLog.crumb("restart loop stopped");
			// остановить плеер перед показом ошибки
			try {
				View root = act.findViewById(android.R.id.content);
				VideoView v = Stall.findVideo(root);
				if (v != null) v.stopPlayback();
			} catch (Throwable e) { }
			// сетевая ошибка 1/-1004: свой текст и фоновая проверка сервера
			final boolean onNet = what == android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN &&
				extra == android.media.MediaPlayer.MEDIA_ERROR_IO;
			// иначе - переход в режим радио
			final boolean backRadio = !onNet && toRadio(act);
			// probe() polls only while sGaveUp stays true.
			if (onNet) probe();
			// RetryTask only hops to the main thread, where the dialog is built.
			new Thread(new RetryTask(what, extra, onNet, act, backRadio)).start();
		}
	}

	// Интернет вернулся: сбросить счётчики и, если повторы были остановлены,
	// сразу перезапустить поток.
	public static void netBack() {
		// The weak reference lets a finished activity be collected. A null result skips the
		// restart.
		Activity act = sAct == null ? null : (Activity) sAct.get();
		boolean wasGave = sGaveUp;
		// Counters are reset even when retries were not stopped.
		sCount = 0; sWindow = 0; sGaveUp = false;
		if (wasGave && act != null && !act.isFinishing()) {
			final Activity a = act;
			// This may be called off the main thread, so the restart is posted to the main Looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
				if (!paused(a)) restart(a, false);
			}});
		}
	}

	// Поле userPaused активности; нет поля - паузы нет.
	public static boolean paused(Activity act) {
		try {
			// getField sees only public fields, inherited ones included. A private field throws
			// and reads as not paused.
			java.lang.reflect.Field f = act.getClass().getField("userPaused");
			return f.getBoolean(act);
		} catch (Throwable e) { return false; }
	}

    // Фоном раз в 10 с (не дольше 30 минут) проверяем сервер; ответил - NetGate.netBack().
	private static void probe() {
		if (sProbing) return;
		// The flag is cleared in finally, so a later give-up can start a new probe.
		sProbing = true;
		new Thread(new Runnable() { public void run() {
			try {
				// 30 * 60 * 1000 = 1,800,000 ms, which is about 180 tries at 10 s each.
				long deadline = System.currentTimeMillis() + 30 * 60 * 1000;
				while (sGaveUp && System.currentTimeMillis() < deadline) {
					Thread.sleep(10000);
					try {
						NetFix.Result rp = NetFix.fetch(
							"https://wl.media.example/transcode/ses_audio_only/playlist.m3u8");
						if (rp != null && rp.status < 400) {
							CrashLog.crumbSafe("server answers again");
							NetGate.netBack();
							break;
						}
					} catch (Throwable ignore) { }
				}
			} catch (Throwable e) {
			} finally { sProbing = false; }
		}}).start();
	}

    // Перезапустить плеер активности (её метод restartPlayer через reflection).
	public static void restart(Activity act) { restart(act, true); }

	public static void restart(Activity act, boolean resume) {
		try {
			// This needs a public restartPlayer(boolean). If it is absent, nothing happens.
			java.lang.reflect.Method m = act.getClass().getMethod("restartPlayer", boolean.class);
			m.invoke(act, resume);
		} catch (Throwable e) { }
	}

	// Переход в режим радио: без видео, только звук. true - режим включён.
	private static boolean toRadio(Activity act) {
		try {
			Class c = act.getClass();
			// getDeclaredField looks only at the activity's own class, not its superclasses.
			java.lang.reflect.Field f = c.getDeclaredField("onlyAudioMode");
			f.setAccessible(true);
			if (!f.getBoolean(act)) {
				java.lang.reflect.Method m1 = c.getDeclaredMethod("switchRadioMode");
				m1.setAccessible(true);
				m1.invoke(act);
				CrashLog.crumb("switched to radio mode");
			}
			// Returns true also when radio mode was already on.
			return true;
		} catch (Throwable e) { return false; }
	}

}
