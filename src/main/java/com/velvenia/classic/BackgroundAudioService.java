/*
 * Keeps a live audio stream playing in the background: each start request puts the service in the
 * foreground with a notification, starts playback if no player exists, and registers the service
 * with AudioGuard as its host. Playback uses either an OldAudioPlayer or a platform MediaPlayer,
 * chosen by RadioState.own(), and errors and stream ends funnel into scheduleRestart, which drops
 * the player and tries again four seconds later. The destroyed flag and the handler queue keep
 * restarts from running after onDestroy.
 */
package com.velvenia.classic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class BackgroundAudioService extends Service implements AudioGuard.Host {
    /**
     * Set true by a normal start request and false in onDestroy; volatile so other threads see the
     * latest value.
     */
    public static volatile boolean running;
    /**
     * Refers to the live service between onCreate and onDestroy and is null otherwise, in which
     * case ctl does nothing.
     */
    public static BackgroundAudioService sInst;

    private boolean destroyed;
    /**
     * Created while the service object is built, so its Runnables run on that thread's looper,
     * which for a service is the main thread.
     */
    private final Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private OldAudioPlayer old;
    private PowerManager.WakeLock wake;

    /**
     * Action 0 stops playback, 2 stops and starts again, and any other non-zero value only calls
     * startPlayback.
     */
    public static void ctl(int action) {
        BackgroundAudioService sInst = BackgroundAudioService.sInst;
        if (sInst != null) {
            if (action == 0) {
                sInst.releasePlayers();
            } else {
                if (action == 2) {
                    sInst.releasePlayers();
                }

                sInst.startPlayback();
            }
        }
    }

    /**
     * Builds the ongoing notification through reflection so one code path covers old and new
     * platform levels, then promotes the service with id 7, the id onDestroy later removes. Any
     * failure is swallowed, leaving the service running without a notification.
     */
    private void foreground() {
        try {
            Intent intent = new Intent(this, RainTVActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_IMMUTABLE is defined only from level 23, so earlier levels pass no flags.
            int flags = Compat.sdk() >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;

            PendingIntent activity = PendingIntent.getActivity(this, 0, intent, flags);
            int icon = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;

            String title = Tr.t("Телеканал Дождь");
            String text = Tr.t("Звук прямого эфира");

            Notification notification;

            if (Compat.sdk() >= 11) {
                Class<?> builderClass = Class.forName("android.app.Notification$Builder");
                Object builder;

                // From level 26 a notification needs a channel, so a low-importance one is created
                // and its id is given to the builder.
                if (Compat.sdk() >= 26) {
                    Class channelClass = Class.forName("android.app.NotificationChannel");
                    Object channel = channelClass
                            .getConstructor(String.class, CharSequence.class, int.class)
                            .newInstance("raintv_audio", Tr.t("Звук эфира"), new Integer(NotificationManager.IMPORTANCE_LOW));
                    Object manager = getSystemService(Context.NOTIFICATION_SERVICE);

                    manager.getClass().getMethod("createNotificationChannel", channelClass).invoke(manager, channel);
                    builder = builderClass.getConstructor(Context.class, String.class).newInstance(this, "raintv_audio");
                } else {
                    builder = builderClass.getConstructor(Context.class).newInstance(this);
                }

                builderClass.getMethod("setContentTitle", CharSequence.class).invoke(builder, title);
                builderClass.getMethod("setContentText", CharSequence.class).invoke(builder, text);
                builderClass.getMethod("setSmallIcon", int.class).invoke(builder, new Integer(icon));
                builderClass.getMethod("setContentIntent", PendingIntent.class).invoke(builder, activity);
                builderClass.getMethod("setOngoing", boolean.class).invoke(builder, Boolean.TRUE);

                notification = (Notification) builderClass.getMethod(Compat.sdk() >= 16 ? "build" : "getNotification").invoke(builder);
            } else {
                notification = new Notification(icon, title, System.currentTimeMillis());
                Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, this, title, text, activity);
            }

            try {
                Service.class.getMethod("startForeground", int.class, Notification.class).invoke(this, new Integer(7), notification);
            } catch (NoSuchMethodException ignored) {
                Service.class.getMethod("setForeground", boolean.class).invoke(this, Boolean.TRUE);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, notification);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Release errors are ignored, but both fields are cleared so the null checks elsewhere treat
     * the service as idle.
     */
    private void releasePlayers() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) { }

            mediaPlayer = null;
        }

        if (old != null) {
            old.stop();
            old = null;
        }
    }

    @Override 
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        sInst = this;
        NetFix.init(this);

        try {
            // A partial wake lock keeps the CPU running with the screen off; if creating or
            // acquiring it fails, wake stays null and onDestroy skips it.
            wake = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raintv:audio");
            wake.acquire();
        } catch (Throwable ignored) {
            wake = null;
        }
    }

    @Override 
    public void onDestroy() {
        // destroyed is set before releasing so any later restart Runnable or position call treats
        // the service as gone, and removeCallbacksAndMessages drops queued restarts.
        sInst = null;
        destroyed = true;
        running = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayers();

        try {
            if (wake != null && wake.isHeld()) {
                wake.release();
            }
        } catch (Throwable ignored) { }

        try {
            try {
                // stopForeground(true) also removes the notification; the fallback cancels id 7
                // itself.
                Service.class.getMethod("stopForeground", boolean.class).invoke(this, Boolean.TRUE);
            } catch (NoSuchMethodException ignored) {
                Service.class.getMethod("setForeground", boolean.class).invoke(this, Boolean.FALSE);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7);
            }
        } catch (Throwable ignored) { }

        super.onDestroy();
    }

    @Override 
    public void onStart(Intent intent, int startId) {
        // Older platforms deliver starts here; onStartCommand is overridden without calling super,
        // so forwarding does not loop back.
        onStartCommand(intent, 0, startId);
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;

        // A "keep" start only refreshes the foreground state. Any other start, including the null
        // intent the system sends when restarting a sticky service, sets running and starts
        // playback if idle.
        if (intent != null && intent.getBooleanExtra("keep", false)) {
            foreground();
            result = START_NOT_STICKY;
        } else {
            running = true;
            foreground();

            if (mediaPlayer == null && old == null) {
                startPlayback();
            }

            AudioGuard.start(this);
            result = START_STICKY;
        }

        return result;
    }

    @Override
    public long position() {
        long result;

        // Returns -2 once destroyed, the MediaPlayer position (0 if that throws), the
        // OldAudioPlayer position, or -1 when no player exists.
        if (destroyed) {
            result = -2;
        } else if (mediaPlayer != null) {
            result = 0;

            try {
                result = mediaPlayer.getCurrentPosition();
            } catch (Exception ignored) { }
        } else {
            OldAudioPlayer old = this.old;
            result = old != null ? old.getPositionMs() : -1;
        }

        return result;
    }

    @Override
    public void recover() {
        if (!RadioCtl.halted()) {
            scheduleRestart();
        }
    }

    /**
     * Releases at once and retries after 4000 ms; the Runnable rechecks that no player exists, so
     * when several errors queue several retries only the first starts a stream.
     */
    public void scheduleRestart() {
        if (!destroyed) {
            releasePlayers();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!destroyed && mediaPlayer == null && old == null) {
                        startPlayback();
                    }
                }
            }, 4000);
        }
    }

    public void startPlayback() {
        if (!RadioCtl.halted()) {
            if (RadioState.own()) {
                old = new OldAudioPlayer(this, "https://wl.velvenia.tv/transcode/ses_audio_only/playlist.m3u8", false, new OldAudioPlayer.Listener() {
                    public void onBuffering(boolean buffering) {
                        if (!buffering) {
                            RadioState.ok();
                        }
                    }

                    public void onEnd() { }

                    public void onError(String message) {
                        RadioState.errorText(message);
                        scheduleRestart();
                    }
                });

                old.start(0.0);
            } else {
                try {
                    MediaPlayer player = new MediaPlayer();
                    // The field is set before setup so that if setDataSource or prepareAsync
                    // throws, scheduleRestart can release this half-built player.
                    mediaPlayer = player;

                    String url = "https://wl.velvenia.tv/transcode/ses_audio_only/playlist.m3u8";
                    String source = StreamProxy.needed(url) ? StreamProxy.get().wrap(url) : url;

                    player.setDataSource(source);
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer player) {
                            // A prepare callback from a player that is no longer current is
                            // ignored.
                            if (player == mediaPlayer) {
                                player.start();
                                RadioState.ok();
                            }
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            RadioState.error(what, extra);
                            scheduleRestart();
                            // Returning true marks the error handled, so MediaPlayer does not also
                            // call the completion listener and queue a second restart.
                            return true;
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer player) {
                            scheduleRestart();
                        }
                    });
                    player.prepareAsync();
                } catch (Exception e) {
                    RadioState.fail(e);
                    scheduleRestart();
                }
            }
        }
    }
}
