/*
 * Plays a live stream in a VideoView and lets the user switch to an audio-only mode, in which
 * video is stopped and BackgroundAudioService is started. onCreate wraps onCreate0, which sets up
 * helpers, preferences, layout and views, then either shows a network error dialog and waits for
 * connectivity, or wires the VideoView listeners, the media controller and the buttons and starts
 * playback. The stream URL comes from a quality index kept in the activity's preferences and
 * mapped to one of four static URL fields. onResume and onPause pair the wake lock and resume or
 * quiet playback according to onlyAudioMode and userPaused. restartPlayer either re-points an
 * existing VideoView or builds all of its wiring when onCreate0 took the offline path.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Implements SurfaceHolder.Callback only to log surface events; the callback is registered
 * wherever the VideoView is wired.
 */
public class RainTVActivity extends Activity implements SurfaceHolder.Callback {
	public static boolean DEBUG = false;
	public static boolean DEBUG_NO_NETWORK = false;
	public static String TAG = "RainTV";
	public static boolean USE_MOCK_VIDEO = false;

	public static boolean PREVIEW_BANNER_VISIBLE = false;
	public static boolean PREVIEW_BANNER_LISTENER_ENABLE = true;

	public static boolean SHOW_DEBUG_TOAST = false;
    public static boolean SHOW_NET_CONFIG = false;

	public static int PREVIEW_BANNER_MIN_TIME_SHOW = 6000;

    /**
     * Static and assigned in onCreate0 from getPreferences(0), so getQuality, saveQuality and
     * saveFullscreen need onCreate0 to have run first.
     */
    static SharedPreferences prefs;
    /**
     * Points at the most recently created instance; onDestroy clears it only when it still refers
     * to the instance being destroyed.
     */
    public static Activity activity;

	private MC mMediaController;

	private VideoView videoView;

	private SurfaceHolder mHolder;
	private String urlToGo = "http://google.com";

	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Set to true only where the VideoView and media controller are fully wired, in onCreate0's
	 * online path or in restartPlayer's rebuild branch.
	 */
	private boolean mSuccessfullyInitialized = false;

	/**
	 * Mirrors the visibility of layout_pult_controls, which starts hidden; btnPultOnClick flips
	 * both together.
	 */
	private boolean mPultControlsShown;
	
	/**
	 * True after setFullScreen; the next back press only leaves full screen, and the menu key does
	 * not toggle the controls panel while it is true.
	 */
	private boolean fullScreen = false;
	private boolean authenticated = false;
	
	/**
	 * Set by pause() and cleared by start() and restartPlayer; while true, onResume only refreshes
	 * the play/pause button instead of restarting.
	 */
	public boolean userPaused;
	/**
	 * Kept across recreation through onSaveInstanceState and onRestoreInstanceState, and also set
	 * in onCreate0 when BackgroundAudioService is already running.
	 */
	private boolean onlyAudioMode = false;
	private DialogFactory mDialogFactory;
	
	private View mBtnRadio;
	private boolean isPlayingNow = true;
	
	private ImageView mVideoBannerView;
	private ProgressBar mVideoLoadingProgressBar;
	
	private FullScreenSwitcher fullScreenSwitcher;

	/**
	 * Each quality has an M3U8 and an RTSP URL; the plain field is the one in use, and setStreams
	 * points every plain field at its M3U8 URL.
	 */
	static String STREAM_AUDIO_M3U8 = "https://wl.velvenia.tv/transcode/ses_audio_only/playlist.m3u8";
	static String STREAM_AUDIO_RTSP = "rtsp://velvenia-video.ngenix.net/secure/_definst_/mp4:VelveNia_audio.stream";
	static String STREAM_AUDIO = STREAM_AUDIO_M3U8;

    static String STREAM_LOW_M3U8 = "https://wl.velvenia.tv/transcode/ses_360p/playlist.m3u8";
	static String STREAM_LOW_RTSP = "rtsp://velvenia-video.ngenix.net/secure/_definst_/mp4:VelveNia_340k.stream";
	static String STREAM_LOW = STREAM_LOW_M3U8;

    static String STREAM_MIDDLE_M3U8 = "https://wl.velvenia.tv/transcode/ses_480p/playlist.m3u8";
    static String STREAM_MIDDLE_RTSP = "rtsp://velvenia-video.ngenix.net/secure/_definst_/mp4:VelveNia_640k.stream";
	static String STREAM_MIDDLE = STREAM_MIDDLE_M3U8;

    static String STREAM_HIGH_M3U8 = "https://wl.velvenia.tv/transcode/ses_720p/playlist.m3u8";
    static String STREAM_HIGH_RTSP = "rtsp://velvenia-video.ngenix.net/secure/_definst_/mp4:VelveNia_1m.stream";
	static String STREAM_HIGH = STREAM_HIGH_M3U8;

    /**
     * The very-high quality has only an M3U8 URL.
     */
    static String STREAM_VERYHIGH_M3U8 = "https://wl.velvenia.tv/transcode/ses_1080p/playlist.m3u8";
    static String STREAM_VERYHIGH = STREAM_VERYHIGH_M3U8;

    /**
     * Toggles the controls panel; several click handlers call it first, so the panel closes when
     * the user acts from the open panel.
     */
    private void btnPultOnClick() {
    	LinearLayout pultControls = (LinearLayout) findViewById(R.id.layout_pult_controls);
    	if (mPultControlsShown) {
    		mPultControlsShown = false;
    		pultControls.setVisibility(View.GONE);
    	} else {
    		mPultControlsShown = true;
    		pultControls.setVisibility(View.VISIBLE);
    	}
	}
    
    /**
     * Maps the stored quality index to a URL: 0 low, 1 middle, 2 high, 3 very high. Any other
     * stored value falls back to STREAM_LOW, so after saveQuality(2) this returns STREAM_HIGH, and
     * after saveQuality(7) it returns STREAM_LOW.
     */
    private String getCurrentVideoPath() {
		int quality = getQuality();
		String url = null;
		switch(quality) {
			case 0: {
				url = STREAM_LOW;
				break;
			}
			case 1: {
				url = STREAM_MIDDLE;
				break;
			}
			case 2: {
				url = STREAM_HIGH;
				break;
			}
			case 3: {
				url = STREAM_VERYHIGH;
				break;
			}
			default: {
				url = STREAM_LOW;
				break;
			}	
		}
		return url;
	}
    
    private void hideLoadingIndicator() {
    	Log.d(TAG, "hideLoadingIndicator()");
    	// Posted with runOnUiThread so the view change happens on the UI thread whatever thread
    	// calls it.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mVideoLoadingProgressBar != null) {
			    	mVideoLoadingProgressBar.setVisibility(View.INVISIBLE);
			    }
			}
		});
    }
    
    /**
     * Posts the change to the UI thread; if the banner view is not looked up yet, the call only
     * logs an error.
     */
    private void hidePreviewBanner() {
    	if (DEBUG) Log.d(TAG, "hidePreviewBanner()");
    	runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {	    		
	    		if (mVideoBannerView != null) {
	    			mVideoBannerView.setVisibility(View.GONE);
				} else {
					Log.e(TAG, "mVideoBannerView is null");
				}
    		}
    	});		
	}
    
    /**
     * Reverses showViewForAudioOnlyMode and, unlike it, calls mMediaController without a null
     * check, so it needs the controller to be wired.
     */
    private void hideViewForAudioOnlyMode() {
    	findViewById(R.id.radioModeLayout).setVisibility(View.GONE);
    	mMediaController.setVisibleVideoQualityButton(true);
    	RadioCtl.leave();
    }

	/**
	 * Stops the helper player, the VideoView and the loading indicator; any exception is caught
	 * and dropped, so callers such as switchRadioMode and onResume carry on with their next steps.
	 */
	private void quietVideo() {
		try {
			Emu.stop();
			if (videoView != null)  {
				videoView.stopPlayback();
			}
			hideLoadingIndicator();
			if (mVideoLoadingProgressBar != null) {
		    	mVideoLoadingProgressBar.setVisibility(View.INVISIBLE);
		    }
    	} catch (Exception e) {
    			
    	}
	}
   	    
	/**
	 * Stops the helper player before resetting all in-use URLs to their M3U8 variants; onCreate0
	 * calls this on every creation.
	 */
	static public void setStreams() {
		Emu.stop();
		STREAM_AUDIO = STREAM_AUDIO_M3U8;

	    STREAM_LOW = STREAM_LOW_M3U8;
	    STREAM_MIDDLE = STREAM_MIDDLE_M3U8;
	    STREAM_HIGH = STREAM_HIGH_M3U8;
        STREAM_VERYHIGH = STREAM_VERYHIGH_M3U8;
	}
	   
    
    /**
     * Does not post to the UI thread, so it must be called from it, as onCreate0 and onResume do.
     */
    private void showLoadingIndicator() {
		Log.d(TAG, "showLoadingIndicator()");
		if (mVideoLoadingProgressBar != null) {
			mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
		}
	}
    
    private void showPreviewBanner() {
    	if (DEBUG) Log.d(TAG, "showPreviewBanner()");
    	runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {	    		
	    		if (mVideoBannerView != null) {
	    			mVideoBannerView.setVisibility(View.VISIBLE);
				} else {
					Log.e(TAG, "mVideoBannerView is null");
				}
    		}
    	});		
	}
    
   /**
    * Enters the audio-only look: radio layout shown, preview banner hidden, quality button hidden
    * when the controller exists, and the radio bar shown.
    */
   private void showViewForAudioOnlyMode() {
    	Log.d(TAG, "showViewForAudioOnlyMode()");
    	findViewById(R.id.radioModeLayout).setVisibility(View.VISIBLE);
    	hidePreviewBanner();
    	if (mMediaController != null) {
			mMediaController.setVisibleVideoQualityButton(false);
		}
    	RadioCtl.showBar(this);
    }
   
   /**
    * Toggles between video and audio-only playback; the controls panel is flipped first on every
    * call.
    */
   private void switchRadioMode() {
    	Log.i(TAG, "switchRadioMode:" + onlyAudioMode);
   	btnPultOnClick();
    	
    	if (onlyAudioMode) {
    		// When Compat.videoBlocked is true, the mode stays audio-only and only the panel
    		// toggle happens.
    		if (!Compat.videoBlocked(this)) {
				// The flag is cleared before restartPlayer because restartPlayer returns at once
				// while onlyAudioMode is true.
				onlyAudioMode = false;
				restartPlayer(false);
				start();
				hideViewForAudioOnlyMode();
		    	stopService(new Intent(this, BackgroundAudioService.class));
    	 	}
    	} else {
    		// The service is started before quietVideo stops the video, so audio playback is
    		// requested before the video stream is dropped.
    		onlyAudioMode = true;
    	    showViewForAudioOnlyMode();
    		startService(new Intent(this, BackgroundAudioService.class));
    		quietVideo();
    	}
    }
   
    /**
     * Static flag set on the first onStart and cleared in onDestroy of the instance held in
     * activity.
     */
    private static boolean isFlurrySessionStarted = false;

    /**
     * Creates the switcher if needed; this does not write the fullscreen preference, which only
     * saveFullscreen does.
     */
    public void btnFullScreenOnClick(View v) {
    	btnPultOnClick();
    	if (fullScreenSwitcher != null) {
    		fullScreenSwitcher.setFullScreen();
    	} else {
    		fullScreenSwitcher = new FullScreenSwitcher(this);
    		fullScreenSwitcher.setFullScreen();
    	}
        fullScreen = true;
    }
	
	/**
	 * Public lookup with the same quality-to-URL mapping as getCurrentVideoPath, including the
	 * STREAM_LOW fallback for unknown indexes.
	 */
	public String getCurrentQualityVideo() {
		int quality = getQuality();
		String url = null;
		switch(quality) {
			case 0: {
				url = STREAM_LOW;
				break;
			}
			case 1: {
				url = STREAM_MIDDLE;
				break;
			}
			case 2: {
				url = STREAM_HIGH;
				break;
			}
            case 3: {
                url = STREAM_VERYHIGH;
                break;
            }
			default: {
				url = STREAM_LOW;
				break;
			}	
		}
		return url;
	}

    /**
     * Returns 0 when no quality was saved, which maps to the low stream.
     */
    public int getQuality() {
        return prefs.getInt("quality", 0);
    }

	/**
	 * Builds text such as "v<versionName>,\n Android:<release>", adding ",\n net:<type>/<state>"
	 * when SHOW_NET_CONFIG is true and an active network exists. If the package lookup fails, the
	 * version part is empty and the text starts with the comma.
	 */
	public String getVersionDebugInfo() {
		String pkg = getPackageName();
		String result = "";
		PackageManager manager = getPackageManager();
		try {
		    PackageInfo info = manager.getPackageInfo(pkg, 0);
		    result = "v"+info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        String androidVersion = result+",\n Android:"+Build.VERSION.RELEASE;
        try {
            if (SHOW_NET_CONFIG) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                    if (netInfo != null) {
                        androidVersion += ",\n net:" + netInfo.getTypeName() + "/" + netInfo.getState();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return androidVersion;
	}

    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager
          cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
	public boolean isPlaying() {
		return isPlayingNow;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Back presses are handled in priority order: leave full screen, then confirm exit in
     * audio-only mode, then the general exit prompt.
     */
    @Override
    public void onBackPressed() {
    	Log.i("RainTV", "onBackPressed");
    	// fullScreen is only set true after fullScreenSwitcher is created, so the switcher exists
    	// here.
    	if (fullScreen) {
    		fullScreen = false;
    		fullScreenSwitcher.setNormalScreen();
			return;
    	}
    	if (onlyAudioMode) {
    		// The first listener clears audio mode, stops the audio service and finishes; the
    		// second only moves the task to the background, so the audio service keeps running.
    		Ask.show(RainTVActivity.this, getString(R.string.confirmExitInAudioMode), null, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int button) {
    				onlyAudioMode = false;
    				stopService(new Intent(RainTVActivity.this, BackgroundAudioService.class));
    				finish();
    			}
    		}, new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				moveTaskToBack(true);
    			}
    		});
    		return;
    	}
    	Ask.exitApp(this);
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedState) {
		// Any Throwable from onCreate0 is handed to Ram.recreate with the same saved state;
		// super.onCreate is called inside onCreate0.
		try {
			onCreate0(savedState);
		} catch (Throwable t) {
    		Ram.recreate(this, savedState);
    	}
	}

	/**
	 * Runs the helper setup calls before super.onCreate, then loads preferences and the layout
	 * before any view lookup.
	 */
	public void onCreate0(Bundle savedState) {
		Settle.begin(this);
		NetFix.init(this);
		TlsKeep.expectStream();
		CrashLog.install(this);
    	if (DEBUG) Log.i(TAG, "onCreate:"+this+"/"+onlyAudioMode);
		super.onCreate(savedState);
		// Must come before anything calls getQuality or reads the fullscreen preference.
		prefs = getPreferences(0);
		setContentView(R.layout.raintv);
		Safe.apply(this, true);
		Sched.start(this);
		Pult.alignLive(this);
		Stall.attach(this);
	    activity = this;
	    // Resets every in-use stream URL to M3U8 on each creation.
	    setStreams();
	    
	    mVideoBannerView = (ImageView) findViewById(R.id.video_banner);
		mVideoLoadingProgressBar = (ProgressBar) findViewById(R.id.video_loading_progressbar);
	    // Created before the offline check so that showDialog(2) can build the network error
	    // dialog on that path.
	    mDialogFactory = new DialogFactory(this);
	    // Both stay visible until the VideoView's prepared listener hides them.
	    showLoadingIndicator();
		showPreviewBanner();
		boolean online = isOnline();
		if (DEBUG) Log.i(TAG, "online:"+online);
		// The offline path returns before wakeLock, videoView and mMediaController are set, and
		// mSuccessfullyInitialized stays false. onResume and onPause check these, and restartPlayer's
		// null-videoView branch rebuilds the wiring later.
		if (!online) {
			showDialog(2);
			NetWatch.restartWhenOnline(this); // Auto recover if network will come up.
			return;
		}
		
		PowerManager pwm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// Acquired in onResume and released in onPause, each only when mSuccessfullyInitialized is
    	// true, so the calls stay paired.
    	wakeLock = pwm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TVActivity");

	    mVideoBannerView = (ImageView) findViewById(R.id.video_banner);
		mVideoBannerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		try {
			new AsyncInitializationTask().execute();
		} catch (Exception e) {
			Log.e(TAG, "NETWORK ERROR", e);
			showDialog(2);
			finish();
			return;
		}
		// The same listener wiring is repeated in restartPlayer for instances that started
		// offline.
		videoView = (VideoView)findViewById(R.id.videoView);
	    // Retry.auto runs only while online; returning true marks the error handled, so VideoView
	    // does not show its own error dialog.
	    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
				if (isOnline()) {
					Retry.auto(RainTVActivity.this, what, extra);
				}
                return true;
            }
        });
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				hideLoadingIndicator();
		        hidePreviewBanner();
			}
		});
		
		mHolder = videoView.getHolder();
		mHolder.addCallback(this);
		// The push-buffers surface type is only needed on old Android versions; later ones ignore
		// it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mMediaController = (MC) findViewById(R.id.mediacontroller);
		mMediaController.registerOnTouchListener(videoView);
		mSuccessfullyInitialized = true;
		videoView.setKeepScreenOn(true);
        
        Compat.bindClicks(this);


        // With the audio service already running, video is not started here; onResume then shows
        // the audio views, quiets video and leaves the service alone.
        if (BackgroundAudioService.running) {
        	onlyAudioMode = true;
        } else {
        	// The URL is chosen from the saved quality and passed through StreamProxy.maybe before
        	// the helper sets it on the VideoView.
        	Emu.setPath(videoView, StreamProxy.maybe(getCurrentVideoPath()), this);
        	videoView.start();
    		videoView.requestFocus();
        }
		
		Button btnPult = (Button) findViewById(R.id.btn_pult);
		mPultControlsShown = false;
		btnPult.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnPultOnClick();
			}
		});
		
		mBtnRadio = findViewById(R.id.btn_radio);
		mBtnRadio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The icon is swapped to match the mode being entered before switching; failures
				// in the swap or the switch are caught and dropped.
				if (!onlyAudioMode) {
					try {
						((ImageButton) mBtnRadio).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.radio_pressed));
					} catch (Throwable t) {
					}
				} else {
					try {
						((ImageButton) mBtnRadio).setImageResource(R.drawable.btn_radio);
					} catch (Throwable t) {
					}
				}
			    
				try {
					switchRadioMode();
				} catch (Throwable t) {
				}
			}
		});
		
		// Restores full screen from the "fullscreen" preference written by saveFullscreen.
		fullScreenSwitcher = new FullScreenSwitcher(this);
		if (prefs.getBoolean("fullscreen", false)) {
			fullScreenSwitcher.setFullScreen();
			fullScreen = true;
		}
    }

	/**
     * Creates and returns an appropriate dialog based on the given
     * dialog ID.
     */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	switch (id) {
			case 2: {
				dialog = mDialogFactory.createNetworkErrorDialog();
				break;
			}
    		case 3: {
    			dialog = mDialogFactory.createScheduleDialog();
    			break;        			
    		}
    	}
		return dialog;
    }

    @Override
	protected void onDestroy() {
        if (activity != null && activity != this) {
            super.onDestroy(); // No resources to cleanup.
            return;
        }
    	Emu.stop();
	    isFlurrySessionStarted = false;
	    activity = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	boolean handled = false;
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (Compat.sdk() < 5)) {
    		onBackPressed();
    		handled = true;
    	} else {
    		handled = super.onKeyDown(keyCode, msg);
    	}
    	return handled;
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!fullScreen) {
				btnPultOnClick();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
    
    @Override
    public void onPause() {
    	CrashLog.state(this, false);
    	Emu.stop();
    	try {
    		if (mSuccessfullyInitialized && wakeLock!=null) {
    			wakeLock.release();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	super.onPause();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    	onlyAudioMode = savedInstanceState.getBoolean("onlyAudioMode");
    	Log.i(TAG, "onRestoreInstanceState:"+onlyAudioMode);
    	
    	View b = findViewById(R.id.btn_radio);
    	if (b != null) {
    		b.setSelected(onlyAudioMode);
    	}
    	
    	if (onlyAudioMode) {
    		showViewForAudioOnlyMode();
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	CrashLog.state(this, true);
    	Log.i(TAG, "onResume");
    	if (mSuccessfullyInitialized) {
    		if (wakeLock != null) {
    			Log.i("RainTV", "WAKE LOCK ACQUIRE");
				wakeLock.acquire();
			}
    		showPreviewBanner();
    		showLoadingIndicator();
    	}
    	
		if (SHOW_DEBUG_TOAST) {
			Toast.makeText(this, getVersionDebugInfo(), Toast.LENGTH_LONG).show();
		}
		Log.d(TAG, "onResume: onlyAudioMode = " + onlyAudioMode);
		
		View b = findViewById(R.id.btn_radio);
		if (b != null) {
    		b.setSelected(onlyAudioMode);
    		b.setPressed(onlyAudioMode);
    	}
    	if (onlyAudioMode) {
    		showViewForAudioOnlyMode();
    	}
    	if (!onlyAudioMode) {
    		if (!userPaused) {
    			// restartPlayer is skipped when Emu.firstResume() returns true.
    			if (!Emu.firstResume()) {
    				restartPlayer(false);
    			}
    		} else if (mMediaController != null) {
    			mMediaController.updatePausePlay();
    		}
    	} else {
    		// In audio-only mode video is stopped and the service is started only if it is not
    		// already running.
    		quietVideo();
    		if (!BackgroundAudioService.running) {
    			startService(new Intent(this, BackgroundAudioService.class));
    		}
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("onlyAudioMode", onlyAudioMode);
        Log.i(TAG, "onSaveInstanceState:" + onlyAudioMode);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		if (!isFlurrySessionStarted) {
			isFlurrySessionStarted = true;
		}
    	Log.i("RainTV", "onStart");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Log.i("RainTV", "onStop");
    }
    
    /**
     * Setting userPaused keeps onResume from restarting playback after the activity returns.
     */
    public void pause() {
    	Emu.pause(videoView);
    	isPlayingNow = false;
    	userPaused = true;
    }
    
    /**
     * Shows dialog 3, the schedule dialog built by mDialogFactory.
     */
    public void programOnClick(View v) {
    	btnPultOnClick();
    	showDialog(3);
    }

    /**
     * Does nothing when offline or in audio-only mode. With a wired VideoView it reloads the
     * controller's refresh URL, or STREAM_LOW with quality reset to 0 when lowQuality is true;
     * without one it builds all the wiring first. Any exception shows a warning and prints the
     * stack trace.
     */
    public void restartPlayer(boolean lowQuality) {
    	if (!isOnline() || onlyAudioMode) {
    		return;
    	}
        try {
        	if (videoView != null) {
        		String path = mMediaController.getRefreshUrl();
        		if (lowQuality) {
        			path = STREAM_LOW; 
        			mMediaController.setQuality(0, false);
        		}
    			Emu.setPath(videoView, StreamProxy.maybe(path), this);
    			// Playback is started and the flags reset only when the view is not already
    			// playing; otherwise only the path changes.
    			if (!videoView.isPlaying()){
    				videoView.start();
    				isPlayingNow = true;
    				userPaused = false;
    				if (mMediaController != null) {
    					mMediaController.updatePausePlay();
    				}
    				videoView.requestFocus();
    			}
        	} else {
        		// Reached when onCreate0 returned early offline, so this wires the view exactly as
        		// the online path does and sets mSuccessfullyInitialized.
        		videoView = (VideoView) findViewById(R.id.videoView);
        	    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
        				if (isOnline()) {
        					Retry.auto(RainTVActivity.this, what, extra);
        				}
                        return true;
                    }
                });
        		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        			public void onPrepared(MediaPlayer mp) {
        				hideLoadingIndicator();
        		        hidePreviewBanner();
        			}
        		});
        		
        		mHolder = videoView.getHolder();
        		mHolder.addCallback(this);
        		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        		mMediaController = (MC) findViewById(R.id.mediacontroller);
        		mMediaController.registerOnTouchListener(videoView);
        		mSuccessfullyInitialized = true;
        		videoView.setKeepScreenOn(true);
        		// Here the path comes from the saved quality rather than the controller, and
        		// lowQuality also shows a toast.
        		String path = getCurrentVideoPath();
        		if (lowQuality) {
        			path = STREAM_LOW;
        			Toast.makeText(this, Tr.t("Недостаточная скорость интернет-подключения. Качество видео автоматически изменено."), Toast.LENGTH_LONG).show();
        		}
        		Emu.setPath(videoView, StreamProxy.maybe(path), this);
            	videoView.start();
        		videoView.requestFocus();
        	}
        } catch(Exception e) {
            Warn.make(this, Tr.t("Что-то пошло не так, попробуйте перезапустить приложение"), 1).show();
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously; onCreate0 reads this key on the next creation.
     */
    public void saveFullscreen(boolean fullscreen) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fullscreen", fullscreen);
        editor.commit();
    }

    /**
     * Read back by getQuality, which drives the URL choice in getCurrentVideoPath.
     */
    public void saveQuality(int quality) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("quality", quality);
        editor.commit();
    }
	
	/**
	 * Clears userPaused so the next onResume restarts playback again.
	 */
	public void start() {
		Emu.start(videoView, this);
		isPlayingNow = true;
		userPaused = false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (DEBUG) {
			Log.i(TAG, "SURFACES CHANGED:"+holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "SURFACES CREATED:"+holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (DEBUG) {
			Log.i(TAG, "SURFACES DESTROYED");
		}
	}
	
	/**
	 * Stops both video and the audio service before opening TeleshowActivity; onlyAudioMode keeps
	 * its value, so onResume on return follows it.
	 */
	public void teleshowOnClick(View v) {
		btnPultOnClick();		
        quietVideo();
        stopService(new Intent(this, BackgroundAudioService.class));
        startActivity(new Intent(this, TeleshowActivity.class));
	}	

	/**
	 * Loads the TV schedules and the current program name; a failure is logged and the returned
	 * info keeps its initial name.
	 */
	class AsyncInitializationTask extends Async<Void, Void, InitializeInfo> {
		
		@Override
		protected InitializeInfo doInBackground(Void... params) {
			InitializeInfo initializeInfo = new InitializeInfo();
			try {
				Log.d(TAG, "Async INIT");
				WebUtil webUtil = WebUtil.getInstance();
				Log.d("RainTV", "PREVIEW_BANNER_VISIBLE:"+PREVIEW_BANNER_VISIBLE);
				if (PREVIEW_BANNER_VISIBLE) {
			        
				}
				webUtil.loadTVSchedules();
				initializeInfo.currentProgrammName = webUtil.loadCurrentProgrammName();
			} catch (Exception e) {
				Log.e(TAG, "OAuth error", e);
			}
			return initializeInfo;
		}
		
		@Override
		protected void onPostExecute(InitializeInfo result) {
			super.onPostExecute(result);
			if (result != null) {
	   			if (result.currentProgrammName != null) {
		   			TextView v = (TextView) findViewById(R.id.tv_info_line);
		   			v.setText(result.currentProgrammName);
	   			}
			}
			Log.d(TAG, "AsyncInitializationTask. onPostExecute()");
		}
	}
	/**
	 * Carries the task's result; only currentProgrammName is filled by the task.
	 */
	private static class InitializeInfo {
		String likeCountValue = "";
		String twitterCountValue = "";
		String currentProgrammName = "";
	}
}
