/*
 * Removes stored timers. start splits the saved timer string on "!" and lists each entry whose
 * "M:" part parses as milliseconds, showing its formatted time. An entry that fails to parse is
 * left out of the list, and so is dropped when OK rewrites the save. OK rebuilds the string from
 * unchecked rows, saves it and passes it to the delegate; cancel and back pass null, and mEnd
 * allows a single report.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;

import java.util.Date;

public class TimerDelLayout extends TimerLayout implements View.OnClickListener {

	public TimerDelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimerDelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerDelLayout(Context context) {
		super(context);
	}

	@Override
	public void start (RootActivity parent) {
		super.start (parent);
		
		// OKボタンにリスナを設定
		Button okButton = (Button) findViewById (R.id.timer_del_ok);
		if (okButton != null) {
			okButton.setOnClickListener (this);
		}
		
		// キャンセルボタンにリスナを設定
		Button cancelButton = (Button) findViewById (R.id.timer_del_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener (this);
		}

		ListView lv = (ListView) findViewById (R.id.timer_del_list);
		if (lv != null) {
			TimerDeleteListAdapter adapter = new TimerDeleteListAdapter (getContext(), R.id.timer_del_list);
			lv.setAdapter (adapter);
			// 保存データを読み込む
			String[] items = mManager.getSaveData (getContext(), DefineValues.SAVEDATA_TIMER_INFO, "").split("!");
			for (int index = 0; index < items.length; index++) {
				try {
					String time = mManager.getTagString (items[index], "M:");
					long datetime = Long.parseLong (time);
					Date date = new Date (datetime);
					TimerDeleteItemInfo fii = new TimerDeleteItemInfo ();
					// The full entry string is kept so it can be written back unchanged if the row
					// is not removed.
					fii.mAttr = items[index]; 
					fii.mDate = createDateString (date);
					adapter.add (fii);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// onClick実装
	@Override
	public void onClick(View v) {
		if (!mEnd) {
			mEnd = true;
			// mEnd is set before the button check, so a click on any other view would also end the
			// screen without a report.
			if (v.getId() == R.id.timer_del_ok) {
				if (mDelegate != null) {
					String value = createNewEvent ();
					mDelegate.onEventNotification (this, value, null);
				}

			} else if (v.getId() == R.id.timer_del_cancel) {
				if (mDelegate != null) {
					mDelegate.onEventNotification (this, null, null);
				}
			}
		}
	}

	// 戻るボタン処理
	@Override
	public int onBackPressed(boolean force) {
		onClick ((View) findViewById (R.id.timer_del_cancel));
		return 0;
	}
	
	private String createNewEvent () {
		ListView lv = (ListView) findViewById (R.id.timer_del_list);
		TimerDeleteListAdapter adapter = (TimerDeleteListAdapter) lv.getAdapter();
		int count = adapter.getCount ();
		String newValue = null;
		for (int i = 0; i < count; i++) {
			TimerDeleteItemInfo info = adapter.getItem (i);
			// mCheck is written by the list adapter when a row's checkbox is tapped.
			if (!info.mCheck) {
				// 削除対象ではない場合のみデータを格納する
				if (newValue == null) {
					newValue = info.mAttr;
				} else {
					newValue += "!" + info.mAttr;
				}
			}
		}
		// For rows A, B and C with B checked, the saved value is "A!C"; with every row checked it
		// is null.
		mManager.setSaveData (DefineValues.SAVEDATA_TIMER_INFO, newValue);
		mManager.save (getContext());
		return newValue;
	}
	

}
