/*
 * Runs the screen for adding one timer entry. start connects the four buttons, fills the date
 * field with the current time and the action field with the first entry of the "actions" list, and
 * shows the current device's address and names. The two select buttons call moveToNextPage with
 * the flipper, a page layout and the field's tag; the page reports back through
 * onEventNotification, which flips back and copies a non-null result into the field. OK joins both
 * tags into "M:<millis>,<action tag>", appends it to the saved timer list and passes it to the
 * delegate. mEnd lets OK or cancel report only once.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.util.Date;

public class TimerAddLayout extends TimerLayout implements View.OnClickListener,
		IRootLayout {

	public TimerAddLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimerAddLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerAddLayout(Context context) {
		super(context);
	}
	
	@Override
	public void start(RootActivity parent) {
		super.start (parent);
		
		// 日付・時刻設定ボタンにリスナを設定
		Button daytimeSelectButton = (Button) findViewById (R.id.timer_add_daytime_select);
		if (daytimeSelectButton != null) {
			daytimeSelectButton.setOnClickListener (this);
		}

		// アクション設定ボタンにリスナを設定
		Button actionSelectButton = (Button) findViewById (R.id.timer_add_action_select);
		if (actionSelectButton != null) {
			actionSelectButton.setOnClickListener (this);
		}
		
		// OKボタンにリスナを設定
		Button okButton = (Button) findViewById (R.id.timer_add_ok);
		if (okButton != null) {
			okButton.setOnClickListener (this);
		}
		
		// キャンセルボタンにリスナを設定
		Button cancelButton = (Button) findViewById (R.id.timer_add_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener (this);
		}
		
		// 画面表題を設定
		TextView tv = (TextView) parent.findViewById (R.id.main_tab_title);
		if (tv != null) {
			tv.setText (R.string.timer_add_title);
		}
		
		// 日付のテキストフィールドに現在の日付・時刻をセット
		// アクションのテキストフィールドにデフォルト値をセット
		setDateTime (new Date());
		// A null tag makes setActionText fall back to the first item of the actions list.
		setActionText (null);
		
		// 録画機器情報を画面に表示
		DeviceInfo dInfo = (DeviceInfo) mManager.getCurrentObject(DefineValues.CURDATA_DEVICE);
		if (dInfo != null) {
			TextView ipText = (TextView) findViewById (R.id.timer_add_info_ip);
			if (ipText != null) {
				ipText.setText(dInfo.mIPAddress);
			}
			TextView fnameText = (TextView) findViewById (R.id.timer_add_info_fname);
			if (fnameText != null) {
				fnameText.setText(dInfo.mDeviceName);
			}
			TextView dnameText = (TextView) findViewById (R.id.timer_add_info_dname);
			if (dnameText != null) {
				dnameText.setText(dInfo.mSimpleName);
			}
		}
		
	}

	// 内部遷移実装
	@Override
	public int onEventNotification(RootLayout sender, Object param, Object extra) {
		ViewFlipper vf = (ViewFlipper) findViewById (R.id.timer_add_flipper);
		// This flips back for every notification, including a cancelled child that passes null, in
		// which case the fields below keep their old values.
		moveToPrevPage(vf);
		
		// 親イベントとして受け入れるクラスを指定し、パラメータが利用可能な場合のみ処理を実行
		if (sender.getClass() == TimerDateLayout.class) {
			if (param != null) {
				// A Date from TimerDateLayout's OK is already moved up to the current minute if it
				// was in the past.
				setDateTime ((Date) param);
			}
		}
		if (sender.getClass() == TimerActionLayout.class) {
			if (param != null) {
				setActionText ((String) param);
			}
		}
		
		// 画面表題を戻す
		TextView tv = (TextView) mParent.findViewById (R.id.main_tab_title);
		if (tv != null) {
			tv.setText (R.string.timer_add_title);
		}
		
		return 0;
	}
	
	// onClick実装
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.timer_add_ok) {
			if(mDelegate != null) {
				// mEnd makes a repeated tap, or cancel after OK, report nothing more.
				if (!mEnd) {
					mEnd = true;
					// 日付・時刻データを取得
					TextView tv = (TextView) findViewById (R.id.timer_add_daytime_input);
					String value = null;
					// A value is built only when both fields carry a tag, e.g. date millis 1000
					// and action tag X give "M:1000,X".
					if (tv != null && tv.getTag() != null) {
						Date d = (Date) tv.getTag();
						value = "M:" + String.valueOf(d.getTime());
						// アクションデータを取得
						tv = (TextView) findViewById (R.id.timer_add_action_input);
						if (tv != null && tv.getTag() != null) {
							value += "," + tv.getTag().toString();
						} else {
							// The null value is still passed to saveAddData and to the delegate
							// below; saveAddData then saves nothing.
							value = null; // どちらかのデータが欠損する場合、最初からなかったことにする
						}
					}
					// 保存データに追記する
					saveAddData(value);
					// 親イベントとしてOKを返す
					mDelegate.onEventNotification(this, value, null);
				}
			}
			
		} else if (v.getId() == R.id.timer_add_cancel) {
			if(mDelegate != null) {
				if (!mEnd) {
					mEnd = true;
					// 親イベントとしてcancelを返す
					mDelegate.onEventNotification(this, null, null);
				}
			}
			
		} else if (v.getId() == R.id.timer_add_daytime_select) {
			// 日付・時刻選択の場合、内部遷移をかける
			ViewFlipper vf = (ViewFlipper) findViewById (R.id.timer_add_flipper);
			TextView tv = (TextView) findViewById (R.id.timer_add_daytime_input);
			moveToNextPage (vf, R.layout.timer_set_daytime,
					((tv != null) ? tv.getTag() : null));
			
		} else if (v.getId() == R.id.timer_add_action_select) {
			// アクション選択の場合、内部遷移をかける
			TextView tv = (TextView) findViewById (R.id.timer_add_action_input);
			ViewFlipper vf = (ViewFlipper) findViewById (R.id.timer_add_flipper);
			moveToNextPage (vf, R.layout.timer_set_action, (tv != null ? tv.getTag(): null));
		}
	}

	/**
	 * 保存データに対して引数のアクションを追記する 
	 */
  	private void saveAddData(String data) {
  		// The text found under key "M:" must parse as a long, otherwise the catch below skips
  		// saving; the delegate is notified either way.
  		String date = mManager.getTagString(data, "M:");
  		try {
  			long time = Long.parseLong(date);
  			// 現在より未来の設定のみ可能
  			if (Utility.isDatetimeInCurrentAndJust (new Date (time))) {
  				String value = mManager.getSaveData (getContext(), DefineValues.SAVEDATA_TIMER_INFO, null);
  				if (value != null && value.length() != 0) {
  					// Entries are joined with "!", e.g. stored "M:1,a" plus "M:2,b" gives
  					// "M:1,a!M:2,b"; TimerDelLayout splits on the same mark.
  					value += "!" + data;
  				} else {
  					value = data;
  				}
  	  			if (value.length() > 0) {
  					// setSaveData only updates the value in the manager, and save then writes it
  					// out.
  					mManager.setSaveData (DefineValues.SAVEDATA_TIMER_INFO, value);
  					mManager.save (getContext());
  				}
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
    }

	// 戻るボタン処理
	@Override
	public int onBackPressed(boolean force) {
		ViewFlipper vf = (ViewFlipper) findViewById (R.id.timer_add_flipper);
		if (vf != null) {
			int index = vf.getDisplayedChild ();
			// On the first page, back acts as cancel and reports null to the delegate.
			if (index <= 0) {
				// 親階層に戻る場合
				onClick ((View) findViewById (R.id.timer_add_cancel));
				return 0;
			} else { // 子ページへ遷移
				// A child page handles back itself; TimerDateLayout answers by reporting cancel.
				RootLayout child = (RootLayout) vf.getChildAt(index);
				if (child != null) {
					return child.onBackPressed (force);
				}
			}
		}
		// This is reached only when there is no flipper or the shown child is null.
		return super.onBackPressed (force);
	}
	
	private void setDateTime (Date d) {
		if (d != null) {
			try {
				TextView tv = (TextView) findViewById (R.id.timer_add_daytime_input);
				if (tv != null) {
					tv.setText (createDateString (d));
					tv.setTag (d);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * タグからActionテキストを設定する
	 */
	private void setActionText (String tagId) {
		TextView tv = (TextView) findViewById (R.id.timer_add_action_input);
		if (tv != null) {
			// A null tagId selects the first string of the array that convertToLocationId finds
			// for "actions" and "A:".
			if (tagId == null) {
				// 初期値が設定されていない場合、リストの最初のオブジェクトのタグIDを取得する 
				int resId = mManager.convertToLocationId(getContext(), "actions",
						"A:", false);
				String[] items = getContext().getResources().getStringArray (resId);
				if (items != null && items.length > 0) {
					tagId = items[0];
				} else {
					// With no list items the field keeps its current text and tag.
					return;
				}
			}
			// タグIDからテキスト表現を取得
			int resId = mManager.getResourceId(getContext(), tagId, "T:", null, null);
			// Text and tag change together only when a "T:" resource is found, so a tag without a
			// resource leaves the previous choice in place.
			if (resId > 0) {
				tv.setText (resId);
				tv.setTag (tagId);
			}
		}
	}
}
