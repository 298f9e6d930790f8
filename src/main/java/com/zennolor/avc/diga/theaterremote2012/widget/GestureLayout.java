package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

// ----------------------------------------
// An interface for the gesture screen.
// ----------------------------------------
public class GestureLayout extends RootLayout implements IGestureView, Animation.AnimationListener {

	/**
	 * Static, so the explain frame shows only until the first gesture after a device is selected,
	 * when setInitParameter resets it.
	 */
	private static boolean sFirstShow = true;

	/** Fling way 0 up, 1 left, 2 right, 3 down: cursor mode keys, player mode keys and images. */
	private static final int[] CURSOR_KEYS = { R.string.COMMAND_CURSOR_UP, R.string.COMMAND_CURSOR_LEFT, R.string.COMMAND_CURSOR_RIGHT, R.string.COMMAND_CURSOR_DOWN };
	/**
	 * The arrays are indexed by the fling way, 0 to 3. All four arrays must keep that order and
	 * length.
	 */
	private static final int[] CURSOR_IMAGES = { R.drawable.gesture_up, R.drawable.gesture_left, R.drawable.gesture_right, R.drawable.gesture_down };
	private static final int[] PLAYER_KEYS = { R.string.COMMAND_VOLUME_UP, R.string.COMMAND_PLAYBACK_PREVSKIP, R.string.COMMAND_PLAYBACK_NEXTSKIP, R.string.COMMAND_VOLUME_DOWN };
	/**
	 * Left and right share one skip image in player mode.
	 */
	private static final int[] PLAYER_IMAGES = { R.drawable.gesture_up, R.drawable.gesture_skip_rev_fwd, R.drawable.gesture_skip_rev_fwd, R.drawable.gesture_down };

	private boolean mPlayerMode = false;
	/**
	 * A tap in player mode flips this and sends play or pause. It starts false for each layout
	 * instance, so the first tap sends play.
	 */
	private boolean mPlaying = false;
	/** Search sent in this gesture: 1 forward, -1 back, 0 none. */
	private int mSearch = 0;
	private GestureView mGestureView = null;
	private ImageView mImageView = null;
	private Animation mImageViewAnime = null;

	public GestureLayout(Context context) {
		super(context);
	}

	public GestureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static void setInitParameter() {
		sFirstShow = true;
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		mGestureView = (GestureView) findViewById(R.id.gesture_gesture);
		if (mGestureView != null) {
			mGestureView.setDelegate(this);
		}
		// The explain frame shows only while sFirstShow holds. After the first gesture it stays
		// hidden on later starts too.
		View vg = findViewById(R.id.gesture_info);
		if (vg != null) {
			vg.setVisibility(sFirstShow ? View.VISIBLE : View.INVISIBLE);
		}
		mImageView = (ImageView) findViewById(R.id.gesture_img);
		mImageViewAnime = AnimationUtils.loadAnimation(getContext(), R.anim.gesture_fadeout);
		// As in ShuttleLayout, the start offset tells the image fade from the explain frame fade.
		mImageViewAnime.setStartOffset(100L);
		mImageViewAnime.setAnimationListener(this);
		// Every start begins in cursor mode, whatever mode was used before.
		setMode(false);
	}

	/**
	 * Cursor mode or player mode: the pad shows the mode's image and the text under it its help.
	 */
	private void setMode(boolean player) {
		mPlayerMode = player;
		if (mGestureView != null) {
			mGestureView.setImageResource(player ? R.drawable.gesture_player : R.drawable.gesture_cursor);
		}
		TextView tv = (TextView) findViewById(R.id.gesture_under_title);
		if (tv != null) {
			tv.setText(player ? R.string.gesture_help_playback : R.string.gesture_help_flick_tap);
		}
	}

	/**
	 * Shows the image of the key on the pad, fading out, and sends the key.
	 */
	private void send(int resId, int imageId) {
		if (mImageView != null) {
			// Cleared first: ending a running fade hides the image.
			mImageView.clearAnimation();
			mImageView.setImageResource(imageId);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.startAnimation(mImageViewAnime);
		}
		// The key is sent even when there is no image view.
		Utility.sendCommand(mParent, resId, null);
	}

	@Override
	public void onGestureStart(GestureView sender, MotionEvent event) {
		View vg = findViewById(R.id.gesture_info);
		// Fade the explain frame on the first gesture only.
		if (vg != null && vg.getVisibility() == View.VISIBLE && sFirstShow) {
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.gesture_fadeout);
			animation.setAnimationListener(this);
			vg.startAnimation(animation);
			// Cleared here rather than when the fade ends, so a second gesture during the fade
			// does not start it again.
			sFirstShow = false;
		}
		// Each gesture starts without a search, so onFling and onGestureEnd act on this gesture's
		// search only.
		mSearch = 0;
	}

	@Override
	public void onScrolling(GestureView sender, MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
	}

	@Override
	public boolean onFling(GestureView sender, int way, MotionEvent event, int maxPoint, float velocityX, float velocityY) {
		// A turn that searched ends with its own flick, which sends nothing more.
		if (mSearch != 0 || way < 0 || way > 3) {
			return true;
		}
		if (!mPlayerMode) {
			// A way outside 0 to 3 would overrun the key arrays; the check above returns first.
			send(CURSOR_KEYS[way], CURSOR_IMAGES[way]);
		} else if (maxPoint > 1) {
			send(R.string.COMMAND_PLAYBACK_STOP, R.drawable.gesture_stop);
		} else {
			send(PLAYER_KEYS[way], PLAYER_IMAGES[way]);
		}
		return true;
	}

	@Override
	public boolean onTouch(GestureView sender, MotionEvent event, int maxPoint) {
		if (!mPlayerMode) {
			send(R.string.COMMAND_CURSOR_OK, R.drawable.gesture_img);
			// OK is not followed by a release key in HttpCom, so it is sent here, as the almighty
			// cursor does.
			Utility.sendCommand(mParent, R.string.COMMAND_RELEASE_KEY, null);
		} else {
			// Flipped before sending: from false, the first tap sends play with the playback
			// image, and the next sends pause.
			mPlaying = !mPlaying;
			send(mPlaying ? R.string.COMMAND_PLAYBACK_PLAY : R.string.COMMAND_PLAYBACK_PAUSE,
					mPlaying ? R.drawable.gesture_playback : R.drawable.gesture_pause);
		}
		return true;
	}

	@Override
	public void onLongPress(GestureView sender, MotionEvent event, int maxPoint) {
		// A long press switches the mode. mPlaying is kept across the switch.
		setMode(!mPlayerMode);
	}

	@Override
	public boolean onRotate(GestureView sender, MotionEvent event, double angle, int maxPoint) {
		// In player mode a full turn searches, clockwise forward and anticlockwise back, until
		// the finger lifts.
		int way = (angle >= 360) ? 1 : ((angle <= -360) ? -1 : 0);
		// A search is sent once per direction. Going on the same way sends nothing more, and
		// turning back until the total reaches the opposite full turn sends the other search.
		// Cursor mode never searches.
		if (mPlayerMode && way != 0 && way != mSearch) {
			mSearch = way;
			send((way > 0) ? R.string.COMMAND_PLAYBACK_FIRSTFW : R.string.COMMAND_PLAYBACK_BACKFW, R.drawable.gesture_rev_cue);
		}
		return true;
	}

	@Override
	public void onGestureEnd(GestureView sender, MotionEvent event) {
		// As on the shuttle, the play mode check ends the search.
		if (mSearch != 0) {
			// Only a gesture that searched sends this. Flings and taps send their own keys.
			Utility.specialPlayCommand(mParent);
		}
	}

	@Override
	public void onAnimationEnd(Animation anime) {
		// Only the image fade has a start offset.
		if (anime.getStartOffset() > 0) {
			if (mImageView != null) {
				// An ended view animation leaves the view as it was before, so it is hidden here
				// to stay gone.
				mImageView.setVisibility(View.INVISIBLE);
			}
		} else {
			View vg = findViewById(R.id.gesture_info);
			if (vg != null) {
				vg.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
