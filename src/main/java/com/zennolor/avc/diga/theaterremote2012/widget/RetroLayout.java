/*
 * Drives a remote-control screen drawn as vintage audio gear, whose knobs and toggle switches sit
 * inside nested vertical and horizontal scroll views and send their settings through the shared
 * TransferDeviceState instance. Each user move redraws the label images beside a knob, builds a
 * transfer request and records its id. When the reply to the newest request arrives, a refresh is
 * handed to NotifyThread for the main thread, and setControlValue copies the device state back
 * into each control. start wires the scroll views, delegates and touch listeners, so the callbacks
 * depend on it having run. In MODE_ALL the layout shrinks to fit the base artwork; other modes
 * scroll to center one control on the first layout.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.ITransferDeviceState;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.TransferDeviceState;

import java.util.ArrayList;

/**
 * Acts as the delegate and touch listener for its knobs and switches, and as the callback target
 * for device-state transfers and main-thread notifications.
 */
public class RetroLayout extends RootLayout implements View.OnTouchListener, IKnobView, INotifyThread,
		IToggleSwitchView, ITransferDeviceState {

	/**
	 * Zoom modes: MODE_ALL shows the whole panel scaled to fit, and each other value names the
	 * control that gotoZoomMode centers, with MODE_SWITCH centering the whisper switch.
	 */
	public static final int MODE_ALL = 0;
	public static final int MODE_MEDIA = 1;
	public static final int MODE_EXTIN = 2;
	public static final int MODE_SWITCH = 3;
	public static final int MODE_VOLUME = 4;
	public static final int MODE_EQ = 5;
	public static final int MODE_WOOFER = 6;
	public static final int MODE_SOUND = 7;
	public static final int MODE_SURROUND = 8;

	/**
	 * Needle sweep in degrees used by setNeedleAngle: 0 percent maps to the minimum and 100
	 * percent to the maximum, a 72-degree span.
	 */
	protected int mNeedleMinAngle = -34;
	protected int mNeedleMaxAngle = 38;
	/**
	 * Read by start to choose scaling and by onLayout for the first scroll, so it must be set
	 * before start, as start(RootActivity, Integer) does.
	 */
	protected int mZoomMode = MODE_ALL;

	private LayoutScrollView mVScroll = null;
	private HorizontalScrollView mHScroll = null;
	/**
	 * mVolKnob refers to the same view as the volume knob that start finds again later; the window
	 * image turns with it.
	 */
	private ImageView mVolWindow = null;
	private KnobView mVolKnob = null;

	/**
	 * While null, onTouch never consumes a control's touch; start resets it to null.
	 */
	private ArrayList<View> mZoomViews = null;

	/**
	 * Id returned by the most recent transfer or volume request; endRequest refreshes the controls
	 * only for the reply carrying this id.
	 */
	private long mLastRequest = 0;

	/**
	 * Scale factor of at most 1 set in onMeasure, also applied to the needle and volume-window
	 * image matrices.
	 */
	protected float mBaseRatio = 1;
	/**
	 * Size of the base artwork the layout is fitted to; start replaces this default with the
	 * decoded bitmap size in pixels, or with null outside MODE_ALL, which turns scaling off.
	 */
	protected Rect mImageRect = new Rect(0, 0, 1024, 699);
	/**
	 * True until the first onLayout, so the zoom scroll happens only once.
	 */
	protected boolean mLayoutFirst = true;

	public RetroLayout(Context context) {
		super(context);
	}

	public RetroLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RetroLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void end() {
		super.end();
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
        // mVolKnob must be set before setControlValue below, which skips the volume knob while it
        // is null.
        mVolWindow = (ImageView) findViewById(R.id.retro_image_volwindow);
        mVolKnob = (KnobView) findViewById(R.id.retro_volume_gesture);
    	
        // The device's capabilities decide which knob stop points are kept further down.
        DeviceInfo dinfo = (DeviceInfo)mManager.getCurrentObject(DefineValues.CURDATA_DEVICE);
        TransferDeviceState state = TransferDeviceState.instance();
        // The device state is requested before setControlValue copies it into the controls.
        state.getDeviceStateSync(parent);
        setControlValue();				
        
        mVScroll = (LayoutScrollView) findViewById(R.id.retro_v_scroll);
        mVScroll.setAlreadyTop(false);
        mHScroll = (HorizontalScrollView) findViewById(R.id.retro_h_scroll);
        
		ToggleSwitchView bassView = (ToggleSwitchView) findViewById(R.id.retro_bass_gesture);
		// Each control is registered with the vertical scroll view and reports its changes back
		// here through the delegate callbacks.
		mVScroll.addControlView(bassView);
		bassView.setDelegate(this);
		ToggleSwitchView whisperView = (ToggleSwitchView) findViewById(R.id.retro_whisper_gesture);
		mVScroll.addControlView(whisperView);
		whisperView.setDelegate(this);		

		ToggleSwitchView cfocusView = (ToggleSwitchView) findViewById(R.id.retro_cfocus_gesture);
		mVScroll.addControlView(cfocusView);
		cfocusView.setDelegate(this);
		
		KnobView volumeKnob = (KnobView) findViewById(R.id.retro_volume_gesture);
		mVScroll.addControlView(volumeKnob);
		volumeKnob.setDelegate(this);
		
        KnobView mediaKnob = (KnobView) findViewById(R.id.retro_media_gesture);
		mVScroll.addControlView(mediaKnob);
        mediaKnob.setDelegate(this);
        // iPod非対応の場合は4番目の停止位置を削る
        if(!dinfo.mIPod){
			// Keeps points 0, 1, 2, 4 and 5 of the knob's list and drops index 3, so it relies on
			// the knob having at least six stop points.
			ArrayList<Double> list = new ArrayList<Double>();
			Double[] point = mediaKnob.getStopPoint();
			list.add(point[0]);	list.add(point[1]);	list.add(point[2]);
			list.add(point[4]);	list.add(point[5]);
			mediaKnob.setStopPoint(list);
			mediaKnob.setLimitedIndex(3);
        }
        
		KnobView extinKnob = (KnobView) findViewById(R.id.retro_extin_gesture);
		mVScroll.addControlView(extinKnob);
		extinKnob.setDelegate(this);
		// Stops 3 and 4 line up with the hdmi1 and hdmi2 labels in setKnobControl; any mHdmi value
		// other than these two cases keeps the full list.
		if (dinfo.mHdmi == DefineValues.DEVICE_HDMI_NOTHING) {
			// HDMIが0の場合は、HDMI1・HDMI2の停止位置を削る
			ArrayList<Double> list = new ArrayList<Double>();
			Double[] point = extinKnob.getStopPoint();
			list.add(point[0]);
			list.add(point[1]);
			list.add(point[2]);
			extinKnob.setStopPoint(list);
		} else if (dinfo.mHdmi == DefineValues.DEVICE_HDMI_1) {
			// HDMIが1の場合は、HDMI2の停止位置を削る
			ArrayList<Double> list = new ArrayList<Double>();
			Double[] point = extinKnob.getStopPoint();
			list.add(point[0]);
			list.add(point[1]);
			list.add(point[2]);
			list.add(point[3]);
			extinKnob.setStopPoint(list);
		}

		KnobView eqKnob = (KnobView) findViewById(R.id.retro_eq_gesture);
		mVScroll.addControlView(eqKnob);
		eqKnob.setDelegate(this);

		KnobView surroundKnob = (KnobView) findViewById(R.id.retro_surround_gesture);
		mVScroll.addControlView(surroundKnob);
		surroundKnob.setDelegate(this);

		KnobView soundKnob = (KnobView) findViewById(R.id.retro_sound_gesture);
		mVScroll.addControlView(soundKnob);
		soundKnob.setDelegate(this);

		KnobView wooferKnob = (KnobView) findViewById(R.id.retro_woofer_gesture);
		mVScroll.addControlView(wooferKnob);
		wooferKnob.setDelegate(this);
		// A drag that starts on a control stays with it; onTouch keeps the scroll views out.
		for (View control : new View[] {bassView, whisperView, cfocusView, volumeKnob, mediaKnob, extinKnob, eqKnob, surroundKnob, soundKnob, wooferKnob}) {
			control.setOnTouchListener(this);
		}

		// In MODE_ALL only the bitmap bounds are decoded, through inJustDecodeBounds, and
		// converted from dp to px to size mImageRect; in other modes mImageRect is null, so
		// onMeasure keeps the ratio at 1.
		mZoomViews = null;
		if (mZoomMode == MODE_ALL) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(parent.getResources(), R.drawable.y70s_bottom_base, opt);
			mImageRect = new Rect(0, 0, WidgetUtility.convertDpToPx(parent, opt.outWidth), WidgetUtility.convertDpToPx(parent, opt.outHeight));
		} else {
			mImageRect = null;
			mBaseRatio = 1f;
		}
	}

	/**
	 * Sets the zoom mode first because start reads it when choosing whether to scale.
	 */
	public void start(RootActivity parent, Integer mode) {
		mZoomMode = mode;
		start(parent);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mBaseRatio < 1) {
			repositionControl(mBaseRatio);
		}
		if (mLayoutFirst && mZoomMode != MODE_ALL) {
			gotoZoomMode(mZoomMode);
		}
		mLayoutFirst = false;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	// Reset on each pass so that a larger size offered after a smaller one brings the ratio
    	// back to 1.
    	mBaseRatio = 1;
    	if (mImageRect != null) {
    		float widthRatio = (float)width / mImageRect.width();
    		float heightRatio = (float)height / mImageRect.height();
    		mBaseRatio = Math.min(widthRatio, heightRatio);
    		if (mBaseRatio < 1) {
    			if (mImageRect.width() * mBaseRatio < width) {
    				width = (int)(mImageRect.width() * mBaseRatio);
    			}
    			if (mImageRect.height()* mBaseRatio < height) {
    				height = (int)(mImageRect.height() * mBaseRatio);
    			}
    		} else {
    			mBaseRatio = 1;
    		}
    	}
    	// A ratio of exactly 1 means no shrink, including when mImageRect is null, so the parent's
    	// specs pass through unchanged.
    	if (mBaseRatio == 1) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else {
    		super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    	}		
	}

	/**
	 * Scrolls both scroll views so the chosen control's center lines up with this layout's center,
	 * minus a fixed 30 px on y; MODE_ALL or an unknown mode matches no control and leaves the
	 * scroll alone. Example: a control at left 500 with width 100 in a 400-wide layout gives x =
	 * 500 + 50 - 200 = 350.
	 */
	protected void gotoZoomMode(Integer mode) {
		View mediaV = findViewById(R.id.retro_media_gesture);
		View extinV = findViewById(R.id.retro_extin_gesture);
		View whisperV = findViewById(R.id.retro_whisper_gesture);
		View eqV = findViewById(R.id.retro_eq_gesture);
		View wooferV = findViewById(R.id.retro_woofer_gesture);
		View soundV = findViewById(R.id.retro_sound_gesture);
		View surroundV = findViewById(R.id.retro_surround_gesture);
		View volumeV = findViewById(R.id.retro_volume_gesture);
		
		View centering = null;
		if (mode == MODE_MEDIA) {
			centering = mediaV;
		} else if (mode == MODE_EXTIN) {
			centering = extinV;
		} else if (mode == MODE_SWITCH) {
			centering = whisperV;
		} else if (mode == MODE_VOLUME) {
			centering = volumeV;
		} else if (mode == MODE_EQ) {
			centering = eqV;
		} else if (mode == MODE_WOOFER) {
			centering = wooferV;
		} else if (mode == MODE_SOUND) {
			centering = soundV;
		} else if (mode == MODE_SURROUND) {
			centering = surroundV;
		}
		if (centering != null) {
			int x = centering.getLeft() + centering.getWidth() / 2 - this.getWidth() / 2;
			int y = centering.getTop() + centering.getHeight() / 2 - this.getHeight() / 2 - 30;
			mVScroll.scrollTo(x, y);
			mHScroll.scrollTo(x, y);
		}			
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mVScroll.requestDisallowInterceptTouchEvent(true);
		mHScroll.requestDisallowInterceptTouchEvent(true);
		return mZoomViews != null && !mZoomViews.contains(v);
	}

	/**
	 * Shows the label image matching the knob's current stop index and hides the others, then,
	 * when command is true, sends the matching setting and records the request id. Calls with
	 * command false only redraw and are used to chain dependent knobs; nothing happens once mIsEnd
	 * is set. The volume knob matches no branch, so for it only the media index is read.
	 */
	private void setKnobControl(KnobView sender, boolean command) {
		if (!mIsEnd) {
			int id = sender.getId();
			int tempIndex = 0;
			ImageView iv = null;
			KnobView kv = null;

	        KnobView media = (KnobView) findViewById(R.id.retro_media_gesture);
	        // Read before the branches because the extin branch depends on whether the media knob
	        // sits at stop 5.
	        int mediaIndex = media.getIndexOfAngle();
	        
	        TransferDeviceState state = TransferDeviceState.instance();
	        if (id == R.id.retro_media_gesture) {
	        	kv = (KnobView) findViewById(id);
				int index = kv.getIndexOfAngle();
				tempIndex = 0;
				iv = (ImageView) findViewById(R.id.retro_imagetxt_disc);
				if (iv != null) {
					// tempIndex counts up through the labels, so label n is visible only when
					// index equals n; a stop past the last label, such as media stop 5, hides them
					// all.
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_sd);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_usb);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_ipod);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_fm);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}

				// Redraws extin after every media change, since moving onto or off stop 5 enables
				// or disables it.
				KnobView extin = (KnobView) findViewById(R.id.retro_extin_gesture);
				setKnobControl(extin, false);
				
				if (command) {
					TransferDeviceState.TRANSFER_MEDIA transferMedia = state.createMedia(index);
					mLastRequest = state.transferAsync(mParent, transferMedia, true, this);
				}
				
			} else if (id == R.id.retro_extin_gesture) {
	        	kv = (KnobView) findViewById(id);
				//---外部入力には変わった際のみ移動する
				int index;
				// Stop 5 of the media knob selects external input; otherwise index -1 hides all
				// the extin labels and disables the knob below.
				if (mediaIndex == 5) {
					index = kv.getIndexOfAngle();
				} else {
					index = -1;
				}
				tempIndex = 0;
				iv = (ImageView) findViewById(R.id.retro_imagetxt_arc);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_din);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_aux);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_hdmi1);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_hdmi2);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				if( index < 0 ){
					kv.setEnabled(false);
				}else{
					kv.setEnabled(true);
				}
				
				if (command) {
					// Extin stops follow the five media stops in the media numbering, so the value
					// sent is index + 5; for example aux at index 2 is sent as media 7.
					TransferDeviceState.TRANSFER_MEDIA transferMedia = state.createMedia(index + 5);
					mLastRequest = state.transferAsync(mParent, transferMedia, true, this);
				}
			} else if (id == R.id.retro_eq_gesture) {
	        	kv = (KnobView) findViewById(id);
				int index = kv.getIndexOfAngle();
				tempIndex = 0;
				iv = (ImageView) findViewById(R.id.retro_imagetxt_flat);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_heavy);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_clear);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_soft);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}

				if (command) {
					// The knob index goes out as the EQ value unchanged, 0 for the flat label up
					// to 3 for soft.
					TransferDeviceState.TRANSFER_EQ transferEq = state.createEQ(index);
					mLastRequest = state.transferAsync(mParent, transferEq, true, this);
				}
			} else if (id == R.id.retro_woofer_gesture) {
				kv = (KnobView) findViewById(id);
				int index = kv.getIndexOfAngle();
				tempIndex = 0;
				iv = (ImageView) findViewById(R.id.retro_imagetxt_woofer_1);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_woofer_2);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_woofer_3);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_woofer_4);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				if (command) {
					// Index 0 to 3 goes out unchanged as the subwoofer level.
					TransferDeviceState.TRANSFER_SUBWOOFER transferSubwoofer = state.createSubwoofer(index);
					mLastRequest = state.transferAsync(mParent, transferSubwoofer, true, this);
				}
			} else if (id == R.id.retro_sound_gesture) {
				kv = (KnobView) findViewById(id);
				int index = kv.getIndexOfAngle();
				tempIndex = 0;
				iv = (ImageView) findViewById(R.id.retro_imagetxt_remaster_off);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_remaster_1);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_remaster_2);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_remaster_3);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				// Remaster and surround share one sound setting, so picking a remaster puts the
				// surround knob back to off and redraws it without sending; the surround branch
				// then sees index 0 and does not call back here, which ends the recursion.
				if (index > 0) {
					KnobView surroundKnob = (KnobView) findViewById(R.id.retro_surround_gesture);
					surroundKnob.setCurrentIndexOfAngle(0);
					setKnobControl(surroundKnob, false);
				}
				if (command) {
					TransferDeviceState.TRANSFER_SOUND_TV transferRemaster;
					// Off is sent as 0, and remaster stops 1 to 3 map to START_REMASTER onward, so
					// stop 2 sends START_REMASTER + 1.
					if (index == 0) {
						transferRemaster = state.createSoundTv(0);
					} else {
						transferRemaster = state.createSoundTv(index + TransferDeviceState.TRANSFER_SOUND_TV.START_REMASTER - 1);
					}
					mLastRequest = state.transferAsync(mParent, transferRemaster, true, this);
				}
			} else if (id == R.id.retro_surround_gesture) {
				kv = (KnobView) findViewById(id);
				int index = kv.getIndexOfAngle();
				tempIndex = 0;
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_off);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_1);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_2);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_3);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_4);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_5);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				iv = (ImageView) findViewById(R.id.retro_imagetxt_surround_6);
				if (iv != null) {
					iv.setVisibility(index == tempIndex++ ? View.VISIBLE : View.INVISIBLE);
				}
				// Mirror of the sound branch: a surround mode resets the sound knob to off, and
				// its index 0 ends the chain.
				if (index > 0) {
					KnobView soundKnob = (KnobView) findViewById(R.id.retro_sound_gesture);
					soundKnob.setCurrentIndexOfAngle(0);
					setKnobControl(soundKnob, false);
				}
				if (command) {
					// Surround index 0 to 6 is sent unchanged as the sound value, so surround off
					// sends the same 0 as sound off.
					TransferDeviceState.TRANSFER_SOUND_TV transferRemaster = state.createSoundTv(index);
					mLastRequest = state.transferAsync(mParent, transferRemaster, true, this);
				}
			}
		}
	}

	@Override
	public void onChangeAngle(KnobView sender, double angle) {
		setKnobControl(sender, true);
		if (sender.getId() == R.id.retro_volume_gesture) {
			// ﾎﾞﾘｭｰﾑﾉｰﾌﾞを動かしたらその角度分ﾎﾞﾘｭｰﾑ窓を回す
			setVolumeWindowAngle( (int)angle * mVolKnob.getKnobWeight());
			TransferDeviceState state = TransferDeviceState.instance();
			TransferDeviceState.TRANSFER_VOLUME volume = state.createVolume(convertVolumeFromAngleToValue(angle));
			mLastRequest = state.changeVolumeAsync(mParent, volume, this);
		}
	}

	/**
	 * The NotifyThread hooks do nothing here; only processingOnMainThread does work.
	 */
	@Override
	public boolean preMethod(NotifyThread sender, int procId) {
		return false;
	}

	@Override
	public boolean runMethod(NotifyThread sender, int procId) {
		return false;
	}

	@Override
	public void endMethod(NotifyThread sender, int procId) {
	}

	@Override
	public void exceptionMethod(NotifyThread sender, int procId) {
	}

	@Override
	public void processingOnMainThread(Object arg, int what) {
        setControlValue();
	}

	/**
	 * Maps percent linearly onto the needle sweep: 0 gives -34 degrees, 50 gives 72 / 100 * 50 -
	 * 34 = 2, and 100 gives 38. The image is scaled by mBaseRatio first and then rotated about the
	 * bottom center of the view.
	 */
	protected void setNeedleAngle(ImageView needleView, float percent) {
		if (needleView != null) {
			float angle = ((float)mNeedleMaxAngle - mNeedleMinAngle) / 100 * percent + mNeedleMinAngle;
			Matrix mtx = new Matrix();
			mtx.preScale(mBaseRatio, mBaseRatio);
			mtx.postRotate(angle, needleView.getWidth() / 2, needleView.getHeight());
			needleView.setImageMatrix(mtx);
		}
	}

	/**
	 * Uses the same scale-then-rotate matrix as the needle but pivots on the view center; a null
	 * window is skipped.
	 */
	protected void setVolumeWindowAngle(int angle) {
		if (mVolWindow != null) {
			Matrix mtx = new Matrix();
			mtx.preScale(mBaseRatio, mBaseRatio);
			mtx.postRotate(angle, mVolWindow.getWidth() / 2, mVolWindow.getHeight() / 2);
			mVolWindow.setImageMatrix(mtx);
		}
	}

	@Override
	public void onChangingAngle(KnobView sender, double angle) {
		if (sender.getId() == R.id.retro_volume_gesture) {
			// ﾎﾞﾘｭｰﾑﾉｰﾌﾞを動かしたらその角度分ﾎﾞﾘｭｰﾑ窓を回す
			setVolumeWindowAngle( (int)angle * mVolKnob.getKnobWeight());
			TransferDeviceState state = TransferDeviceState.instance();
			TransferDeviceState.TRANSFER_VOLUME volume = state.createVolume(convertVolumeFromAngleToValue(angle));
			mLastRequest = state.changeVolumeAsync(mParent, volume, this);
		}
	}

	@Override
	public int onBackPressed(boolean moreSelected) {
		if (mDelegate != null) {
			mDelegate.onEventNotification(this, null, null);
		}
		return super.onBackPressed(moreSelected);
	}
	
	/**
	 * Copies the cached device state into each control without sending anything, since every
	 * setKnobControl call here passes false; skipped once mIsEnd is set.
	 */
	public void setControlValue()
	{
        if(!mIsEnd){
            TransferDeviceState state = TransferDeviceState.instance();
            if( mVolKnob != null ){
    	        mVolKnob.setCurrentAngle(convertVolumeFromValueToAngle(state.getCurrentVolume()));	
            }
            TransferDeviceState.TRANSFER_MEDIA media = state.createMedia(state.getCurrentMedia());
            // External input puts the media knob on stop 5 and the extin knob on that input;
            // otherwise extin shows getPreMedia() - 5, undoing the +5 used when sending.
            if (media.isExtInMedia()) {
            	KnobView media1Knob = (KnobView) findViewById(R.id.retro_media_gesture);
    			media1Knob.setCurrentIndexOfAngle(5);
                KnobView extin1Knob = (KnobView) findViewById(R.id.retro_extin_gesture);
    			extin1Knob.setCurrentIndexOfAngle(media.getValueFromExtin());
    		} else {
                KnobView extin1Knob = (KnobView) findViewById(R.id.retro_extin_gesture);
    			extin1Knob.setCurrentIndexOfAngle(state.getPreMedia() - 5);
        		KnobView media1Knob = (KnobView) findViewById(R.id.retro_media_gesture);
    			media1Knob.setCurrentIndexOfAngle(media.getValue());
    		}
            // Both knobs are positioned before this redraw because the extin redraw inside it
            // reads the media knob's index.
            setKnobControl((KnobView) findViewById(R.id.retro_media_gesture), false);
      
            KnobView eqKnob = (KnobView) findViewById(R.id.retro_eq_gesture);
			eqKnob.setCurrentIndexOfAngle(state.getCurrentEq());
			setKnobControl(eqKnob, false);
			
			KnobView wooferKnob = (KnobView) findViewById(R.id.retro_woofer_gesture);
			wooferKnob.setCurrentIndexOfAngle(state.getCurrentSubwoofer());
			setKnobControl(wooferKnob, false);

			TransferDeviceState.TRANSFER_SOUND_TV soundTv = state.createSoundTv(state.getCurrentSoundTv());
			// A remaster value puts surround at off and sound at its remaster number + 1, because
			// sound stop 0 is off; any other value puts sound at off and surround at the value
			// itself.
			if (soundTv.isRemaster()) {
				KnobView surroundKnob = (KnobView) findViewById(R.id.retro_surround_gesture);
				surroundKnob.setCurrentIndexOfAngle(0);
                setKnobControl(surroundKnob, false);
				KnobView soundKnob = (KnobView) findViewById(R.id.retro_sound_gesture);
				soundKnob.setCurrentIndexOfAngle(soundTv.getValueFromRemaster() + 1);
				setKnobControl(soundKnob, false);
			} else {
				KnobView soundKnob = (KnobView) findViewById(R.id.retro_sound_gesture);
				soundKnob.setCurrentIndexOfAngle(0);
				setKnobControl(soundKnob, false);
				KnobView surroundKnob = (KnobView) findViewById(R.id.retro_surround_gesture);
				surroundKnob.setCurrentIndexOfAngle(soundTv.getValue());
                setKnobControl(surroundKnob, false);
			}
		
			ToggleSwitchView tsv = null;
			tsv = (ToggleSwitchView) findViewById(R.id.retro_bass_gesture);
			if( tsv != null){
	            // Device value 0 maps to toggle position 1, and any other value maps to 0.
	            tsv.setTogglePos(state.getCurrentHBass() == 0 ? 1 : 0);
			}
			tsv = (ToggleSwitchView) findViewById(R.id.retro_whisper_gesture);
			if( tsv != null){
	            tsv.setTogglePos(state.getCurrentWhisper() == 0 ? 1 : 0);
			}
			tsv = (ToggleSwitchView) findViewById(R.id.retro_cfocus_gesture);
			if( tsv != null){
	            tsv.setTogglePos(state.getCenterFocus() == 0 ? 1 : 0);
			}
        }
	}
	
	@Override
	public void onChangeToggle(ToggleSwitchView sender, boolean up) {
		TransferDeviceState state = TransferDeviceState.instance();
		if (sender.getId() == R.id.retro_bass_gesture) {
			TransferDeviceState.TRANSFER_HBASS hbass = state.createHBass(up ? 1 : 0);
			mLastRequest = state.transferAsync(mParent, hbass, true, this);
		} else if (sender.getId() == R.id.retro_whisper_gesture) {
			TransferDeviceState.TRANSFER_WHISPER whisper = state.createWhisper(up ? 1 : 0);
			mLastRequest = state.transferAsync(mParent, whisper, true, this);
		} else if (sender.getId() == R.id.retro_cfocus_gesture) {
			TransferDeviceState.TRANSFER_CENTER_FOCUS focus = state.createCenterFocus(up ? 1 : 0);
			mLastRequest = state.transferAsync(mParent, focus, true, this);
		}
	}

	@Override
	public void removeRequest(TransferDeviceState sender, long requestId,
			int value) {
	}

	@Override
	public void endRequest(TransferDeviceState sender, long requestId,
			boolean getSate, boolean success) {
		if (getSate) {
			if (requestId == mLastRequest) {
				NotifyThread.handlingOnMainThread(this, null, 0, 0, false);
			}
		}
	}
	
	// ノーブの角度を音量値に換算する（1段階 = 2.7度）
	private int convertVolumeFromAngleToValue(double angle) {
		// Truncates toward zero: 100 degrees is 37.04 steps, which becomes 37.
		return (int)(1 / 2.7 * angle);
	}

	// 音量値をノーブの角度に換算する
	private double convertVolumeFromValueToAngle(int value) {
		// Volume 20 gives 54 degrees, which setControlValue hands to the volume knob.
		return value * 2.7;
	}

}
