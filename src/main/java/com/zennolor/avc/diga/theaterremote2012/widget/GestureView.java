package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ジェスチャーを通知するビュー
 * <br>Reports to its delegate: the start of a gesture (down), taps, flings with their direction
 * (0 up, 1 left, 2 right, 3 down), scrolls, long presses, the turn of the finger around the view's
 * centre (degrees since the down, clockwise positive, not wrapped) and the end of the gesture (up
 * or cancel).
 */
public class GestureView extends ImageView implements GestureDetector.OnGestureListener {
	private IGestureView mDelegate = null;
	private GestureDetector mDetector = null;
	private boolean mNoRotation = false;
	/**
	 * ジェスチャー中の最大の指の数
	 */
	private int mMaxPoint = 0;
	private double mLastAngle = 0;
	private double mRotation = 0;

	public GestureView(Context context) {
		super(context);
		setup();
	}

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public GestureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		mDetector = new GestureDetector(getContext(), this);
	}

	/**
	 * 属性の読み込み (subclasses read their own attributes here and call it from their constructors)
	 * @param attrs 属性
	 */
	protected void init(AttributeSet attrs) {
	}

	public void setDelegate(IGestureView delegate) {
		mDelegate = delegate;
	}

	/**
	 * @param noRotation trueなら回転を通知しない
	 */
	public void setNoRotation(boolean noRotation) {
		mNoRotation = noRotation;
	}

	private double getFingerAngle(MotionEvent event) {
		// Degrees from the centre, in -180 to 180. They grow clockwise because screen y grows
		// downward: right of centre is 0 and straight below is 90. Only the first pointer is used.
		return Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2.0, event.getX() - getWidth() / 2.0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new gesture resets the finger count, the turn total and the reference angle, so
			// the reported angle starts from 0.
			mMaxPoint = 1;
			mRotation = 0;
			mLastAngle = getFingerAngle(event);
			// The drag belongs to this view, not to a scroll view around it.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDelegate != null) {
				mDelegate.onGestureStart(this, event);
			}
		}
		// Updated before the detector runs, so taps, flings and long presses see a count that
		// includes this event.
		mMaxPoint = Math.max(mMaxPoint, event.getPointerCount());
		mDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_MOVE && !mNoRotation) {
			double angle = getFingerAngle(event);
			double diff = angle - mLastAngle;
			// The step is taken the short way round, so crossing +-180 degrees does not jump.
			if (diff > 180) {
				diff -= 360;
			}
			else if (diff < -180) {
				diff += 360;
			}
			// For example, last 170 and now -170: the diff of -340 becomes 20, and the total keeps
			// growing past 180.
			mRotation += diff;
			mLastAngle = angle;
			if (mDelegate != null) {
				// Reported on every move, so the total can exceed 360 for more than one turn.
				mDelegate.onRotate(this, event, mRotation, mMaxPoint);
			}
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mDelegate != null) {
				mDelegate.onGestureEnd(this, event);
			}
		}
		// Always true, so the view receives the rest of the gesture, moves and up included.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector reports the later events of a gesture only when the down is taken.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return mDelegate != null && mDelegate.onTouch(this, e, mMaxPoint);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mDelegate != null) {
			mDelegate.onScrolling(this, e1, e2, distanceX, distanceY);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mDelegate != null) {
			mDelegate.onLongPress(this, e, mMaxPoint);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int way;
		// The faster axis decides, and a tie goes to vertical. Negative x is left and negative y
		// is up.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			way = velocityX < 0 ? 1 : 2;
		}
		else {
			way = velocityY < 0 ? 0 : 3;
		}
		return mDelegate != null && mDelegate.onFling(this, way, e2, mMaxPoint, velocityX, velocityY);
	}
}
