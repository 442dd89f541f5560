/*
 * A full-screen player that takes a master stream URL and a title from the intent, loads its
 * quality variants on a background thread, and plays the one picked for the saved quality level.
 * Playback goes either natively through the VideoView (wrapped by StreamProxy when needed) or
 * through an OldAudioPlayer from Emu.teleshow, and the p* helpers send each call to whichever is
 * live; a non-null old means the second path. A 500 ms tick on the main Handler copies position
 * into the seek bar and time labels, and a tap shows or hides the controls, which auto-hide after
 * 4 s. Pausing the activity saves the position in resumeAt and the paused state in holdPause and
 * stops playback, and resuming restarts the stream from there.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

public class TeleshowPlayerActivity extends Activity {
    private final Handler ui = new Handler();
    private VideoView video;
    private ProgressBar spinner;
    private ImageButton qualityBtn;
    private SeekBar seek;
    private TextView cur;
    private TextView total;
    private Ui.Icon playBtn;
    private TextView info;
    private FrameLayout controls;

    private String master;
    private String title;
    private java.util.List<TeleshowApi.Variant> variants = new java.util.ArrayList<TeleshowApi.Variant>();
    /**
     * Replaced in onCreate0 by the saved "quality" preference (default 0), unless reading it
     * throws.
     */
    private int level = 3;
    private OldAudioPlayer old;
    /**
     * When set, the next playback to start is left paused and the flag is cleared; onPause sets it
     * if playback was paused.
     */
    public boolean holdPause;
    /**
     * The old backend's pause state is kept here, because pPlaying reads this flag instead of
     * asking the player.
     */
    private boolean oldPaused;
    /**
     * Set by native onPrepared or when the old backend stops buffering; seeking, the tick and
     * toggle all depend on it.
     */
    private boolean prepared;
    /**
     * Set in onDestroy; posted and listener callbacks check it so they do nothing after the screen
     * is gone.
     */
    private boolean dead;
    private boolean dragging;
    /**
     * Becomes true only once the variant list has arrived, so onResume does not start playback
     * before that.
     */
    private boolean started;
    /**
     * Position in milliseconds where the next playUrl starts; reset to 0 at the end of playback.
     */
    private int resumeAt;

    private void buildUi() {
        final float btnDp = TeleSkin.btnDp(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        video = new StretchVideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));

        // Seeks to the saved position first, then either starts or stays paused if holdPause was
        // set by onPause or another caller.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                spinner.setVisibility(View.GONE);
                if (resumeAt > 0) video.seekTo(resumeAt);
                if (holdPause) { holdPause = false; playBtn.setKind(1); }
                else video.start();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playBtn.setKind(1);
                // Clearing resumeAt means a later restart begins from the start of the stream.
                resumeAt = 0;
                Fade.set(controls, View.VISIBLE);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the completion listener is not called.
            public boolean onError(MediaPlayer mp, int what, int extra) { TeleErr.error(TeleshowPlayerActivity.this, what, extra); return true; }
        });

        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        info = Ui.text(this, "", 14, Color.WHITE, false);
        info.setGravity(Gravity.CENTER);
        info.setVisibility(View.GONE);
        info.setPadding(Sdk.dp(this, 24), 0, Sdk.dp(this, 24), 0);
        root.addView(info, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        controls = new FrameLayout(this);
        // top bar: back + title
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xCC000000, 0x00000000}));
        Ui.Icon back = new Ui.Icon(this, 0);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back, new LinearLayout.LayoutParams(Sdk.dp(this, btnDp), Sdk.dp(this, btnDp)));
        TextView titleTv = Ui.text(this, title == null ? "" : title, 16, Color.WHITE, true);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        top.addView(titleTv, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(top, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // bottom bar
        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(Sdk.dp(this, 4), Sdk.dp(this, 6), Sdk.dp(this, 4), Sdk.dp(this, 6));
        bottom.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x00000000, 0xDD000000}));
        playBtn = new Ui.Icon(this, 1);
        playBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggle(); } });
        bottom.addView(playBtn, new LinearLayout.LayoutParams(Sdk.dp(this, btnDp), Sdk.dp(this, btnDp)));
        cur = Ui.text(this, "0:00", 12, Color.WHITE, false);
        bottom.addView(cur);
        seek = Ui.seekBar(this);
        // Progress is in thousandths of the duration: with a 90000 ms stream, progress 500 means
        // 45000 ms.
        seek.setMax(1000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) {
                    int d = pDur();
                    // The long cast matters because d * p passes the int range once d exceeds
                    // about 2147483 ms at progress 1000.
                    cur.setText(TeleFmt.cur((int)((long)d * p / 1000L)));
                }
            }
            // While dragging, the tick stops overwriting the bar and the pending hide is
            // cancelled.
            public void onStartTrackingTouch(SeekBar s) { dragging = true; ui.removeCallbacks(hide); }
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                int d = pDur();
                // A drag that ends before the stream is prepared or while the duration is unknown
                // is dropped, not queued.
                if (prepared && d > 0) pSeek((int)((long)d * s.getProgress() / 1000L));
                scheduleHide();
            }
        });
        bottom.addView(seek, new LinearLayout.LayoutParams(0, Sdk.dp(this, 32), 1));
        total = Ui.text(this, "0:00", 12, Color.WHITE, false);
        bottom.addView(total);
        qualityBtn = new ImageButton(this);
        qualityBtn.setBackgroundResource(R.drawable.btn_video_quality);
        qualityBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showQuality(); } });
        bottom.addView(qualityBtn, new LinearLayout.LayoutParams(Sdk.dp(this, btnDp), Sdk.dp(this, btnDp)));
        controls.addView(bottom, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        root.addView(controls, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // Only ACTION_UP toggles, and returning true consumes the gesture so the UP event
                // arrives at all.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (Fade.shown(controls)) Fade.set(controls, View.INVISIBLE);
                    else { Fade.set(controls, View.VISIBLE); scheduleHide(); }
                }
                return true;
            }
        });

        setContentView(TeleSkin.wrap(this, root));
        Proc.opened();
        Stall.attach(this);
        scheduleHide();
    }

    /** best variant for the current level, or the master if the list is empty */
    private String currentUrl() {
        // The saved level is used only when video is playable and audio mode is off; otherwise
        // level 0 is asked for. If pick returns null, the master URL is played as is.
        TeleshowApi.Variant v = variants.isEmpty() ? null
            : TeleshowApi.pick(variants, Compat.videoPlayable() && !TeleAudio.on() ? level : 0);
        return v != null ? v.url : master;
    }

    private void loadVariants() {
        spinner.setVisibility(View.VISIBLE);
        // The variant fetch runs off the main thread; its result is applied on the main thread
        // through ui.post.
        new Thread(new Runnable() { public void run() {
            final java.util.List<TeleshowApi.Variant> list = Var.variants(master);
            ui.post(new Runnable() { public void run() {
                if (dead) return;
                variants = list;
                // The quality button is hidden when there are no variants or video cannot be
                // played.
                qualityBtn.setVisibility(list.isEmpty() || !Compat.videoPlayable() ? View.GONE : View.VISIBLE);
                started = true;
                playUrl(currentUrl(), resumeAt);
            }});
        }}).start();
    }

    /**
     * These helpers route each call to the old backend while old is non-null, else to the
     * VideoView; durations and positions are cast to int milliseconds.
     */
    private int pDur() { return old != null ? (int) old.getDurationMs() : video.getDuration(); }
    private int pPos() { return old != null ? (int) old.getPositionMs() : video.getCurrentPosition(); }
    private boolean pPlaying() { return old != null ? !oldPaused : video.isPlaying(); }
    private void pStart() { if (old != null) { oldPaused = false; old.resume(); } else video.start(); }
    private void pPause() { if (old != null) { oldPaused = true; old.pause(); } else video.pause(); }
    private void pSeek(int ms) { if (old != null) old.seekTo(ms); else video.seekTo(ms); }

    private void playOld(final String url, final int startMs) {
        oldPaused = false;
        // The listener sets prepared when buffering ends, since this path has no onPrepared
        // callback.
        old = Emu.teleshow(this, video, url, level, new OldAudioPlayer.Listener() {
            public void onBuffering(boolean buffering) {
                if (dead) return;
                if (buffering) spinner.setVisibility(View.VISIBLE);
                else { spinner.setVisibility(View.GONE); prepared = true; }
            }
            public void onEnd() { if (!dead) { playBtn.setKind(1); resumeAt = 0; prepared = false; } }
            public void onError(String msg) {
                if (dead) return;
                spinner.setVisibility(View.GONE);
                TeleErr.fail(TeleshowPlayerActivity.this, Tr.t("Не удалось воспроизвести звук: ") + msg);
            }
        });
        // The start position is passed in seconds: 45000 ms becomes 45.0.
        old.start(startMs / 1000.0);
        // A pending holdPause is applied right after start, through pPause so oldPaused is set
        // too.
        if (holdPause) { holdPause = false; pPause(); playBtn.setKind(1); }
    }

    private void playUrl(String url, int startMs) {
        // A null URL, with no variant and no master extra, leaves everything untouched.
        if (url == null || dead) return;
        resumeAt = startMs;
        prepared = false;
        info.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        // The previous playback is stopped first and old is cleared, so the p* helpers point at
        // the VideoView until playOld sets old again.
        stopAll();
        try {
            // Native playback needs both video support and audio mode off; in every other case the
            // old backend plays the stream.
            if (Compat.videoSupported() && !TeleAudio.on()) {
                String play = StreamProxy.needed(url) ? StreamProxy.get().wrap(url) : url;
                Emu.teleNative(video, Uri.parse(play));
            } else {
                playOld(url, startMs);
            }
        } catch (Throwable t) {
            // Any failure while starting is shown as text in the centre of the screen.
            info.setText(Tr.t("Ошибка: ") + t);
            info.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing the pending hide first restarts the 4 s timer on each call instead of queueing
     * several hides.
     */
    private void scheduleHide() { ui.removeCallbacks(hide); ui.postDelayed(hide, 4000); }

    private final Runnable hide = new Runnable() {
        // The controls stay up while the user drags the seek bar.
        public void run() { if (!dragging) Fade.set(controls, View.INVISIBLE); }
    };

    private void showQuality() {
        scheduleHide();
        // Each variant's level indexes this array, so variant levels must be below
        // LEVEL_NAMES.length.
        boolean[] avail = new boolean[TeleshowApi.LEVEL_NAMES.length];
        for (TeleshowApi.Variant v : variants) avail[v.level] = true;
        TeleshowApi.Variant now = TeleshowApi.pick(variants, level);
        // The popup marks the level that pick actually resolves to, which may differ from the
        // requested level.
        int current = now != null ? now.level : level;
        QualityPopup.show(this, qualityBtn, TeleshowApi.LEVEL_NAMES, avail, current, new QualityPopup.Listener() {
            public void onPick(int chosen) {
                level = chosen;
                try {
                    // Stored under the same name and key that onCreate0 reads, so the choice
                    // survives to the next opening.
                    android.content.SharedPreferences sp = getSharedPreferences("teleshow", MODE_PRIVATE);
                    android.content.SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("quality", chosen); ed.commit();
                } catch (Throwable ignored) {}
                // keep playing at the same position at the new quality
                int startMs = prepared ? pPos() : resumeAt;
                playUrl(currentUrl(), startMs);
            }
        });
    }

    private void toggle() {
        holdPause = false;
        // nothing loaded: start the stream again
        if (!prepared) { playUrl(currentUrl(), resumeAt); return; }
        // Kind 1 is set in paused and ended states, kind 2 while playing.
        if (pPlaying()) { pPause(); playBtn.setKind(1); }
        else { pStart(); playBtn.setKind(2); }
        scheduleHide();
    }

    private void stopAll() {
        try { video.stopPlayback(); } catch (Throwable ignored) {}
        if (old != null) { old.stop(); old = null; }
    }

    /** Falls back to Ram.recreate if setting up the screen throws. */
    @Override public void onCreate(Bundle s) {
        // Any Throwable while building the screen hands control to Ram.recreate with the same
        // bundle.
        try { onCreate0(s); } catch (Throwable t) { Ram.recreate(this, s); }
    }

    public void onCreate0(Bundle s) {
        super.onCreate(s);
        Settle.begin(this);
        CrashLog.install(this);
        NetFix.init(this);
        TeleAudio.off();
        // The window feature must be requested before setContentView, which runs later in buildUi.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        master = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        try {
            android.content.SharedPreferences sp = getSharedPreferences("teleshow", MODE_PRIVATE);
            level = sp.getInt("quality", 0);
        } catch (Throwable ignored) {}

        // buildUi must come before loadVariants, which uses the spinner and quality button it
        // creates.
        buildUi();
        TeleAudio.chrome(this);
        loadVariants();
        ui.post(tick);
    }

    /** the progress tick; swallowed so one bad poll cannot end the screen */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (dead) return;
            try {
                if (prepared && !dragging) {
                    int d = pDur();
                    int p = pPos();
                    if (d > 0) {
                        // For example, p = 30000 and d = 120000 give progress 250.
                        seek.setProgress((int)((long) p * 1000 / d));
                        total.setText(TeleFmt.total(d));
                    }
                    cur.setText(TeleFmt.cur(p));
                    playBtn.setKind(pPlaying() ? 2 : 1);
                }
            } catch (Throwable ignored) {}   // one bad tick must not end the loop
            // The tick reposts itself every 500 ms; once dead is set it returns before reposting,
            // ending the loop.
            ui.postDelayed(this, 500);
        }
    };

    @Override public void onBackPressed() { if (!TeleSkin.back(this)) finish(); }

    @Override protected void onPause() {
        CrashLog.state(this, false);
        // When TeleAudio.keep allows it, playback keeps running and nothing is saved or stopped.
        if (TeleAudio.keep(this)) { super.onPause(); return; }
        try {
            // Saving the position and paused state lets onResume restart at the same point, still
            // paused.
            if (prepared) { resumeAt = pPos(); holdPause = !pPlaying(); }
            stopAll();
        } catch (Throwable ignored) {}
        prepared = false;
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        CrashLog.state(this, true);
        TeleAudio.unhold(this);
        // After a normal pause old is null because stopAll cleared it, so the stream is restarted
        // here; if playback was kept running, old is still set and nothing restarts.
        if (old == null && started && !dead) playUrl(currentUrl(), resumeAt);
    }

    @Override protected void onDestroy() {
        dead = true;
        stopAll();
        TeleAudio.unhold(this);
        Proc.closed();
        QualityPopup.dismiss();
        // Clears the pending tick and hide runnables so neither runs after destruction.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
        // When the activity is finishing and audio mode is off, the whole process is ended.
        if (isFinishing() && !TeleAudio.on()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Shows the controls and restarts the current stream at the current position. */
    public void reload() {
        Fade.set(controls, View.VISIBLE);
        // The position is taken live when prepared, else from resumeAt, as in the quality change.
        playUrl(currentUrl(), prepared ? pPos() : resumeAt);
    }

    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back is handled here as well as in onBackPressed, and is consumed either way.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) { if (!TeleSkin.back(this)) finish(); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
