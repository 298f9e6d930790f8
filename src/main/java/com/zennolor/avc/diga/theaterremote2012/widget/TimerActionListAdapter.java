/*
 * Supplies the rows of the timer action list, drawing each action's title and a check mark on the
 * selected row. The selection is kept both as an attribute string and as the title resource ID it
 * resolves to, and each row is matched against that ID.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

/**
 * List adapter of action for timer list.
 */
class TimerActionListAdapter  extends ArrayAdapter<TimerActionItemInfo> {

	private CentralManager mManager = CentralManager.getInstance();
	private String mSelectedInfo = null;
	/**
	 * Title resource ID of the selected attribute; getView compares each row's title ID with it.
	 */
	private int mSelectedId = 0;

	public TimerActionListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public String getSelectedString() {
		return mSelectedInfo;
	}

	public void setSelectedString(String id) {
		mSelectedInfo = id;
		mSelectedId = mManager.getResourceId(getContext(), id, "T:", null, null);
	}
	
	@Override
	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
		if (convertView == null) {
			convertView = android.view.View.inflate(getContext(), R.layout.timer_set_item, null);
		}
		TimerActionItemInfo item = getItem(position);
		if (item != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.timer_set_action_title);
			int resId = mManager.getResourceId(getContext(), item.mAttrbute, "T:", null, null);
			tv.setText(resId);

			ImageView iv = (ImageView) convertView.findViewById(R.id.timer_set_action_check);
			if (iv != null) {
				// Visibility is set both ways because a recycled row may still carry the check
				// from another position.
				if (resId == mSelectedId) {
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setVisibility(View.INVISIBLE);
				}
			}
		}
		return convertView;
	};
}
