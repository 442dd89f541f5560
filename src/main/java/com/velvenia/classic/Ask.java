/*
 * Shows two-button confirmation dialogs and keeps one dialog from this class on screen at a time.
 * A new request from the live activity that owns the showing dialog is ignored; otherwise the old
 * dialog is dismissed first. Both shorter entry points go through the full show(), whose buttons
 * dismiss the dialog and then run their Runnable. The new dialog is then passed to Btns.arrange
 * and Warn.fit.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.lang.ref.WeakReference;

// диалоги подтверждения «Нет / Да»
final class Ask {
    // защита от наложения двух диалогов друг на друга
    private static AlertDialog sShown;
    /**
     * Weak so the remembered owner does not keep a finished activity alive.
     */
    private static WeakReference sOwner;

    static void exitApp(Activity activity) {
        show(activity, Tr.t("Выход"), Tr.t(
                "Вы точно хотите выйти из приложения?"), null,
                Tr.t("Нет"), Tr.t("Да"), null, new Runnable() {
                    public void run() {
                        // Runs after plain() has dismissed the dialog.
                        activity.finish();
                    }
                });
    }

    private Ask() {}

    /**
     * Dismiss failures are swallowed so the action still runs; a null Runnable just closes the
     * dialog.
     */
    private static DialogInterface.OnClickListener plain(final Runnable r) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Throwable ig) {}
                if (r != null)
                    r.run();
            }
        };
    }

    static void show(Activity activity, final String title, final String message,
            final DialogInterface.OnClickListener no, final DialogInterface.OnClickListener yes) {
        show(activity, title, message,
                null,
                Tr.t("Нет"), Tr.t("Да"),
                no == null ? null : new Runnable() {
                    public void run() {
                        // Wrapped listeners get a null dialog and which 0, so they cannot rely on
                        // either.
                        no.onClick(null, 0);
                    }
                },
                yes == null ? null : new Runnable() {
                    public void run() {
                        yes.onClick(null, 0);
                    }
                }
        );
    }

    static void show(final Activity activity, final String title, final String message, View wide,
            String neg, String pos, Runnable nr, Runnable pr) {
        try {
            if (sShown != null && sShown.isShowing()) {
                Activity owner = sOwner == null ? null : (Activity) sOwner.get();
                // Same live owner keeps its dialog and this request is dropped; a finishing owner
                // or another activity has the old one replaced.
                if (owner == activity && !activity.isFinishing())
                    return;
                sShown.dismiss();
            }
        } catch (Throwable ig) {}
        // Any failure while building or showing is swallowed, and the caller gets neither dialog
        // nor error.
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(title);
            if (message != null && message.length() > 0)
                b.setMessage(message);
            if (wide != null)
                b.setView(wide);
            b.setNegativeButton(neg, plain(nr));
            b.setPositiveButton(pos, plain(pr));
            sShown = b.create();
            sOwner = new WeakReference(activity);
            sShown.show();
            Btns.arrange(sShown, neg, nr, pos, pr);
            Warn.fit(sShown, activity);
        } catch (Throwable ig) {}
    }
}
