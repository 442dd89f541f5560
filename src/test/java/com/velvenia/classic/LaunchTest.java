package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DigitalClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher activity starts with its layout and shows the live screen. LEGACY looper (pom.xml): CrashLog's
 * guard runs a nested Looper.loop() on the main thread, which a PAUSED main looper never leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void liveScreenStarts() {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        View content = a.findViewById(android.R.id.content);

        View video = a.findViewById(R.id.videoView);
        assertTrue(video instanceof StretchVideoView);
        assertSame(video, Stall.findVideo(content));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(a.findViewById(R.id.mediacontroller) instanceof MC);
        assertTrue(a.findViewById(R.id.mediacontroller_layout) != null);
        assertTrue(a.findViewById(R.id.tv_info_line) instanceof TextView);
        assertEquals(View.GONE, a.findViewById(R.id.radioModeLayout).getVisibility());
        assertFalse(hasDigitalClock(content)); // Clock put its ticking TextView in its place

        View controls = a.findViewById(R.id.layout_pult_controls);
        assertEquals(View.GONE, controls.getVisibility());
        a.findViewById(R.id.btn_pult).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    private static boolean hasDigitalClock(View v) {
        if (v instanceof DigitalClock) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasDigitalClock(g.getChildAt(i))) return true;
            }
        }
        return false;
    }
}
