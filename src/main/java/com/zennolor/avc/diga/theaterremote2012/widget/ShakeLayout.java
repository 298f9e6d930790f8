/*
 * Settings screen for the shake feature: a toggle saved under SAVEDATA_SHAKE_ENABLE and a chosen
 * action saved under SAVEDATA_SHAKE_INFO. A ViewFlipper holds the settings page and an action list
 * page. The select button flips to the list, and picking an item or pressing back flips back, with
 * a pick saving its attribute. Without an orientation sensor, start hides the flipper and shows
 * the not-supported view instead. changeControl shows or hides the action section to match the
 * toggle and refreshes the action title.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

/**
 * シェイク設定レイアウトクラス
 */
public class ShakeLayout extends RootLayout implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト 
	 * @param attrs 属性情報
	 * @param defStyle スタイル情報
	 */
	public ShakeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * コンストラクタ
	 * @param context コンテキスト 
	 * @param attrs 属性情報
	 */
	public ShakeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * コンストラクタ
	 * @param context コンテキスト 
	 */
	public ShakeLayout(Context context) {
		super(context);
	}
	/**
	 * 選択されている項目のＩＤを求める
	 * @return リソースID
	 */
	private int getSelectId() {
		// 3 = シェイク時のアクション
		String sResId = mManager.getSaveData(getContext(), DefineValues.SAVEDATA_SHAKE_INFO, null);
		// The saved attribute is resolved with the "T:" prefix; a missing value or a resolved id
		// of 0 falls back to R.string.action_power.
		int ResId = 0;
		if (sResId != null) {
			ResId = mManager.getResourceId(getContext(), sResId, "T:", null, null);
		}
		if (ResId == 0) {
			ResId = R.string.action_power;
		}
		return ResId;
	}
	/**
	 * アプリ起動時の処理
	 * @param parent アクティビティー
	 */
	@Override
	public void start(RootActivity parent) {
		
		int ResId;
		
		// super.start must come first so that mParent is set, because onClick and endSettingAction
		// read the tab title through it.
		super.start(parent);
		
		// Without a sensor only the visibility swap happens: no list, button or toggle is wired.
		boolean isSensor = Utility.isOrientationSensor(parent);
		if (!isSensor) {
			// ない場合は Flipperを非表示、サポートしていない表示
			View v;
			v = findViewById(R.id.shake_flipper);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
			v = findViewById(R.id.shake_nosupport);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
		else {
			// ある場合はFlipperを表示
			View v;
			v = findViewById(R.id.shake_flipper);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			v = findViewById(R.id.shake_nosupport);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
			ListView lv = (ListView)findViewById(R.id.shake_action_list);
			if (lv != null) {
				String defaultAttr = null;
				lv.setOnItemClickListener(this);
				ActionListAdapter adapter = new ActionListAdapter(getContext(), R.id.shake_action_list);
				lv.setAdapter(adapter);
				// アクション名の取得
				ResId = mManager.convertToLocationId(getContext(),  "actions", "A:", false);
				// 現在の選択位置を取得
				int select = getSelectId();
				int defaultSelect = 0;
				// Each string in the array is an action attribute and becomes a list item. The
				// item whose "T:" resource id equals the saved selection is selected, and index 0
				// is used when none matches.
				String[] arr = getContext().getResources().getStringArray(ResId);
				
				for (int i = 0; i < arr.length; i++) {
					ActionItemInfo info = new ActionItemInfo();
					info.mAttrbute = arr[i];
					adapter.add(info);
					ResId = mManager.getResourceId(getContext(), info.mAttrbute, "T:", null, null);
					if (ResId == select)
						defaultSelect = i;
					// defaultAttr keeps the first attribute; it is saved as the choice only when
					// nothing was saved before.
					if (defaultAttr == null)
						defaultAttr = info.mAttrbute;
				}
				adapter.setSelect(defaultSelect);
				// 現状の保存データがもし作られていなければ、ここで作成
				String attr = mManager.getSaveData(getContext(), DefineValues.SAVEDATA_SHAKE_INFO, null);
				if (attr == null) {
					mManager.setSaveData(DefineValues.SAVEDATA_SHAKE_INFO, defaultAttr);
					mManager.save(getContext());
				}
				adapter.notifyDataSetChanged();
				lv.invalidateViews();
			}
			Button button = (Button)findViewById(R.id.shake_action_select);
			if (button != null) {
				button.setOnClickListener(this);
			}
			// トグルボタンの状態を変更する（2 = シェイク機能の有効フラグ）
			String ShakeFlag = mManager.getSaveData(getContext(), DefineValues.SAVEDATA_SHAKE_ENABLE, "");
			// The listener is attached before setChecked, so restoring a checked state fires
			// onCheckedChanged, which saves and notifies the delegate. changeControl is called
			// again afterwards for the case where the state did not change.
			ToggleButton tb = (ToggleButton)findViewById(R.id.shake_function);
			tb.setOnCheckedChangeListener(this);
			tb.setChecked(ShakeFlag.equals("1") ? true : false);
			changeControl();
		}
	}	
	/**
	 * 選択されているトグルボタンの状態にあわせて、コントロールの状態を変える。
	 */
    private void changeControl() {
    	// コントロールの画面状態を制御
    	
    	// トグルボタンの状態
    	ToggleButton tb = (ToggleButton)findViewById(R.id.shake_function);
    	// サブのタイトル
    	View v = findViewById(R.id.shake_event_title);
    	// サブのフレーム部分
    	ViewGroup vg = (ViewGroup)findViewById(R.id.shake_event_frame);
    	
    	// Hidden parts use INVISIBLE rather than GONE, so they keep their layout space.
    	if (tb.isChecked()) {
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			if (vg != null) {
				vg.setVisibility(View.VISIBLE);
			}
    	}
    	else {
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
			if (vg != null) {
				vg.setVisibility(View.INVISIBLE);
			}
    	}
    	// アクション設定の表示
		TextView tv = (TextView)findViewById(R.id.shake_action_title);
		if (tv != null) {
			// setText gets a string resource id, so the title shows the localized name of the
			// saved action.
			tv.setText(getSelectId());
		}
    }
	/**
	 * 項目がクリックされた場合に呼び出されるリスナ
	 * @param parent アダプタの親
	 * @param view 　選択されたアイテム
	 * @param position 指定された位置
	 * @param id 選択された項目のID
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView)findViewById(R.id.shake_action_list);
		ActionListAdapter adapter = (ActionListAdapter)lv.getAdapter();
		// The adapter records the tapped position, and the list is redrawn before leaving so the
		// mark is current next time.
		adapter.setSelect(position);
		adapter.notifyDataSetChanged();
		lv.invalidateViews();
		// ひとつのリストから選ばれたら閉じてしまう（タイトルのみ書き換え）
		endSettingAction(true);
	}
	/**
	 * トグルボタンの状態が変化した場合の処理
	 */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// Saves "1" or "0", the values start compares against, then refreshes the controls and
    	// sends event 0, 0 to the delegate.
    	mManager.setSaveData(DefineValues.SAVEDATA_SHAKE_ENABLE, buttonView.isChecked() ? "1" : "0");
    	mManager.save(getContext());
    	changeControl();
		if (mDelegate != null) {
			mDelegate.onEventNotification(this, 0, 0);
		}
    }
    /**
     * アクションボタンが押された場合 
     */
	@Override
	public void onClick(View v) {
		// Flips to the list page, sliding in from the right, and renames the activity's tab title.
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.shake_flipper);
		if (vf != null) {
			vf.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_left));
			vf.showNext();
			TextView tv = (TextView)mParent.findViewById(R.id.main_tab_title);
			if (tv != null) {
				tv.setText(R.string.shake_listscreen_title);
			}
		}
	}
	/**
	 * アクション選択から抜ける
	 * @param accept trueなら選択されているアクションを受け入れ　falseなら未処理
	 */
	public void endSettingAction(boolean accept){
		if (accept) {
			// リストから選択された変数を取得
			ListView lv = (ListView)findViewById(R.id.shake_action_list);
			ActionListAdapter adapter = (ActionListAdapter)lv.getAdapter();
			// Only a non-empty selected string is saved; null or empty leaves the saved action
			// unchanged, and the page still flips back.
			String sName = adapter.getSelectedString();
			if (sName != null) {
				if (sName.length() > 0) {
					mManager.setSaveData(DefineValues.SAVEDATA_SHAKE_INFO, sName);
					mManager.save(getContext());
					changeControl();
				}
			}
		}
		// 画面をもとに戻す
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.shake_flipper);
		if (vf != null) {
			vf.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_right));
			vf.showPrevious();
			// The tab title is restored from this layout's string tag, resolved with the "T:"
			// prefix.
			int ResId = mManager.getResourceId(getContext(), ((String)getTag()), "T:", null, null);
			TextView tv = (TextView)mParent.findViewById(R.id.main_tab_title);
			if (tv != null) {
				tv.setText(ResId);
			}
		}	
	}
	/**
	 * バックボタンが押された場合の処理
	 * @param moreSelected trueなら選択中のオブジェクトをクリアする
	 * @return アクション選択から抜けた場合は0 それ以外は親クラスの結果
	 */
	@Override
	public int onBackPressed(boolean moreSelected) {
		int result = 0;
		// リスト画面を表示中ならば設定の終了
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.shake_flipper);
		// Child 1 is the list page. Back from there returns to the settings page without saving
		// and reports 0; otherwise the base handling gives 1 or 2.
		if ((vf != null) && (vf.getDisplayedChild() == 1)) {
			endSettingAction(false);
		}
		else {
			result = super.onBackPressed(moreSelected);
		}
		return result;
	}
}
