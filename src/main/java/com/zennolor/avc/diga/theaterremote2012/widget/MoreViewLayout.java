/*
 * Builds the More list from the manager's attributes and passes a tapped row's attribute string to
 * the delegate. The rows are the full function set filtered against the current orientation's tab
 * attributes, each shown with an icon and a title. Choosing Edit stores the manager's edit
 * attribute as the current object under CURDATA_MORE_REMOCON.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

/**
 * Moreタブの機能一覧
 * <br>Lists the functions that are not on the tab bar; a pick is handed to the delegate, which
 * shows that function's screen. Menu > Edit shows the tab editor.
 */
public class MoreViewLayout extends RootLayout implements AdapterView.OnItemClickListener {

	public MoreViewLayout(Context context) {
		super(context);
	}

	public MoreViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		String[] all = mManager.getAllFuncButtonAttr(parent);
		// The tab attributes depend on orientation, so each start computes the list for the
		// orientation at that moment.
		String[] tabs = mManager.getCurrentTopButtonAttr(Utility.getOrientation(parent), parent);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, R.layout.more_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup group) {
				// Rows are recycled: a row is inflated only when there is none to reuse, and both
				// children are set every time so a reused row never keeps the last function's icon
				// or title.
				if (convertView == null) {
					convertView = View.inflate(getContext(), R.layout.more_list_item, null);
				}
				String attr = getItem(position);
				ImageView iv = (ImageView) convertView.findViewById(R.id.more_listitem_image);
				// For an attribute such as T:tabview_btn_shuttle,V:shuttle_view,I:tab_shuttle, the
				// icon is looked up with the prefix I: and the title with T:.
				iv.setImageResource(mManager.getResourceId(getContext(), attr, "I:", null, null));
				TextView tv = (TextView) convertView.findViewById(R.id.more_listitem_title);
				tv.setText(mManager.getResourceId(getContext(), attr, "T:", null, null));
				return convertView;
			}
		};
		String attr;
		// Asks for the item at i = 0, 1, 2 and so on until the manager returns null, so null
		// always ends the list and never becomes a row.
		for (int i = 0; (attr = mManager.getIndexItemByNoOverlapping(all, tabs, i)) != null; i++) {
			adapter.add(attr);
		}
		ListView lv = (ListView) findViewById(R.id.more_func_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a delegate a tap does nothing; the item passed is the row's attribute string, as
		// added to the adapter.
		if (mDelegate != null) {
			mDelegate.onEventNotification(this, parent.getItemAtPosition(position), null);
		}
	}

	@Override
	public int isEnableMenuItem(int itemId) {
		return (itemId == R.id.main_menu_item_edit) ? 1 : 3;
	}

	/**
	 * Edit shows the tab editor in place of this list.
	 */
	@Override
	public int onSelectMenuItem(int itemId) {
		if (itemId == R.id.main_menu_item_edit) {
			mManager.setCurrentObject(DefineValues.CURDATA_MORE_REMOCON, mManager.getEditAttr());
			// Edit is the only id this layout handles: it returns 1, and any other id falls
			// through to 0.
			return 1;
		}
		return 0;
	}
}
