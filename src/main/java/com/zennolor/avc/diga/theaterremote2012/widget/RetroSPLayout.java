/*
 * Hosts a themed base picture with control buttons and swaps in a detail page for the chosen
 * control. start loads the base bitmap matching the 70s, 80s or 90s tag. While the ViewFlipper
 * holds only the base page, onMeasure fits the base image into the given size and onLayout
 * rescales and centers the button frame. A control click releases the base bitmap, inflates a
 * RetroLayout page as flipper child 1 and slides to it. onEventNotification ends that page,
 * reloads the bitmap, slides back and removes the page.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

public class RetroSPLayout extends RootLayout implements IImageButtonWithAction, IRootLayout {
	protected ViewFlipper mFlipper = null;
	/**
	 * Scale that fits the base image into the measured size; set in onMeasure and read by onLayout
	 * and setBaseBitmap.
	 */
	protected float mRatio = 1.0f;
	protected ImageView mBaseImage = null;
	/**
	 * Bitmap owned here; recycled in end and in setBaseBitmap.
	 */
	protected Bitmap mBaseBitmap = null;
	
	public RetroSPLayout(Context context) {
		super(context);
	}
	
	public RetroSPLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RetroSPLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		mFlipper = (ViewFlipper)findViewById(R.id.retro_flipper);
		
		addExceptView(findViewById(R.id.retro_main_image));
		addExceptView(mFlipper);
		addExceptView(findViewById(R.id.retro_main_frame));
		addExceptView(findViewById(R.id.retro_button_frame));
		
		mBaseImage = (ImageView) findViewById(R.id.retro_main_image);
		setBaseBitmap(true);
	
	}
	
	@Override
	public void end() {
		if ((mBaseBitmap != null) && (!mBaseBitmap.isRecycled())) {
			mBaseBitmap.recycle();
			mBaseBitmap = null;
		}
		if (mFlipper != null) {
			// A sub-layout still showing is ended with this layout.
			if (mFlipper.getDisplayedChild() == 1) {
				RootLayout rl = (RootLayout)mFlipper.getChildAt(1).findViewById(R.id.tab_main_view);
				if (rl != null) {
					rl.end();
				}
			}
			mFlipper.removeAllViews();
			mFlipper = null;
		}
		
		super.end();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthM  = MeasureSpec.getSize(widthMeasureSpec);  // 親のwidth
		final int heightM = MeasureSpec.getSize(heightMeasureSpec); // 親のheight
		
		// Only recomputed while the flipper holds just the base page; once a detail page is added,
		// the last mRatio is kept.
		if ((mParent != null) && (mFlipper != null) && (mFlipper.getChildCount() == 1)) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Reads only the image size, without allocating its pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mParent.getResources(), R.drawable.y70s_base, opt);
			
			Rect rect = new Rect(0, 0,
					WidgetUtility.convertDpToPx(mParent, opt.outWidth, opt.inDensity, opt.inTargetDensity),
					WidgetUtility.convertDpToPx(mParent, opt.outHeight, opt.inDensity, opt.inTargetDensity));

			float wRatio = (float)widthM / (float)rect.width();
			float hRatio = (float)heightM / (float)rect.height();
			// The smaller ratio wins so the whole image fits: a 400×600 space and an 800×600
			// converted image give 0.5 and 1.0, so 0.5, which also makes setBaseBitmap decode at
			// half size.
			if (wRatio <= hRatio) {
				mRatio = wRatio;
			}
			else {
				mRatio = hRatio;
			}
			
			PointIndicateLayout pl = (PointIndicateLayout)findViewById(R.id.retro_button_frame);
			pl.changeRatio(mRatio, mRatio);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if ((mFlipper != null) && (mFlipper.getChildCount() == 1)) {
			repositionViewGroup(this, mRatio, mRatio, null);
		
			PointIndicateLayout pl = (PointIndicateLayout)findViewById(R.id.retro_button_frame);
			final int width = pl.getPointWidth();
			final int height = pl.getPointHeight();
			// Centers the frame: a width of 1000 and a point width of 600 give left 200.
			final int left = (pl.getWidth() - width) / 2;
			final int top = (pl.getHeight() - height) / 2;
			pl.layout(left, top, left + width, top + height);
		}
	}

	// Event
	@Override
	public boolean onClick(ImageButtonWithAction v) {
		// Stays 0 for any other button, and 0 opens nothing.
		int mode = 0;
		if (v.getId() == R.id.retro_media_button) {
			mode = RetroLayout.MODE_MEDIA;
		}
		else if (v.getId() == R.id.retro_extin_button) {
			mode = RetroLayout.MODE_EXTIN;
		}
		else if (v.getId() == R.id.retro_volume_button) {
			mode = RetroLayout.MODE_VOLUME;
		}
		else if (v.getId() == R.id.retro_switch_buttonLeft) {
			mode = RetroLayout.MODE_SWITCH;
		}
		else if (v.getId() == R.id.retro_switch_buttonRight) {
			mode = RetroLayout.MODE_SWITCH;
		}
		else if (v.getId() == R.id.retro_eq_button) {
			mode = RetroLayout.MODE_EQ;
		}
		else if (v.getId() == R.id.retro_woofer_button) {
			mode = RetroLayout.MODE_WOOFER;
		}
		else if (v.getId() == R.id.retro_sound_button) {
			mode = RetroLayout.MODE_SOUND;
		}
		else if (v.getId() == R.id.retro_surround_button) {
			mode = RetroLayout.MODE_SURROUND;
		}
		
		if ((mode != 0) && (mFlipper.getChildCount() == 1)) {
			try {
				final View view = findViewById(R.id.tab_main_view);
				
				// The page layout is resolved from the base view's tag and the "V:" key; a result
				// of 0 or less opens nothing and the click returns false.
				int res = mManager.getResourceId(mParent, (String)view.getTag(), "V:", null, null);
				if (res > 0) {
					// The base bitmap is released before inflating so that both are not held at
					// once.
					setBaseBitmap(false);
					
					final View child = View.inflate(getContext(), res, null);
					RetroLayout rl = (RetroLayout) child.findViewById(R.id.tab_main_view);
					
					rl.setDelegate(this);
					rl.start(mParent, mode);
					
					if (mFlipper.getChildCount() == 2) {
						mFlipper.removeViewAt(1);
					}
					mFlipper.addView(child);
					
					// onEventNotification shows this area again when the page closes.
					mParent.findViewById(R.id.main_button_area).setVisibility(View.GONE);
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_left));
					mFlipper.showNext();
					return true;
				}
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				// Routed through the close path, which restores the base bitmap.
				onEventNotification(this, null, null);
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure takes the same close path; with child 0 still displayed, that path
				// only reloads the base bitmap.
				onEventNotification(this, null, null);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int onBackPressed(boolean moreSelected) {
		int ret = 0;
		// While the page shows it handles back, and 0 is returned whatever it returns.
		if (mFlipper.getDisplayedChild() == 1) {
			RootLayout rl = (RootLayout)mFlipper.getChildAt(1).findViewById(R.id.tab_main_view);
			if (rl != null) {
				rl.onBackPressed(moreSelected);
			}
		}
		else {
			ret = super.onBackPressed(moreSelected);
		}
		return ret;
	}

	@Override
	public int onEventNotification(RootLayout sender, Object arg1, Object arg2) {
		if (mFlipper.getDisplayedChild() == 1) {
			RootLayout rl = (RootLayout)mFlipper.getChildAt(1).findViewById(R.id.tab_main_view);
			if (rl != null) {
				rl.end();
			}
			
			setBaseBitmap(true);
			
			mParent.findViewById(R.id.main_button_area).setVisibility(View.VISIBLE);

			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_right));
			mFlipper.setFlipInterval(0);
			mFlipper.showPrevious();

			try {
				Thread.sleep(100);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Removing child 1 brings the count back to 1, which re-enables onMeasure scaling,
			// onLayout repositioning and onClick.
			mFlipper.removeViewAt(1);
		}
		else {
			setBaseBitmap(true);
		}
		return 0;
	}
	
	protected void setBaseBitmap(boolean set) {
		if (mBaseImage != null) {
			// The view drops the bitmap before it is recycled, so it never draws a recycled one.
			mBaseImage.setImageBitmap(null);
		}
		if ((mBaseBitmap != null) && (!mBaseBitmap.isRecycled())) {
			mBaseBitmap.recycle();
			mBaseBitmap = null;
			
			System.gc();
		}
		// With set false, or mIsEnd true, the method only releases.
		if (set && !mIsEnd && (mBaseImage != null)) {
			View view = findViewById(R.id.tab_main_view);
			String tag = (String)view.getTag();
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inSampleSize 2 decodes half the width and height, a quarter of the pixels.
			if (mRatio <= 0.5) {
				opt.inSampleSize = 2;
			}
			
			try {
				// The first matching substring wins; a tag containing none of them decodes no new
				// bitmap.
				if (tag.indexOf("70") >= 0) {
					mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y70s_base, opt);
				}
				else if (tag.indexOf("80") >= 0) {
					mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y80s_base, opt);
				}
				else if (tag.indexOf("90") >= 0) {
					mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y90s_base, opt);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				// On OutOfMemoryError the decode is retried at half size; a second one is not
				// caught here.
				opt.inSampleSize = 2;
				if (tag.indexOf("70") >= 0) {
					mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y70s_base, opt);
				}
				else if (tag.indexOf("80") >= 0) {
					mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y80s_base, opt);
				}
				else if (tag.indexOf("90") >= 0) {
					mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y90s_base, opt);
				}
			}

			mBaseImage.setImageBitmap(mBaseBitmap);
		}
	}
}
