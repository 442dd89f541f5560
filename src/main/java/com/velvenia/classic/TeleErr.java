/*
 * Handles playback errors for the player activity. `error()` logs the code pair and hides the
 * host's `spinner`, found by reflection. It then makes one attempt per activity to restart the
 * same URL at the same position in the app's own player, by calling the host's private
 * `currentUrl`, `pPos`, `stopAll` and `playOld`. If that is skipped or fails, `shown()` opens the
 * fault screen with the code and the last network note. `fail()` shares `lastShownAt` with
 * `shown()`, so messages through `fail()` are dropped within 15 seconds of any previous screen.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Обработка ошибок воспроизведения: один раз пробуем свой плеер, иначе
 * показываем экран с причиной.
 */
final class TeleErr {
    private TeleErr() {}

    // Окна, для которых свой плеер уже пробовали.
    private static final WeakHashMap TRIED = new WeakHashMap();
    /**
     * Written by every `shown()` call but checked only in `fail()`, so `error()` shows its screen
     * regardless of the interval. It starts at 0, so the first `fail()` is never suppressed.
     */
    private static long lastShownAt;

    /**
     * `getDeclaredMethod` searches only the runtime class itself, not its superclasses. Any lookup
     * or invocation exception propagates to the caller's catch.
     */
    private static Object call(Activity host, String name, Class[] p, Object[] a) throws Exception {
        Method m = host.getClass().getDeclaredMethod(name, p);
        m.setAccessible(true);
        return m.invoke(host, a);
    }

    static void error(Activity act, int what, int extra) {
        CrashLog.crumbSafe("teleshow player error " + what + "/" + extra);
        try {
            Field sp = act.getClass().getDeclaredField("spinner");
            sp.setAccessible(true);
            ((ProgressBar) sp.get(act)).setVisibility(android.view.View.GONE);
        } catch (Throwable ig) {}
        // (1, -1004) — ошибка сети; её свой плеер не исправит.
        boolean network = (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO);
        // The activity is recorded before the attempt, so a retry that throws is not repeated on
        // the next error. Weak keys let a finished activity be collected.
        if (!network && Compat.sdk() >= 11 && !TRIED.containsKey(act)) {
            TRIED.put(act, Boolean.TRUE);
            try {
                String url = (String) call(act, "currentUrl", new Class[0], new Object[0]);
                Object pos = call(act, "pPos", new Class[0], new Object[0]);
                // A null URL skips the restart and falls through to the error screen. `pos` is
                // passed as an `Object` and unboxed by `invoke` into the `int` parameter.
                if (url != null) {
                    call(act, "stopAll", new Class[0], new Object[0]);
                    call(act, "playOld", new Class[] { String.class, int.class },
                            new Object[] { url, pos });
                    CrashLog.crumbSafe("teleshow: own player started");
                    CrashLog.flag(act, "nativehls");
                    Emu.broken = true;
                    return;
                }
            } catch (Throwable giveUp) {
                CrashLog.crumbSafe("teleshow own player failed: " + giveUp);
            }
        }
        // The detail reads like "Код 1/-1004" after translation of the prefix.
        shown(act, network, Tr.t("Код ") + what + "/" + extra);
    }

    /** Показывает ошибку, если с прошлого показа прошло больше 15 секунд. */
    static void fail(Context ctx, String detail) {
        if (ctx instanceof Activity && System.currentTimeMillis() - lastShownAt > 15000) {
            shown((Activity) ctx, false, detail);
        }
    }

    private static void shown(Activity act, boolean network, String why) {
        lastShownAt = System.currentTimeMillis();
        String net = NetGate.lastNet();
        Warn.fault(act,
            network
            ? Tr.t("Не удалось подключиться к серверам. Проверьте подключение к интернету и откройте выпуск ещё раз.")
            : Tr.t("Не удалось воспроизвести видео на этом устройстве. Попробуйте выбрать другое разрешение или откройте выпуск ещё раз."),
            why + (net.length() > 0 ? "\n" + net : ""),
            network);
    }

}
