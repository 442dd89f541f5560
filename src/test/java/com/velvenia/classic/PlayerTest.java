/*
 * Drives the episode player activity in Robolectric through playback, controls, the settings
 * popup, back handling and sound-only mode, using the reflection, looper and search helpers from
 * ShowsTest. Each test first calls open, which starts the player with a url and title and waits
 * for its started flag. The shadow video view never prepares, so prepared() sets a 10:00 duration
 * and fires the player's own prepared listener, once per URI the player loads. The first test sets
 * a JVM-wide scaling mode and puts it back to 0 before it ends, so later screens start from the
 * usual mode.
 */
package com.velvenia.classic;

import static com.velvenia.classic.ShowsTest.field;
import static com.velvenia.classic.ShowsTest.find;
import static com.velvenia.classic.ShowsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvenia.stubs.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The episode player against the stand-in (jobs 15, 16), started with the "url" and "title" that
 * the episode list gives it. ShadowVideoView does not play: the test reports "prepared" as the
 * platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The master playlist the player resolves into variants; the tests read the chosen variant
     * back from the video view's URI.
     */
    static final String MASTER = "https://wv.velvenia.tv/vod/602130/master.m3u8";

    /**
     * Set by open and used by every helper: c drives the lifecycle (pause, resume), while p and
     * video are read through reflection.
     */
    private ActivityController<TeleshowPlayerActivity> c;
    private TeleshowPlayerActivity p;
    private VideoView video;

    /**
     * Polls up to 300 rounds of 100 ms (30 s of looper time) for the player's started flag; if it
     * never turns true the loop just ends, and the later assertions fail instead.
     */
    private void open() throws Exception {
        StandIn.ensure();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TeleshowPlayerActivity.class)
                .putExtra("url", MASTER).putExtra("title", "Talk Room #130");
        c = Robolectric.buildActivity(TeleshowPlayerActivity.class, it).setup();
        p = c.get();
        video = (VideoView) field(p, "video");
        for (int i = 0; i < 300 && !(Boolean) field(p, "started"); i++) idle(100);
    }

    /**
     * 600000 ms makes the total label read 10:00; the listener is called with a null player, which
     * the activity must accept, and the 600 ms idle lets the work it posts run.
     */
    private void prepared() throws Exception {
        shadowOf(video).setDuration(600000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        idle(600);
    }

    private String uri() {
        return shadowOf(video).getVideoURIString();
    }

    private View view(String name) throws Exception {
        return (View) field(p, name);
    }

    /**
     * Reads the latest popup each time, so after a menu row opens a submenu the next call returns
     * that submenu; a ScrollView wrapper is skipped so callers index the rows directly.
     */
    private static ViewGroup popup() {
        PopupWindow w = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = w.getContentView();
        return (ViewGroup) (v instanceof android.widget.ScrollView ? ((ViewGroup) v).getChildAt(0) : v);
    }

    @Test
    public void playsTheSavedLevelWithControlsQualityScalingAndResume() throws Exception {
        // Level 1 is saved before open, so the first URI shows the player reads the saved level
        // when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("teleshow", 0).edit().putInt("quality", 1).commit();
        open();
        // The master's variants are 180p and 360p: the saved level 1 plays 360p.
        assertEquals("https://wv.velvenia.tv/vod/602130/360p.m3u8", uri());
        prepared();
        assertTrue(video.isPlaying());
        assertEquals("10:00", ((TextView) view("total")).getText().toString());
        view("playBtn").performClick();
        assertFalse(video.isPlaying());
        view("playBtn").performClick();
        assertTrue(video.isPlaying());

        // A drag to the middle of the bar seeks to 5:00.
        SeekBar seek = (SeekBar) view("seek");
        // The drag is replayed by hand on the listener: start tracking, a user change to 500,
        // stop; the assertions tie progress 500 to 300000 ms, half of the 600000 ms duration.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onProgressChanged(seek, 500, true);
        drag.onStopTrackingTouch(seek);
        idle(600);
        assertEquals(300000, video.getCurrentPosition());
        assertEquals("05:00", ((TextView) view("cur")).getText().toString());

        // The controls hide by themselves and come back on a tap.
        idle(5000);
        assertFalse(Fade.shown(view("controls")));
        // The tap goes to the controls' parent as a raw down and up pair at (9, 9), not as a
        // click, so it passes through the screen's touch handling.
        View root = (View) view("controls").getParent();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 9, 9, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 9, 9, 0));
        assertTrue(Fade.shown(view("controls")));

        // Settings -> Resolution lists the five levels; 180p is saved and plays from 5:00.
        view("qualityBtn").performClick();
        // Row 0 of the settings popup is Resolution; it opens a new popup, which the next popup()
        // call returns.
        popup().getChildAt(0).performClick();
        ViewGroup levels = popup();
        assertEquals(TeleshowApi.LEVEL_NAMES.length, levels.getChildCount());
        assertEquals(TeleshowApi.LEVEL_NAMES[0], ((TextView) levels.getChildAt(0)).getText().toString());
        levels.getChildAt(0).performClick();
        // The pick is saved as level 0 and the 180p variant is loaded; after its prepared report
        // it resumes at 300000 ms rather than at the start.
        assertEquals(0, p.getSharedPreferences("teleshow", 0).getInt("quality", -1));
        assertEquals("https://wv.velvenia.tv/vod/602130/180p.m3u8", uri());
        prepared();
        assertEquals(300000, video.getCurrentPosition());

        // Settings -> Scaling: the 16:9 mode is taken.
        view("qualityBtn").performClick();
        // Row 1 of the settings popup opens the scaling list, whose row 6 is the 16:9 mode, read
        // back as mode 6.
        popup().getChildAt(1).performClick();
        popup().getChildAt(6).performClick();
        assertEquals(6, StretchVideoView.mode(p));
        StretchVideoView.setMode(p, 0); // the mode is shared by every screen of this JVM

        // Paused, then left and back: same spot, still paused.
        view("playBtn").performClick();
        // After pause and resume the video is reported prepared again; the player has to restore
        // 300000 ms and stay paused, because playBtn paused it before leaving.
        c.pause();
        c.resume();
        prepared();
        assertEquals(300000, video.getCurrentPosition());
        assertFalse(video.isPlaying());

        // Refresh (the frame's button after the quality one) reloads from the same spot.
        ViewGroup buttons = (ViewGroup) view("playBtn").getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // Right after the click the player is no longer prepared and holds 300000 ms in resumeAt
        // for the reload.
        assertFalse((Boolean) field(p, "prepared"));
        assertEquals(300000, field(p, "resumeAt"));
    }

    @Test
    public void tvFrameWithClockTitleAndFullScreen() throws Exception {
        open();
        // The title label holds the title with a leading space; its parent is the top frame, whose
        // first child is a clock matching forms like 9:05 or 19:05:30.
        View title = find(p.getWindow().getDecorView(), " Talk Room #130");
        assertTrue(title.isShown());
        ViewGroup top = (ViewGroup) title.getParent();
        assertTrue(((TextView) top.getChildAt(0)).getText().toString().matches("\\d?\\d:\\d\\d(:\\d\\d)?"));
        // btn_pult is clicked before btn_fullscreen, as it is before btn_radio in the next test;
        // full screen hides the whole top frame.
        p.findViewById(R.id.btn_pult).performClick();
        p.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(View.GONE, top.getVisibility());
        // Back leaves full screen first, then the player.
        p.onBackPressed();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertFalse(p.isFinishing());
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void soundOnlyKeepsPlayingInTheBackground() throws Exception {
        open();
        prepared();
        p.findViewById(R.id.btn_pult).performClick();
        p.findViewById(R.id.btn_radio).performClick();
        // Sound-only mode turns TeleAudio on, puts a value in the player's old field, hides the
        // quality button and shows TeleSkin's static sRadio view.
        assertTrue(TeleAudio.on());
        Object own = field(p, "old");
        assertNotNull(own);
        assertEquals(View.GONE, view("qualityBtn").getVisibility());
        assertEquals(View.VISIBLE, ((View) field(TeleSkin.class, "sRadio")).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        // Leaving the screen in this mode starts PlayerKeep with keep set to true and leaves old
        // untouched.
        c.pause();
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(PlayerKeep.class.getName(), keep.getComponent().getClassName());
        assertTrue(keep.getBooleanExtra("keep", false));
        assertEquals(own, field(p, "old"));
        // The service holds the player's process in the foreground while the sound plays on.
        org.robolectric.android.controller.ServiceController<PlayerKeep> svc =
                Robolectric.buildService(PlayerKeep.class, keep).create().startCommand(0, 1);
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        // The test built the service, so it destroys it by hand; on resume the player stops
        // PlayerKeep.
        svc.destroy();
        c.resume();
        assertEquals(PlayerKeep.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        video.setVideoURI(null); // forget the first video, to see it set again
        p.findViewById(R.id.btn_pult).performClick();
        p.findViewById(R.id.btn_radio).performClick();
        // The second radio click turns sound-only off: old goes back to null, the quality button
        // returns and the video URI is set again, the 180p variant since no level was saved in
        // this test.
        assertFalse(TeleAudio.on());
        assertNull(field(p, "old"));
        assertEquals(View.VISIBLE, view("qualityBtn").getVisibility());
        assertEquals("https://wv.velvenia.tv/vod/602130/180p.m3u8", uri());
    }
}
