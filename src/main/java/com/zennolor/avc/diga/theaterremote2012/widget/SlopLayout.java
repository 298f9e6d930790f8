/*
 * Turns phone tilt into slow-play speed commands while a finger is held on the screen. start
 * checks for an accelerometer, centres and disables the seek bar, and locks portrait. A touch down
 * registers the accelerometer listener. onSensorChanged maps the x-axis reading to a level shown
 * on the bar and label, and sends a command when the level changes. A touch up or cancel
 * unregisters the listener, recentres the bar and sends the special play command. end and
 * detaching from the window both unregister the listener and release the orientation lock.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.util.List;

// ----------------------------------------
// An interface for the slop screen.
// ----------------------------------------
public class SlopLayout extends RootLayout implements SensorEventListener {

	/**
	 * Range 0 to 30, with 15 as the centre; while disabled, no sensor session runs and
	 * onSensorChanged ignores readings.
	 */
	private SeekBar mSeekbar = null;
	/**
	 * Last level computed, so a command goes out only when it changes.
	 */
	private int mPreSpeed = 0;

	public SlopLayout(Context context) {
		super(context);
	}

	public SlopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlopLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);

		boolean enableSensor = false;
		SensorManager sm = (SensorManager)parent.getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) {
			List<Sensor> sensor = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null && sensor.size() > 0) {
				enableSensor = true;
			}
		}

		mSeekbar = (SeekBar) findViewById(R.id.slop_seekbar);
		if (mSeekbar != null ) {
			mSeekbar.setMax(30);
			mSeekbar.setProgress(15);
			mSeekbar.setEnabled(false);
			// Without an accelerometer the bar is hidden, which also makes onTouchEvent pass
			// touches on to the superclass.
			if (enableSensor == false) {
				mSeekbar.setVisibility(View.INVISIBLE);
			}
		}

		if (enableSensor == false) {
			TextView tv = (TextView) findViewById(R.id.slop_explain);
			if (tv != null) {
				tv.setText(R.string.slop_no_orientation);
			}
		}

		// Held for as long as this screen runs; ending sets it back to unspecified.
		mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void end() {
		ending();
		super.end();
	}

	/**
	 * Runs from both end and onDetachedFromWindow.
	 */
	private void ending() {
		if (mParent != null) {
			SensorManager sm = (SensorManager)mParent.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null) {
				sm.unregisterListener(this);
			}

			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		ending();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mSeekbar != null && mSeekbar.getVisibility() == View.VISIBLE) {
				// Resets the last level so the first non-zero level read is sent.
				mPreSpeed = 0;
				mSeekbar.setEnabled(true);
				SensorManager sm = (SensorManager)mParent.getSystemService(Context.SENSOR_SERVICE);
				if (sm != null) {
					List<Sensor> sensor = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
					if (sensor != null && sensor.size() > 0) {
						// Only the first accelerometer is used, at the UI delay rate.
						sm.registerListener(this, sensor.get(0), SensorManager.SENSOR_DELAY_UI);
					}
				}
				TextView tv = (TextView) findViewById(R.id.slop_explain);
				if (tv != null) {
					tv.setText(R.string.slop_start);
				}
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (mSeekbar != null && mSeekbar.getVisibility() == View.VISIBLE) {
				mSeekbar.setEnabled(false);
				// Back to the centre, which is level zero.
				mSeekbar.setProgress(15);
				SensorManager sm = (SensorManager)mParent.getSystemService(Context.SENSOR_SERVICE);
				if (sm != null) {
					sm.unregisterListener(this);
				}

				TextView tv = (TextView) findViewById(R.id.slop_explain);
				if (tv != null) {
					tv.setText(R.string.slop_explain);
				}
				// Sent on every release, whether or not a level command went out.
				Utility.specialPlayCommand(mParent);
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	// implements for SensorEventListener.
	// ----------------------------------------------------
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if (mSeekbar != null && mSeekbar.isEnabled() && values.length > 0) {
			float multiple = 1.5f;

			// Example: an x reading of 5 gives value 6, slopValue 9 and speedValue 2, backward
			// level 2 with the bar at 9. A reading of -5 gives value -9, slopValue 24 and
			// speedValue -3, forward level 3. A reading of 1 gives level 0.
			float value = (values[0] - 1) * multiple;
			int slopValue = (int)(15 - value);

			// Integer division groups slopValue in threes: 0 to 2 gives 5, 12 to 14 gives 1, 15 to
			// 17 gives 0, 27 to 29 gives -4, and 30 gives -5.
			int speedValue = 5 - slopValue / 3;
			Log.d("Theater Sensor", "Orientation sensor : " + speedValue);

			// The two end levels pin the bar to its ends; other levels show slopValue itself.
			if (speedValue == 5) {
				mSeekbar.setProgress(0);
			} else if (speedValue == -5) {
				mSeekbar.setProgress(30);
			} else {
				mSeekbar.setProgress(slopValue);
			}

			// negative speed is forward, positive is backward
			String text = null;
			int resId = 0;

			// Level 0 leaves text and resId unset, so the label keeps its old text and nothing is
			// sent.
			if (speedValue < 0) {
				text = getContext().getResources().getString(R.string.slop_fw_level) + (-speedValue);
				resId = getContext().getResources().getIdentifier("COMMAND_SLOP_FW_LEVEL" + (-speedValue), "string", getContext().getPackageName());
			} else if (speedValue > 0) {
				text = getContext().getResources().getString(R.string.slop_bw_level) + speedValue;
				resId = getContext().getResources().getIdentifier("COMMAND_SLOP_BW_LEVEL" + speedValue, "string", getContext().getPackageName());
			}

			TextView tv = (TextView) findViewById(R.id.slop_explain);
			if (text != null && tv != null) {
				tv.setText(text);
			}
			// mPreSpeed is still updated at level 0, so tilting back to an earlier level sends it
			// again.
			if (resId > 0 && mPreSpeed != speedValue) {
				Utility.sendCommand(mParent, resId, null);
			}
			mPreSpeed = speedValue;
		}
	}

}
