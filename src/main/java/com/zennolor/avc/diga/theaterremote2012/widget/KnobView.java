package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * つまみ
 * <br>A knob turned by a finger around its centre. The angle changes by the finger's turn divided
 * by the knob weight; it is reported to the delegate while turning and, after snapping to the
 * nearest stop point, on release. The image turns with it (angle times weight).
 * <br>Unnamespaced XML attributes: stopPoint ("7,80,150" degrees), minAngle and maxAngle (limits;
 * without them a knob with stops is held between its first and last stop, and one without stops
 * turns freely) and knobWeight.
 */
public class KnobView extends ImageView {
	private IKnobView mDelegate = null;
	private ArrayList<Double> mStopPoint = new ArrayList<Double>();
	/**
	 * 停止位置のない論理インデックス (-1: なし)
	 */
	private int mLimitedIndex = -1;
	/**
	 * trueなら次のsetStopPointでも制限を保つ
	 */
	private boolean mLimitKept = false;
	private Double mMinAngle = null;
	private Double mMaxAngle = null;
	/**
	 * The knob weight. A finger turn of 90 degrees with weight 3 moves the angle by 30, while the
	 * image turns the full 90.
	 */
	private int mWeight = 1;
	private double mAngle = 0;
	private double mLastFinger = 0;
	private boolean mTouching = false;

	public KnobView(Context context) {
		this(context, null);
	}

	public KnobView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KnobView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			String stops = attrs.getAttributeValue(null, "stopPoint");
			if (stops != null) {
				for (String stop : stops.split(",")) {
					// Double.valueOf throws on a part that is not a number, such as the empty part
					// in "7,,80".
					mStopPoint.add(Double.valueOf(stop.trim()));
				}
			}
			String min = attrs.getAttributeValue(null, "minAngle");
			mMinAngle = (min == null) ? null : Double.valueOf(min);
			String max = attrs.getAttributeValue(null, "maxAngle");
			mMaxAngle = (max == null) ? null : Double.valueOf(max);
			mWeight = attrs.getAttributeIntValue(null, "knobWeight", 1);
		}
		if (!mStopPoint.isEmpty()) {
			// Without stops the knob starts at 0 degrees.
			mAngle = mStopPoint.get(0);
		}
	}

	public void setDelegate(IKnobView delegate) {
		mDelegate = delegate;
	}

	public void setStopPoint(ArrayList<Double> stopPoint) {
		// Copied, so later changes to the caller's list do not move the stops.
		mStopPoint = new ArrayList<Double>(stopPoint);
		// A limit belongs to the stop list set with it (just before or after); a list set later
		// without a new limit has none (the media knob also takes the ext-in stops).
		if (!mLimitKept) {
			mLimitedIndex = -1;
		}
		mLimitKept = false;
	}

	public Double[] getStopPoint() {
		return mStopPoint.toArray(new Double[0]);
	}

	public void setLimitedIndex(int index) {
		mLimitedIndex = index;
		mLimitKept = true;
	}

	public int getKnobWeight() {
		return mWeight;
	}

	public boolean isTouching() {
		return mTouching;
	}

	public double getCurrentAngle() {
		return mAngle;
	}

	/**
	 * The delegate is not told, so a delegate may call this from its own notification.
	 */
	public void setCurrentAngle(double angle) {
		mAngle = angle;
		invalidate();
	}

	/**
	 * @return the logical index of the stop nearest to the angle (-1 without stops)
	 */
	public int getIndexOfAngle() {
		int nearest = -1;
		for (int i = 0; i < mStopPoint.size(); i++) {
			// Strictly less, so a tie goes to the earlier stop. For example, stops 7, 80, 150 and
			// angle 115: 80 and 150 are both 35 away, so the index is 1.
			if (nearest < 0 || Math.abs(mStopPoint.get(i) - mAngle) < Math.abs(mStopPoint.get(nearest) - mAngle)) {
				nearest = i;
			}
		}
		// Past the limited index the stops stand one logical index further on.
		if (mLimitedIndex >= 0 && nearest >= mLimitedIndex) {
			// For example, with limited index 1 the nearest stop 1 is reported as 2.
			nearest++;
		}
		return nearest;
	}

	/**
	 * Turns the knob to the stop of a logical index, without telling the delegate. The limited
	 * index has no stop and leaves the knob where it is.
	 */
	public void setCurrentIndexOfAngle(int index) {
		if (mLimitedIndex >= 0 && index >= mLimitedIndex) {
			if (index == mLimitedIndex) {
				return;
			}
			// Logical indexes past the limited one map back one stop: index 3 with limit 1 is stop
			// 2.
			index--;
		}
		if (index >= 0 && index < mStopPoint.size()) {
			setCurrentAngle(mStopPoint.get(index));
		}
	}

	private double getFingerAngle(MotionEvent event) {
		return Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2.0, event.getX() - getWidth() / 2.0));
	}

	private double limitAngle(double angle) {
		Double min = mMinAngle;
		Double max = mMaxAngle;
		// Explicit limits come first. The stops limit the angle only when neither min nor max is
		// set, with the first stop taken as the low end and the last as the high end.
		if (min == null && max == null && !mStopPoint.isEmpty()) {
			min = mStopPoint.get(0);
			max = mStopPoint.get(mStopPoint.size() - 1);
		}
		if (min != null && angle < min) {
			angle = min;
		}
		if (max != null && angle > max) {
			angle = max;
		}
		return angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
			// Only the finger's turn is tracked, so where the finger lands does not move the knob.
			mLastFinger = getFingerAngle(event);
			if (getParent() != null) {
				// The gesture stays with the knob and is not taken by a scroll view around it.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		else if (action == MotionEvent.ACTION_MOVE && mTouching) {
			double finger = getFingerAngle(event);
			double diff = finger - mLastFinger;
			// The step is taken the short way round, as in GestureView, so crossing 180 degrees
			// does not jump.
			if (diff > 180) {
				diff -= 360;
			}
			else if (diff < -180) {
				diff += 360;
			}
			mLastFinger = finger;
			// For example, a knob at 80 and a finger turn of 30 at weight 2 give 95, which is then
			// clamped to the limits.
			setCurrentAngle(limitAngle(mAngle + diff / mWeight));
			if (mDelegate != null) {
				mDelegate.onChangingAngle(this, mAngle);
			}
		}
		else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mTouching) {
			mTouching = false;
			if (!mStopPoint.isEmpty()) {
				int index = getIndexOfAngle();
				// getIndexOfAngle returns a logical index, which is never the limited index
				// itself. Indexes past it map back to their place in the stop list.
				if (mLimitedIndex >= 0 && index > mLimitedIndex) {
					index--;
				}
				// setCurrentAngle does not tell the delegate, so the delegate hears the snapped
				// angle only once, just below.
				setCurrentAngle(mStopPoint.get(index));
			}
			if (mDelegate != null) {
				mDelegate.onChangeAngle(this, mAngle);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The drawn turn is the angle times the weight, so the image follows the finger. For
		// example, 30 degrees at weight 3 draws 90.
		canvas.rotate((float)(mAngle * mWeight), getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
