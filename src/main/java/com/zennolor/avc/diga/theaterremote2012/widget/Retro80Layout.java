/*
 * Drives two meter needles from microphone input. start creates an AudioMicrophone reporting to
 * intervalInputInMic and widens the needle limits. Each report scales the peak and the average by
 * the same factor and posts both to the main thread. There the inherited setNeedleAngle moves the
 * left needle by the peak and the right one by the average. end, or turning to portrait, stops and
 * drops the microphone.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.AudioMicrophone;
import com.zennolor.avc.diga.theaterremote2012.util.IAudioMicrophone;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;

public class Retro80Layout extends RetroLayout implements IAudioMicrophone {
	private static final int ON_MAIN_ID = 56;
	private static final int IMAGE_COUNT = 16;
	
	private AudioMicrophone mMic = null;
	private float mMicRange = 0.0f;
	private ImageView mLeftNeedle = null;
	private ImageView mRightNeedle = null;
	
	private int mNeedleRange = 0;
	
	/**
	 * Carries one report's scaled values to the main thread; a new instance per report keeps a
	 * later report from overwriting one not yet drawn.
	 */
	private class MicInnerInfo {
		public float max;
		public float average;
	}
	
	public Retro80Layout(Context context) {
		super(context);
	}
	
	public Retro80Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Retro80Layout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void start(RootActivity parent) {
		super.start(parent);
		
		mMicRange = 0.003051851f;
		
		mMic = new AudioMicrophone();
		mMic.start(parent, 50, this);
		
		mLeftNeedle = (ImageView)findViewById(R.id.retro_needle_left);
		mRightNeedle = (ImageView)findViewById(R.id.retro_needle_right);
		// Limits widened by 2 on each side, giving -39 and 40.
		mNeedleMaxAngle = 38 + 2;
		mNeedleMinAngle = -37 - 2;
	}
	
	@Override
	public void end() {
		super.end();

		if (mMic != null) {
			mMic.stop(true);
			mMic = null;
		}
	}

	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mMic != null) {
				mMic.stop(false);
				mMic = null;
			}
		}
	}

	@Override
	public void intervalInputInMic(float average, int max) {
		MicInnerInfo info = new MicInnerInfo();
		info.average = average * mMicRange;
		info.max = max * mMicRange;
		// Every report is posted, with no check for an unchanged value.
		NotifyThread.handlingOnMainThread(this, info, ON_MAIN_ID, 0, false);
	}

	public void processingOnMainThread(Object arg, int what) {
		if (what == ON_MAIN_ID) {
			MicInnerInfo info = (MicInnerInfo)arg;
			setNeedleAngle(mLeftNeedle, info.max);
			setNeedleAngle(mRightNeedle, info.average);
		}
		else {
			super.processingOnMainThread(arg, what);
		}
	}
}
