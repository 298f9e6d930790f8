/*
 * Adapter that draws each TimerDeleteItemInfo row with its time text, its action text and a delete
 * checkbox. The checkbox's tag holds the row position, so its onClick can copy the checked state
 * into that item's mCheck, which TimerDelLayout reads on OK. Recycled row views are refilled,
 * including the checkbox state, from the item on every getView.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

class TimerDeleteListAdapter extends ArrayAdapter<TimerDeleteItemInfo> implements View.OnClickListener {

	private CentralManager mManager = CentralManager.getInstance ();

	public TimerDeleteListAdapter (Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.timer_item, null);
		}

		TimerDeleteItemInfo info = getItem(position);
		if (info != null) {
			// 時間の表示
			TextView timeText = (TextView) convertView.findViewById (R.id.timer_item_time);
			timeText.setText (info.mDate);
			// タイマー動作の表示
			TextView actionText = (TextView) convertView.findViewById (R.id.timer_item_action);
			// The action text is looked up by the entry's full string under key "T:".
			int resId = mManager.getResourceId(getContext(), info.mAttr,
					"T:", null, null);
			actionText.setText (resId);
			// タイマー削除チェック
			CheckBox cb = (CheckBox) convertView.findViewById (R.id.timer_del_check);
			if (cb != null) {
				cb.setVisibility (View.VISIBLE);
				// タイマーの削除対象フラグをセット
				cb.setChecked (info.mCheck);
				// TAGフィールドに当該データのポジションをセットし、当該ListDataの管理対象とする
				cb.setTag (Integer.valueOf (position));
				cb.setOnClickListener (this);
			}
		}
		return convertView;
	}

	@Override
	public void onClick (View v) {
		// 削除対象の状態を変化させる
		try {
			// The tag is parsed back into a position; a missing or bad tag ends in the catch and
			// leaves every item unchanged.
			int position = Integer.valueOf (v.getTag().toString());
			TimerDeleteItemInfo info = getItem (position);
			info.mCheck = ((CheckBox) v).isChecked ();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
