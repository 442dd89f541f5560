package com.velvenia.classic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Posts to the UI thread, reads the last network status there and shows the error dialog. */
class RetryTask implements Runnable {
	private final boolean netFail;
	private final Activity activity;
	private final int extra;
	private final int what;
	private final boolean radio;
	/**
	 * The argument order must match the call in Retry.auto: what, extra, netFail, activity, radio.
	 */
	RetryTask(int what, int extra, boolean netFail, Activity activity, boolean radio) {
		this.what = what;
		this.extra = extra;
		this.netFail = netFail;
		this.activity = activity;
		this.radio = radio;
	}
	public void run() {
			// The dialog must be built on the main thread. This thread only posts to it.
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
				String net = NetGate.lastNet();
				CrashLog.crumb("net check: " + net.replace('\n', ' '));
				// Example detail text: "Код 1/-1004", followed by the last network status on a new
				// line when that status is non-empty.
				String fail = Tr.t("Код ") + what + "/" + extra +
					(net.length() > 0 ? "\n" + net : "") +
					("" .length() > 0 ? "\n\n" : "");
				// Сетевая ошибка - честный текст, а не «формат» (видео тут ни при чём).
				// netFail - ошибка получения потока
				if (netFail)
					Warn.fault(activity,
						Tr.t("Не удалось подключиться к серверам. Проверьте подключение к интернету: трансляция продолжится сама, как только связь появится."),
						fail, true);
				else Warn.fault(activity,
					Tr.t("Видео не поддерживается этим устройством.") +
					(radio ? Tr.t(" Включён режим «Радио»: играет только звук.") : ""),
					fail, false);
			}});
	}
}
