package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;

/** Pause state of the audio playback, passed on to the audio service */
final class RadioCtl {

    private RadioCtl() {
    }

    /** The paused state of the current audio stream */
    private static volatile boolean halt;

    /** Whether the given player runs in audio only mode */
    static boolean active(Object player) {
        try {
            Field f =
                    player.getClass().getDeclaredField("onlyAudioMode");
            f.setAccessible(true);
            return f.getBoolean(player);
        } catch (Throwable e) {
            // A player without the field counts as not audio only.
            return false;
        }
    }

    /** Whether the activity of the view plays audio only. */
    static boolean held(View handle) {
        try {
            Context c = handle.getContext();
            if (!(c instanceof Activity)) {
                return false;
            }
            // Matched by class name suffix. Other activities read their own onlyAudioMode field.
            if (c.getClass().getName().endsWith("TeleshowPlayerActivity")) {
                return TeleAudio.on();
            }
            return active(c);
        } catch (Throwable e) {
            return false;
        }
    }

    private static void ctl(int what) {
        try {
            // Static method looked up by name. A missing class or method silently drops the
            // command.
            Class.forName("com.velvenia.classic.BackgroundAudioService")
                    .getMethod("ctl", int.class).invoke(null, new Integer(what));
        } catch (Throwable e) {
            /* no service, no playback        */
        }
    }

    static boolean halted() {
        return halt;
    }

    static void leave() {
        // Clears the pause without telling the service, unlike refresh.
        halt = false;
    }

    /** Clears the pause and sends command 2 to the service */
    static void refresh() {
        halt = false;
        ctl(2);
    }

    /** Shows the player's media controller on the main thread */
    public static void showBar(final Object self) {
        // Posted to the main looper, so callers may be on any thread.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
            @Override
            public void run() {
                try {
                    Field f =
                            self.getClass().getDeclaredField("mMediaController");
                    f.setAccessible(true);
                    Object ctrl = f.get(self);
                    if (ctrl != null) {
                        ctrl.getClass().getMethod("show", int.class)
                                .invoke(ctrl, new Integer(0));
                    }
                } catch (Throwable e) {
                    /* no seek bar       */
                }
            }
        });
    }

    /** Flips the pause state and tells the service (0 pause, 1 play) */
    static void toggle() {
        // The flag flips before the command is sent. A failed command does not undo it.
        halt = !halt;
        ctl(halt ? 0 : 1);
    }
}
