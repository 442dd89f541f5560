/*
 * Collects API-level checks. sdk parses and caches the platform's SDK number, the video helpers
 * gate features on it, and bindClicks wires three buttons to activity methods by name on releases
 * below SDK 4.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

public final class Compat {

    private static int sSdk = -1;

    private Compat() { }

    /* below SDK 4, binds the buttons' clicks to the activity's handler
       methods by reflection */
    public static void bindClicks(final Activity activity) {
        // From SDK 4 on, nothing is bound here.
        if (sdk() >= 4) {
            return;
        }
        String[][] buttons = {
            { "btn_program", "programOnClick" },
            { "btn_teleshow", "teleshowOnClick" },
            { "btn_fullscreen", "btnFullScreenOnClick" },
        };
        for (int i = 0; i < buttons.length; i++) {
            final View button;
            try {
                button = activity.findViewById(activity.getResources()
                        .getIdentifier(buttons[i][0], "id",
                                activity.getPackageName()));
            } catch (Throwable problem) {
                continue;
            }
            if (button == null) {
                continue;
            }
            final String handlerName = buttons[i][1];
            try {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        try {
                            // The handler is looked up on every click; a missing method, or an
                            // exception thrown inside it, is silently ignored.
                            activity.getClass().getMethod(handlerName,
                                    View.class).invoke(activity, clicked);
                        } catch (Throwable ignored) { }
                    }
                });
            } catch (Throwable ignored) { }
        }
    }

    public static int sdk() {
        // Parsed once and cached in sSdk; a value that cannot be parsed falls back to 3, which
        // makes bindClicks active and videoSupported false.
        if (sSdk < 0) {
            try {
                sSdk = Integer.parseInt(Build.VERSION.SDK);
            } catch (Throwable invalid) {
                sSdk = 3;
            }
        }
        return sSdk;
    }

    public static boolean videoSupported() {
        // Emu.broken overrides the level check.
        if (Emu.broken) {
            return false;
        }
        return sdk() >= 11;
    }

    public static boolean videoPlayable() {
        return sdk() >= 3;
    }

    public static boolean videoBlocked(Context context) {
        return false;
    }

}
