package com.velvenia.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Error dialogs shown on the main thread, and a {@code Toast} stand-in that
 *  routes to them. Texts go through {@link Tr}. */
public final class Warn {

    /** The one currently-shown error dialog, and the text it holds. */
    static AlertDialog sShown;
    /**
     * Compared by equals() with each new message to detect repeats.
     */
    static String sText;
    /** The context the dialog was raised for; a repeated text only counts as
     *  a duplicate for the same context. */
    static WeakReference sOwner;
    /** True while the shown dialog is a "no connection" warning, so that
     *  {@link #netBack()} can dismiss it. */
    static boolean sNetDialog;

    private Warn() {
    }

    /** Drop-in for the Toast.makeText(...).show() error calls. */
    public static void error(final Context context, final String message) {
        // Posted to the main looper so errors can be reported from any thread, because dialogs
        // must be built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // A dialog needs a live Activity, so any other context, or a finishing
                    // activity, gets a toast instead.
                    if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (sShown != null && sShown.isShowing()) {
                        // The same failure repeating stays one window instead of
                        // a fresh dialog per attempt.
                        if (message.equals(sText) && sOwner != null
                                && sOwner.get() == context) {
                            return;
                        }
                        // The previous dialog is replaced, so at most one error dialog is shown.
                        sShown.dismiss();
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(Tr.t("Ошибка"));
                    b.setMessage(message);
                    b.setPositiveButton(Tr.t("ОК"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    d.dismiss();
                                }
                            });
                    sText = message;
                    sNetDialog = false;
                    sShown = b.create();
                    sOwner = new WeakReference(context);
                    sShown.show();
                    // Called after show(), because the message view and buttons looked up in fit()
                    // exist only once the dialog is shown.
                    fit(sShown, context);
                } catch (Throwable t) {
                    try {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
    }

    /** Error dialog with the given title, shown only over a live activity; a
     *  repeat of the shown message for the same activity is dropped. */
    static void fault(final Context context, final String title,
                      final String message, final String sub,
                      final boolean netLoss) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // Unlike error(), nothing is shown without a live activity.
                    if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                        return;
                    }
                    if (sShown != null && sShown.isShowing()) {
                        if (message.equals(sText) && sOwner != null
                                && sOwner.get() == context) {
                            return;
                        }
                        sShown.dismiss();
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(title);
                    b.setMessage(sub == null || sub.length() == 0 ? message : message + "\n\n" + sub);
                    b.setPositiveButton(Tr.t("ОК"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    d.dismiss();
                                }
                            });
                    sText = message;
                    // Only a dialog raised with netLoss can later be closed by netBack().
                    sNetDialog = netLoss;
                    final AlertDialog dialog = b.create();
                    sShown = dialog;
                    sOwner = new WeakReference(context);
                    dialog.show();
                    fit(dialog, context);
                } catch (Throwable t) {
                    // A failed dialog is ignored.
                }
            }
        });
    }

    /** The title is "no connection" on a lost connection, a plain error otherwise. */
    public static void fault(Context context, String message, String sub, boolean netLoss) {
        fault(context, Tr.t(netLoss
                ? "Нет соединения" : "Ошибка"), message, sub, netLoss);
    }

    /** The connection is back: dismiss a shown "no connection" dialog. */
    public static void netBack() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (sNetDialog && sShown != null && sShown.isShowing()) {
                        sShown.dismiss();
                    }
                } catch (Throwable ignore) {
                }
                // Cleared in every case, even when the dialog was already gone.
                sNetDialog = false;
            }
        });
    }

    /** On screens narrower than 300dp, scales the message and button text and
     *  widens the dialog to 96% of the screen width. */
    public static void fit(AlertDialog dialog, Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The smaller side in dp, so orientation does not matter. At 480x800px and density 2
            // this is 240dp, giving k = 0.8: message text 12.8, button text 11.2.
            float dp = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
            if (dp >= 300f) return;
            // k never drops below 0.8, and both sizes are also floored at 11.
            float k = Math.max(0.8f, dp / 300f);
            View msg = dialog.findViewById(android.R.id.message);
            if (msg instanceof TextView) {
                ((TextView) msg).setTextSize(Math.max(11f, 16f * k));
            }
            // Covers ids -2 to -1, the negative and positive buttons. The neutral button (-3) is
            // outside this range.
            for (int id = AlertDialog.BUTTON_NEGATIVE; id <= AlertDialog.BUTTON_POSITIVE; id++) {
                Button b = Old.button(dialog, id);
                if (b != null) {
                    b.setTextSize(Math.max(11f, 14f * k));
                    // Labels wrap onto several lines instead of being cut on narrow screens.
                    b.setSingleLine(false);
                }
            }
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // For example, a 720px-wide screen gives a dialog 691px wide.
            lp.width = dm.widthPixels * 96 / 100;
            dialog.getWindow().setAttributes(lp);
        } catch (Throwable ignore) {
        }
    }

    /** Drop-in for Toast.makeText(...); its show() opens an error dialog. */
    public static Toast make(Context context, CharSequence message, int duration) {
        // String.valueOf turns a null message into the text "null".
        return new DialogToast(context, String.valueOf(message));
    }

    public static final class DialogToast extends Toast {
        private final Context context;
        private final String message;

        DialogToast(Context context, String message) {
            super(context);
            this.context = context;
            this.message = message;
        }

        @Override public void show() {
            // Shown as an error dialog instead of a toast.
            Warn.error(context, message);
        }
    }
}
