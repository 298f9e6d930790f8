/*
 * Turns a rotation gesture into shuttle speed commands. start makes this layout the gesture view's
 * delegate and prepares a fade-out animation for the arrow image, and onGestureStart resets the
 * per-gesture state. Each onRotate call redraws a direction arrow at the current angle; after each
 * further full turn it picks a speed level from how long the turn took and sends it if the level
 * changed. onGestureEnd fades the arrow out and, if any level was sent, issues the special play
 * command. A static flag shared by all instances keeps the explanation panel hidden once
 * dismissed, until setInitParameter clears it.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

// ----------------------------------------
// An interface for the shuttle screen.
// ----------------------------------------
public class ShuttleLayout extends RootLayout implements IGestureView, Animation.AnimationListener {

	/**
	 * Static, so once the explanation panel is dismissed it stays hidden for later instances of
	 * this screen too.
	 */
	private static boolean sFirstShow = true;

	/**
	 * Time of the gesture start or of the last full turn; onRotate measures each turn's duration
	 * from it.
	 */
	private long mRotateTimer = 0;
	/**
	 * Angle at the last full turn; the next command needs the angle to move 360 degrees away from
	 * it.
	 */
	private int mPreAngle = 0;
	/**
	 * Last level sent, so the same level is not sent twice in a row.
	 */
	private int mPreLevel = 0;
	/**
	 * Arrow drawable now shown: 0 none, 1 right, 2 left; it keeps the same image from being set
	 * again on every move.
	 */
	private int mPreWay = 0;
	private int mImageAngle = 0;
	private ImageView mImageView = null;
	private Animation mImageViewAnime = null;
	/**
	 * Set once a command goes out in this gesture; hideRotateImageView sends the special play
	 * command only when it is set.
	 */
	private boolean mSendCommand = false;
	private TextView mSpeedView = null;

	public ShuttleLayout(Context context) {
		super(context);
	}

	public ShuttleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShuttleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Makes the next start show the explanation panel again.
	 */
	public static void setInitParameter() {
		sFirstShow = true;
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		GestureView gv = (GestureView) findViewById(R.id.shuttle_gesture);
		if (gv != null) {
			gv.setDelegate(this);
		}
		ViewGroup vg = (ViewGroup) findViewById(R.id.shuttle_explain_frame);
		if (vg != null) {
			vg.setVisibility(sFirstShow ? View.VISIBLE : View.INVISIBLE);
		}
		mSpeedView = (TextView) findViewById(R.id.shuttle_speed);
		mImageView = (ImageView) findViewById(R.id.shuttle_rotate_view);
		if (mImageView != null) {
			mImageView.setVisibility(View.INVISIBLE);
		}
		// The 100 ms start offset set here is what onAnimationEnd checks to pick out this
		// fade-out.
		mImageViewAnime = AnimationUtils.loadAnimation(getContext(), R.anim.gesture_fadeout);
		mImageViewAnime.setStartOffset(100L);
		mImageViewAnime.setAnimationListener(this);
	}

	@Override
	public void onGestureStart(GestureView sender, MotionEvent event) {
		ViewGroup vg = (ViewGroup) findViewById(R.id.shuttle_explain_frame);
		// Fades the panel out on the first gesture; in any other case it is hidden at once.
		if (vg != null && vg.getVisibility() == View.VISIBLE && sFirstShow) {
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.gesture_fadeout);
			animation.setAnimationListener(this);
			vg.startAnimation(animation);
			sFirstShow = false;
		} else {
			hideExplainInfo();
		}

		// The angle counters restart at 0, so the first command of a gesture needs the reported
		// angle to reach 360 or -360.
		mRotateTimer = System.currentTimeMillis();
		mPreAngle = 0;
		mPreWay = 0;
		mPreLevel = 0;
		mImageAngle = 0;
		mSendCommand = false;
	}

	@Override
	public void onScrolling(GestureView sender, MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		
	}

	@Override
	public boolean onFling(GestureView sender, int way, MotionEvent event, int maxPoint, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(GestureView sender, MotionEvent event, int maxPoint) {
		return false;
	}

	@Override
	public void onLongPress(GestureView sender, MotionEvent event, int maxPoint) {
	}

	@Override
	public boolean onRotate(GestureView sender, MotionEvent event, double angle, int maxPoint) {
		int diff = (int)angle - mPreAngle;
		int diffImage = (int)angle - mImageAngle;
		boolean sendCommand = false;
		int level = 1;

		// rotate image view
		if (mImageView != null) {
			// Swaps the drawable only when the direction flips; a change of zero keeps the current
			// one.
			if (diffImage > 0 && mPreWay != 1) {
				mImageView.setImageResource(R.drawable.shuttle_right);
				mPreWay = 1;
			} else if (diffImage < 0 && mPreWay != 2) {
				mImageView.setImageResource(R.drawable.shuttle_left);
				mPreWay = 2;
			}
			Matrix mtx = new Matrix();
			// Rotates about the view's centre by the angle reduced below 360 in size, keeping its
			// sign.
			mtx.setRotate((float)angle % 360, mImageView.getWidth() / 2, mImageView.getHeight() / 2);
			mImageView.setImageMatrix(mtx);
			mImageView.getDrawable().setAlpha(255);
			if (mImageView.getVisibility() != View.VISIBLE) {
				mImageView.setVisibility(View.VISIBLE);
			}
			mImageAngle = (int) angle;
		}

		// A command needs a full turn either way, and the sign of the base level is the direction.
		// Example: angle 370 against mPreAngle 0 gives diff 370, so level 1.
		if (diff >= 360) {
			mPreAngle = (int)angle;
			sendCommand = true;
			level = 1;
		} else if (diff <= -360) {
			mPreAngle = (int)angle;
			sendCommand = true;
			level = -1;
		}

		if (sendCommand) {
			// Duration of this turn. Example: a full turn in 500 ms scales level 1 to 4. A turn
			// taking 1500 ms or more sends nothing, though the angle and the timer still move on.
			long diffTime = System.currentTimeMillis() - mRotateTimer;
			mRotateTimer = System.currentTimeMillis();
			// faster turns give a higher speed level
			if (diffTime < 400) {
				level = level * 5;
			} else if (diffTime < 600) {
				level = level * 4;
			} else if (diffTime < 800) {
				level = level * 3;
			} else if (diffTime < 1000) {
				level = level * 2;
			} else if (diffTime < 1500) {
				level = level * 1;
			} else {
				sendCommand = false;
			}

			if (sendCommand) {
				if (level != mPreLevel) {
					int resId = 0;
					String speed = null;
					if (level > 0) {
						// getIdentifier returns 0 when no string of that name exists, so a level
						// with no matching command is neither shown nor sent.
						resId = getResources().getIdentifier("COMMAND_SLOP_FW_LEVEL" + String.valueOf(level), "string", getContext().getPackageName());
						speed = getResources().getString(R.string.shuttle_speed_forkward) + " " + String.valueOf(level);
					} else {
						resId = getResources().getIdentifier("COMMAND_SLOP_BW_LEVEL" + String.valueOf(-level), "string", getContext().getPackageName());
						speed = getResources().getString(R.string.shuttle_speed_backward) + " " + String.valueOf(-level);
					}
					if (resId > 0) {
						mSpeedView.setText(speed);
						Utility.sendCommand(mParent, resId, null);
						mSendCommand = true;
					}
				}
				// Updated even when the lookup found nothing, so that level is not looked up again
				// on the next turn.
				mPreLevel = level;
			}

		}

		return true;
	}

	private void hideExplainInfo() {
		ViewGroup vg = (ViewGroup) findViewById(R.id.shuttle_explain_frame);
		if (vg != null) {
			vg.setVisibility(View.INVISIBLE);
			sFirstShow = false;
		}
	}

	@Override
	public void onAnimationEnd(Animation anime) {
		hideExplainInfo();

		// A positive start offset marks the arrow's fade-out set up in start; when it finishes,
		// the arrow is hidden and the speed text cleared.
		if (anime.getStartOffset() > 0 && mImageView != null) {
			mImageView.setVisibility(View.INVISIBLE);
			mSpeedView.setText("");
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onGestureEnd(GestureView sender, MotionEvent event) {
		// Only a finger lift fades the arrow; other end actions leave it shown.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hideRotateImageView();
		}
	}

	private void hideRotateImageView() {
		if (mImageView != null) {
			// Clearing first makes a fade that is still running start again from the beginning.
			mImageView.clearAnimation();
			mImageView.startAnimation(mImageViewAnime);
		}
		if (mSendCommand) {
			Utility.specialPlayCommand(mParent);
		}
	}
}
