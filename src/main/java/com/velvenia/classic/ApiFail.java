/*
 * Builds error detail from the throwable, the last request note of Epg or V3, and NetGate's
 * network note. show() puts it in a fault dialog with a short message, while remember() only
 * stores it in sReport.
 */
package com.velvenia.classic;

import android.app.Activity;

// тексты ошибок API и их показ не чаще раза в 30 с
final class ApiFail {
    private static long sLast;
    static final String OFFLINE = Tr.t(
            "Не удалось подключиться к серверам. Проверьте подключение к интернету и повторите попытку.");
    static String sReport = "";

    private static String describe(Throwable t, boolean epg) {
        String net = NetGate.lastNet();
        StringBuffer sb = new StringBuffer();
        if (t != null)
            sb.append(t);
        String last = epg ? Epg.sLast : V3.sLast;
        if (last != null && last.length() > 0)
            sb.append('\n').append(last);
        if (net.length() > 0)
            sb.append('\n').append(net);
        return sb.toString();
    }

    static void remember(Throwable t, boolean epg) {
        sReport = describe(t, epg);
    }

    // сервер отдал HTTP код — серверный случай, прочее — совсем не доехал
    static void show(Activity a, Throwable t, boolean epg) {
        long now = System.currentTimeMillis();
        // sLast changes only when a dialog is attempted, so a null activity does not start the 30
        // s window.
        if (a == null || now - sLast < 30000)
            return;
        sLast = now;
        String body = describe(t, epg);
        // String.valueOf turns a null message into "null", which leads to OFFLINE.
        String msg = t != null && String.valueOf(t.getMessage()).startsWith("HTTP ")
                ? Tr.t(
                        "Сервер временно не отвечает. Повторите попытку позже.")
                : OFFLINE;
        Warn.fault(a, msg, body, true);
    }

    private ApiFail() {}
}
