package com.velvenia.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * Reflective and fail-safe helpers for framework calls that older Android
 * versions may lack or may throw on.
 */
final class Old {

    private Old() {
    }

    /** The dialog's button for the standard {@code AlertDialog.BUTTON_*} id, looked
     *  up through {@code getButton} or, failing that, the framework's
     *  {@code button1/2/3} views. Null when not reachable. */
    static Button button(AlertDialog dialog, int which) {
        try {
            // Looked up reflectively so that a platform without getButton falls through to the id
            // lookup below instead of failing.
            Method getButton = AlertDialog.class.getMethod("getButton", int.class);
            return (Button) getButton.invoke(dialog, new Integer(which));
        } catch (Throwable ignore) {
            // fall back to the button id view
        }
        // Positive maps to button1 and negative to button2; any other id, neutral or unknown, maps
        // to button3.
        String name = which == AlertDialog.BUTTON_POSITIVE ? "button1"
                : which == AlertDialog.BUTTON_NEGATIVE ? "button2" : "button3";
        try {
            Resources r = dialog.getContext().getResources();
            // getIdentifier returns 0 when the id does not exist, and then findViewById is never
            // called.
            int id = r.getIdentifier(name, "id", "android");
            View v = id == 0 ? null : dialog.findViewById(id);
            return v instanceof Button ? (Button) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the device is set to a 24-hour clock; true unless the setting
     *  says "12" or cannot be read. */
    static boolean is24(Activity a) {
        try {
            // Only the exact value "12" selects the 12-hour clock; a null or missing setting
            // counts as 24-hour.
            return !"12".equals(Settings.System.getString(a.getContentResolver(),
                    Settings.System.TIME_12_24));
        } catch (Throwable t) {
            return true;
        }
    }

    /** Limit a field to a plain digit keyboard. */
    static void numeric(EditText e) {
        try {
            // This listener accepts the digits 0-9 only: no sign and no decimal point.
            e.setKeyListener(DigitsKeyListener.getInstance());
        } catch (Throwable ignore) {
            // a platform that resists this keeps the default keyboard
        }
    }

    /** {@code PopupWindow.setOutsideTouchable} called reflectively; silently
     *  skipped where it is not available. */
    static void outside(PopupWindow w, boolean on) {
        try {
            Method m = PopupWindow.class
                    .getMethod("setOutsideTouchable", boolean.class);
            m.invoke(w, Boolean.valueOf(on));
        } catch (Throwable ignore) {
            // the popup keeps behaving as before
        }
    }

    /** Calls {@code Activity.recreate()} reflectively; does nothing where the
     *  platform does not have it. */
    static void recreate(Activity a) {
        try {
            Activity.class.getMethod("recreate").invoke(a);
        } catch (Throwable ignore) {
            // not available: leave it to the caller
        }
    }

    private static String sUa;

    /** App User-Agent with the Android release (letters, digits, '.' and '-' only,
     *  at most 16 characters) and the API level. */
    static String ua() {
        // Built once per process and cached; later calls return the same string.
        if (sUa == null) {
            String os = Build.VERSION.RELEASE;
            // Keep only header-safe characters of the release string.
            StringBuilder safeOs = new StringBuilder();
            // The limit counts kept characters, and rejected ones are dropped rather than
            // replaced. For example, "8.1.0 (Go)" becomes "8.1.0Go".
            for (int i = 0; os != null && i < os.length() && safeOs.length() < 16; i++) {
                char c = os.charAt(i);
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '.' || c == '-') {
                    safeOs.append(c);
                }
            }
            int api = Compat.sdk();
            // A null or fully rejected release string shows as "?".
            sUa = "VelveNia Optimistic Channel Android App Classic/1.0.1 (Android "
                    + (safeOs.length() > 0 ? safeOs.toString() : "?") + "; API " + api + ")";
        }
        return sUa;
    }
}
