/*
 * Routes playback either to the platform VideoView or to a single app-side player held in sPlayer.
 * setPath(), start() and pause() use the VideoView when Compat.videoSupported() is true; otherwise
 * live() reuses or replaces sPlayer, and stop() releases it. fallback() and firstResume() are
 * one-shot switches tied to the static state here. teleshow() builds a separate player that the
 * caller owns.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import java.net.URLDecoder;

final class Emu {

    /**
     * Indexed by level in teleshow(); an out-of-range level falls back to 360.
     */
    private static final int[] HEIGHTS = { 180, 360, 480, 720, 1080 };

    /**
     * Set once by fallback() and never cleared here, so fallback() reports true at most once per
     * process.
     */
    static boolean broken;

    private static OldAudioPlayer sPlayer;
    private static long sPlayAt;
    private static boolean sResumed;

    private Emu() {
    }

    static boolean active() {
        return sPlayer != null;
    }

    static boolean fallback() {
        // Returns true only on the first call made while native video is supported, recording the
        // "nativehls" flag through CrashLog.
        if (broken || !Compat.videoSupported()) return false;
        broken = true;
        CrashLog.flag(CrashLog.ctx(), "nativehls");
        return true;
    }

    static boolean firstResume() {
        // True only on the first call overall, and only if it comes within 10 seconds of the last
        // setPath().
        if (sResumed) return false;
        sResumed = true;
        return System.currentTimeMillis() - sPlayAt < 10000L;
    }

    private static void live(final Activity a, VideoView v, String url) {
        final View prog = view(a, "video_loading_progressbar");
        final View banner = view(a, "video_banner");
        OldAudioPlayer.Listener l = new OldAudioPlayer.Listener() {
            public void onBuffering(boolean on) {
                if (prog != null) prog.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                if (!on && banner != null) banner.setVisibility(View.GONE);
            }

            public void onEnd() {
            }

            public void onError(String msg) {
                try {
                    Warn.error(a, msg);
                } catch (Throwable ignored) {
                }
            }
        };
        // An existing VidPlayer is reused when reload() accepts the new URL; otherwise the old
        // player is stopped and a new one is started at 360p from position 0.
        if (sPlayer instanceof VidPlayer
                && ((VidPlayer) sPlayer).reload(v.getHolder(), url, 360, l)) {
            return;
        }
        stop();
        VidPlayer vp = new VidPlayer(a, v.getHolder(), url, false, 360, l);
        vp.host(v);
        sPlayer = vp;
        sPlayer.start(0.0);
    }

    // Rejects quality labels like "(1080p)" that exceed what the player can decode.
    static boolean ok(String desc) {
        try {
            int c = desc.lastIndexOf("p)");
            int o = desc.lastIndexOf('(');
            if (o >= 0 && c > o) {
                int h = Integer.parseInt(desc.substring(o + 1, c));
                return h <= VidPlayer.maxHeight();
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    static void pause(VideoView v) {
        if (sPlayer != null) {
            sPlayer.pause();
            return;
        }
        v.pause();
    }

    static void setPath(VideoView v, String url, final Activity a) {
        sPlayAt = System.currentTimeMillis();
        CrashLog.crumb("play sdk=" + Compat.sdk() + " native=" + Compat.videoSupported() + " " + url);
        // Without native video support the local proxy wrapper is stripped before the URL goes to
        // the app player.
        if (Compat.videoSupported()) {
            v.setVideoPath(url);
            return;
        }
        live(a, v, unwrap(url));
    }

    static void start(VideoView v, RainTVActivity a) {
        if (Compat.videoSupported()) {
            v.start();
        } else if (sPlayer != null) {
            sPlayer.resume();
        } else {
            // No player exists yet, so the activity rebuilds one instead.
            a.restartPlayer(false);
        }
    }

    static void stop() {
        OldAudioPlayer p = sPlayer;
        // The field is cleared before stop() so active() reads false even if stop() throws.
        sPlayer = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    static void teleNative(VideoView v, Uri u) {
        CrashLog.crumbSafe("play teleshow native=true sdk=" + Compat.sdk() + " " + u);
        v.setVideoURI(u);
    }

    static OldAudioPlayer teleshow(Context c, VideoView v, String url, int level, OldAudioPlayer.Listener l) {
        // Example: level 3 selects 720; -1 or 5 select 360.
        int h = level >= 0 && level < HEIGHTS.length ? HEIGHTS[level] : 360;
        CrashLog.crumbSafe("play teleshow native=false sdk=" + Compat.sdk() + " " + h + "p");
        // The returned player is not stored in sPlayer, so stop() and active() do not see it.
        VidPlayer vp = new VidPlayer(c, v.getHolder(), url, true, h, l);
        vp.onlySound(TeleAudio.on());
        vp.host(v);
        return vp;
    }

    // Extracts the original URL from a local proxy URL of the form http://127.0.0.1:port/...u=<encoded>.
    private static String unwrap(String url) {
        try {
            String proxy = "http://127.0.0.1:";
            if (url != null && url.startsWith(proxy)) {
                int at = url.indexOf("u=");
                if (at > 0) {
                    try {
                        return URLDecoder.decode(url.substring(at + 2), "UTF-8");
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return url;
    }

    private static View view(Activity a, String name) {
        try {
            // Resolves the view id by name at run time; a missing id or any error yields null,
            // which callers check.
            int id = Res.id(a, name, "id");
            return id != 0 ? a.findViewById(id) : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
