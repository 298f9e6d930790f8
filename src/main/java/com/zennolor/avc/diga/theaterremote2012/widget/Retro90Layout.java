/*
 * Shows the battery level on a needle, and briefly shows a symbol for the chosen source when a
 * knob turns. start hides the symbol, sets the needle limits and registers a BatteryReceiver on
 * the parent activity for battery broadcasts; end unregisters it. onChangeAngle picks a symbol
 * from the media knob, or from the external-input knob while the media knob is at index 5. It
 * shows that symbol and posts a delayed ON_MAIN_ID message, and processingOnMainThread hides the
 * symbol when that message arrives.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;

public class Retro90Layout extends RetroLayout {
	private static final int ON_MAIN_ID = 52;

	/**
	 * Handler holding the pending hide message, kept so a newer knob move can cancel it; null once
	 * it has run.
	 */
	private Handler mSymbleHandler = null;
	private BatteryReceiver mBattery = null;
	
	public Retro90Layout(Context context) {
		super(context);
	}
	
	public Retro90Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Retro90Layout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void start(RootActivity parent) {
		super.start(parent);
		
		ImageView symbol = (ImageView)findViewById(R.id.retro_mediasymbol_window);
		if (symbol != null) {
			symbol.setVisibility(View.INVISIBLE);
		}
		// Needle span 20 - (-33) = 53, used as the divisor in BatteryReceiver.
		mNeedleMinAngle = -33;
		mNeedleMaxAngle = 20;
		
		mBattery = new BatteryReceiver((ImageView)findViewById(R.id.retro_needle));
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		parent.registerReceiver(mBattery, filter);
	}
	
	@Override
	public void end() {
		if ((mBattery != null) && (mParent != null)) {
			mParent.unregisterReceiver(mBattery);
			mBattery = null;
		}
		
		super.end();
	}
	
	@Override
	public void onChangeAngle(KnobView sender, double angle) {
		// Knob moves after end are ignored.
		if (!mIsEnd) {
			super.onChangeAngle(sender, angle);
			
			int id = sender.getId();
			// Read on every call, because the external-input knob may change the symbol only when
			// the media knob sits at index 5.
			int mediaIndex = ((KnobView)findViewById(R.id.retro_media_gesture)).getIndexOfAngle();
			
			ImageView iv = (ImageView)findViewById(R.id.retro_mediasymbol_window);
			if (id == R.id.retro_media_gesture) {
				KnobView kv = (KnobView)findViewById(id);
				int index = kv.getIndexOfAngle();
				if (index == 0) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_disk);
				}
				else if (index == 1) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_sd);
				}
				else if (index == 2) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_usb);
				}
				else if (index == 3) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_ipod);
				}
				else if (index == 4) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_fm);
				}
				else {
					// An index outside 0–4 leaves the symbol as it is and starts no timer.
					iv = null;
				}
			}
			else if ((id == R.id.retro_extin_gesture) && (mediaIndex == 5)) {
				KnobView kv = (KnobView)findViewById(id);
				int index = kv.getIndexOfAngle();
				if (index == 0) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_arc);
				}
				else if (index == 1) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_din);
				}
				else if (index == 2) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_aux);
				}
				else if (index == 3) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_hdmiin1);
				}
				else if (index == 4) {
					iv.setImageResource(R.drawable.y90s_03_window_meter_hdmiin2);
				}
				else {
					iv = null;
				}
			}
			else {
				iv = null;
			}
			
			if (iv != null) {
				iv.setVisibility(View.VISIBLE);
				
				// Restart the timer that hides the symbol again
				if ((mSymbleHandler != null) && (mSymbleHandler.hasMessages(ON_MAIN_ID))) {
					mSymbleHandler.removeMessages(ON_MAIN_ID);
					mSymbleHandler = null;
				}
				// Each qualifying move posts a new hide with delay 3000, so the symbol stays up
				// that long after the last change.
				mSymbleHandler = NotifyThread.handlingOnMainThread(this, null, ON_MAIN_ID, 3000, false);
			}
		}
	}
	
	@Override
	public void processingOnMainThread(Object arg, int what) {
		if (what == ON_MAIN_ID) {
			// Cleared because the message it held has now been handled.
			mSymbleHandler = null;
			ImageView iv = (ImageView)findViewById(R.id.retro_mediasymbol_window);
			if (iv != null) {
				iv.setVisibility(View.INVISIBLE);
			}
		}
		else {
			super.processingOnMainThread(arg, what);
		}
	}

	/**
	 * Maps battery broadcasts to an angle for the needle it was given, using the enclosing
	 * layout's needle limits set in start.
	 */
	class BatteryReceiver extends BroadcastReceiver {
		protected ImageView mNeedleView = null;
		
		public BatteryReceiver(ImageView imageview) {
			mNeedleView = imageview;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED) ||
						action.equals(Intent.ACTION_BATTERY_OKAY) ||
						action.equals(Intent.ACTION_BATTERY_LOW)) {
				// Missing extras give scale 100 and level 0, which is 0 percent.
				int scale = intent.getIntExtra("scale", 100);
				int level = intent.getIntExtra("level", 0);
				
				float percent;
				float rate;
				
				// Map the battery level piecewise onto the needle scale
				percent  = (float)level / (float)scale * 100f;
				// Five bands with tops at 3, 12, 25, 38 and 53 over the span, and each band scales
				// from zero at 0 percent rather than from the previous top. With span 53, 50
				// percent gives 50/60 × 25/53 ≈ 0.393, and full charge gives 53/53 = 1.
				if (percent <= 20) {
					rate = (3.0f / (float)(mNeedleMaxAngle - mNeedleMinAngle));
					percent = (percent / 20.0f) * rate;
				}
				else if (percent <= 40) {
					rate = (12.0f / (float)(mNeedleMaxAngle - mNeedleMinAngle));
					percent = (percent / 40.0f) * rate;
				}
				else if (percent <= 60) {
					rate = (25.0f / (float)(mNeedleMaxAngle - mNeedleMinAngle));
					percent = (percent / 60.0f) * rate;
					
				}
				else if (percent <= 80) {
					rate = (38.0f / (float)(mNeedleMaxAngle - mNeedleMinAngle));
					percent = (percent / 80.0f) * rate;
				}
				else {
					rate = (53.0f / (float)(mNeedleMaxAngle - mNeedleMinAngle));
					percent = (percent / 100.0f) * rate;
				}

				// Scaled to 0–100, e.g. 39.3 for 50 percent and 100 for a full battery.
				setNeedleAngle(mNeedleView, percent * 100f);
			}
		}
	}
}
