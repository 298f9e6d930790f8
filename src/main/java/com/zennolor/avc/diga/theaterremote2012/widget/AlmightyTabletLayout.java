/*
 * Runs the tablet control screen: two stacked SurroundLayout panels (upper and lower), each with a
 * video SurfaceView laid over a placeholder image, plus the cursor pad, slider and kind buttons
 * driven by AlmightyControlLayout. start() must run first; it builds the cursor hit rectangles,
 * reads the base image size and starts both panels. onMeasure then derives mRatio from display
 * width against that image width and rescales the hit rectangles and slider geometry, and onLayout
 * hides the videos while children move and then puts them back over their images. onPrePlay stops
 * the other panel, and mPrePlayView remembers the last panel asked to play so a focus gain can
 * restart it.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

public class AlmightyTabletLayout extends AlmightyControlLayout implements View.OnTouchListener, ISurroundLayout, IGestureView {
	/* cursor pad size (dp) */
	private static int mCursorMax = 328;
	/**
	 * Integer division gives 109 dp, so the pad splits into bands 0–109, 109–218 and 218–328 dp;
	 * the right and under bands run to mCursorMax, not 327.
	 */
	private static int mCursorBase = mCursorMax / 3;

	/**
	 * Pixel size of the base drawable; it stays null until start(), and onMeasure skips the ratio
	 * step while it is null.
	 */
	private Rect mImageRect = null;

	private SurfaceView	mUpperVideo		= null;
	private ImageView	mUpperImage		= null;
	private SurfaceView	mLowerVideo		= null;
	private ImageView	mLowerImage		= null;

	private SurroundLayout mUpper = null;
	private SurroundLayout mLower = null;

	/**
	 * Set by onPlay and by processingOnMainThread; onActivityFocusChanged restarts this panel when
	 * focus returns.
	 */
	private SurroundLayout	mPrePlayView = null;

	/**
	 * Largest height spec seen by onMeasure; it only grows, and onLayout forces the bottom edge to
	 * it on a changed pass.
	 */
	private int	mMaxHeight	= 0;

	private LayoutScrollView mScrollView = null;
	private LayoutHScrollView mHScrollView = null;

	public AlmightyTabletLayout(Context context) {
		super(context);
	}
	public AlmightyTabletLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AlmightyTabletLayout(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle);
	}

	@Override
	public void start(RootActivity parent, RootLayout base) {
		super.start(parent, base);

		mVolumeShadow = R.drawable.almighty_vol_tab_knob_kaitenparts;
		mCursorShadow = R.drawable.almighty_vol_cursor_pad;
		mMediaShadow = R.drawable.almighty_a01_main_media_extin_lighting;
		mSearchShadow = R.drawable.almighty_a01_main_search_feedback;

		// Indexes are 0 left, 1 above, 2 right, 3 under, 4 center, in pixels; e.g. left spans x
		// 1–109 dp and y 109–218 dp. onMeasure replaces them with scaled copies when the ratio is
		// below 1.
		mCursorClick = new Rect[5];
		// left
		mCursorClick[0] = new Rect(
				WidgetUtility.convertDpToPx( parent, 1),
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2));
		// above
		mCursorClick[1] = new Rect(
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, 1),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2),
				WidgetUtility.convertDpToPx( parent, mCursorBase));
		// right
		mCursorClick[2] = new Rect(
				WidgetUtility.convertDpToPx( parent, mCursorBase*2),
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, mCursorMax),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2));
		// under
		mCursorClick[3] = new Rect(
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2),
				WidgetUtility.convertDpToPx( parent, mCursorMax));
		// center
		mCursorClick[4] = new Rect(
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, mCursorBase),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2),
				WidgetUtility.convertDpToPx( parent, mCursorBase*2));

		// The casts throw if these ids hold other view types, and a missing id fails on
		// setBaseView.
		mScrollView = (LayoutScrollView)findViewById(R.id.almighty_v_scroll);
		mScrollView.setBaseView( this);
		mHScrollView = (LayoutHScrollView)findViewById(R.id.almighty_h_scroll);
		mHScrollView.setBaseView( this);

		// With inJustDecodeBounds set, decodeResource fills only outWidth, outHeight and the
		// density fields without allocating pixels; those are converted with the densities into
		// mImageRect.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource( parent.getResources(), R.drawable.almighty_a01_main_base1, opt);
		mImageRect = new Rect (
				0,
				0,
				WidgetUtility.convertDpToPx( parent, opt.outWidth, opt.inDensity, opt.inTargetDensity),
				WidgetUtility.convertDpToPx( parent, opt.outHeight, opt.inDensity, opt.inTargetDensity));

		// Upper UI
		ViewGroup upperInclude = (ViewGroup)findViewById(R.id.almighty_upper_include);
		// Both includes contain the same tab_main_view id, so the lookup is scoped to each include
		// to get distinct upper and lower panels.
		mUpper = (SurroundLayout)upperInclude.findViewById( R.id.tab_main_view);
		mUpper.start( parent,  SurroundLayout.VIEWMODE_UPPER);
		mUpperVideo = (SurfaceView)findViewById( R.id.almighty_upper_video);
		mUpperImage = (ImageView)findViewById( R.id.almighty_upper_videoimage);
		mUpper.setVideoView( mUpperVideo,
				mUpperImage,
				(TextView)findViewById( R.id.almighty_desc_upper),
				this);
		mUpper.setOnTouchListenerForFling( this);

		// receive a notice of scroll
		GestureView gv = (GestureView)findViewById( R.id.almighty_gesture_upper);
		// The gesture views are optional; when present, their onFling and onTouch callbacks come
		// to this layout, with rotation turned off.
		if (gv != null) {
			gv.setDelegate( this);
			gv.setNoRotation( true);
		}

		// Lower UI
		ViewGroup lowerInclude = (ViewGroup)findViewById( R.id.almighty_lower_include);
		mLower = (SurroundLayout)lowerInclude.findViewById( R.id.tab_main_view);
		mLower.start( parent, SurroundLayout.VIEWMODE_LOWER);
		mLowerVideo = (SurfaceView)findViewById( R.id.almighty_lower_video);
		mLowerImage = (ImageView)findViewById( R.id.almighty_lower_videoimage);
		mLower.setVideoView( mLowerVideo,
				mLowerImage,
				(TextView)findViewById( R.id.almighty_desc_lower),
				this);
		mLower.setOnTouchListenerForFling( this);

		// receive a notice of scroll
		gv = (GestureView)findViewById( R.id.almighty_gesture_lower);
		if (gv != null) {
			gv.setDelegate( this);
			gv.setNoRotation( true);
		}
	}

	@Override
	public void end() {
		if (mUpper != null ) {
			mUpper.stopPlay();
		}
		if (mLower != null ) {
			mLower.stopPlay();
		}
		super.end();

		if (mUpper != null) mUpper.end();
		if (mLower != null) mLower.end();
	}

	@Override
	protected void resetHighLight() {
		ImageButton ib = (ImageButton)findViewById( R.id.almighty_kind_volume);
		if (ib != null) {
			ib.setImageBitmap(null);
		}

		ib = (ImageButton)findViewById( R.id.almighty_kind_cursor);
		if (ib != null) {
			ib.setImageBitmap(null);
		}

		ib = (ImageButton)findViewById( R.id.almighty_kind_media);
		if (ib != null) {
			ib.setImageBitmap(null);
		}

		ib = (ImageButton)findViewById( R.id.almighty_kind_search);
		if (ib != null) {
			ib.setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// After end() sets mIsEnd, layout passes do no work here at all.
		if (mIsEnd == false) {
			// stop playing movie while laying out
			if (mUpperVideo != null) {
				// Any exception while stopping or hiding is printed and layout continues.
				try {
					// Stop playing movie.
					mUpper.stopPlay();
					mLower.stopPlay();

					mUpperVideo.setVisibility(View.GONE);
					mLowerVideo.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			super.onLayout(changed, l, t, r, b);
			// reposition
			this.repositionControl( mRatio);

			// On a changed pass, layout() is called again with the bottom set to mMaxHeight; the
			// nested onLayout then normally sees unchanged bounds and takes the else branch, which
			// shows the videos again.
			if (changed == true ) {
				layout( l, t, r, mMaxHeight);
			}else{
				if (mUpperVideo != null) {
					// move video
					try {
						mUpperVideo.setVisibility(View.VISIBLE);
						// Each video surface is placed exactly on the bounds of its placeholder
						// image.
						mUpperVideo.layout( mUpperImage.getLeft(),
								mUpperImage.getTop(),
								mUpperImage.getLeft() + mUpperImage.getWidth(),
								mUpperImage.getTop() + mUpperImage.getHeight());
						mLowerVideo.setVisibility(View.VISIBLE);
						mLowerVideo.layout( mLowerImage.getLeft(),
								mLowerImage.getTop(),
								mLowerImage.getLeft() + mLowerImage.getWidth(),
								mLowerImage.getTop() + mLowerImage.getHeight());
						Log.d("Almighty_", "Video : " + mUpperImage.getWidth() + "/" + mUpperImage.getHeight() + "/" + mUpperImage.getLeft());
					} catch (Exception e) {
						e.printStackTrace();
					}
					mUpper.refreshCurrentText( true);
					mLower.refreshCurrentText( true);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightM = MeasureSpec.getSize( heightMeasureSpec);
		if (mMaxHeight < heightM) {
			mMaxHeight = heightM;
		}

		if (mImageRect != null) {
			Display display= mParent.getWindowManager().getDefaultDisplay();
			int width= display.getWidth();
			// Example: a 1280 px wide display and a 1600 px image give 0.8, which scales the
			// panels and hit rects; a ratio of 1 or more, or 0 or less, resets to 1.0 and leaves
			// them as they were.
			mRatio = (float)width/(float)mImageRect.width();
			if (mRatio <= 0.0f || mRatio >= 1.0f) {
				mRatio = 1.0f;
			} else {
				mUpper.setViewRatio( mRatio);
				mLower.setViewRatio( mRatio);

				// Each edge is converted from dp first, then multiplied by the ratio and
				// truncated; at 0.8 with one pixel per dp, 109 dp becomes 87 px.
				mCursorClick[0] = new Rect( (int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, 1)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)));
				mCursorClick[1] = new Rect( (int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, 1)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)));
				mCursorClick[2] = new Rect( (int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorMax)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)));
				mCursorClick[3] = new Rect( (int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorMax)));
				mCursorClick[4] = new Rect( (int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)),
						(int)(mRatio * (float)WidgetUtility.convertDpToPx( mParent, mCursorBase*2)));
			}
		}

		if (mParent != null) {
			// The track runs from 72 to 320 dp scaled, and mSliderPos holds one entry per pixel
			// row, both ends included.
			mSliderTop = (int)((float)WidgetUtility.convertDpToPx( mParent, 72)*mRatio);
			mSliderBottom = (int)((float)WidgetUtility.convertDpToPx( mParent, 320)*mRatio);
			mSliderPos = new int[ mSliderBottom - mSliderTop + 1];

			// Each row's x lies on the left arc of a circle of radius 350 dp centred at (390, 192)
			// dp: x = cx − sqrt(r² − (y−cy)²). At ratio 1 with one pixel per dp, row 192 gives 40
			// and row 72 gives 390 − 328 = 62; every row is within 128 of cy, so the root stays
			// real.
			int r = (int)((float)WidgetUtility.convertDpToPx( mParent, 350)*mRatio);
			int cx = (int)((float)WidgetUtility.convertDpToPx( mParent, 390)*mRatio);
			int cy = (int)((float)WidgetUtility.convertDpToPx( mParent, 192)*mRatio);
			int x;
			for (int i = mSliderTop; i <= mSliderBottom; i++) {
				x = (int)Math.sqrt( Math.pow( r, 2) - Math.pow( (i-cy), 2));
				x = cx - x;
				mSliderPos[ i-mSliderTop] = x;
			}

			mSliderInterval = 1;
			// Four snap rows at 72, 155, 236 and 320 dp, scaled the same way; the first and last
			// equal the track ends.
			mSliderFixPos = new int[]{
					(int)((float)WidgetUtility.convertDpToPx( mParent, 72)*mRatio),
					(int)((float)WidgetUtility.convertDpToPx( mParent, 155)*mRatio),
					(int)((float)WidgetUtility.convertDpToPx( mParent, 236)*mRatio),
					(int)((float)WidgetUtility.convertDpToPx( mParent, 320)*mRatio)} ;
		}

		// The parent measure runs only after the ratio, hit rects and slider arrays are updated.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void setHighLight(int index) {
		ImageButton ib = null;
		int resId = 0;
		if (index == 0) {
			ib = (ImageButton)findViewById( R.id.almighty_kind_volume);
			resId = R.drawable.almighty_a03_mediaselect_vol_txt;
		} else if (index == 1) {
			ib = (ImageButton)findViewById( R.id.almighty_kind_cursor);
			resId = R.drawable.almighty_a04_mediaselect_cursor_txt;
		} else if (index == 2) {
			ib = (ImageButton)findViewById( R.id.almighty_kind_media);
			resId = R.drawable.almighty_a05_mediaselect_media_txt;
		} else if (index == 3) {
			ib = (ImageButton)findViewById( R.id.almighty_kind_search);
			resId = R.drawable.almighty_a07_search_txt;
		}
		if (ib != null) {
			ib.setImageResource( resId);
			ib.setVisibility( View.VISIBLE);
		}
	}

	// Stop the other movie.
	@Override
	public void onPrePlay( SurroundLayout sender) {
		// Panels are matched by identity; a sender that is neither stops nothing.
		if (mUpper == sender) {
			mLower.stopPlay();
		} else if (mLower == sender) {
			mUpper.stopPlay();
		}
	}

	@Override
	public boolean onClick(ImageButtonWithAction sender) {
		// The left arrows scroll SCROLL_RIGHT and the right arrows SCROLL_LEFT; super.onClick
		// still runs for every sender, matched or not.
		if ( sender.getId() == R.id.almighty_arrow_upperleft ) {
			mUpper.scrollPangeChane( SurroundLayout.SCROLL_RIGHT);
		} else if ( sender.getId() == R.id.almighty_arrow_upperright ) {
			mUpper.scrollPangeChane( SurroundLayout.SCROLL_LEFT);
		} else if ( sender.getId() == R.id.almighty_arrow_lowerleft ) {
			mLower.scrollPangeChane( SurroundLayout.SCROLL_RIGHT);
		} else if ( sender.getId() == R.id.almighty_arrow_lowerright ) {
			mLower.scrollPangeChane( SurroundLayout.SCROLL_LEFT);
		}

		return super.onClick(sender);
	}

	@Override
	public void processingOnMainThread(Object arg, int what) {
		// Read before the super call so the branch below uses the value it had on entry.
		boolean first = mFirstShow;

		super.processingOnMainThread( arg, what);

		// On SETVALUE_ID the upper panel plays when this is the first show or it is already
		// playing, otherwise only its text refreshes; the lower panel replays only if already
		// playing. If both play, mPrePlayView ends as the lower panel.
		if ( what == SETVALUE_ID ) {
			if (mUpper != null) {
				if (first == false && mUpper.isPlaying() == false) {
					mUpper.refreshCurrentText( true);
				}else{
					mPrePlayView = mUpper;
					mUpper.playCurrentMovie();
					mUpper.refreshCurrentText( false);
				}
			}
			if (mLower != null) {
				if (mLower.isPlaying()) {
					mPrePlayView = mLower;
					mLower.playCurrentMovie();
					mLower.refreshCurrentText( false);
				} else {
					mLower.refreshCurrentText( true);
				}
			}
		}
	}

	@Override
	public boolean onFling(GestureView sender, int way, MotionEvent event, int maxPoint, float velocityX, float velocityY) {
		boolean ret = false;
		SurroundLayout sLayout = null;

		if (sender.getId() == R.id.almighty_gesture_upper) {
			sLayout = mUpper;
		} else if (sender.getId() == R.id.almighty_gesture_lower) {
			sLayout = mLower;
		}

		if (sLayout != null) {
			ret = true;
			if (way == 1) {
				sLayout.scrollPangeChane( SurroundLayout.SCROLL_LEFT);
			} else if (way == 2) {
				sLayout.scrollPangeChane( SurroundLayout.SCROLL_RIGHT);
			}
		} else {
			ret = super.onFling( sender, way, event, maxPoint, velocityX, velocityY);
		}

		return ret;
	}

	@Override
	public boolean onTouch(GestureView sender, MotionEvent event, int maxPoint) {
		boolean ret = false;
		SurroundLayout sLayout = null;

		if (sender.getId() == R.id.almighty_gesture_upper) {
			sLayout = mUpper;
		} else if (sender.getId() == R.id.almighty_gesture_lower) {
			sLayout = mLower;
		}

		if (sLayout != null) {
			ret = true;
		} else {
			ret = super.onTouch( sender, event, maxPoint);
		}

		return ret;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onPlay( SurroundLayout sender ) {
		// Records the playing panel and asks for a redraw.
		mPrePlayView = sender;
		invalidate();
	}

	@Override
	public void onActivityFocusChanged(boolean hasFocus) {
		super.onActivityFocusChanged(hasFocus);
		if (hasFocus) {
			if (mPrePlayView != null) {
				mUpper.stopPlay();
				mLower.stopPlay();
				mPrePlayView.playCurrentMovie();
			}
		} else {
			if (mUpper != null) {
				mUpper.stopPlay();
			}
			if (mLower != null) {
				mLower.stopPlay();
			}
		}
	}
}
