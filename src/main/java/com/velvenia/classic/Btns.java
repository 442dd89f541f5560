package com.velvenia.classic;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

// Puts two actions on a dialog's positive and negative buttons so that the
// first one ends up on the right (or below, when the buttons are stacked)
// and the second one on the left (or above), whichever way the theme
// orders the buttons.
final class Btns {

    private Btns() {
    }

    public static void arrange(final AlertDialog dlg, final String p1, final Runnable a1, final String p2, final Runnable a2) {
        final Button b1 = Old.button(dlg, AlertDialog.BUTTON_POSITIVE);
        final Button b2 = Old.button(dlg, AlertDialog.BUTTON_NEGATIVE);
        if (b1 == null || b2 == null) {
            return;
        }
        assign(dlg, b1, p2, a2);
        assign(dlg, b2, p1, a1);
        // the button positions are only known once the dialog is laid out
        final View decor = dlg.getWindow().getDecorView();
        final ViewTreeObserver.OnGlobalLayoutListener[] lis = new ViewTreeObserver.OnGlobalLayoutListener[1];
        lis[0] = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    if (b1.getWidth() == 0 || b2.getWidth() == 0) {
                        return;
                    }
                    decor.getViewTreeObserver().removeGlobalOnLayoutListener(lis[0]);
                    int[] l1 = new int[2];
                    int[] l2 = new int[2];
                    b1.getLocationOnScreen(l1);
                    b2.getLocationOnScreen(l2);
                    boolean positiveFirst;
                    if (Math.abs(l1[1] - l2[1]) < b1.getHeight() / 2) {
                        // side by side
                        positiveFirst = l1[0] < l2[0];
                    } else {
                        positiveFirst = l1[1] < l2[1];
                    }
                    if (!positiveFirst) {
                        // the positive button comes second, so swap the
                        // labels and actions instead of the views
                        assign(dlg, b2, p2, a2);
                        assign(dlg, b1, p1, a1);
                    }
                } catch (Throwable th) {
                    // keep the current labels
                }
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(lis[0]);
    }

    public static void assign(final AlertDialog dlg, final Button b, final String name, final Runnable action) {
        b.setText(name);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dlg.dismiss();
                } catch (Throwable th) {
                }
                if (action != null) {
                    action.run();
                }
            }
        });
    }

}
