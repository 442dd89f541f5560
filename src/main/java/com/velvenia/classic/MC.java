/*
 * Floating media-controller panel for the player activity. It inflates the controller layout into
 * itself and hides it at once. Touches on the movie view, and events on the panel, show it, and
 * show() posts a delayed FADE_OUT message that hides it again. The play button pauses or resumes
 * either RadioCtl (when it is active for the activity) or the activity's own player. Quality
 * choices are stored through the activity, picked out by colour, and mapped to a stream URL that
 * getRefreshUrl() hands out when the player restarts.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MC extends LinearLayout {

    private LinearLayout mMCLayout;

    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    /**
     * True from show() until hide(). Both only start a fade when this flag flips, so repeated
     * calls don't restart the animation.
     */
    private boolean mShowing;

    private ImageButton mPlayBtn;
    
    private RainTVActivity mActivity;
    private LinearLayout mQualityViewLayout;

    private TextView mQualityLowView;
    private TextView mQualityMediumView;
    private TextView mQualityHighView;
    private TextView mQualityVeryHighView;

    private Typeface mFontNormal;
    private Typeface mFontSelected;

    /**
     * Index into URL. Values 0 to 3 are low, middle, high and very high. setQuality() stores even
     * out-of-range values.
     */
    private int mQuality = 0;
    
    /**
     * Order must match the quality indices used by mQualityListener and setQuality().
     */
    private String[] URL = {
            RainTVActivity.STREAM_LOW,
            RainTVActivity.STREAM_MIDDLE,
            RainTVActivity.STREAM_HIGH,
            RainTVActivity.STREAM_VERYHIGH
    };
    
    private ImageButton mRefreshBtn;
    /**
     * This initializer runs after URL's, because fields initialize in declaration order.
     */
    private String mRefreshUrl = URL[0];
    private ImageButton mQualityBtn;
    
    /**
     * When false, mTouchListener ignores touches on the movie view.
     */
    private boolean isVisibilityEnabled = true; 

    public MC(Context context)
    {
        super(context);
        init(context);
    }
    public MC(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private OnClickListener mQualityListener = new OnClickListener() {
        public void onClick(View v) {
            // Each branch saves the choice before setQuality() so the stored quality is current if
            // the stream restarts. Unknown views return without changing anything.
            int newQuality = 0;

            if (v == mQualityLowView) {
                newQuality = 0;
                mActivity.saveQuality(newQuality);
            } else if (v == mQualityMediumView) {
                newQuality = 1;
                mActivity.saveQuality(newQuality);
            } else if (v == mQualityHighView) {
                newQuality = 2;
                mActivity.saveQuality(newQuality);
            } else if (v == mQualityVeryHighView) {
                newQuality = 3;
                mActivity.saveQuality(newQuality);
            } else {
                Log.d(RainTVActivity.TAG, "Unknown handler:"+v);
                return;
            }
            setQuality(newQuality, true);
        }
    };
    
    /**
     * 0 : low
     * 1 : middle
     * 2 : high
     * 3 : very high
     * @param newQuality the quality index
     * @param updateVideoStreamNow restart the stream if the quality changed
     * @return whether the quality changed
     */
    public boolean setQuality(int newQuality, boolean updateVideoStreamNow) {
        Log.d(RainTVActivity.TAG, "Change video quality. OLD:"+mQuality+", NEW:"+newQuality);
        // Compare before assigning. For example, going from 0 to 2 gives true, and picking 2 again
        // gives false, so no restart.
        boolean isChanged = false;
        if (mQuality != newQuality) {
            isChanged = true;
        }
        
        mQuality = newQuality;
        // An out-of-range quality leaves the previous URL in place.
        if (mQuality >= 0 && mQuality < URL.length) {
            mRefreshUrl = URL[mQuality];
        }
        
        // Very high is reset to white up front, so only case 3 has to set it. The other three
        // colours are written in every case.
        mQualityVeryHighView.setTextColor(Color.WHITE);
        switch (mQuality) {
        case 0:
            mQualityLowView.setTextColor(Color.parseColor("#fa658e"));
            mQualityMediumView.setTextColor(Color.WHITE);
            mQualityHighView.setTextColor(Color.WHITE);
            break;
        case 1:
            mQualityLowView.setTextColor(Color.WHITE);
            mQualityMediumView.setTextColor(Color.parseColor("#fa658e"));
            mQualityHighView.setTextColor(Color.WHITE);
            break;
        case 2:
            mQualityLowView.setTextColor(Color.WHITE);
            mQualityMediumView.setTextColor(Color.WHITE);
            mQualityHighView.setTextColor(Color.parseColor("#fa658e"));
            break;
        case 3:
            mQualityLowView.setTextColor(Color.WHITE);
            mQualityMediumView.setTextColor(Color.WHITE);
            mQualityHighView.setTextColor(Color.WHITE);
            mQualityVeryHighView.setTextColor(Color.parseColor("#fa658e"));
            break;
        }

        // A restart needs both the caller's request and a real change. init() passes false so
        // building the view never restarts playback.
        if (updateVideoStreamNow) {
            if (isChanged) {
                updateVideoStream();
            }
        }
        
        return isChanged;
    }
    
    private void updateVideoStream() {
        Log.d(RainTVActivity.TAG, "Video quality changed:"+mQuality);

        // Guards against a bad index stored by setQuality(). In that case it logs and does not
        // restart.
        if (mQuality < 0 || mQuality >= URL.length) {
            Log.e(RainTVActivity.TAG, "Unsupported quality:"+mQuality);
            return;
        }
        String url = URL[mQuality];
        Log.d(RainTVActivity.TAG, "Video URL:"+url);
        mRefreshUrl = url;
        mActivity.restartPlayer(false);
    }
    
    public void setVisibleVideoQualityButton(boolean isVisible) {
        // Always re-enables touch toggling and shows the controller, whatever the argument.
        isVisibilityEnabled = true;
        setVisibility(VISIBLE);
        
        View qualityBtn = findViewById(R.id.btn_video_quality);
        if (qualityBtn != null) {
            if (isVisible) {
                qualityBtn.setVisibility(View.VISIBLE);
                if (mQualityViewLayout != null) {
                    // The quality layout follows the button's selected state when the button is
                    // shown.
                    boolean isQualityViewLayoutShowing = qualityBtn.isSelected();
                    mQualityViewLayout.setVisibility(isQualityViewLayoutShowing ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                qualityBtn.setVisibility(View.INVISIBLE);
                if (mQualityViewLayout != null) {
                    mQualityViewLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    private OnTouchListener mTouchListener = new OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only ACTION_DOWN toggles, so one tap gives one show or hide.
            if (event.getAction() == MotionEvent.ACTION_DOWN && isVisibilityEnabled)
            {
                if (mShowing)
                {
                    hide();
                }
                else
                {
                    show(10000);
                }
            }
            // Returning false leaves the event for the movie view's own handling.
            return false;
        }
    };
    
    private OnClickListener mPlayListener = new OnClickListener() {
        public void onClick(View v)
        {
            // Showing after the toggle refreshes the play icon and restarts the 10-second hide
            // timer.
            doPauseResume();
            show(10000);
        }
    };
    
    public void hide() {
        if (mShowing)
        {
            mShowing = false;
            // The fade and the final INVISIBLE are done by McFix.
            McFix.hide(mMCLayout, mFadeOutAnimation);
        }
    }
    
    public void show()
    {
        show(10000);
    }
    /**
     * With a non-zero timeout, any earlier FADE_OUT is removed first, so only the newest timer
     * fires. A timeout of 0 schedules nothing and leaves an earlier pending FADE_OUT in place.
     */
    public void show(int timeout)
    {
        if (!mShowing)
        {
            if (mPlayBtn != null) {
                mPlayBtn.requestFocus();
            }
            mShowing = true;

            McFix.show(mMCLayout, mFadeInAnimation);
        }

        updatePausePlay();

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0)
        {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }
    
    private void doPauseResume()
    {
        // When radio playback is active, it takes over play/pause from the activity's player.
        if (RadioCtl.active(mActivity))
        {
            RadioCtl.toggle();
            updatePausePlay();
        }
        else
        {
            try
            {
                if (isPlaying())
                {
                    Log.d(RainTVActivity.TAG, "doPauseResume. pause()");
                    mActivity.pause();
                }
                else
                {
                    Log.d(RainTVActivity.TAG, "doPauseResume. start()");
                    mActivity.start();
                }
                updatePausePlay();
            }
            catch (IllegalStateException ex)
            {
                // An IllegalStateException from pause() or start() is logged, and the button state
                // is left as it was.
                Log.e(RainTVActivity.TAG, "Do nothing", ex);
            }
        }
    }

    public void updatePausePlay()
    {
        if (isPlaying())
        {
            mPlayBtn.setSelected(true);
        }
        else
        {
            mPlayBtn.setSelected(false);
        }
    }
    
    private boolean isPlaying()
    {
        if (RadioCtl.active(mActivity))
        {
            return !RadioCtl.halted();
        }
        // With no activity, playback counts as stopped.
        return (mActivity != null ? mActivity.isPlaying() : false);
    }
    
    
    private static final int FADE_OUT = 1;
    /**
     * Receives the delayed message posted by show(). FADE_OUT only hides the controller.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case FADE_OUT:
                hide();
                break;
            }
        }
    };
    
    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent and added below. findViewById() on this view
        // only finds the buttons after addView().
        mMCLayout = (LinearLayout)inflater.inflate(R.layout.mediacontroller, null);
        mMCLayout.setFocusable(true);
        mMCLayout.setFocusableInTouchMode(true);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(mMCLayout, layoutParams);

        mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_out);

        // The controller starts hidden, so mShowing's initial false matches what is on screen.
        McFix.hide(mMCLayout, mFadeOutAnimation);
        
        mPlayBtn = (ImageButton)findViewById(R.id.btn_control);
        mPlayBtn.setOnClickListener(mPlayListener);

        mQualityViewLayout = QualityPopup.dummyLayout(getContext());
        mFontNormal = Typeface.DEFAULT;
        mFontSelected = Typeface.DEFAULT_BOLD;

        // The context must be a RainTVActivity, or this cast throws.
        mActivity = (RainTVActivity)context;
        // The quality views come from QualityPopup.dummyText() and not from the inflated layout.
        // They must exist before setQuality() below colours them.
        mQualityLowView = QualityPopup.dummyText(getContext());
        mQualityMediumView = QualityPopup.dummyText(getContext());
        mQualityHighView = QualityPopup.dummyText(getContext());
        mQualityVeryHighView = QualityPopup.dummyText(getContext());
        
        mQualityLowView.setOnClickListener(mQualityListener);
        mQualityMediumView.setOnClickListener(mQualityListener);
        mQualityHighView.setOnClickListener(mQualityListener);
        mQualityVeryHighView.setOnClickListener(mQualityListener);

        int quality = mActivity.getQuality();
        // Applies the saved quality without restarting the stream. mQuality starts at 0, so a
        // saved 0 reports no change but still sets the colours and URL.
        setQuality(quality, false);
        
        mQualityBtn = (ImageButton)findViewById(R.id.btn_video_quality);
        mQualityBtn.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                QualityPopup.showLive(MC.this, v);
            }
        });

        mRefreshBtn = (ImageButton) findViewById(R.id.btn_refresh);
        mRefreshBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
            	Log.d(RainTVActivity.TAG, "REFRESH");
                restartPlayer();
            }
        });
    }
    
    public void restartPlayer() {
        // Radio playback is refreshed in place. Otherwise the activity restarts its player.
        if (RadioCtl.active(mActivity)) {
            RadioCtl.refresh();
            updatePausePlay();
        } else {
            mActivity.restartPlayer(false);
        }
    }

    /**
     * Any touch, trackball or key event on the controller shows it again.
     */
    @Override
        public boolean onTouchEvent(MotionEvent ev)
    {
        // Returns true so the panel consumes touches rather than passing them to the views behind
        // it.
        show(10000);
        return true;
    }
    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        show(10000);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // After showing, the key still goes to the default handling.
        show(10000);
        return super.onKeyDown(keyCode, event);
    }
    
    public void registerOnTouchListener(View movieView) {
        // Lets a tap on the video toggle the controller through mTouchListener.
        movieView.setOnTouchListener(mTouchListener);
    }
    
    public String getRefreshUrl() {
        // A null or empty URL falls back to the activity's current-quality stream.
        return (mRefreshUrl == null) ?
                mActivity.getCurrentQualityVideo() : (mRefreshUrl.equals("") ? mActivity.getCurrentQualityVideo() : mRefreshUrl);
    }
}
