/*
 * Turns microphone input into an animated vacuum-tube picture. start creates an AudioMicrophone
 * that reports levels to intervalInputInMic. Each average level is scaled, clamped to 0–90 and cut
 * into a frame index, and only a changed index is posted to the main thread. There
 * processingOnMainThread builds the drawable name from the index and shows that image. end, or
 * turning to portrait, stops and drops the microphone.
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

public class Retro70Layout extends RetroLayout implements IAudioMicrophone {
	private static final int ON_MAIN_ID = 52;
	
	private AudioMicrophone mMic = null;
	private float mMicRange = 0.0f;
	private ImageView mVacumtube = null;
	/**
	 * Last frame index posted; -1 differs from every index 0–15, so the first callback always
	 * posts.
	 */
	private int mPreBitmap = -1;
	
	public Retro70Layout(Context context) {
		super(context);
	}
	
	public Retro70Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Retro70Layout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void start(RootActivity parent) {
		super.start(parent);
		
		// With this factor, an average of about 29490 or more reaches the 90 clamp.
		mMicRange = 0.003051851f;
		
		mMic = new AudioMicrophone();
		mMic.start(parent, 50, this);
		
		mVacumtube = (ImageView)findViewById(R.id.retro_image_window_sinkukan);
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
		float value = average * mMicRange;
		if (value > 90.0f) {
			value = 90.0f;
		}
		else if (value < 0.0f) {
			value = 0.0f;
		}
		
		// The cast binds before the division, so 47.8 becomes 47, then 47 / 6 = 7; the clamp keeps
		// indexes in 0–15.
		Integer index = (int)value / 6;
		if (mPreBitmap != index) {
			NotifyThread.handlingOnMainThread(this, index, ON_MAIN_ID, 0, false);
			mPreBitmap = index;
		}
	}
	
	@Override
	public void processingOnMainThread(Object arg, int what) {
		if (what == ON_MAIN_ID) {
			Integer index = (Integer)arg;
			// The index is padded to two digits, so index 7 gives a name ending in 00007.
			String resName = String.format("y70s_03_window_vacuumtube_off_000%02d", index);
			int res = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
			// getIdentifier gives 0 when no drawable has that name, and the current image then
			// stays.
			if (res > 0) {
				mVacumtube.setImageResource(res);
			}
		}
		else {
			super.processingOnMainThread(arg, what);
		}
	}
	
}
