/*
 * Lets the user pick one timer action from a list and reports the choice to a delegate. start
 * fills the list from an action array resolved through the manager and skips actions whose title
 * contains the trailer string. It then marks the first remaining action, or the one passed in
 * through setInitData. Tapping a row moves the mark, OK reports the marked action, and cancel or
 * the back key reports null.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 * The layout to set action of timer.
 */
public class TimerActionLayout extends TimerLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Action attribute to mark at start; when set, it overrides the first listed entry.
	 */
	private String mInitData = null;

	public TimerActionLayout(Context context) {
		super(context);
	}

	public TimerActionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerActionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setInitData(Object data) {
		super.setInitData(data);
		mInitData = (String)data;
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		Button bt = (Button) findViewById(R.id.timer_set_action_ok);
		if (bt != null) {
			bt.setOnClickListener(this);
		}

		bt = (Button) findViewById(R.id.timer_set_action_cancel);
		if (bt != null) {
			bt.setOnClickListener(this);
		}

		ListView lv = (ListView) findViewById(R.id.timer_set_action_list);
		if (lv != null) {
			lv.setOnItemClickListener(this);

			TimerActionListAdapter adapter = new TimerActionListAdapter(getContext(), R.id.timer_set_action_list);
			lv.setAdapter(adapter);

			// Resolves the array of action attributes; each attribute is then resolved with the
			// title prefix to the string shown for it.
			int resId = mManager.convertToLocationId(getContext(), "actions", "A:", false);
			String[] attributes = getContext().getResources().getStringArray(resId);
			String firstAttribute = null;
			String trailer = getContext().getResources().getString(R.string.action_trailer);
			for (int i = 0; i < attributes.length; i++) {
				resId = mManager.getResourceId(getContext(), attributes[i], "T:", null, null);
				String itemStr = getContext().getResources().getString(resId);
				// Actions whose title contains the trailer string are left out of the list and
				// can't become the default.
				if (itemStr == null || itemStr.contains(trailer)) {
					continue;
				}
				TimerActionItemInfo item = new TimerActionItemInfo();
				item.mAttrbute = attributes[i];
				adapter.add(item);
				if (firstAttribute == null) {
					firstAttribute = item.mAttrbute;
				}
			}

			// The given attribute is marked even if the filter above left it out.
			if (mInitData != null) {
				firstAttribute = mInitData;
			}
			adapter.setSelectedString(firstAttribute);
		}

		TextView tv = (TextView) parent.findViewById(R.id.main_tab_title);
		if (tv != null) {
			tv.setText(R.string.timer_add_action_title);
		}
	}

	@Override
	public void onClick(View v) {
		// mEnd makes only the first OK or cancel notify the delegate; later clicks and back
		// presses do nothing.
		if (mEnd) {
			return;
		}
		mEnd = true;
		if (v.getId() == R.id.timer_set_action_ok && mDelegate != null) {
			ListView lv = (ListView) findViewById(R.id.timer_set_action_list);
			TimerActionListAdapter adapter = (TimerActionListAdapter) lv.getAdapter();

			// Sends the marked attribute, which is null when no action was listed and no initial
			// data was given.
			mDelegate.onEventNotification(this, adapter.getSelectedString(), null);
		} else if (v.getId() == R.id.timer_set_action_cancel && mDelegate != null) {
			mDelegate.onEventNotification(this, null, null);
		}
	}

	@Override
	public int onBackPressed(boolean hardKey) {
		// Handled as cancel, so the delegate gets null unless a result has already gone out.
		onClick((View) findViewById(R.id.timer_set_action_cancel));
		return 0;
	}

	// implements AdapterView.OnItemClickListener interface
	// ----------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView) findViewById(R.id.timer_set_action_list);
		TimerActionListAdapter adapter = (TimerActionListAdapter) lv.getAdapter();

		TimerActionItemInfo item = adapter.getItem(position);
		if (item != null) {
			adapter.setSelectedString(item.mAttrbute);
			// Redrawing every row moves the check mark off the old row.
			adapter.notifyDataSetChanged();
			lv.invalidateViews();
		}
	}

}
