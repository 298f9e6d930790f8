/*
 * Draws a vertical switch as a stack of images, one per position, read from numbered XML
 * attributes, and paints only the image for the current position. A press on the thumb at either
 * end starts a drag that selects the last image whose top is at or above the finger; releasing
 * snaps a middle position to the nearer end. An image with a weight pauses drag tracking until
 * NotifyThread calls processingOnMainThread with code 0. Flings in direction 0 or 3, and drags
 * that end away from where they began, are reported to the IToggleSwitchView delegate as up
 * (position 0) or not.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;

import java.util.ArrayList;

public class ToggleSwitchView extends GestureView implements IGestureView, INotifyThread {
	/**
	 * mSrcPoint, mSrcWidth and mSrcHeight keep the unscaled values from which setImageMatrix
	 * derives mDrawStart and mBitmap.
	 */
	private class DrawInfo {
		public Bitmap mBitmap = null;
		public Point mDrawStart = null;
		public int mSrcWidth = 0;
		public int mSrcHeight = 0;
		public Point mSrcPoint = null;
		/**
		 * 0 means no pause; a positive value is handed to NotifyThread when a drag reaches this
		 * image.
		 */
		public int mWeight = 0;
	}

	/**
	 * Index into mDraws; 0 is the up position and mDraws.size()-1 the other end.
	 */
	private int mTogglePos = 0;
	private ArrayList<DrawInfo> mDraws = null;
	/**
	 * True while a drag that began on the thumb is being tracked.
	 */
	private boolean mThumbMove = false;
	/**
	 * Position at the press, compared on release to decide whether to notify.
	 */
	private int mDownPos = 0;
	/**
	 * While true, move events do not change the position.
	 */
	private boolean mWeightPause = false;
	private IToggleSwitchView mDelegate = null;

	public ToggleSwitchView(Context context) {
		super(context);
		init(null);
	}

	public ToggleSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ToggleSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}


	public void setDelegate(IToggleSwitchView delegate){
		mDelegate = delegate;
	}

	public void setTogglePos(int pos){
		// Any positive value selects the last position, so only the two ends can be set; with no
		// images this gives -1, which onDraw's range check skips.
		if(pos <= 0){
			mTogglePos = 0;
		}
		else{
			mTogglePos = mDraws.size()-1;
		}
	}
	public boolean isUp(){
		return mTogglePos == 0;
	}
	public int getTogglePos(){
		return mTogglePos;
	}
	public int getMaxTogglePos(){
		return mDraws.size()-1;
	}

	@Override
	protected void init(AttributeSet attrs) {
		super.init(attrs);
		// Registers itself through the base setter, since this class's own
		// setDelegate(IGestureView) override ignores outside delegates.
		super.setDelegate(this);
		if(mDraws == null){
			mDraws = new ArrayList<ToggleSwitchView.DrawInfo>();
		}
		if(attrs != null){
			int index = 0;
			// Attributes are read without a namespace as toggleImage0, toggleImagePosDP0,
			// toggleImageWeight0, then index 1, 2 and so on; reading stops at the first index
			// missing an image or a position.
			String bitmap = attrs.getAttributeValue(null, "toggleImage"+index);
			String pos = attrs.getAttributeValue(null, "toggleImagePosDP"+index);
			String weight = attrs.getAttributeValue(null, "toggleImageWeight"+index);
			while(bitmap != null && pos != null){
				try {
					// Looked up as a drawable in the app package; a name not found gives 0 and the
					// entry is skipped.
					int resDrawable = this.getContext().getResources().getIdentifier(bitmap, "drawable", this.getContext().getPackageName());

					// Position is "x,y" in dp; "0,40" at density 2 becomes the pixel point (0,80).
					String[] posArray = pos.split(",");
					if(resDrawable > 0 && posArray.length == 2){
						DrawInfo draw = new DrawInfo();
						draw.mBitmap = BitmapFactory.decodeResource(getContext().getResources(), resDrawable);
						draw.mDrawStart = new Point(
								WidgetUtility.convertDpToPx(getContext(), Integer.parseInt(posArray[0])),
								WidgetUtility.convertDpToPx(getContext(), Integer.parseInt(posArray[1])) );
						// Shares the same Point until setImageMatrix gives mDrawStart a new one.
						draw.mSrcPoint = draw.mDrawStart;
						draw.mSrcWidth = draw.mBitmap.getWidth();
						draw.mSrcHeight = draw.mBitmap.getHeight();
						if(weight != null){
							draw.mWeight = Integer.parseInt(weight);
						}
						mDraws.add(draw);
					}
				} catch (Exception e) {
					// A bad entry is logged and skipped; the finally block still advances the
					// index so the loop cannot stall on it.
					e.printStackTrace();
				}
				finally{
					// 次のインデックスの属性を取得
					++index;
					bitmap = attrs.getAttributeValue(null, "toggleImage"+index);
					pos = attrs.getAttributeValue(null, "toggleImagePosDP"+index);
					weight = attrs.getAttributeValue(null, "toggleImageWeight"+index);
				}
			}
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After detach the bitmaps are recycled and the list emptied, so nothing more is drawn and
		// no delegate is called.
		if(mDraws != null){
			for(DrawInfo item : mDraws){
				if(item.mBitmap != null && item.mBitmap.isRecycled() == false){
					item.mBitmap.recycle();
				}
			}
			mDraws.clear();
		}
		mDelegate = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Guards against -1 from an empty list and against positions left over after the list was
		// cleared.
		if(mTogglePos >= 0 && mTogglePos < mDraws.size()){
			DrawInfo draw = mDraws.get(mTogglePos);
			canvas.drawBitmap(draw.mBitmap , draw.mDrawStart.x, draw.mDrawStart.y, null);
		}
	}

	@Override
	public void onGestureStart(GestureView sender, MotionEvent e) {
		// 何もしない
	}

	@Override
	public boolean onFling(GestureView sender, int direction, MotionEvent e, int loopCount, float velocityX, float velocityY) {
		// Direction 0 snaps to the first position and 3 to the last, notifying even if the
		// position did not change; other directions are consumed without effect.
		if(direction == 0){
			mTogglePos = 0;
			invalidate();
			sendNotify();
		}
		else if(direction == 3){
			mTogglePos = mDraws.size()-1;
			invalidate();
			sendNotify();
		}
		return true;
	}

	@Override
	public boolean onTouch(GestureView sender, MotionEvent e, int loopCount) {
		return true;
	}

	@Override
	public void onLongPress(GestureView sender, MotionEvent e, int loopCount) {
		// 特に何もしない
	}

	@Override
	public boolean onRotate(GestureView sender, MotionEvent e, double degree, int loopCount) {
		// なにもしない
		return false;
	}

	@Override
	public void onGestureEnd(GestureView sender, MotionEvent e) {
		// なにもしない
	}
	@Override
	public void setDelegate(IGestureView delegate) {
		// なにもしない
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only y is used, since positions are stacked vertically.
		int y = (int) event.getY();
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// A press while mThumbMove is still set only clears the flag and starts no drag.
			if(mThumbMove == false){
				mWeightPause = false;
				mDownPos = mTogglePos;
				if(mTogglePos == 0 && mDraws.size() > 0){
					int start = mDraws.get(0).mDrawStart.y;
					// At the top position the thumb is everything above the bottom of the first
					// image; an image at y=20 that is 60 tall accepts presses with y below 80.
					if(y <  start + mDraws.get(0).mBitmap.getHeight()){
						mThumbMove = true;
						return super.onTouchEvent(event);
					}
				}

				// At the bottom position anything below the top of the last image counts as the
				// thumb.
				if(mTogglePos == mDraws.size() - 1){
					int start = mDraws.get(mTogglePos).mDrawStart.y;
					if(y > start ){
						mThumbMove = true;
					}
				}

			}
			else{
				mThumbMove = false;
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE){
			if(mThumbMove){
				if(mWeightPause == false){
					mTogglePos = 0;
					// Selects the last image whose top is at or above the finger; with tops 0, 50,
					// 100 and y=70 this gives 1.
					for(int i=0;i<mDraws.size();++i){
						DrawInfo draw = mDraws.get(i);
						if(draw.mDrawStart.y <= y)
							mTogglePos = i;
					}
					// Reaching a weighted image freezes the position until processingOnMainThread
					// clears the pause.
					if(mDraws.get(mTogglePos).mWeight > 0){
						mWeightPause = true;
						NotifyThread.handlingOnMainThread(this, null, 0, mDraws.get(mTogglePos).mWeight, false);
					}
					invalidate();
				}
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_CANCEL ||
				event.getAction() == MotionEvent.ACTION_UP){
			mWeightPause = false;
			mThumbMove = false;
			if(mTogglePos > 0 && mTogglePos < mDraws.size()-1){
				// Middle positions snap to an end: with 5 images, positions 1 and 2 go to 0
				// because 5/2 is 2, and position 3 goes to 4.
				if(mDraws.size() / 2 >= mTogglePos){
					mTogglePos = 0;
				}
				else{
					mTogglePos = mDraws.size()-1;
				}
				invalidate();
				sendNotify();
			}
			// A slow drag that ends on the other end is reported as well.
			else if(mTogglePos != mDownPos){
				sendNotify();
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean preMethod(NotifyThread sender, int requestCode) {
		return false;
	}
	@Override
	public boolean runMethod(NotifyThread sender, int requestCode) {
		return false;
	}
	@Override
	public void endMethod(NotifyThread sender, int requestCode) {
	}
	@Override
	public void exceptionMethod(NotifyThread sender, int requestCode) {
	}
	@Override
	public void processingOnMainThread(Object arg, int whatCode) {
		// Code 0 ends the weight pause; other codes are ignored.
		if(whatCode == 0){
			mWeightPause = false;
		}
	}
	@Override
	public void onScrolling(GestureView sender, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
	}

	public void sendNotify(){
		if(this.mDelegate != null){
			// Reports only whether the switch is at position 0, not the index itself.
			mDelegate.onChangeToggle(this, this.isUp());
		}
	}


// 拡縮された場合には各画像のサイズと描画位置を計算し直す
@Override
public void setImageMatrix(Matrix matrix){
	// Scales each image from its unscaled size and position using only the x and y scale entries,
	// values[0] and values[4]; a 40x60 image at (10,20) with scale 1.5 becomes 60x90 at (15,30).
	int size = mDraws.size();
	for(int i=0;i<size;++i){	// DrawInfoをすべて変更させる
		DrawInfo draw = mDraws.get(i);
		if(draw.mBitmap != null && draw.mSrcPoint != null){
			float[] values = new float[9];
			matrix.getValues(values);	// 3x3

			int width = (int)(draw.mSrcWidth * values[0] + 0.5f);
			int height = (int)(draw.mSrcHeight * values[4] + 0.5f);

			Bitmap resizeBitmap = Bitmap.createScaledBitmap(draw.mBitmap, width, height, false);
			// The old bitmap is recycled only when a different one comes back, since
			// createScaledBitmap can return the same bitmap.
			if(resizeBitmap != null && resizeBitmap != draw.mBitmap){
				draw.mBitmap.recycle();
				draw.mBitmap = resizeBitmap;
			}

			draw.mDrawStart = new Point((int)(draw.mSrcPoint.x*values[0] + 0.5f) , (int)(draw.mSrcPoint.y * values[4] + 0.5f)); 

		}
	}
	super.setImageMatrix(matrix);
}

}
