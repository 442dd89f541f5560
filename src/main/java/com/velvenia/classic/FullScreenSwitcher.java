package com.velvenia.classic;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Switches the player between full screen and normal mode.
 */

public class FullScreenSwitcher 
	
{
	// main content frame
	private View mMain; 
	
	private Drawable mMainBackground; 
	
	// video frame wrapper
	private View mVideoView; 
	
	// orig. padding
	private int padV[]  = new int[4]; 
	/**
	 * Both arrays hold padding in the order left, top, right, bottom.
	 */
	private int padM[] = new int[4]; 
	
	// orig background video
	private Drawable mVideoBackground; 
	
	// panel (horizontal,buttons)
	private View mPult; 
	
	// top panel (channel name and etc)
	private View mTopPanel; 
	
	private RainTVActivity raintvActivity;
	
	/**
	 * Backgrounds and paddings are captured once here, and setNormalScreen restores exactly these.
	 * Construct it while the layout is still in normal mode.
	 */
	public FullScreenSwitcher(RainTVActivity a)
	{
		// save link
		mMain = a.findViewById(R.id.rainTvLayout);
		
		mMainBackground = mMain.getBackground();
		
		padM = padding(mMain);
		
		// saved link
		mVideoView = a.findViewById(R.id.videoViewWrapper);
		
		padV = padding(mVideoView);
		
		mVideoBackground = mVideoView.getBackground();
		
		mPult = a.findViewById(R.id.layout_pult);
		
		mTopPanel = a.findViewById(R.id.topPanel);
		
		raintvActivity = a;
	}
	
	private int[] padding(View v)
	{
		int result[] = new int[4];
		result[0] = v.getPaddingLeft();
		result[1] = v.getPaddingTop();
		result[2] = v.getPaddingRight();
		result[3] = v.getPaddingBottom();
		return result;
	}
	
	public void setFullScreen()
	{
		// FsFix works on the parent of mVideoView, not on the view itself.
		FsFix.apply(mVideoView, true);
		// hide top panel
		mTopPanel.setVisibility(View.GONE);
		
		// reset padding
		mMain.setPadding(0, 0, 0, 0);

		// change background
		mMain.setBackgroundColor(0xFF000000);
		
		//reset padding also for video view
		mVideoView.setPadding(0, 0, 0, 0);
		// change background
		mVideoView.setBackgroundColor(0x0);
		
		// hide panel
		mPult.setVisibility(View.GONE);
		
		// to preference
		raintvActivity.saveFullscreen(true);
		Immersive.apply(mVideoView, true);
		// Runs after all visibility, padding and background changes, so the forced redraw sees the
		// final state.
		FsRefresh.run(mVideoView);
	}
	
	public void setNormalScreen()
	{
		FsFix.apply(mVideoView, false);
		// show up panel
		mTopPanel.setVisibility(View.VISIBLE);
		
		// show main
		mMain.setVisibility(View.VISIBLE);

		// restore background
		mMain.setBackgroundDrawable(mMainBackground);
		
		// reset padding 
		mMain.setPadding(padM[0], padM[1], padM[2], padM[3]);
		
		// restore original background
		mVideoView.setBackgroundDrawable(mVideoBackground);
		
		//restore padding also for video view
		mVideoView.setPadding(padV[0], padV[1], padV[2], padV[3]);
		// restore panel
		mPult.setVisibility(View.VISIBLE);

		raintvActivity.saveFullscreen(false);
		Immersive.apply(mVideoView, false);
		FsRefresh.run(mVideoView);
	}

}
