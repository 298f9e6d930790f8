/*
 * Adapter for a single-choice list of ActionItemInfo entries: each row shows text looked up from
 * the item's attribute and a check mark on the selected position. The selected index is kept in
 * the adapter and is read back as that item's attribute string.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

/**
 * 操作選択アイテムListアダプタ
 */
class ActionListAdapter extends ArrayAdapter<ActionItemInfo> {
	private CentralManager mManager = CentralManager.getInstance();
	/**
	 * Index of the selected row; getSelectedString reads the item at this index, so it must be
	 * within the adapter's item count.
	 */
	private int mSelectPos = 0;
	private String mSelectedInfo = null;
	
	/**
	 * Constractor
	 * @param context Context
	 * @param textViewResourceId item resource id
	 */
	public ActionListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public void setSelect(int pos) {
		mSelectPos = pos;
	}
	
	public String getSelectedString() {
		ActionItemInfo info = getItem(mSelectPos);
		return (info.mAttrbute);
	}
	
	/**
	 * create each item view
	 * @param position position
	 * @param convertView View
	 * @param parent ViewGroup
	 * @return View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Recycled rows are reused; a new row is inflated only when none is supplied.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.shake_list_item, null);
		}
		ActionItemInfo info = getItem(position);
		if(info != null) {
			TextView tv;
			tv = (TextView)convertView.findViewById(R.id.shake_action_title);
			// The attribute with prefix "T:" is resolved through CentralManager to the string
			// resource shown as the row title.
			int resId = mManager.getResourceId(getContext(), info.mAttrbute, "T:", null, null);
			tv.setText(resId);
			ImageView iv = (ImageView) convertView.findViewById(R.id.shake_action_check);
			if (iv != null) {
				// Every row sets its check mark visibility explicitly, so a recycled row never
				// keeps a stale mark.
				if (mSelectPos == position) {
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setVisibility(View.INVISIBLE);
				}
			}
		}
		return convertView;
	}
}
