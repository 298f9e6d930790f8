package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ToggleButton;

import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

import java.util.ArrayList;

/**
 * 動作通知付きのボタン
 * <br>A checkable button that reports its click, long press, touch down and touch up to the
 * registered delegates. Each event goes to the delegates in the order they were added and stops at
 * the first one that returns true, so a command is never sent twice. A string tag with "I:" and
 * "T:" (the tab buttons) draws that icon and label.
 */
public class ImageButtonWithAction extends ToggleButton {
	private static final int ACTION_CLICK = 0;
	private static final int ACTION_LONGPRESS = 1;
	private static final int ACTION_DOWN = 2;
	private static final int ACTION_UP = 3;

	/**
	 * 通知先のリスト
	 */
	private static ArrayList<IImageButtonWithAction> sDelegates = new ArrayList<IImageButtonWithAction>();

	public ImageButtonWithAction(Context context) {
		this(context, null);
	}

	public ImageButtonWithAction(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageButtonWithAction(Context context, AttributeSet attrs, int defStyle) {
		// No default style: the layout gives the image, and a button without text stays without
		// the ON/OFF captions of a plain toggle button.
		super(context, attrs, defStyle);
		setClickable(true);
		setLongClickable(true);
		// Runs the setTag below for a tag from the layout XML, so its icon and label are applied.
		if (getTag() != null) {
			setTag(getTag());
		}
	}

	/**
	 * The list is static and shared by every button, so one added delegate hears all buttons until
	 * it is removed or cleared. Nulls and duplicates are skipped, so each delegate is told once
	 * per event.
	 */
	public static void addDelegate(IImageButtonWithAction delegate) {
		if (delegate != null && !sDelegates.contains(delegate)) {
			sDelegates.add(delegate);
		}
	}

	public static void removeDelegate(IImageButtonWithAction delegate) {
		sDelegates.remove(delegate);
	}

	/**
	 * Removes every delegate of every button.
	 */
	public static void clearDelagate() {
		sDelegates.clear();
	}

	/**
	 * The list is copied first, because a delegate may add or remove delegates while it handles
	 * the event (a tab change ends one layout and starts the next).
	 */
	private boolean notifyDelegates(int action) {
		ArrayList<IImageButtonWithAction> list = new ArrayList<IImageButtonWithAction>(sDelegates);
		for (IImageButtonWithAction delegate : list) {
			boolean ret = false;
			if (action == ACTION_CLICK) {
				ret = delegate.onClick(this);
			}
			else if (action == ACTION_LONGPRESS) {
				ret = delegate.onLongPress(this);
			}
			else if (action == ACTION_DOWN) {
				ret = delegate.onTouchDown(this);
			}
			else if (action == ACTION_UP) {
				ret = delegate.onTouchUp(this);
			}
			if (ret) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The checked state is toggled before the delegates are told, as a toggle button does.
	 */
	@Override
	public boolean performClick() {
		super.performClick();
		notifyDelegates(ACTION_CLICK);
		// Always true, whatever the delegates return: the click counts as handled.
		return true;
	}

	@Override
	public boolean performLongClick() {
		// Only a delegate that takes the long press consumes it. Otherwise the touch goes on as a
		// normal press.
		return notifyDelegates(ACTION_LONGPRESS);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Delegates are told before the toggle button handles the touch. Their result is
				// ignored, so press and click still happen.
				notifyDelegates(ACTION_DOWN);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				notifyDelegates(ACTION_UP);
			}
		}
		return super.onTouchEvent(event);
	}

	public boolean isTagString() {
		return getTag() instanceof String;
	}

	/**
	 * @param view 親の候補
	 * @return true when this button lies inside view
	 */
	public boolean isChild(View view) {
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent == view) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * A tag with "I:" shows that drawable above the label named by "T:".
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		if (tag instanceof String) {
			CentralManager manager = CentralManager.getInstance();
			int icon = manager.getResourceId(getContext(), (String)tag, "I:", null, null);
			// An id of 0 or less means the tag has no such entry, and that part of the look is
			// left as it is.
			if (icon > 0) {
				setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
			}
			int title = manager.getResourceId(getContext(), (String)tag, "T:", null, null);
			if (title > 0) {
				String text = getContext().getString(title);
				// The same text is used on and off, so checking the button does not change its
				// label.
				setTextOn(text);
				setTextOff(text);
				setText(text);
			}
		}
	}

	/**
	 * 現在の見た目を新しい画像にする
	 * @param width 画像の幅 (-1ならボタンと同じ大きさ)
	 * @param config 画像の形式 (nullならARGB_8888)
	 * @param background falseなら背景を描かない
	 * @return 新しい画像
	 */
	public Bitmap getNewBitmap(int width, Bitmap.Config config, boolean background) {
		// For example, a button 200 wide and width 100 give scale 0.5 and a bitmap of 100 by half
		// the height. A width of -1, or a button not yet laid out, keeps scale 1.
		float scale = (width < 0 || getWidth() == 0) ? 1f : (float)width / getWidth();
		// At least 1 by 1, because a bitmap cannot have a zero side.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int)(getWidth() * scale)), Math.max(1, (int)(getHeight() * scale)),
				config == null ? Bitmap.Config.ARGB_8888 : config);
		Canvas canvas = new Canvas(bmp);
		canvas.scale(scale, scale);
		Drawable back = getBackground();
		if (!background) {
			// The background is removed only for this draw and then put back, so the button looks
			// the same afterwards.
			setBackground(null);
		}
		draw(canvas);
		if (!background) {
			setBackground(back);
		}
		return bmp;
	}
}
