/*
 * Holds the destination rows plus two tags: the saved destination, read from CentralManager at
 * construction, and the pending tag set by taps, null until the first tap. getView shows the check
 * image on exactly the rows matching the pending tag, or the saved tag when nothing is pending.
 * isTagChanged compares the two for the activity's OK handling.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;

class DestinationListAdapter extends ArrayAdapter<DestinationInfo> {

	/**
	 * 現在選択しているタグ
	 */
	private String mCurrentTag = "";
	
	/**
	 * 選択変更タグ
	 */
	private String mChangeTag = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public DestinationListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		CentralManager manager = CentralManager.getInstance();
		// Defaults to "" when no destination is saved, so on first start no row is checked unless
		// an entry's tag is "".
		mCurrentTag = manager.getSaveData(context, DefineValues.SAVEDATA_DESTINATION, "");
		mChangeTag = null;
	}

	/**
	 * 変更タグ設定
	 * @param tag 変更タグ
	 */
	public void setChangeTag(String tag) {
		mChangeTag = tag;
	}
	
	/**
	 * 変更タグ取得
	 * @return 変更タグ
	 */
	public String getChangeTag() {
		return mChangeTag;
	}
	
	/**
	 * 変更があったかどうかを取得
	 * @return true:設定変更 false:設定変更なし
	 */
	public boolean isTagChanged() {
		// Example: saved A; no tap (null) gives false, tapping A gives false, tapping B gives
		// true.
		if(mChangeTag != null && mChangeTag.equals(mCurrentTag) == false) {
			return true;
		}
		return false;
	}
		
	/**
	 * ビュー取得
	 * @param position 表示位置
	 * @param convertView 表示View
	 * @param parent 親
	 * @return View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views keep old text, tag and check state, so all three are set again on every
		// call.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.destination_list_item, null);
		}
		DestinationInfo info = this.getItem(position);
		if(info != null) {
			
			TextView tv  = (TextView) convertView.findViewById(R.id.destination_title);
			tv.setText(info.mDestinationName);
			
			convertView.setTag(info.mDestinationTag);
			ImageView iv = (ImageView) convertView.findViewById(R.id.destination_check);
			
			// Example: saved A, pending B: only row B shows the check; with no tap pending, row A
			// shows it.
			if(mChangeTag != null && info.mDestinationTag.equals(mChangeTag)) {
				iv.setVisibility(View.VISIBLE);
			} else if(mChangeTag == null && info.mDestinationTag.equals(mCurrentTag)) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
}
