/*
 * Phone variant of the control layout: after the shared start it sets the shadow drawables and the
 * five touch regions of the cursor pad, and shows the top-right button of the parent screen while
 * active. calcShadowRatio gives the volume and cursor shadows a fixed scale and offset and passes
 * the rest to the base class. resetHighLight and setHighLight restyle the four kind buttons, one
 * for each kind index from 0 to 3.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 * スマートフォン用アルティメット画面Layout
 *
 */
public class AlmightySmartPhoneLayout extends AlmightyControlLayout {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 * @param defStyle defStyle
	 */
	public AlmightySmartPhoneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public AlmightySmartPhoneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public AlmightySmartPhoneLayout(Context context) {
		super(context);
	}
	
	/**
	 * Layout開始処理(個々にオーバーライド)
	 * 	リソースの取得などを行う。
	 * @param parent 親(RootActivity)
	 */
	@Override
	public void start(RootActivity parent, RootLayout base) {
		super.start(parent, base);
		
		// These overwrite whatever super.start left in the shadow fields, so the phone drawables
		// are the ones the base class uses afterwards.
		mVolumeShadow = R.drawable.almighty_vol_knob_kaitenparts;
		mCursorShadow = R.drawable.almighty_vol_cursor_pad;
		mMediaShadow = R.drawable.almighty_a01_main_media_extin_lighting;
		mSearchShadow = R.drawable.almighty_a01_main_search_feedback;
		
		// Rect(left, top, right, bottom) in dp converted to px: 0 is left (x 1–64, y 64–128), 1 is
		// top, 2 is right, 3 is bottom, and 4 is the centre square (64–128 on both axes).
		mCursorClick = new Rect[5];
		mCursorClick[0] = new Rect(WidgetUtility.convertDpToPx(parent, 1), WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 128));
		mCursorClick[1] = new Rect(WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 1), WidgetUtility.convertDpToPx(parent, 128), WidgetUtility.convertDpToPx(parent, 64));
		mCursorClick[2] = new Rect(WidgetUtility.convertDpToPx(parent, 128), WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 190), WidgetUtility.convertDpToPx(parent, 128));
		mCursorClick[3] = new Rect(WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 128), WidgetUtility.convertDpToPx(parent, 128), WidgetUtility.convertDpToPx(parent, 190));
		mCursorClick[4] = new Rect(WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 64), WidgetUtility.convertDpToPx(parent, 128), WidgetUtility.convertDpToPx(parent, 128));
		
		// The top-right button of the parent screen is visible only while this layout is active;
		// end hides it again.
		ImageButtonWithAction button = (ImageButtonWithAction) parent.findViewById(R.id.main_top_right_button);
		if (button != null) {
			button.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Layout終了処理(個々にオーバーライド)
	 */
	@Override
	public void end() {
		// Hiding is skipped when mParent is null, and the button is hidden before super.end runs.
		if (mParent != null) {
			ImageButtonWithAction button = (ImageButtonWithAction) mParent.findViewById(R.id.main_top_right_button);
			if (button != null) {
				button.setVisibility(INVISIBLE);
			}
		}
		super.end();
	}

	/**
	 * 生成済のViewにDrawableを適用して画像の縮尺値を算出
	 * @param view 生成済のView
	 * @param id 画像のリソースID
	 * @param shift 表示位置の補正値(出力)
	 * @return 画像の縮尺値
	 */
	@Override
	protected float calcShadowRatio(View view, int id, Point shift) {
		float ret = 0;
		
		// The volume and cursor shadows use a fixed 0.75 scale and a 51 dp by 47 dp offset; any
		// other id is left to the base class.
		if ((id == mVolumeShadow) || (id == mCursorShadow)) {
			// shift is an output; a null shift still returns the ratio but reports no offset.
			if (shift != null) {
				shift.x = WidgetUtility.convertDpToPx(mParent, 51);
				shift.y = WidgetUtility.convertDpToPx(mParent, 47);
			}
			ret = 0.75f; 
		} else {
			ret = super.calcShadowRatio(view, id, shift);
		}
		return ret;
	}
	
	/**
	 * 自身のボタンのリセット
	 */
	@Override
	protected void resetHighLight() {
		// Restores each of the four kind buttons to its position in the segmented bar: left end,
		// two middle segments, right end.
		ImageButton ib;
		ib = (ImageButton) findViewById(R.id.almighty_kind_volume);
		if (ib != null) {
			ib.setBackgroundResource(R.drawable.almighty_kind_background_left);
		}
		ib = (ImageButton) findViewById(R.id.almighty_kind_cursor);
		if (ib != null) {
			ib.setBackgroundResource(R.drawable.almighty_kind_background_mdl);
		}
		ib = (ImageButton) findViewById(R.id.almighty_kind_media);
		if (ib != null) {
			ib.setBackgroundResource(R.drawable.almighty_kind_background_mdl);
		}
		ib = (ImageButton) findViewById(R.id.almighty_kind_search);
		if (ib != null) {
			ib.setBackgroundResource(R.drawable.almighty_kind_background_right);
		}
	}
	
	/**
	 * 自身のボタンのハイライト処理
	 */
	@Override
	protected void setHighLight(int kind) {
		// Kind 0 to 3 selects volume, cursor, media or search; any other value finds no button and
		// changes nothing.
		ImageButton ib = null;
		if (kind == 0) {
			ib = (ImageButton) findViewById(R.id.almighty_kind_volume);
		} else if (kind == 1) {
			ib = (ImageButton) findViewById(R.id.almighty_kind_cursor);
		} else if (kind == 2) {
			ib = (ImageButton) findViewById(R.id.almighty_kind_media);
		} else if (kind == 3) {
			ib = (ImageButton) findViewById(R.id.almighty_kind_search);
		}
		if (ib != null) {
			ib.setBackgroundResource(R.drawable.almighty_a13_abcd_media_selecter_fcs);
		}
	}
}
