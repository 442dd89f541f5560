/*
 * Applies per-screen layout fixes when a screen is attached, and if the screen holds a VideoView
 * and a buffering wheel, polls playback on a Handler so the wheel shows only during stalls. attach
 * picks its fixes by the activity's class-name suffix, finds the video and the wheel, and
 * schedules a Stall. The Stall first runs after 700 ms and then re-posts itself every 500 ms. run
 * calls tick, which keeps the last position, a count of unchanged ticks and whether playback has
 * advanced, and shows or hides the wheel from those. On the home screen, a second loop every 150
 * ms pauses the video again while the activity's userPaused field is set.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;

/** Runs the per-screen layout fixes and shows the buffering wheel only while running playback stalls. */
final class Stall implements Runnable {

    /**
     * new Handler() binds to the looper of the thread that builds the Stall, so attach must run on
     * a thread with a looper; both polling loops post to it.
     */
    private final Handler handler = new Handler();
    private final VideoView video;
    private final View spin;
    /**
     * Last position seen while playing; -1 means none yet, so the first reading after a start or a
     * pause only primes it.
     */
    private int last = -1;
    /**
     * Counts consecutive playing ticks whose position equaled last; it resets whenever the
     * position changes or playback stops.
     */
    private int same;
    /**
     * Set the first time the position grows while playing and never cleared afterwards, so the
     * wheel can appear after any later stall.
     */
    private boolean moved;
    /**
     * Mirrors the visibility set here, so setVisibility is only called on a change.
     */
    private boolean shown;

    private Stall(Activity activity, VideoView video, View spin) {
        this.activity = activity;
        this.video = video;
        this.spin = spin;
    }

    private final Activity activity;

    /** Safe to call when there is no video player behind the view. */
    static void attach(Activity activity) {
        Beat.start();
        if (activity.getClass().getName().endsWith("TeleshowPlayerActivity")) ImageLoader.clear();
        if (activity.getClass().getName().endsWith(".RainTVActivity")) Compact.fix(activity);
        if (activity.getClass().getName().endsWith(".RainTVActivity")) Form.mark(activity);
        refit(activity);
        Clock.fix(activity);
        if (activity.getClass().getName().endsWith(".RainTVActivity")) Head.fit(activity);
        if (activity.getClass().getName().endsWith(".TeleshowPlayerActivity")) TeleBar.fix(activity);
        try {
            View content = activity.findViewById(android.R.id.content);
            VideoView video = findVideo(content);
            if (video == null) return;
            // A resource id of 0 means no such id exists, so the wheel is then searched for in the
            // view tree.
            int wheelId = Res.id(activity, "video_loading_progressbar", "id");
            View spin = wheelId != 0 ? activity.findViewById(wheelId) : null;
            if (spin == null) spin = findWheel(content);
            // Without both a video and a wheel, no Stall is created and nothing polls.
            if (spin == null) return;
            Stall stall = new Stall(activity, video, spin);
            stall.handler.postDelayed(stall, 700);
            // the home screen keeps a userPaused flag; hold the pause it asks for
            if (activity.getClass().getName().endsWith(".RainTVActivity")) stall.holdPause();
        } catch (Throwable ignored) {
        }
    }

    /** Center the buffering wheel in its parent. */
    private static void center(View spin) {
        try {
            // Only RelativeLayout and FrameLayout parents are handled; the new params replace the
            // old ones, so earlier rules, gravity or margins are dropped.
            ViewGroup parent = (ViewGroup) spin.getParent();
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                spin.setLayoutParams(rlp);
            } else if (parent instanceof FrameLayout) {
                spin.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /** Find the first VideoView in the view tree. */
    static VideoView findVideo(View view) {
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoView found = findVideo(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Find the buffering wheel: the first plain ProgressBar in the view tree. */
    private static View findWheel(View view) {
        // This is an exact class comparison, so ProgressBar subclasses are skipped.
        if (view != null && view.getClass() == ProgressBar.class) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findWheel(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** While the activity's public userPaused flag is set, keep the video paused, checking every 150 ms. */
    private void holdPause() throws Exception {
        // getField finds only public fields. If none exists, the exception reaches attach's catch
        // after polling was already scheduled, so only the pause hold is lost.
        final Field userPaused = activity.getClass().getField("userPaused");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.isFinishing()) return;
                    if (userPaused.getBoolean(activity) && !Emu.active()) {
                        if (video.isPlaying()) video.pause();
                    }
                    // Re-posted only when the check above did not throw; an exception or a
                    // finishing activity ends this loop.
                    handler.postDelayed(this, 150);
                } catch (Throwable ignored) {
                }
            }
        }, 700);
    }

    /** Re-run the bar alignment on the first three global layouts of the window; stop after a failure. */
    private static void refit(final Activity activity) {
        try {
            final boolean teleshow = activity.getClass().getName().endsWith("TeleshowPlayerActivity");
            // A one-element array serves as a counter the anonymous listener can change, counting
            // down from 3.
            final int[] passes = {3};
            // The listener is never removed; once the passes are used up, it returns at once on
            // every layout.
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            if (passes[0] <= 0) return;
                            passes[0]--;
                            try {
                                if (teleshow) TeleBar.fix(activity);
                                else Pult.alignLive(activity);
                            } catch (Throwable ignored) {
                                // A failing fix ends all further passes.
                                passes[0] = 0;
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }
    }

    private void tick() {
        // Example with 500 ms ticks: positions 1000, 1500, 1500, 1500 first prime last, then set
        // moved and center the wheel, then bring same to 1 and 2, so the wheel shows about one
        // second into the stall.
        if (video.isPlaying()) {
            int position = video.getCurrentPosition();
            if (position != last) {
                // A backward jump, such as a seek, updates last and clears same but does not count
                // as progress.
                if (last >= 0 && position > last) {
                    // the position advanced: playback really runs
                    if (!moved) center(spin);
                    moved = true;
                }
                last = position;
                same = 0;
            } else {
                same++;
            }
            // show the wheel only after playback has run and the position has then stood still for two ticks
            if (moved && same >= 2) {
                if (!shown) {
                    shown = true;
                    spin.setVisibility(View.VISIBLE);
                }
            } else if (shown) {
                shown = false;
                spin.setVisibility(View.INVISIBLE);
            }
        } else {
            // A pause or stop forgets the position, so the next playing tick primes it again;
            // moved stays set.
            same = 0;
            last = -1;
            if (shown) {
                shown = false;
                spin.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void run() {
        try {
            if (activity.isFinishing()) return;
            // tick is skipped while Emu.active() is true, and on the RainTV screen for SDK 11
            // through 17, but the loop keeps re-posting.
            if (!Emu.active() && (Compat.sdk() < 11 || Compat.sdk() > 17
                    || !activity.getClass().getName().endsWith(".RainTVActivity"))) {
                tick();
            }
            // If tick throws, this post is skipped and polling stops for good; returning above for
            // a finishing activity ends it the same way.
            handler.postDelayed(this, 500);
        } catch (Throwable ignored) {
        }
    }
}
