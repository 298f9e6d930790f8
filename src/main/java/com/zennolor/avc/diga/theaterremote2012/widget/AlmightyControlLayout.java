/*
 * Drives a rotary control panel whose mode (volume, cursor pad, media source, search) is chosen by
 * a vertical slider or by four kind buttons. Knob, gesture and click callbacks turn user input
 * into device commands through Utility.sendCommand and the TransferDeviceState singleton. State
 * replies reach endRequest and are applied on the main thread by setControlValue, which also saves
 * the mode so onLayout can restore it. Timers for the startup animation, cursor feedback, delayed
 * ext-in send and first refresh go through NotifyThread and are dispatched by id in
 * processingOnMainThread. start must wire the views before layout, and end cancels the timers.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.ITransferDeviceState;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.TransferDeviceState;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.util.ArrayList;

public class AlmightyControlLayout extends RootLayout implements IDesignedSlider, IKnobView, View.OnClickListener, INotifyThread, IGestureView, ITransferDeviceState {

	protected static final String TAG = "TheaterRemote-Almighty";	

	//user action
	protected static final int INDEX_AUTO = -1;
	/**
	 * Mode indexes in slider order, used to index mSliderFixPos and saved by setControlValue.
	 * INDEX_AUTO (-1) makes fitSlider take the index from the slider position.
	 */
	protected static final int INDEX_VOLUME = 0;
	protected static final int INDEX_CURSOR = 1;
	protected static final int INDEX_MEDIA = 2;
	protected static final int INDEX_SEARCH = 3;
	
	//handling
	protected static final int CURSOR_LEFT = 0;
	/**
	 * Slots in mCursorClick tested by onTouch. They differ from the direction codes onFling takes
	 * (0 up, 1 left, 2 right, 3 down, other centre), so onTouch translates them: CURSOR_LEFT (0)
	 * becomes code 1.
	 */
	protected static final int CURSOR_UP = 1;
	protected static final int CURSOR_RIGHT = 2;
	protected static final int CURSOR_DOWN = 3;
	protected static final int CURSOR_CENTER = 4;
	/**
	 * Sentinel angle: setWindowAngle skips the rotation only when passed exactly this value, so
	 * cursor feedback images are drawn upright but still scaled.
	 */
	protected static final float NOROTATION = 0.01f;
	
	//handling
	protected static final int CURSOR_ID = 20;
	/**
	 * Message ids for NotifyThread callbacks, each handled by one branch of
	 * processingOnMainThread. ANIMATION_INTVL is the animation poll period in milliseconds.
	 */
	protected static final int ANIMATION_ID = 10;
	protected static final int AUTOSEND_ID = 50;
	protected static final int SETVALUE_ID = 30;
	protected static final int UPDATE_ID = 40;
	protected static final int ANIMATION_INTVL = 200;
	
	//control
	protected DesignedSlider mSlider = null;
	protected KnobView mVolumeKnob = null;
	protected KnobView mMediaKnob = null;
	protected KnobView mSearchKnob = null;
	protected ImageView mKnobShadow = null;
	protected ImageView mVolumeLight = null;
	protected ImageView mKnobLabel = null;
	protected ImageView mAnimationView = null;
	protected ImageView mMainKnob = null;
	protected ImageView mExtChanger = null;
	protected ImageView mSliderLight = null;
	protected GestureView mCursorGesture = null;
	//special control
	protected int[] mSliderPos = null;
	/**
	 * Thumb y for each mode index. It must be ascending, because getSliderIndex returns the last
	 * entry not greater than the slider value. While null, mCurrentIndex is the mode.
	 */
	protected int[] mSliderFixPos = null;
	protected int mSliderTop = 0;
	protected int mSliderBottom = 0;
	protected int mSliderInterval = 2;
	//resource
	protected int mVolumeShadow = 0;
	protected int mCursorShadow = 0;
	protected int mMediaShadow = 0;
	protected int mSearchShadow = 0;
	/**
	 * Scale factors from calcShadowRatio. setWindowAngle applies them to the shadow and the volume
	 * light so their bitmaps fit the view width.
	 */
	protected float mShadowRatio = 1.0f;
	protected float mLightRatio = 1.0f;
	//status
	protected int mCurrentIndex = 0;
	/**
	 * Translation passed to setWindowAngle for the shadow. calcShadowRatio resets it to (0,0)
	 * whenever it is passed in.
	 */
	protected Point mShadowPoint =new Point(0, 0);
	/**
	 * Handlers returned by NotifyThread for pending timers. They are kept so the matching stop
	 * method can remove the queued message.
	 */
	protected Handler mAnimationCheck = null;
	protected Handler mCursorCheck = null;
	protected Handler mAutoSendCheck = null;
	/**
	 * Tap rectangles indexed by the CURSOR_ constants. While null, onTouch consumes taps without
	 * sending anything.
	 */
	protected Rect[] mCursorClick = null;
	/**
	 * Id of the last async state request. endRequest refreshes only for this id, or during the
	 * first show.
	 */
	protected long mLastRequest = 0;
	protected float mRatio = 1.0f;
	/**
	 * mLoadFirst limits the UPDATE_ID scheduling in onLayout to the first pass. mFirstShow marks
	 * the reply to that first request, so its refresh forces the volume knob to the device state.
	 */
	protected boolean mLoadFirst = true;
	protected boolean mFirstShow = false;
	
	/**
	 * Retry counter for UPDATE_ID. It is reset on each layout pass and when a request is sent.
	 */
	protected int mLayoutCount = 0;

	public AlmightyControlLayout(Context context) {
		super(context);
	}

	public AlmightyControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlmightyControlLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void end() {
		super.end();
		// cancel cursor display timer and the ext-in auto-send.
		stopCursorChecker();
		stopAutoSendChecker();
		stopAnimation();
		if (mAnimationView != null) {
			mAnimationView.setBackgroundDrawable(null);
			mAnimationView = null;
		}
	}

	@Override
	public void start(RootActivity parent) {
		start(parent, this);
	}

	/**
	 * Looks up each child control and registers this layout as knob, gesture, slider or click
	 * delegate. Any view not found is skipped.
	 */
	public void start(RootActivity parent, RootLayout base) {
		super.start(parent);

		mVolumeKnob = (KnobView)findViewById(R.id.almighty_vol_knob);
		if (mVolumeKnob != null) {
			mVolumeKnob.setDelegate(this);
		}

		mMediaKnob = (KnobView)findViewById(R.id.almighty_media_knob);
		if (mMediaKnob != null) {
			mMediaKnob.setDelegate(this);
		}

		mSearchKnob = (KnobView)findViewById(R.id.almighty_search_knob);
		if (mSearchKnob != null) {
			mSearchKnob.setDelegate(this);
		}

		mMainKnob = (ImageView)findViewById(R.id.almighty_main_knob);
		mKnobShadow = (ImageView)findViewById(R.id.almighty_main_knob_shadow);
		mVolumeLight = (ImageView)findViewById(R.id.almighty_vol_light);
		mKnobLabel = (ImageView)findViewById(R.id.almighty_knob_label);

		mCursorGesture = (GestureView)findViewById(R.id.almighty_cursor_gesture);
		if (mCursorGesture != null) {
			mCursorGesture.setDelegate(this);
		}

		mExtChanger = (ImageView)findViewById(R.id.almighty_extin_changer);
		if (mExtChanger != null) {
			mExtChanger.setOnClickListener(this);
		}

		mSlider = (DesignedSlider)findViewById(R.id.almighty_slider_gesture);
		if (mSlider != null) {
			mSlider.setOnSetThumbListener(this);
		}

		mSliderLight = (ImageView)findViewById(R.id.almighty_slider_light);

		ImageButton typeVol = (ImageButton)findViewById(R.id.almighty_kind_volume);
		if (typeVol != null) {
			typeVol.setOnClickListener(this);
		}
		
		ImageButton typeCursor = (ImageButton)findViewById(R.id.almighty_kind_cursor);
		if (typeCursor != null) {
			typeCursor.setOnClickListener(this);
		}
		ImageButton typeMedia = (ImageButton)findViewById(R.id.almighty_kind_media);
		if (typeMedia != null) {
			typeMedia.setOnClickListener(this);
		}
		ImageButton typeSearch = (ImageButton)findViewById(R.id.almighty_kind_search);
		if (typeSearch != null) {
			typeSearch.setOnClickListener(this);
		}

		ImageButton powerBtn = (ImageButton)findViewById(R.id.almighty_power);
		if (powerBtn != null) {
			powerBtn.setOnClickListener(this);
		}
		ImageButton homeBtn = (ImageButton)findViewById(R.id.almighty_home);
		if (homeBtn != null) {
			homeBtn.setOnClickListener(this);
		}
		ImageButton returnBtn = (ImageButton)findViewById(R.id.almighty_return);
		if (returnBtn != null) {
			returnBtn.setOnClickListener(this);
		}
		
		ImageButton playBtn = (ImageButton)findViewById(R.id.almighty_play);
		if (playBtn != null) {
			playBtn.setOnClickListener(this);
		}
		ImageButton muteBtn = (ImageButton)findViewById(R.id.almighty_mute);
		if (muteBtn != null) {
			muteBtn.setOnClickListener(this);
		}
		
		// Synchronous fetch, unlike the async requests elsewhere, whose replies arrive through
		// endRequest.
		TransferDeviceState instance = TransferDeviceState.instance();
		instance.getDeviceStateSync(mParent);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Each layout pass restarts the UPDATE_ID retry count, so only retries since the last
		// layout count toward the limit of 10.
		mLayoutCount = 0;
		if (changed) {
			if (mSlider != null) {
				mSlider.update();
			}
			
			//check current slider position
			String curIdx = (String)mManager.getCurrentObject(DefineValues.CURDATA_SEL_ALMIGHTYKIND);
			int newIdx = 0;
			if (curIdx != null && curIdx.length() > 0) {
				newIdx = Integer.parseInt(curIdx);
				if (newIdx < 0) {
					newIdx = 0;
				}
			}
			fitSlider(newIdx);
			
			//init control parameter by current device state
			if (!isAnimation()) {
				// On the first pass init is true, so the ext-in selection is loaded from the
				// device. reflectState true forces the volume knob to the device volume.
				setControlValue(false, mLoadFirst, true);
				if (mLoadFirst) {
					// Runs once: 300 ms later UPDATE_ID requests fresh state once the view is
					// shown and laid out.
					NotifyThread.handlingOnMainThread(this, null, UPDATE_ID, 300, false);
				}
				mLoadFirst = false;
			}
		}
	}

	/**
	 * Shows the widgets for the current slider mode, fills them from TransferDeviceState and saves
	 * the mode index. startupAnimation hides everything behind the knob animation. init reloads
	 * the ext-in selection from the device media. reflectState false lets the volume knob keep its
	 * angle when it already matches a nonzero device volume.
	 */
	protected void setControlValue(boolean startupAnimation, boolean init, boolean reflectState) {
		if (mIsEnd) {
			return;
		}
		// if already in animation. don't change control state
		if (isAnimation() && !startupAnimation) {
			return;
		}
		
		// A nextAngle of -1 means the knob and shadow angles are left alone. Cursor and search
		// modes keep 0.
		float nextAngle = 0;
		TransferDeviceState state = TransferDeviceState.instance();
		int index = getSliderIndex();
		
		//switch control minimum requirement.
		if (index == INDEX_VOLUME && mVolumeKnob != null) {
			//check inner state
			int currentVolume = convertVolumeFromAngleToValue(mVolumeKnob.getCurrentAngle());
			if (state.getCurrentVolume() == currentVolume && state.getCurrentVolume() != 0 && reflectState == false) { 
				nextAngle = -1;
			}
			else {
				nextAngle = (float)convertVolumeFromValueToAngle(state.getCurrentVolume());
			}
			//set image resource
			mMainKnob.setImageResource(R.drawable.almighty_vol_knob_base);
			mMainKnob.setVisibility(View.VISIBLE);
			mVolumeKnob.setVisibility(View.VISIBLE);
			mMediaKnob.setVisibility(View.INVISIBLE);
			mSearchKnob.setVisibility(View.INVISIBLE);
			mCursorGesture.setVisibility(View.INVISIBLE);
			//set control parameter
			if (nextAngle >= 0) {
				mVolumeKnob.setCurrentAngle(nextAngle);
			}
			mVolumeLight.setVisibility(View.VISIBLE);
			mLightRatio = calcShadowRatio(mVolumeLight, R.drawable.almighty_a01_main_vol_lighting, null);
			if (nextAngle >= 0) {
				setWindowAngle(mVolumeLight, nextAngle, mLightRatio, null);
			}
			mKnobLabel.setImageResource(R.drawable.almighty_a01_main_vol_hall);
			mKnobLabel.setVisibility(View.VISIBLE);
			mKnobShadow.setImageResource(mVolumeShadow);
			mKnobShadow.setVisibility(View.VISIBLE);
			mExtChanger.setVisibility(View.INVISIBLE);
			mShadowRatio = calcShadowRatio(mKnobShadow, mVolumeShadow, mShadowPoint);
		}
		else if (index > 0) {
			mMainKnob.setVisibility(View.VISIBLE);
			mVolumeKnob.setVisibility(View.INVISIBLE);
			mVolumeLight.setVisibility(View.INVISIBLE);
			if (index == INDEX_CURSOR) {
				//set image resource
				mMainKnob.setImageResource(mCursorShadow);
				mMainKnob.setVisibility(View.VISIBLE);
				mMediaKnob.setVisibility(View.INVISIBLE);
				mSearchKnob.setVisibility(View.INVISIBLE);
				mKnobLabel.setVisibility(View.INVISIBLE);

				mCursorGesture.setVisibility(View.VISIBLE);
				mKnobShadow.setVisibility(View.INVISIBLE);
				mExtChanger.setVisibility(View.INVISIBLE);
				// Cursor mode shows no shadow yet. Only the ratio is prepared for the tap feedback
				// images that onFling shows.
				mShadowRatio = calcShadowRatio(mKnobShadow, R.drawable.almighty_a01_main_cursor_tap_feedback, mShadowPoint);
			}
			else if (index == INDEX_MEDIA && mExtChanger != null) {
					//set image resource
					mMainKnob.setImageResource(R.drawable.almighty_vol_knob_base);
					mMainKnob.setVisibility(View.VISIBLE);
					mMediaKnob.setVisibility(View.VISIBLE);
					mSearchKnob.setVisibility(View.INVISIBLE);
					mCursorGesture.setVisibility(View.INVISIBLE);
					//set control parameter
					if (init) {
						if (state.createMedia(state.getCurrentMedia()).isExtInMedia()) {
							mExtChanger.setSelected(true);
						}
						else {
							mExtChanger.setSelected(false);
						}
					}
					if (mExtChanger.isSelected()) {
						//stop points depend on the HDMI state
						DeviceInfo dinfo = (DeviceInfo)mManager.getCurrentObject(DefineValues.CURDATA_DEVICE);
						// Ext-in stops in degrees: three with no HDMI, four with one HDMI input,
						// five otherwise. showMediaLabel maps knob indexes 3 and 4 to the HDMI
						// labels.
						if(dinfo.mHdmi == DefineValues.DEVICE_HDMI_NOTHING){
							ArrayList<Double> stopPoint = new ArrayList<Double>(); 
							stopPoint.add(7.0);
							stopPoint.add(80.0);
							stopPoint.add(150.0);
							mMediaKnob.setStopPoint(stopPoint);
						}else if(dinfo.mHdmi == DefineValues.DEVICE_HDMI_1){
							ArrayList<Double> stopPoint = new ArrayList<Double>(); 
							stopPoint.add(7.0);
							stopPoint.add(80.0);
							stopPoint.add(150.0);
							stopPoint.add(220.0);
							mMediaKnob.setStopPoint(stopPoint);
						}else {
							ArrayList<Double> stopPoint = new ArrayList<Double>(); 
							stopPoint.add(7.0);
							stopPoint.add(80.0);
							stopPoint.add(150.0);
							stopPoint.add(220.0);
							stopPoint.add(293.0);
							mMediaKnob.setStopPoint(stopPoint);
						}
					}
					else {
						//should check ipod at home
						DeviceInfo dinfo = (DeviceInfo)mManager.getCurrentObject(DefineValues.CURDATA_DEVICE);
						// The 220-degree stop exists only with an iPod. Without one,
						// setLimitedIndex(3) is called and 293 becomes index 3.
						ArrayList<Double> stopPoint = new ArrayList<Double>(); 
						stopPoint.add(7.0);
						stopPoint.add(80.0);
						stopPoint.add(150.0);
						if (dinfo.mIPod) {
							stopPoint.add(220.0);
						}
						else {
							mMediaKnob.setLimitedIndex(3);
						}
						stopPoint.add(293.0);
						mMediaKnob.setStopPoint(stopPoint);
					}
					//set control parameter
					int media;
					// When the device's media type disagrees with the changer, for example the
					// device is on an ext-in input while the changer shows media, the previous
					// media sets the knob position instead.
					if ((state.createMedia(state.getCurrentMedia()).isExtInMedia() && mExtChanger.isSelected() == false) 
							|| (state.createMedia(state.getCurrentMedia()).isExtInMedia() == false && mExtChanger.isSelected())) {
						media = state.createMedia(state.getPreMedia()).getValueFromExtin();
					}
					else {
						media = state.createMedia(state.getCurrentMedia()).getValueFromExtin();
					}
					// The knob angle follows from the chosen stop index, and the shadow is rotated
					// to that angle at the end.
					mMediaKnob.setCurrentIndexOfAngle(media);
					nextAngle = (float)mMediaKnob.getCurrentAngle();
					if (mExtChanger.isSelected()) {
						mKnobLabel.setImageResource(R.drawable.almighty_a01_main_extin_txt_nml);
						mExtChanger.setImageResource(R.drawable.almighty_extin_sct);
					}
					else {
						mKnobLabel.setImageResource(R.drawable.almighty_a01_main_media_txt_nml);
						mExtChanger.setImageResource(R.drawable.almighty_extin_nml);
					}
					mKnobLabel.setVisibility(View.VISIBLE);
					mKnobShadow.setImageResource(mMediaShadow);
					mKnobShadow.setVisibility(View.VISIBLE);
					mExtChanger.setVisibility(View.VISIBLE);
					mShadowRatio = calcShadowRatio(mKnobShadow, mMediaShadow, mShadowPoint);
			}
			else if (index == INDEX_SEARCH) {
				mMainKnob.setImageResource(R.drawable.almighty_vol_knob_base);
				mMainKnob.setVisibility(View.VISIBLE);
				mMediaKnob.setVisibility(View.INVISIBLE);
				mSearchKnob.setVisibility(View.VISIBLE);
				mCursorGesture.setVisibility(View.INVISIBLE);
				mKnobLabel.setImageResource(R.drawable.almighty_a01_main_search_txt_nml);
				mKnobLabel.setVisibility(View.VISIBLE);
				mKnobShadow.setImageResource(mSearchShadow);
				mKnobShadow.setVisibility(View.VISIBLE);
				mExtChanger.setVisibility(View.INVISIBLE);
				mShadowRatio = calcShadowRatio(mKnobShadow, mSearchShadow, mShadowPoint);
			}
			else {
				Log.e(TAG, "Slider index error");
				return;
			}
		}
		// Labels are worked out after the widgets are set. During a startup animation they all
		// stay hidden.
		showMediaLabel(startupAnimation);
		// The animation view is looked up on first use and kept until end clears it.
		if (startupAnimation && mAnimationView == null) {
				mAnimationView = (ImageView)findViewById(R.id.almighty_main_knob_animation);
				if (mAnimationView != null) {
					mAnimationView.setBackgroundResource(R.anim.almighty_knob_animation);
				}
		}
		
		// The knob animation replaces all visible parts. Polling every ANIMATION_INTVL ms lets
		// processingOnMainThread detect the last frame and call this method again with
		// startupAnimation false.
		if (startupAnimation) {
			//start animation;
				AnimationDrawable anim = (AnimationDrawable)mAnimationView.getBackground();
				if (anim != null) {
					stopAnimation();
					mVolumeLight.setVisibility(View.INVISIBLE);
					mKnobShadow.setVisibility(View.INVISIBLE);
					mKnobLabel.setVisibility(View.INVISIBLE);
					mExtChanger.setVisibility(View.INVISIBLE);
					mMainKnob.setVisibility(View.INVISIBLE);
					anim.start();
					mAnimationCheck = NotifyThread.handlingOnMainThread(this, null, ANIMATION_ID, ANIMATION_INTVL, false);
				}
		}
		// Cursor and search rotate the shadow to 0 here. Volume with -1 skips the rotation.
		if (nextAngle >= 0) {
			setWindowAngle(mKnobShadow, nextAngle, mShadowRatio, mShadowPoint);
		}
		// Saved as a string so onLayout can restore the mode after a new layout.
		mManager.setCurrentObject(DefineValues.CURDATA_SEL_ALMIGHTYKIND, String.valueOf(index));
	}

	/**
	 * Removes the pending poll before stopping the drawable, so the ANIMATION_ID branch cannot
	 * queue another poll. The drawable stays attached to the view.
	 */
	protected void stopAnimation() {
		if (mAnimationCheck != null && mAnimationCheck.hasMessages(ANIMATION_ID)) {
			mAnimationCheck.removeMessages(ANIMATION_ID);
		}
		mAnimationCheck = null;
		if (mAnimationView != null) {
			AnimationDrawable anim = (AnimationDrawable)mAnimationView.getBackground();
			if (anim != null && anim.isRunning()) {
				anim.stop();
			}
		}
	}

	/**
	 * True while the knob frame animation runs. Before any startup animation has set
	 * mAnimationView it is false.
	 */
	protected boolean isAnimation() {
		boolean run = false;
			if (mAnimationView != null) {
				AnimationDrawable anim = (AnimationDrawable)mAnimationView.getBackground();
				run = anim.isRunning();
			}
		return run;
	}

	/**
	 * Example: fixed positions {0,100,200,300} and a slider value of 150 stop at 200 and return 1.
	 * A value of 350 passes every entry and returns 3. A value of -5 returns 0.
	 */
	protected int getSliderIndex() {
		int ret = 0;
		if (mSliderFixPos != null) {
			int sliderValue = mSlider.getValue();
			for (int i = 0; i < mSliderFixPos.length; i++) {
				if (mSliderFixPos[i] > sliderValue) {
					return ret;
				}
				ret = i;
			}
			ret = mSliderFixPos.length - 1;
		}
		else {
			ret = mCurrentIndex;
		}
		return ret;
	}

	/**
	 * Sets the mode and snaps the thumb to that mode's fixed position. It returns true only when
	 * the index differs from mCurrentIndex, which is what changeMode acts on. A negative index is
	 * replaced by the slider-derived one.
	 */
	protected boolean fitSlider(int index) {
		boolean ret = false;
		if (index < 0) {// auto fit.
			index = getSliderIndex();
		}
		if (index >= 0) {
			if (mCurrentIndex != index) {
				ret = true;
			}
			mCurrentIndex = index;
			
			//set slider position.
			if (mSlider != null && mSliderFixPos != null) {
				mSlider.setPosition(getSliderPoint(mSliderFixPos[index]));
				if (mSliderLight != null && mSlider != null) {
					int left = mSliderLight.getLeft();
					// Centres the light on the slider value: a value of 120, a light height of 40
					// and a slider top of 300 give a top of 400.
					int top = mSlider.getValue() - (mSliderLight.getHeight() / 2) + mSlider.getTop();
					mSliderLight.layout(left, top, left + mSliderLight.getWidth(), top + mSliderLight.getHeight());
				}
			}
		}
		// The highlight hooks run even when the index did not change. Both are empty here.
		resetHighLight();
		setHighLight(index);
		return ret;
	}

	protected void resetHighLight() {
	}

	protected void setHighLight(int index) {
	}

	@Override
	public void onGestureStart(GestureView sender, MotionEvent event) {
	}
	
	@Override
	public boolean onFling(GestureView sender, int deg, MotionEvent e, int pointer, float velocityX, float velocityY) {
		boolean ret = false;
		if (mKnobShadow == null) {
			ret = true;
		}
		else if (sender == mCursorGesture) {
			if (deg == 1) {//LEFT
				mKnobShadow.setImageResource(R.drawable.almighty_a01_main_cursor_west_feedback);
				setWindowAngle(mKnobShadow, NOROTATION, mShadowRatio, null);
				mKnobShadow.setVisibility(View.VISIBLE);
				Utility.sendCommand(mParent, R.string.COMMAND_CURSOR_LEFT, null);
			}
			else if (deg == 0) {//TOP
		        mKnobShadow.setImageResource(R.drawable.almighty_a01_main_cursor_north_feedback);
				setWindowAngle(mKnobShadow, NOROTATION, mShadowRatio, null);
				mKnobShadow.setVisibility(View.VISIBLE);
				Utility.sendCommand(mParent, R.string.COMMAND_CURSOR_UP, null);
			}
			else if (deg == 2) {//RIGHT
		        mKnobShadow.setImageResource(R.drawable.almighty_a01_main_cursor_east_feedback);
				setWindowAngle(mKnobShadow, NOROTATION, mShadowRatio, null);
				mKnobShadow.setVisibility(View.VISIBLE);
				Utility.sendCommand(mParent, R.string.COMMAND_CURSOR_RIGHT, null);
			}
			else if (deg == 3) {//BOTTOM
		        mKnobShadow.setImageResource(R.drawable.almighty_a01_main_cursor_south_feedback);
				setWindowAngle(mKnobShadow, NOROTATION, mShadowRatio, null);
				mKnobShadow.setVisibility(View.VISIBLE);
				Utility.sendCommand(mParent, R.string.COMMAND_CURSOR_DOWN, null);
			}
			else {//CENTER
		        mKnobShadow.setImageResource(R.drawable.almighty_a01_main_cursor_tap_feedback);
				setWindowAngle(mKnobShadow, NOROTATION, mShadowRatio, null);
				mKnobShadow.setVisibility(View.VISIBLE);
				Utility.sendCommand(mParent, R.string.COMMAND_CURSOR_OK, null);
				Utility.sendCommand(mParent, R.string.COMMAND_RELEASE_KEY, null);
			}
			stopCursorChecker();
			mCursorCheck = NotifyThread.handlingOnMainThread(this, null, CURSOR_ID, 700, false);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onRotate(GestureView sender, MotionEvent event, double degree, int pointer) {
		//No action for control detail.
		return false;		
	}

	@Override
	public boolean onTouch(GestureView sender, MotionEvent event, int pointer) {
		Log.d("Almighty_", "Tap :" + event.getX() + "/" + event.getY());
		boolean ret = false;
		if (mCursorClick == null) {
			ret = true;
		}
		else if (sender == mCursorGesture) {
			if (mCursorClick[CURSOR_LEFT].contains((int)event.getX(), (int)event.getY())) {
				onFling(sender, 1, event, 0, 0, 0);
			}
			else if (mCursorClick[CURSOR_UP].contains((int)event.getX(), (int)event.getY())) {
				onFling(sender, 0, event, 0, 0, 0);
			}
			else if (mCursorClick[CURSOR_RIGHT].contains((int)event.getX(), (int)event.getY())) {
				onFling(sender, 2, event, 0, 0, 0);
			}
			else if (mCursorClick[CURSOR_DOWN].contains((int)event.getX(), (int)event.getY())) {
				onFling(sender, 3, event, 0, 0, 0);
			}
			else if (mCursorClick[CURSOR_CENTER].contains((int)event.getX(), (int)event.getY())) {
				onFling(sender, 4, event, 0, 0, 0);
			}
			ret = true;
		}
		return ret;
	}

	@Override
	public void onLongPress(GestureView sender, MotionEvent event, int pointer) {
		//No action for touch.		
	}

	@Override
	public void onScrolling(GestureView sender, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		//No action for touch.		
	}

	@Override
	public void onGestureEnd(GestureView sender, MotionEvent evnt) {
	}

	/**
	 * Snaps a thumb y to the track. Values less than mSliderTop are raised to it, and values at or
	 * past mSliderBottom pin to the last entry at mSliderBottom. x is made relative to the
	 * slider's left edge. When mSliderPos is set, the result is never null.
	 */
	private Point getSliderPoint(int position) {
		Point ret = null;
		if (mSliderPos == null) {
			ret = new Point(0, 0);
		}
		else {
			int pos = position;
			if (pos < mSliderTop) {
				pos = mSliderTop;
			}
			if (pos >= mSliderTop && pos < mSliderBottom) {
				ret = new Point(mSliderPos[(pos - mSliderTop) / mSliderInterval] - mSlider.getLeft(), pos);
			} else if (pos >= mSliderBottom) {
				ret = new Point(mSliderPos[mSliderPos.length - 1] - mSlider.getLeft(), mSliderBottom);
			}
		}
		return ret;
	}

	@Override
	public Point onSetThumbListener(DesignedSlider sender, int x, int y) {
		Point ret = getSliderPoint(y);
		if (mSliderLight != null) {
			int left = mSliderLight.getLeft();
			int top = ret.y - (mSliderLight.getHeight() / 2) + mSlider.getTop();
			mSliderLight.layout(left, top, left + mSliderLight.getWidth(), top + mSliderLight.getHeight());
		}
		return ret;
	}

	/**
	 * Does work only on a real mode change. Volume and media modes first request device state
	 * asynchronously; its reply later refreshes the knob through endRequest. The widgets are then
	 * switched at once.
	 */
	protected void changeMode(int index, boolean startupAnimation, boolean init) {
		if (fitSlider(index)) {
			int sliderIndex = getSliderIndex();
			if (sliderIndex == INDEX_VOLUME || sliderIndex == INDEX_MEDIA) {
				TransferDeviceState instance = TransferDeviceState.instance();
				mLastRequest = instance.transferAsync(mParent, null, true, this);
			}
			setControlValue(startupAnimation, init, true);
		}
	}

	@Override
	public void onMovedSlider(DesignedSlider sender) {
		// Auto index: the mode comes from where the thumb was released, and the switch plays the
		// startup animation.
		changeMode(INDEX_AUTO, true, true);
	}

	@Override
	public void onChangeAngle(KnobView sender, double angle) {
		float addShadow = 1;
		if (sender == mVolumeKnob || sender == mSearchKnob) {
			addShadow = sender.getKnobWeight();
		}

		setWindowAngle(mKnobShadow, (float)angle * addShadow, mShadowRatio, mShadowPoint);

		if (sender == mMediaKnob) {
			showMediaLabel(false);
			sendMediaCommand();
		}
		if (sender == mVolumeKnob) {
			setWindowAngle(mVolumeLight, (float)angle, mLightRatio, null);
			TransferDeviceState instance = TransferDeviceState.instance();
			// Angle to level: 135 degrees becomes 50.
			TransferDeviceState.TRANSFER_VOLUME volume = instance.createVolume(convertVolumeFromAngleToValue(angle));
			mLastRequest = instance.changeVolumeAsync(mParent, volume, this);
		}
		else if(sender == mSearchKnob){
			mSearchKnob.setCurrentAngle(angle % 360.0);
			TransferDeviceState instance = TransferDeviceState.instance();
			instance.releaseLongPressKey(mParent, null);
		}
	}

	@Override
	public void onChangingAngle(KnobView sender, double angle) {
		float addShadow = 1;
		if (sender == mVolumeKnob || sender == mSearchKnob) {
			addShadow = sender.getKnobWeight();
		}
		else if (sender == mMediaKnob) {
			stopAutoSendChecker();
		}
		setWindowAngle(mKnobShadow, (float)angle * addShadow, mShadowRatio, mShadowPoint);
		if (sender == mVolumeKnob) {
			setWindowAngle(mVolumeLight, (float)angle, mLightRatio, null);
			TransferDeviceState instance = TransferDeviceState.instance();
			TransferDeviceState.TRANSFER_VOLUME volume = instance.createVolume(convertVolumeFromAngleToValue(angle));
			mLastRequest = instance.changeVolumeAsync(mParent, volume, this);
		}
		else if(sender == mSearchKnob){
			TransferDeviceState instance = TransferDeviceState.instance();
			instance.transferSearchAsync(mParent, (float)angle, null);
		}
	}

	/**
	 * Whether the media knob is being touched. The SETVALUE_ID branch then updates only the label
	 * and leaves the knob alone.
	 */
	protected boolean isPressing() {
		boolean ret = false;
		if (mMediaKnob != null) {
			ret = mMediaKnob.isTouching();
		}
		return ret;
	}

	/**
	 * Builds the image matrix. Because of pre-concatenation a point is first translated, then
	 * scaled, and the post rotation turns the result about the view centre. A negative scale skips
	 * scaling, a null point skips translation, and exactly NOROTATION leaves the image unrotated.
	 */
	protected void setWindowAngle(ImageView imageview, float angle, float scale, Point point) {
		if (imageview != null) {
			Matrix matrix = new Matrix();
			if (scale >= 0) {
				matrix.preScale(scale, scale);
			}
			if (point != null) {
				matrix.preTranslate(point.x, point.y);
			}
			if (angle != NOROTATION) { 
				matrix.postRotate(angle, imageview.getWidth() / 2, imageview.getHeight() / 2);
			}
			imageview.setImageMatrix(matrix);
			imageview.invalidate();
		}
	}

	@Override
	public void onClick(View view) {
		boolean animation = true;
		boolean init = true;
		Integer index = null;
		
		if (view.getId() == R.id.almighty_kind_volume) {
			index = INDEX_VOLUME;
		}
		else if (view.getId() == R.id.almighty_kind_cursor) {
			index = INDEX_CURSOR;
		}
		else if (view.getId() == R.id.almighty_kind_media) {
			index = INDEX_MEDIA;
		}
		else if (view.getId() == R.id.almighty_kind_search) {
			index = INDEX_SEARCH;
		}	 	 
		else if (view.getId() == R.id.almighty_extin_changer) {
			animation = false;
			init = false;
			//shift ext-in/media
			if (!mExtChanger.isSelected()) {
				mExtChanger.setImageResource(R.drawable.almighty_extin_sct);
				mExtChanger.setSelected(true);
			}
			else {
				mExtChanger.setImageResource(R.drawable.almighty_extin_nml);
				mExtChanger.setSelected(false);
			}
			stopAutoSendChecker();
			mAutoSendCheck = NotifyThread.handlingOnMainThread(this, null, AUTOSEND_ID, 2000, false);
		}
		else {
			if (view.getId() == R.id.almighty_power) {
				Utility.sendCommand(mParent, R.string.COMMAND_POWER, null);
			}
			else if (view.getId() == R.id.almighty_home) {
				Utility.sendCommand(mParent, R.string.COMMAND_HOME, null);
				// Home also switches the panel to the cursor pad.
				changeMode(INDEX_CURSOR, true, true);
			}
			else if (view.getId() == R.id.almighty_return) {
				Utility.sendCommand(mParent, R.string.COMMAND_RETURN, null);
			}
			else if (view.getId() == R.id.almighty_play) {
				Utility.sendCommand(mParent, R.string.COMMAND_PLAYBACK_PLAY, null);
			}		
			else if (view.getId() == R.id.almighty_mute) {
				Utility.sendCommand(mParent, R.string.COMMAND_MUTE, null);
			}		
			// Each plain button ends with a state request, so the panel can reflect the result
			// through endRequest.
			TransferDeviceState instance = TransferDeviceState.instance();
			mLastRequest = instance.transferAsync(mParent, null, true, this);
			return;
		}
		
		if (index != null) {
			changeMode(index, animation, init);
		}
		else {
			// Only the ext-in changer reaches this point, because it leaves index null.
			setControlValue(animation, init, true);
		}			
	}
	
	/**
	 * Removes a pending feedback-hide message, if any, and drops the handler.
	 */
	private void stopCursorChecker(){
		if (mCursorCheck != null && mCursorCheck.hasMessages(CURSOR_ID)) {
			mCursorCheck.removeMessages(CURSOR_ID);
		}
		mCursorCheck = null;
	}

	/**
	 * Removes a pending ext-in auto-send, if any, and drops the handler.
	 */
	private void stopAutoSendChecker(){
		if (mAutoSendCheck != null && mAutoSendCheck.hasMessages(AUTOSEND_ID)) {
			mAutoSendCheck.removeMessages(AUTOSEND_ID);
		}
		mAutoSendCheck = null;
	}
	
	/**
	 * The knob's 270 degrees map to volume 0-100. The cast truncates, so 10 degrees gives 3.
	 */
	private int convertVolumeFromAngleToValue(double angle) {
		return (int)(angle * (100.0 / 270.0));
	}
	
	/**
	 * Inverse mapping: volume 50 gives 135.0 degrees.
	 */
	private double convertVolumeFromValueToAngle(int value) {
		return value * (270.0 / 100.0);
	}

	/**
	 * Ratio of the view's on-screen width to the drawable's width in pixels, reading only the
	 * bitmap bounds. Example: a 300 px wide view and a 200 px drawable give 1.5. Any point passed
	 * in is first reset to (0,0).
	 */
	protected float calcShadowRatio(View target, int resource, Point point) {
		if (point != null) {
			point.x = 0;
			point.y = 0;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mParent.getResources(), resource, options);
		return (float)target.getWidth() / WidgetUtility.convertDpToPx(mParent, options.outWidth, options.inDensity, options.inTargetDensity);
	}

	@Override
	public boolean preMethod(NotifyThread owner, int what) {
		return false;
	}

	@Override
	public boolean runMethod(NotifyThread owner, int what) {
		return false;
	}

	@Override
	public void endMethod(NotifyThread owner, int what) {
	}

	@Override
	public void exceptionMethod(NotifyThread owner, int what) {
	}

	@Override
	public void processingOnMainThread(Object sender, int what) {
		if (what == ANIMATION_ID) {
			// Keeps polling until the animation stops or reaches its last frame. It then reveals
			// the controls with init and reflectState set.
			mAnimationCheck = null;
				AnimationDrawable anim = (AnimationDrawable)mAnimationView.getBackground();
				if (anim != null) {
					if (anim.isRunning() && anim.getCurrent() != anim.getFrame(anim.getNumberOfFrames() - 1)) {
						mAnimationCheck = NotifyThread.handlingOnMainThread(this, null, ANIMATION_ID, ANIMATION_INTVL, false);
					}
					else {
						anim.stop();
						setControlValue(false, true, true);
					} 
				}
		}
		else if (what == CURSOR_ID) {
			// Hides the cursor feedback image 700 ms after the last pad input.
			mCursorCheck = null;
			mKnobShadow.setVisibility(View.INVISIBLE);
		}
		else if(what == SETVALUE_ID){
			// While the media knob is held, only the label follows the device. Otherwise the whole
			// panel is refreshed, and the volume knob is forced only on the reply to the
			// first-show request.
			if (isPressing()) {
				TransferDeviceState instance = TransferDeviceState.instance();
				changeMediaLabel(instance.getCurrentMedia());
			}
			else {
				setControlValue(false, true, mFirstShow);
			}
			mFirstShow = false;
		}
		else if(what == UPDATE_ID){
			// Retries every 100 ms while the view is hidden or a layout is pending. After more
			// than 10 retries a pending layout no longer blocks the request. A view that is still
			// hidden keeps retrying until end().
			if (this.isShown() && (this.isLayoutRequested() == false || mLayoutCount > 10)) {
				mLayoutCount = 0;
				mFirstShow = true;
				TransferDeviceState instance = TransferDeviceState.instance();
				mLastRequest = instance.transferAsync(mParent, null, true, this);
			}
			else if (!mIsEnd) {
				// retry until the layout is settled
				mLayoutCount++;
				NotifyThread.handlingOnMainThread(this, null, UPDATE_ID, 100, false);
			}
		}
		else if(what == AUTOSEND_ID){
			// Sends the media for the toggled ext-in selection by replaying the knob's current
			// angle through onChangeAngle.
			stopAutoSendChecker();
			onChangeAngle(mMediaKnob, mMediaKnob.getCurrentAngle());
		}
	}

	@Override
	public void removeRequest(TransferDeviceState sender, long id, int state) {
	}

	@Override
	public void endRequest(TransferDeviceState sender, long id, boolean changeStateOnly, boolean success) {
		if (changeStateOnly && id == mLastRequest || mFirstShow) {
			NotifyThread.handlingOnMainThread(this, null, SETVALUE_ID, 0, false);
		}
	}

	/**
	 * Hides the five source labels in order, as far as the views exist. In media mode outside an
	 * animation it then shows the label for the knob's stop index, with ext-in or media artwork
	 * depending on the changer. A label is shown only when all five views exist, and index 0 or
	 * anything above 4 uses the first label.
	 */
	protected void showMediaLabel(boolean startupAnimation) {
		if (mIsEnd) {
			return;
		}
		ImageView first = (ImageView)findViewById(R.id.almighty_media_first);
		ImageView second = (ImageView)findViewById(R.id.almighty_media_second);
		ImageView third = (ImageView)findViewById(R.id.almighty_media_third);
		ImageView fourth = (ImageView)findViewById(R.id.almighty_media_fourth);
		ImageView fifth = (ImageView)findViewById(R.id.almighty_media_fifth);
		if (first != null) {
			first.setVisibility(View.INVISIBLE);
			if (second != null) {
				second.setVisibility(View.INVISIBLE);
				if (third != null) {
					third.setVisibility(View.INVISIBLE);
					if (fourth != null) {
						fourth.setVisibility(View.INVISIBLE);
						if (fifth != null) {
							fifth.setVisibility(View.INVISIBLE);
							if (!startupAnimation) {
								int index = getSliderIndex();
								if (index == INDEX_MEDIA) {
									if (mExtChanger != null && mExtChanger.isSelected()) {
										int media = mMediaKnob.getIndexOfAngle();
										if (media == 1) {
											second.setImageResource(R.drawable.almighty_a01_b_main_extin_txt_din);
											second.setVisibility(View.VISIBLE);
										}
										else if (media == 2) {
											third.setImageResource(R.drawable.almighty_a01_c_main_extin_txt_aux);
											third.setVisibility(View.VISIBLE);
										}
										else if (media == 3) {
											fourth.setImageResource(R.drawable.almighty_a01_d_main_extin_txt_hdmi1);
											fourth.setVisibility(View.VISIBLE);
										}
										else if (media == 4) {
											fifth.setImageResource(R.drawable.almighty_a01_e_main_extin_txt_hdmi2);
											fifth.setVisibility(View.VISIBLE);
										}
										else {
											first.setImageResource(R.drawable.almighty_a01_a_main_extin_txt_arc);
											first.setVisibility(View.VISIBLE);
										}
									}
									else {
										int media = mMediaKnob.getIndexOfAngle();
										if (media == 1) {
											second.setImageResource(R.drawable.almighty_a01_b_main_media_txt_sd);
											second.setVisibility(View.VISIBLE);
										}
										else if (media == 2) {
											third.setImageResource(R.drawable.almighty_a01_c_main_media_txt_usb);
											third.setVisibility(View.VISIBLE);
										}
										else if (media == 3) {
											fourth.setImageResource(R.drawable.almighty_a01_d_main_media_txt_ipod);
											fourth.setVisibility(View.VISIBLE);
										}
										else if (media == 4) {
											fifth.setImageResource(R.drawable.almighty_a01_e_main_media_txt_fm);
											fifth.setVisibility(View.VISIBLE);
										}
										else {
											first.setImageResource(R.drawable.almighty_a01_a_main_extin_txt_disc);
											first.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the label for a media reported by the device while the user holds the knob. It
	 * remembers the last visible label and hides all five. It then picks a label from the media
	 * value when the media's ext-in type matches the changer selection; otherwise the remembered
	 * label is shown again.
	 */
	private void changeMediaLabel(int media) {
		if (mIsEnd) {
			return;
		}
		ImageView first = (ImageView)findViewById(R.id.almighty_media_first);
		ImageView second = (ImageView)findViewById(R.id.almighty_media_second);
		ImageView third = (ImageView)findViewById(R.id.almighty_media_third);
		ImageView fourth = (ImageView)findViewById(R.id.almighty_media_fourth);
		ImageView fifth = (ImageView)findViewById(R.id.almighty_media_fifth);
		// label shown before the update, restored when nothing new applies
		ImageView plus = null;
		if (first != null) {
			if (first.getVisibility() == View.VISIBLE) {
				plus = first;
			}
			first.setVisibility(View.INVISIBLE);
			if (second != null) {
				if (second.getVisibility() == View.VISIBLE) {
					plus = second;
				}
				second.setVisibility(View.INVISIBLE);
				if (third != null) {
				if (third.getVisibility() == View.VISIBLE) {
					plus = third;
				}
				third.setVisibility(View.INVISIBLE);
				if (fourth != null) {
						if (fourth.getVisibility() == View.VISIBLE) {
							plus = fourth;
						}
						fourth.setVisibility(View.INVISIBLE);
						if (fifth != null) {
							if (fifth.getVisibility() == View.VISIBLE) {
								plus = fifth;
							}
							fifth.setVisibility(View.INVISIBLE);

							// Ext-in media use getValueFromExtin for the label slot, and other
							// media use getValue.
							TransferDeviceState.TRANSFER_MEDIA instance = TransferDeviceState.instance().createMedia(media);
							if (instance.isExtInMedia()) {

								if (mExtChanger != null && mExtChanger.isSelected()) {
									int sendMedia = instance.getValueFromExtin();
									if (sendMedia == 1) {
										second.setImageResource(R.drawable.almighty_a01_b_main_extin_txt_din);
										second.setVisibility(View.VISIBLE);
									}
									else if (sendMedia == 2) {
										third.setImageResource(R.drawable.almighty_a01_c_main_extin_txt_aux);
										third.setVisibility(View.VISIBLE);
									}
									else if (sendMedia == 3) {
										fourth.setImageResource(R.drawable.almighty_a01_d_main_extin_txt_hdmi1);
										fourth.setVisibility(View.VISIBLE);
									}
									else if (sendMedia == 4) {
										fifth.setImageResource(R.drawable.almighty_a01_e_main_extin_txt_hdmi2);
										fifth.setVisibility(View.VISIBLE);
									}
									else {
										first.setImageResource(R.drawable.almighty_a01_a_main_extin_txt_arc);
										first.setVisibility(View.VISIBLE);
									}
								}
								else if (plus != null) {
									plus.setVisibility(View.VISIBLE);
								}
							}
							else if (mExtChanger != null && !mExtChanger.isSelected()) {
								int sendMedia = instance.getValue();
								if (sendMedia == 1) {
									second.setImageResource(R.drawable.almighty_a01_b_main_media_txt_sd);
									second.setVisibility(View.VISIBLE);
								}
								else if (sendMedia == 2) {
									third.setImageResource(R.drawable.almighty_a01_c_main_media_txt_usb);
									third.setVisibility(View.VISIBLE);
								}
								else if (sendMedia == 3) {
									fourth.setImageResource(R.drawable.almighty_a01_d_main_media_txt_ipod);
									fourth.setVisibility(View.VISIBLE);
								}
								else if (sendMedia == 4) {
									fifth.setImageResource(R.drawable.almighty_a01_e_main_media_txt_fm);
									fifth.setVisibility(View.VISIBLE);
								}
								else {
									first.setImageResource(R.drawable.almighty_a01_a_main_extin_txt_disc);
									first.setVisibility(View.VISIBLE);
								}
							}
							else if (plus != null) {
								plus.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ext-in media values start 5 above the knob index, so index 2 with the changer selected
	 * requests media 7. The request id is kept for endRequest.
	 */
	private void sendMediaCommand(){
		if (mMediaKnob != null && mExtChanger != null) {
			TransferDeviceState instance = TransferDeviceState.instance();
			int index = mMediaKnob.getIndexOfAngle();
			TransferDeviceState.TRANSFER_MEDIA media;
			if (mExtChanger.isSelected()) {
				media = instance.createMedia(index + 5);//Ext-in
			}
			else {
				media = instance.createMedia(index);
			}
			mLastRequest = instance.transferAsync(mParent, media,  true, this);
		}
	}
}
