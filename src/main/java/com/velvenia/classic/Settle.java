package com.velvenia.classic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

/**
 * Ожидание поворота в горизонталь: в портрете - до 8 с, после поворота -
 * ещё не больше 1500 мс. Фоновые потоки ждут этот срок в await().
 */
final class Settle {
	/** Главный поток. */
	private static final Handler H = new Handler(Looper.getMainLooper());
	private static final long STEP = 200, LIMIT = 8000, MARGIN = 1500;
	/**
	 * Volatile because background threads read it in await().
	 */
	private static volatile long until;
	/** Номер последнего begin(): старые таймеры по нему выходят. */
	private static int token;

	private Settle() {}

	/** Уже горизонталь - ждать нечего; иначе каждые 200 мс проверяем поворот. */
	static void begin(final Activity act) {
		// The token advances even in landscape, so timers from an earlier begin() stop.
		final int t = ++token;
		if (landscape(act)) {
			until = 0;                       // уже горизонталь - не ждём
			return;
		}
		until = System.currentTimeMillis() + LIMIT;
		H.postDelayed(new Runnable() {public void run() {
			if (t != token) return;          // был новый begin() - этот таймер устарел
			// min() never extends the 8 s limit. Example: a rotation at 7,500 ms keeps the
			// deadline at 8,000 ms, not 9,000 ms.
			if (landscape(act)) until = Math.min(until, System.currentTimeMillis() + MARGIN);
			else if (System.currentTimeMillis() < until) H.postDelayed(this, STEP);
		}}, STEP);
	}

	/** Вне главного потока ждёт до срока until; в главном потоке не ждёт. */
	static void await() {
		// The main thread never blocks here.
		if (Looper.myLooper() == Looper.getMainLooper()) return;
		// Sleeping at most 200 ms per step lets a shortened until take effect quickly. An
		// interrupt ends the wait early.
		for (long left; (left = until - System.currentTimeMillis()) > 0;)
			try {Thread.sleep(Math.min(left, STEP));} catch (InterruptedException e) {return;}
	}

	private static boolean landscape(Activity act) {
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		return dm.widthPixels > dm.heightPixels;
	}
}
