/*
 * Exercises the live screen in an 800×480 landscape configuration: playback at the saved quality,
 * the overlay and panel controls, the programme guide and its fallbacks, the info line and clock,
 * full screen, exit and English texts. Static schedule state in WebUtil, Sched and SchedCache is
 * reset before each test, and StandIn.ctl("ok") is sent afterwards, so failure modes set in one
 * test do not carry into the next. Background loading is awaited with waitFor, which polls a
 * condition between 50 ms steps of looper time and real sleep. View-tree helpers find texts by
 * suffix, list visible texts and click popup rows.
 */
package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvenia.stubs.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The live screen's jobs (SCOPE 1-5, 7, 8, 12) as a user meets them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LiveScreenTest {

    /**
     * Prefix of every quality playlist; the quality name and /playlist.m3u8 are appended.
     */
    static final String WL = "https://wl.velvenia.tv/transcode/ses_";

    @Before
    public void fresh() throws Exception {
        StandIn.ensure();
        // the schedule and the guide's backoff are static: each test starts as a new user
        set(WebUtil.class, "webDataLoader", null);
        // Sched's static flags and counters are zeroed so each test starts with no load history.
        Sched.failed = Sched.sBusy = false;
        Sched.sNext = Sched.sFails = 0;
        SchedCache.fromCache = false;
    }

    @After
    public void clear() throws Exception {
        // Runs whether the test passed or failed, so a failure mode set with StandIn.ctl never
        // outlives its test.
        StandIn.ctl("ok");
    }

    @Test
    public void playsSavedQualityAndHidesSpinnerWhenPrepared() throws Exception {
        // Quality 2 is the 720p entry, as qualityNumbersPickPlaylistsOthersGiveLowest shows.
        prefs().edit().putInt("quality", 2).commit();
        RainTVActivity a = start();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        // StreamProxy.maybe may rewrite the URL, so the expected path goes through the same call.
        assertEquals(StreamProxy.maybe(WL + "720p/playlist.m3u8"), shadowOf(v).getVideoPath());
        // the platform player's fetches, direct and through the proxy where maybe() routes it
        for (String url : new String[] { shadowOf(v).getVideoPath(), StreamProxy.get().wrap(WL + "720p/playlist.m3u8") }) {
            // Each playlist must start with #EXTM3U; its first non-empty line without # is a
            // segment, resolved against the playlist URL.
            String list = new String(get(url), "UTF-8");
            assertTrue(list, list.startsWith("#EXTM3U"));
            String seg = null;
            for (String line : list.split("\n")) if (seg == null && line.length() > 0 && line.charAt(0) != '#') seg = line;
            // 0x47 is the MPEG transport stream sync byte, so the first byte shows a real segment
            // came back.
            assertEquals(0x47, get(Hls.resolve(url, seg))[0]);
        }
        View spin = a.findViewById(R.id.video_loading_progressbar), banner = a.findViewById(R.id.video_banner);
        assertEquals(View.VISIBLE, spin.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The prepared listener is called directly; it must hide the spinner (INVISIBLE) and
        // remove the banner (GONE).
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, spin.getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void qualityNumbersPickPlaylistsOthersGiveLowest() {
        RainTVActivity a = start();
        // Numbers 0 to 3 pick 360p to 1080p; 4 and -1 are out of range and give 360p.
        String[] names = { "360p", "480p", "720p", "1080p", "360p", "360p" };
        int[] q = { 0, 1, 2, 3, 4, -1 };
        for (int i = 0; i < q.length; i++) {
            a.saveQuality(q[i]);
            assertEquals(WL + names[i] + "/playlist.m3u8", a.getCurrentQualityVideo());
        }
    }

    @Test
    public void overlayTapPlayPauseRefreshAndSettings() throws Exception {
        RainTVActivity a = start();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        View bar = ((ViewGroup) a.findViewById(R.id.mediacontroller)).getChildAt(0);
        // The first tap shows the control bar; the second hides it within the 500 ms idle.
        tap(v);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(v);
        idle(500);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        a.findViewById(R.id.btn_control).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(v).getCurrentVideoState());
        a.findViewById(R.id.btn_control).performClick();
        assertTrue(v.isPlaying());
        // After stopPlayback, refresh must start playback again.
        v.stopPlayback();
        a.findViewById(R.id.btn_refresh).performClick();
        assertTrue(v.isPlaying());

        a.findViewById(R.id.btn_video_quality).performClick();
        // The settings popup has two levels: first the setting, then its value.
        click(popup(), Tr.t("Разрешение"));
        click(popup(), Tr.t("Высокое (720p)"));
        assertEquals(2, prefs().getInt("quality", 0));
        assertEquals(WL + "720p/playlist.m3u8", shadowOf(v).getVideoPath());
        a.findViewById(R.id.btn_video_quality).performClick();
        click(popup(), Tr.t("Масштабирование"));
        // The label comes from StretchVideoView.NAMES[6]; the choice must be stored as scale 6 in
        // the view preferences.
        click(popup(), StretchVideoView.NAMES[6]);
        assertEquals(6, a.getSharedPreferences("view", 0).getInt("scale", 0));
        // After 100 ms of looper time, the video view's width over height must be 16:9 within
        // 0.02.
        idle(100);
        assertEquals(16f / 9f, (float) v.getWidth() / v.getHeight(), 0.02f);
    }

    @Test
    public void panelOpensFromButtonAndMenuKeyAndItsCellsAct() throws Exception {
        RainTVActivity a = start();
        View controls = a.findViewById(R.id.layout_pult_controls);
        a.findViewById(R.id.btn_pult).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        a.findViewById(R.id.btn_pult).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        // MENU toggles the same panel as btn_pult.
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, controls.getVisibility());
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, controls.getVisibility());

        cell(a, R.id.btn_teleshow);
        assertEquals(TeleshowActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        cell(a, R.id.btn_program);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Full screen hides the top panel; the back press leaves it before radio is tried.
        cell(a, R.id.btn_fullscreen);
        assertEquals(View.GONE, a.findViewById(R.id.topPanel).getVisibility());
        a.onBackPressed();
        cell(a, R.id.btn_radio);
        assertEquals(BackgroundAudioService.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void guideShowsDaysWithCurrentProgrammeSelected() throws Exception {
        // startLoaded waits until Sched.ready(), so the guide opens with data rather than the
        // loading dialog.
        RainTVActivity a = startLoaded();
        cell(a, R.id.btn_program);
        Dialog d = ShadowDialog.getLatestDialog();
        ExpandableListView list = (ExpandableListView) d.findViewById(R.id.expandableListView1);
        // findNow gives the current record with its group and row indexes, which the dialog must
        // expand and select.
        WebUtil.ScheduleRecord now = WebUtil.getInstance().findNow();
        assertEquals(WebUtil.getInstance().getGroupedByDays().size(), list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(now.groupIdx));
        Object row = ((Map) list.getExpandableListAdapter().getChild(now.groupIdx, now.recordIdx)).get("NAME");
        // Each row is stored under the NAME key as time /// title.
        assertTrue(row.toString().endsWith(" /// " + now.title));
        assertEquals(Tr.t("Программа передач /// ") + now.title, title(d));
        // the list is set to the current row (a touch screen scrolls to it); Robolectric lays the
        // dialog out of touch mode, so the request is read where it waits
        Field f = AbsListView.class.getDeclaredField("mResurrectToPosition");
        // mResurrectToPosition is a private AbsListView field, so this check depends on the
        // platform's internal field name.
        f.setAccessible(true);
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(now.groupIdx, now.recordIdx)), f.get(list));
    }

    @Test
    public void guideWaitsInLoadingDialogThenOpens() throws Exception {
        StandIn.ctl("fail?host=api.velvenia.tv");   // loading takes a retry, then the backup feed
        RainTVActivity a = start();
        cell(a, R.id.btn_program);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait dialog's only visible text, with the newline that texts() adds after each line.
        assertEquals(Tr.t("Пожалуйста, подождите.\nИдёт загрузка программы передач.") + "\n", texts(wait.getWindow().getDecorView()));
        // Allows up to 15 s for the retry and the backup feed, until the latest dialog holds the
        // guide list.
        waitFor(15000, new Cond() { public boolean ok() {
            return ShadowDialog.getLatestDialog().findViewById(R.id.expandableListView1) != null; } });
        assertFalse(wait.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void guideSaysUnavailableWhenAllSourcesFail() throws Exception {
        RainTVActivity a = startLoaded();
        set(WebUtil.class, "webDataLoader", null);
        // Clearing the loader, the cached epg preferences and both sources leaves nothing to show.
        a.getSharedPreferences("epg", 0).edit().clear().commit();
        StandIn.ctl("fail?host=api.velvenia.tv");
        StandIn.ctl("fail?host=epg.pw");
        cell(a, R.id.btn_program);
        final Dialog wait = ShadowDialog.getLatestDialog();
        // Epg retries for 40 s when there is no cached copy
        waitFor(50000, new Cond() { public boolean ok() {
            // The captured wait dialog must change its own text; 50 s covers the 40 s of retries.
            return texts(wait.getWindow().getDecorView()).equals(Tr.t("Программа передач\nвременно недоступна.") + "\n"); } });
    }

    @Test
    public void scheduleFromOnairElseBackupFeedElseCachedCopy() throws Exception {
        assertNull(WebUtil.getInstance().getGroupedByDays()); // nothing loaded yet
        start();
        // With every source answering, the schedule does not come from the cache.
        assertTrue(Epg.xml().contains("<programme start="));
        assertFalse(SchedCache.fromCache);
        // Once the first host fails, the XML still holds programmes and SchedCache.fromCache turns
        // true.
        StandIn.ctl("fail?host=api.velvenia.tv");
        String backup = Epg.xml();
        assertTrue(backup.contains("<programme start="));
        assertTrue(SchedCache.fromCache);
        StandIn.ctl("fail?host=epg.pw");
        // With both hosts failing, the result must equal the previous one, so a stored copy is
        // returned.
        assertEquals(backup, Epg.xml());
    }

    @Test
    public void infoLineShowsCurrentProgrammeAndClockTicks() throws Exception {
        ActivityController<RainTVActivity> c = Robolectric.buildActivity(RainTVActivity.class).setup();
        RainTVActivity a = c.get();
        final TextView info = (TextView) a.findViewById(R.id.tv_info_line);
        // The info line fills in once the schedule has loaded, within 5 s.
        waitFor(5000, new Cond() { public boolean ok() { return info.getText().length() > 0; } });
        assertEquals(WebUtil.getInstance().findNow().title, info.getText().toString());
        final TextView clock = (TextView) ((ViewGroup) a.findViewById(R.id.topPanel)).getChildAt(0);
        final String first = clock.getText().toString();
        // The clock is the top panel's first child and shows HH:mm:ss.
        assertTrue(first, first.matches("\\d\\d:\\d\\d:\\d\\d"));
        // it ticks each second once the window shows (polled every 4 s before)
        waitFor(5500, new Cond() { public boolean ok() { return !clock.getText().toString().equals(first); } });
        // destroyed for a new configuration, not finishing: its clock stops
        c.pause().stop().destroy();
        // After destroy the text is overwritten; 4.5 s covers the 4 s poll, so any updater still
        // running would replace it.
        clock.setText("x");
        idle(4500);
        assertEquals("x", clock.getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp-land-mdpi")
    public void smallScreenScalesWrapContentButtonsOnce() {
        View b = start().findViewById(R.id.btn_pult);
        // At 320×240 dp a wrap-content button gets 0.8 times its background's intrinsic width,
        // rounded: a 100 px background gives 80, not 64 from a second scaling.
        assertEquals(Math.round(b.getBackground().getIntrinsicWidth() * 0.8f), b.getLayoutParams().width);
    }

    @Test
    public void fullScreenIsSavedRestoredAndLeftByBack() throws Exception {
        RainTVActivity a = start();
        cell(a, R.id.btn_fullscreen);
        assertEquals(View.GONE, a.findViewById(R.id.topPanel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_pult).getVisibility());
        assertTrue(prefs().getBoolean("fullscreen", false));
        // A second activity reads the saved fullscreen preference and starts in full screen.
        RainTVActivity b = start();
        assertEquals(View.GONE, b.findViewById(R.id.topPanel).getVisibility());
        // Back in full screen leaves it, clears the preference and opens no exit dialog.
        key(b, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, b.findViewById(R.id.topPanel).getVisibility());
        assertFalse(prefs().getBoolean("fullscreen", true));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAsksAndYesFinishes() throws Exception {
        RainTVActivity a = start();
        key(a, KeyEvent.KEYCODE_BACK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button keeps the activity; the positive one finishes it.
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void screenTextsInEnglish() throws Exception {
        set(Tr.class, "english", null);   // the locale is read once per process
        RainTVActivity a = startLoaded();
        a.findViewById(R.id.btn_pult).performClick();
        // endsWith checks only the panel's cell labels, which come last in the tree walk.
        assertTrue(texts(a.getWindow().getDecorView()).endsWith("Menu\nProgram guide\nTeleshows\nFull screen\nRadio\n"));
        a.findViewById(R.id.btn_video_quality).performClick();
        // Each current value is followed by two spaces and U+203A, the single right-pointing angle
        // quotation mark.
        assertEquals("Resolution\nLow (360p)  \u203A\nScaling\nOriginal (Auto)  \u203A\n", texts(popup().getContentView()));
        click(popup(), "Resolution");
        assertEquals("Low (360p)\nMedium (480p)\nHigh (720p)\nVery high (1080p)\n", texts(popup().getContentView()));
        popup().dismiss();
        key(a, KeyEvent.KEYCODE_BACK);
        String ask = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(ask, ask.startsWith("Exit\nAre you sure you want to exit the app?\n"));
        assertTrue(ask, ask.contains("No\nYes\n"));
        ShadowDialog.getLatestDialog().dismiss();
        cell(a, R.id.btn_program);
        assertTrue(title(ShadowDialog.getLatestDialog()).startsWith("Program guide /// "));
    }

    // ---- helpers ------------------------------------------------------------------------------

    interface Cond { boolean ok(); }

    /**
     * setup() runs the activity through create, start, resume and visible.
     */
    static RainTVActivity start() {
        return Robolectric.buildActivity(RainTVActivity.class).setup().get();
    }

    static RainTVActivity startLoaded() throws Exception {
        RainTVActivity a = start();
        waitFor(5000, new Cond() { public boolean ok() { return Sched.ready(); } });
        return a;
    }

    static SharedPreferences prefs() {
        // The activity's own preferences file, which holds quality and fullscreen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RainTVActivity", 0);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only: the target object is null.
        f.set(null, value);
    }

    static void idle(long ms) throws InterruptedException {
        // Each 50 ms of looper time is matched by 50 ms of real sleep, so background threads get
        // about as much wall time as the looper advances.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    static void waitFor(long ms, Cond c) throws InterruptedException {
        // The condition is checked before each 50 ms step and once more in the assertion, so a
        // condition met on the last step still passes.
        for (long t = 0; t < ms && !c.ok(); t += 50) idle(50);
        assertTrue("not within " + ms + " ms", c.ok());
    }

    static void tap(View v) {
        // DOWN and UP at (10, 10), 50 ms apart, count as a tap and not a long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static void key(Activity a, int code) {
        // Both DOWN and UP are sent, since the activity may act on either.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Opens the panel and presses one of its cells. */
    static void cell(Activity a, int id) throws InterruptedException {
        a.findViewById(R.id.btn_pult).performClick();
        a.findViewById(id).performClick();
        // The 100 ms idle lets posted work such as a dialog appear before the caller looks for it.
        idle(100);
    }

    static String title(Dialog d) {
        // android.R.id.title is the dialog's title text view.
        return ((TextView) d.findViewById(android.R.id.title)).getText().toString();
    }

    static PopupWindow popup() {
        // Fails if the latest popup is not showing, so a click that opened nothing is caught here.
        PopupWindow p = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    /** Clicks the row holding a text that ends with the given one. */
    static void click(PopupWindow p, String text) {
        View v = find(p.getContentView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        // Matches by suffix, depth-first, and stops at the first hit.
        if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(text)) return v;
        View f = null;
        for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) f = find(((ViewGroup) v).getChildAt(i), text);
        return f;
    }

    /** The texts shown, one a line. */
    static String texts(View v) {
        // A view that is not visible hides its whole subtree, so such branches add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        // Empty text views add no line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static byte[] get(String url) throws Exception {
        // Reads the whole response one byte at a time through URL.openStream.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        in.close();
        return out.toByteArray();
    }
}
