/*
 * Runs the launcher activity in wall-clock time. After setup it marks the window visible, then
 * loops, advancing the main looper by 100 ms and sleeping 100 ms on each pass so scheduled work
 * and background threads keep roughly the same pace. During the loop it calls the video view's
 * prepared listener once, when the path set on that view first yields a byte over HTTP. At the end
 * it draws the decor view into target/start.png and prints the shown texts of the window and of
 * any dialog still showing.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvenia.stubs.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the launcher activity as its host would, with the stand-ins up, lets it
 * run for a while, writes target/start.png and prints the texts on screen. Not part of the
 * default test run (its name matches no surefire pattern). -Dstart.seconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.ensure();
        Activity a = Robolectric.buildActivity(RainTVActivity.class).setup().get();
        // The window manager tells the window that it is shown.
        ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Integer.getInteger reads the system property, so a default run lasts 8 s and
        // -Dstart.seconds=20 gives 20 000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        boolean prepared = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            // The host's media player: once the stream answers, it reports prepared.
            VideoView v = (VideoView) a.findViewById(R.id.videoView);
            // The path stays null until the activity sets one, so the view is looked up again on
            // each pass.
            String uri = v == null ? null : shadowOf(v).getVideoPath();
            // The prepared flag makes the listener fire at most once; until then, each pass opens
            // a fresh connection to test the stream.
            if (!prepared && uri != null && answers(uri)) {
                MediaPlayer.OnPreparedListener l = shadowOf(v).getOnPreparedListener();
                // The listener gets null as its MediaPlayer.
                if (l != null) l.onPrepared(null);
                prepared = true;
            }
        }
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, so the target directory must exist or
        // FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        texts(root);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("dialog:");
            texts(d.getWindow().getDecorView());
        }
    }

    /**
     * Any exception, from a bad URL to a refused connection or a failed read, counts as not
     * answering; an empty stream, where read returns -1, does too.
     */
    private static boolean answers(String uri) {
        try {
            InputStream in = new URL(Uri.parse(uri).toString()).openStream();
            boolean ok = in.read() >= 0;
            in.close();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    private static void texts(View v) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole; TextViews with empty text print nothing.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i));
        }
    }
}
