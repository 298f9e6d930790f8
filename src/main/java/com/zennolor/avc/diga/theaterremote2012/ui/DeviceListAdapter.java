/*
 * Adapts a list of DeviceInfo entries for a list view, building each row from the
 * search_device_result layout and filling its name and IP text views.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;

class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public DeviceListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * ビュー取得
	 * <br>The row shows the device's friendly name and its IP address.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered; otherwise the recycled
			// row's views are reused.
			convertView = View.inflate(getContext(), R.layout.search_device_result, null);
		}
		DeviceInfo info = this.getItem(position);
		// A null item leaves the row's texts as they were.
		if (info != null) {
			TextView name = (TextView) convertView.findViewById(R.id.search_item_name);
			name.setText(info.mDeviceName);
			TextView ip = (TextView) convertView.findViewById(R.id.search_item_ip);
			ip.setText(info.mIPAddress);
		}
		return convertView;
	}
}
