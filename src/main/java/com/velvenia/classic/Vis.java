package com.velvenia.classic;

import android.app.Activity;
import android.view.View;

final class Vis {

    private Vis() {
    }

    /** Whether the activity's window is visible; true when it cannot be told. */
    static boolean on(Activity activity) {
        try {
            return activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE;
        } catch (Throwable ignore) {
            // An unknown state counts as visible.
            return true;
        }
    }
}
