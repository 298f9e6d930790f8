/*
 * Lets the user pick a date and time with a DatePicker and a TimePicker. start seeds both pickers
 * from the Date given to setInitData, or from now, and registers this page as the change listener.
 * Each picker change goes through setDateTime, which replaces a past value with the current minute
 * and shows the result in a text field. OK passes the picker value, clamped the same way, to the
 * delegate; cancel and back pass null, and mEnd allows a single report.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

import java.util.Date;

public class TimerDateLayout extends TimerLayout implements View.OnClickListener,
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	public TimerDateLayout(Context context) {
		super(context);
	}

	public TimerDateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerDateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 日付・時刻設定処理中フラグ
	private boolean mSettingDate = false;
	private Date mInitDate = null;
	
	@Override
	protected void setInitData(Object data) {
		super.setInitData (data);
		// The data must be a Date or null, or the cast throws.
		mInitDate = (Date) data;
	}
	
	public void start (RootActivity parent) {
		super.start (parent);
		
		// 決定ボタンにイベントリスナを設定する
		Button okButton = (Button) findViewById (R.id.timer_set_daytime_ok);
		if (okButton != null) {
			okButton.setOnClickListener (this);
		}

		// キャンセルボタンにイベントリスナを設定する
		Button cancelButton = (Button) findViewById (R.id.timer_set_daytime_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener (this);
		}
		
		// 画面表題を設定
		TextView tv = (TextView) parent.findViewById (R.id.main_tab_title);
		if (tv != null) {
			tv.setText (R.string.timer_add_daytime_title);
		}
		
		// 日付・時刻データに初期値を設定する
		Date date;
		if (mInitDate == null) {
			date = new Date ();
		} else {
			date = mInitDate;
		}
		// Dateクラスの年は1900年からの差分
		DatePicker dp = (DatePicker) findViewById (R.id.timer_set_daytime_day);
		if (dp != null) {
			// getYear counts from 1900, and getMonth counts from 0 as DatePicker does, so only the
			// year needs an offset.
			dp.init (date.getYear() + 1900, date.getMonth(), date.getDate(), this);
		}
		TimePicker tp = (TimePicker) findViewById (R.id.timer_set_daytime_time);
		if (tp != null) {
			tp.setCurrentHour (date.getHours());
			tp.setCurrentMinute (date.getMinutes());
			tp.setOnTimeChangedListener (this);
		}
		// This shows the seeded value and moves it to now if the initial date has already passed.
		setDateTime ();
	}
	
	/**
	 * Back is handled as cancel, so the add screen keeps its previous date.
	 */
	public int onBackPressed (boolean force) {
		onClick ((View) findViewById (R.id.timer_set_daytime_cancel));
		return 0;
	}
	
	public void onClick (View v) {
		if (!mEnd) {
			mEnd = true;
			if (v.getId() == R.id.timer_set_daytime_ok) {
				if (mDelegate != null) {
					// 日付・時刻設定を横取りして現在値より過去な場合はautoに現在時刻を上書き設定する
					Date d = getDateTime ();
					if (d != null) {
						Date current = new Date();
						// Zeroing the seconds makes the check work by the minute: a picker time in
						// an earlier minute is replaced with the current minute, while one in the
						// current minute or later is kept as picked.
						current.setSeconds(0);
						if (current.getTime() > d.getTime()) {
							d = current;
						}
					}
					mDelegate.onEventNotification (this, d, null);
				}
				
			} else if (v.getId() == R.id.timer_set_daytime_cancel) {
				if (mDelegate != null) {
					mDelegate.onEventNotification (this, null, null);
				}
			}

		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		setDateTime ();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		setDateTime ();
	}
	
	private void setDateTime () {
		if (!mSettingDate) {
			mSettingDate = true;
			try {
				Date d = getDateTime ();
				if (d != null) {
					// 設定した日付が過去の場合は現在時刻を設定する
					Date current = new Date();
					current.setSeconds(0);
					if (current.getTime() > d.getTime()) {
						// Both pickers exist here, because getDateTime returned a non-null Date
						// only if it found them.
						DatePicker dp = (DatePicker) findViewById (R.id.timer_set_daytime_day);
						TimePicker tp = (TimePicker) findViewById (R.id.timer_set_daytime_time);
						dp.updateDate (current.getYear()+1900, current.getMonth(), current.getDate());
						tp.setCurrentHour (current.getHours());
						tp.setCurrentMinute (current.getMinutes());
						d = current;
					}
					TextView tv = (TextView) findViewById (R.id.timer_set_daytime_input);
					if (tv != null) {
						tv.setText (createDateString(d));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The flag is cleared even after an exception, so later picker changes are still
				// handled.
				mSettingDate = false;
			}
		}
	}
	
	private Date getDateTime () {
		// ピッカーの年月日時刻からDateを生成する
		DatePicker dp = (DatePicker) findViewById (R.id.timer_set_daytime_day);
		TimePicker tp = (TimePicker) findViewById (R.id.timer_set_daytime_time);
		Date date = null;
		if (dp != null && tp != null) {
			// The Date is built in local time with seconds at zero, from the picker's calendar
			// year, 0-based month and day of month.
			date = new Date (dp.getYear()-1900, dp.getMonth(), dp.getDayOfMonth());
			date.setHours (tp.getCurrentHour());
			date.setMinutes (tp.getCurrentMinute());
		}
		return date;
	}
	
}
