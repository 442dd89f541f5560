/*
 * Drives the live activity through radio mode, loss of network, player errors and crash reporting,
 * using Robolectric's shadows for the video view, media players, services, dialogs and
 * connectivity. The app keeps its state in static fields, so the Before hook resets them by
 * reflection and the After hook stops the audio service and Emu, and each test begins like a new
 * process. Time moves through idle(), which advances the main looper in 100 ms steps and sleeps
 * briefly so the app's own threads can run. The asserted timings depend on that pacing.
 */
package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Live screen jobs 6 (radio), 9 (offline), 10 (player errors), 11 (crash report). */
@RunWith(RobolectricTestRunner.class)
public class LiveModesTest {
    /**
     * Playlist the radio mode must give the audio player; the radio tests compare the player's
     * data source with it.
     */
    private static final String AUDIO = "https://wl.velvenia.tv/transcode/ses_audio_only/playlist.m3u8";
    /**
     * Lowest-quality video playlist, which the activity plays after leaving radio mode and after
     * an offline restart.
     */
    private static final String LOW = "https://wl.velvenia.tv/transcode/ses_360p/playlist.m3u8";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app keeps its state in statics: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        StandIn.ensure();
        // Retry's counters, the radio state and the crash-log flags live in statics that outlive a
        // test in one JVM, so each is reset before the activity is built.
        newProcess();
        set(Retry.class, "sCount", 0);
        set(Retry.class, "sWindow", 0L);
        set(Retry.class, "sGaveUp", false);
        set(Retry.class, "sPending", false);
        set(RadioState.class, "own", false);
        set(RadioState.class, "okAt", 0L);
        set(RadioState.class, "errors", 0);
        RadioCtl.leave();
    }

    @After
    public void after() {
        BackgroundAudioService.ctl(0); // the host stops services with the process
        // The service built by service() is not destroyed in most tests, so its static instance
        // and running flag are cleared here for the next test.
        BackgroundAudioService.sInst = null;
        Emu.stop();
        // exitWithoutPauseIsReportedAndFlagsThePlatformPlayer leaves Emu.broken true, so it is
        // cleared here as well as in newProcess().
        Emu.broken = false;
        BackgroundAudioService.running = false;
    }

    // ---- 6: radio mode

    @Test
    public void radioButtonPlaysAudioOnlyAndSwitchesBack() throws Exception {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        a.findViewById(R.id.btn_pult).performClick();
        // Entering radio stops the video view and asks for BackgroundAudioService; Robolectric
        // only records the start, so service() builds the service from that intent.
        a.findViewById(R.id.btn_radio).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(v).getCurrentVideoState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.radioModeLayout).getVisibility());
        BackgroundAudioService s = service().get();
        // One second of looper time lets the service post its foreground notification and start
        // the player.
        idle(1000);
        // The notification's content intent must name this activity, so tapping it leads back to
        // the live screen.
        assertEquals(a.getComponentName(),
                shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent());
        MediaPlayer mp = player(s);
        assertEquals(DataSource.toDataSource(AUDIO), shadowOf(mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());

        a.findViewById(R.id.btn_control).performClick(); // pause: the player goes
        assertNull(player(s));
        a.findViewById(R.id.btn_control).performClick(); // play: a new one
        // 200 ms lets the new player reach STARTED before its state is read.
        idle(200);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(s)).getState());
        mp = player(s);
        // Refresh must put a new player object in place, which assertNotSame checks against the
        // saved reference.
        a.findViewById(R.id.btn_refresh).performClick();
        assertNotSame(mp, player(s));

        a.findViewById(R.id.btn_pult).performClick();
        a.findViewById(R.id.btn_radio).performClick(); // back to video
        assertEquals(LOW, shadowOf(v).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        assertEquals(View.GONE, a.findViewById(R.id.radioModeLayout).getVisibility());
        // Leaving radio must stop the service through stopService, which the shadow application
        // records.
        assertEquals(BackgroundAudioService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backInRadioModeAsksKeepOrStop() throws Exception {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        // Here radio is entered without opening the panel; performClick reaches the cell while the
        // panel is gone.
        a.findViewById(R.id.btn_radio).performClick();
        ServiceController<BackgroundAudioService> sc = service();
        a.onBackPressed();
        // Keeping the audio moves the task back rather than finishing, and no service is stopped.
        click(Tr.t("Да"));
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        a.onBackPressed();
        click(Tr.t("Нет"));
        assertTrue(a.isFinishing());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // The shadow only records stopService, so the controller is destroyed by hand to run the
        // service's onDestroy.
        sc.destroy(); // as the host does on stopService
        assertFalse(BackgroundAudioService.running);
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test
    public void radioTurnsToOwnPlayerAfterTwoFailuresBeforeAnySuccess() throws Exception {
        // setDataSource for the audio playlist throws every time, so each attempt in the service
        // fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO), new IOException("no HLS"));
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        a.findViewById(R.id.btn_radio).performClick();
        BackgroundAudioService s = service().get();
        // One failure is not enough; RadioState.own() stays false until the second, after the
        // restart delay.
        assertFalse(RadioState.own());
        idle(4100); // second failure after the 4 s restart
        assertTrue(RadioState.own());
        // A further 4.1 s lets the service build its other player, read back from the private
        // field old.
        idle(4100);
        OldAudioPlayer own = get(s, "old");
        assertNotNull(own);
        // The switch is also recorded among CrashLog's flags under nativehls, the flag the video
        // error path sets too.
        assertTrue(CrashLog.flagged(a, "nativehls"));
    }

    @Test
    public void audioGuardRestartsAStalledPlayer() throws Exception {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        a.findViewById(R.id.btn_radio).performClick();
        BackgroundAudioService s = service().get();
        // Six seconds let the first player start and the guard take its first reading.
        idle(6000);
        MediaPlayer stuck = player(s);
        stuck.pause(); // the position stops moving
        idle(15000);
        assertEquals(stuck, player(s)); // two unchanged checks are not yet a stall
        idle(9000); // third check releases, 4 s later a new player
        // After the pause, 24 s of looper time pass: the guard needs three unchanged checks before
        // releasing, and the new player follows 4 s later within the last 9 s step.
        assertNotSame(stuck, player(s));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(s)).getState());
    }

    // ---- 9: offline

    @Test
    public void offlineDialogThenRestartWhenNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved to be restored later; setting it to null makes the app see
        // no connection.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The dialog is looked up only after shown() has reported the window visible.
        RainTVActivity a = shown(Robolectric.buildActivity(RainTVActivity.class).setup().get());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.connection_error_message), shadowOf(d).getMessage().toString());
        assertEquals(Tr.t("Выход"), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Six seconds offline must not close the activity; only the exit button or the return of
        // the network ends it.
        idle(6000);
        assertFalse(a.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(net);
        // Restoring the network does nothing until the connectivity broadcast arrives; 2.6 s later
        // the activity has finished and started a new copy of itself.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(2600);
        assertTrue(a.isFinishing());
        Intent again = started(a, null);
        assertEquals(a.getComponentName(), again.getComponent());
        // The new activity built from that intent plays the lowest playlist.
        RainTVActivity b = Robolectric.buildActivity(RainTVActivity.class, again).setup().get();
        assertEquals(LOW, shadowOf((VideoView) b.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void offlineExitFinishesForGood() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RainTVActivity a = shown(Robolectric.buildActivity(RainTVActivity.class).setup().get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(net);
        // With the network back, six seconds bring no restart: after exit no intent with a
        // component is started.
        idle(6000);
        assertNull(started(a, null));
    }

    // ---- 10: player errors

    @Test
    public void errorsRestartQuietlyThenTheOwnPlayer() throws Exception {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        MediaPlayer.OnErrorListener l = shadowOf(v).getOnErrorListener();
        // Each of three errors gets a quiet restart of the video view about 3 s later without
        // switching players.
        for (int i = 0; i < 3; i++) {
            // stopPlayback puts the shadow in STOP, so START after the wait shows that a restart
            // happened.
            v.stopPlayback();
            l.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
            idle(3100);
            assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
            assertFalse(Emu.active());
        }
        // The fourth error comes without a wait and switches at once.
        l.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        assertTrue(Emu.active()); // VidPlayer on the VideoView's surface
        assertTrue(CrashLog.flagged(a, "nativehls"));
    }

    @Test
    public void errorCodesThatSkipOrShortenTheQuietRestarts() throws Exception {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        MediaPlayer.OnErrorListener l = shadowOf(v).getOnErrorListener();
        v.stopPlayback();
        l.onError(null, 38, 0); // not a stream fault: left alone
        // -38 is handled the same way as 38: after 3.1 s the view is still stopped, so neither
        // code restarted it.
        l.onError(null, -38, 0);
        idle(3100);
        assertEquals(ShadowVideoView.STOP, shadowOf(v).getCurrentVideoState());
        l.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertTrue(Emu.active()); // a format the platform can't play: own player at once
    }

    @Test
    public void networkErrorsShowDialogAndProbeTheServer() throws Exception {
        RainTVActivity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        VideoView v = (VideoView) a.findViewById(R.id.videoView);
        MediaPlayer.OnErrorListener l = shadowOf(v).getOnErrorListener();
        NetGate.net(new java.net.SocketException("reset")); // what the fetch stack last saw
        // Four IO errors, each followed by 3.1 s, end in the no-connection dialog and not in the
        // own player.
        for (int i = 0; i < 4; i++) {
            l.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            idle(3100);
        }
        assertFalse(Emu.active()); // a network error is no reason for the own player
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(Tr.t("Нет соединения"), shadowOf(d).getTitle().toString());
        // The message ends with a code line and the exception last reported through NetGate.net.
        assertTrue(shadowOf(d).getMessage().toString().endsWith("\n\nCode 1/-1004\nown TLS: java.net.SocketException: reset"));
        assertEquals(ShadowVideoView.STOP, shadowOf(v).getCurrentVideoState());
        // The same check result is written to CrashLog's recent steps.
        assertTrue(CrashLog.tail(a, 5).contains("net check: own TLS: java.net.SocketException: reset"));
        // the probe asks wl.media.example every 10 s; the stand-in answers
        for (int i = 0; i < 200 && d.isShowing(); i++) {
            idle(100);
            // Real sleep is added because the probe runs on another thread; each round is 100 ms
            // of looper time and about 120 ms of wall time, so 200 rounds cap the wait near 24 s.
            Thread.sleep(100);
        }
        assertFalse(d.isShowing());
        // Once the probe gets an answer, the dialog closes and the video view starts again.
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
    }

    // ---- 11: crash report

    @Test
    public void crashIsReportedAtNextLaunch() throws Exception {
        Robolectric.buildActivity(RainTVActivity.class).setup();
        // The activity installs CrashLog.H as the default uncaught exception handler; only its
        // class name is compared.
        assertEquals(CrashLog.H.class.getName(), Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        // the installed one is once per process: it may hold an earlier test's application
        new CrashLog.H(app, null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // relaunch() resets CrashLog's once-per-process check, so the new activity reads the
        // stored report and shows it.
        RainTVActivity b = relaunch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The report body is the text view that starts with the version line.
        String body = find(d.getWindow().getDecorView(), Tr.t("Версия 1.0.2 (сборка 3), Android ")).getText().toString();
        assertTrue(body.contains("IllegalStateException: boom\n"));
        assertTrue(body.contains(Tr.t("Последние шаги:\n")));
        assertTrue(body.contains("resume RainTVActivity"));

        // Copy must put the exact body on the clipboard.
        find(d.getWindow().getDecorView(), Tr.t("Копировать")).performClick();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(body, cb.getPrimaryClip().getItemAt(0).getText().toString());
        find(d.getWindow().getDecorView(), Tr.t("Отправить")).performClick();
        // Send starts a chooser whose inner intent carries the body as EXTRA_TEXT.
        Intent send = started(b, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));
        find(d.getWindow().getDecorView(), Tr.t("Закрыть")).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void exitWithoutPauseIsReportedAndFlagsThePlatformPlayer() throws Exception {
        Robolectric.buildActivity(RainTVActivity.class).setup(); // process dies while resumed
        // A relaunch with no pause before it is reported as an exit without an error message.
        relaunch();
        String body = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                Tr.t("Программа закрылась без сообщения об ошибке.\n")).getText().toString();
        // native=true in the body shows that the closed run used the platform player.
        assertTrue(body.contains("native=true"));
        // it played the platform's HLS: the next launches use the own player, on this build only
        assertTrue(Emu.broken);
        assertTrue(RadioState.own());
        assertTrue(CrashLog.flagged(app, "nativehls"));
        // The value is the build fingerprint and a time 604800001 ms ago, that is 7 × 24 × 3600 ×
        // 1000 ms plus one, so the flag counts as expired.
        String week = Build.FINGERPRINT + "|" + (System.currentTimeMillis() - 604800001L);
        app.getSharedPreferences("crashlog", 0).edit().putString("nativehls", week).commit();
        assertFalse(CrashLog.flagged(app, "nativehls"));
        // A different fingerprint with the current time also clears the flag, so it holds only for
        // the build that set it.
        app.getSharedPreferences("crashlog", 0).edit().putString("nativehls", "other|" + System.currentTimeMillis()).commit();
        assertFalse(CrashLog.flagged(app, "nativehls"));
    }

    // ---- the host's part

    /** CrashLog checks the last run once per process and opens its trace anew. */
    private static void newProcess() throws Exception {
        set(CrashLog.class, "sChecked", false);
        set(CrashLog.class, "sTrace", null);
        Emu.broken = false;
    }

    /**
     * Builds a new activity after clearing the once-per-process crash checks, as a fresh launch
     * would.
     */
    private static RainTVActivity relaunch() throws Exception {
        newProcess();
        return Robolectric.buildActivity(RainTVActivity.class).setup().get();
    }

    /** The started service, made by the host from the intent the app sent. */
    private ServiceController<BackgroundAudioService> service() {
        // Takes the intent the app sent, checks it names BackgroundAudioService, and builds the
        // service with create and one onStartCommand with flags 0 and start id 1.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildService(BackgroundAudioService.class, it).create().startCommand(0, 1);
    }

    /** The window manager tells a resumed activity's window that it is visible. */
    private static RainTVActivity shown(RainTVActivity a) {
        // Robolectric does not tell a resumed window that it is visible unless this is dispatched.
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return a;
    }

    private static Intent started(Activity a, String action) {
        // Drains started activities in order and drops those that don't match; with a null action
        // it returns the first intent naming a component, otherwise the first with that action.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (action == null ? i.getComponent() != null : action.equals(i.getAction())) return i;
        }
        return null;
    }

    private static void click(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The loop tries ids -2 then -1, so only the negative and positive buttons are searched.
        for (int id = AlertDialog.BUTTON_NEGATIVE; id <= AlertDialog.BUTTON_POSITIVE; id++) {
            if (label.equals(d.getButton(id).getText().toString())) {
                d.getButton(id).performClick();
                return;
            }
        }
        // A label that matches no button fails the test here instead of passing silently.
        throw new AssertionError("no button " + label);
    }

    /** The first TextView whose text starts with the given one. */
    private static TextView find(View v, String start) {
        // Depth-first, the parent before its children; returns null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), start);
            if (t != null) return t;
        }
        return null;
    }

    private static MediaPlayer player(BackgroundAudioService s) throws Exception {
        // Reads the service's private mediaPlayer field, which the radio test expects to be null
        // while paused.
        return get(s, "mediaPlayer");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only: the target object is null.
        f.set(null, value);
    }

    /** Main-looper time in 100 ms steps, with real time for the app's threads. */
    private static void idle(long ms) throws InterruptedException {
        // Runs in whole 100 ms steps: idle(4100) takes 41 steps, 4.1 s of looper time and about
        // 0.8 s of sleep.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
