/*
 * Hosts the control screen inside the almighty_main_view frame, choosing the tablet or phone
 * layout at start. start inflates the chosen layout, starts the AlmightyControlLayout found under
 * tab_main_view with this layout as its base, and keeps the inflated tree in mCurrentView. end
 * empties the frame and then ends that same control layout, so start and end are expected to be
 * paired.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 * アルティメット画面を表示するためのLayout
 */
public class AlmightyLayout extends RootLayout {
	/** 色々状態を保持したコントロールがある現在のView */
	private ViewGroup mCurrentView = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public AlmightyLayout(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public AlmightyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 * @param defStyle defStyle
	 */
	public AlmightyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Layoutの開始処理
	 * @param parent 親(RootActivity)
	 */
	@Override
	public void start(RootActivity parent) {
		// Both branches differ only in the inflated layout; a control layout missing from it is
		// skipped rather than started.
		super.start(parent);
		if (CentralManager.isTablet(parent)) {
			ViewGroup vg = (ViewGroup) View.inflate(parent, R.layout.almighty_tab_layout, null);
			AlmightyControlLayout rt = (AlmightyControlLayout) vg.findViewById(R.id.tab_main_view);
			if (rt != null) {
				rt.start(parent, this);
			}
			FrameLayout fl = (FrameLayout) findViewById(R.id.almighty_main_view);
			fl.addView(vg);
			// Kept so end can still find the control layout after the frame's children are
			// removed.
			mCurrentView = vg;
		} else {
			ViewGroup vg = (ViewGroup) View.inflate(parent, R.layout.almighty_sp_layout, null);
			AlmightyControlLayout rt = (AlmightyControlLayout) vg.findViewById(R.id.tab_main_view);
			if (rt != null) {
				rt.start(parent, this);
			}
			FrameLayout fl = (FrameLayout) findViewById(R.id.almighty_main_view);
			fl.addView(vg);
			mCurrentView = vg;
		}
	}
	
	/**
	 * Layoutの終了処理
	 */
	@Override
	public void end() {
		// The frame is emptied first, but the control layout is still found through mCurrentView,
		// which keeps its own reference to the detached tree.
		FrameLayout fl = (FrameLayout) findViewById(R.id.almighty_main_view);
		if (fl != null) {
			fl.removeAllViews();
		}
		if (mCurrentView != null) {
			AlmightyControlLayout rt = (AlmightyControlLayout) mCurrentView.findViewById(R.id.tab_main_view);
			if (rt != null) {
				rt.end();
			}
			// Cleared so a repeated end does not end the control layout twice.
			mCurrentView = null;
		}
	}
}
