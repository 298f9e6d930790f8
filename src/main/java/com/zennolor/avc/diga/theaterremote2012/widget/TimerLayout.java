/*
 * Shows the timer tab: a toggle that turns the timer feature on or off, and a list of saved timer
 * entries, with add and delete pages pushed onto a ViewFlipper. start reads the saved enable flag,
 * wires the toggle and calls changeControl, which shows or hides the list and rebuilds it through
 * setItem. setItem parses the saved entry string and keeps only entries whose time passes
 * Utility.isDatetimeInCurrentAndJust. It sorts them by time, draws one row each and writes the
 * pruned string back to storage. Child pages report back through onEventNotification, which
 * refreshes the list, notifies this layout's own delegate and slides back to the first page.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

public class TimerLayout extends RootLayout implements CompoundButton.OnCheckedChangeListener, IRootLayout {
	protected boolean mEnd = false;

	public TimerLayout(Context context) {
		super(context);

	}
	public TimerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		ToggleButton tb = (ToggleButton)findViewById(R.id.timer_function);
		if(tb != null){
			// The flag is stored as "1" or "0"; an absent value reads as "" here and leaves the
			// toggle off.
			String old = mManager.getSaveData(getContext(), DefineValues.SAVEDATA_TIMER_ENABLE, "");
			// The listener is attached before setChecked, so restoring a saved state that differs
			// from the current one fires onCheckedChanged, which saves the flag again and
			// refreshes.
			tb.setOnCheckedChangeListener(this);
			tb.setChecked(old.equals("1"));
		}
		// Still needed because setChecked fires no callback when the saved state equals the
		// current one.
		changeControl();
	}

	private void changeControl(){
		ToggleButton tb = (ToggleButton)findViewById(R.id.timer_function);
		if(tb != null){
			View v = findViewById(R.id.timer_event_title);
			ViewGroup vg = (ViewGroup)findViewById(R.id.timer_event_frame);
			// INVISIBLE rather than GONE keeps the space of the title and frame in the layout
			// while the timer is off.
			if(tb.isChecked()){
				if(v != null) v.setVisibility(View.VISIBLE);
				if(vg != null) vg.setVisibility(View.VISIBLE);
			}
			else{
				if(v != null) v.setVisibility(View.INVISIBLE);
				if(vg != null) vg.setVisibility(View.INVISIBLE);
			}
			// Runs in both branches, so stored entries are pruned even while the list is hidden.
			setItem();
		}
	}

	@SuppressWarnings("null")
	@Override
	public int isEnableMenuItem(int menuResId) {
		// Default 2 is what add and delete get while the timer is off; 3 is returned for every
		// item while a sub-page is shown.
		int ret = 2;
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.timer_flipper);
		// Any child index above 0 means an add or delete page is on screen.
		if(vf != null && vf.getDisplayedChild() > 0){
			ret = 3;
		}
		else{
			String old = mManager.getSaveData(getContext(), DefineValues.SAVEDATA_TIMER_ENABLE, "0");
			if(old.equals("0")){
				if(menuResId == R.id.main_menu_item_add ||
						menuResId == R.id.main_menu_item_del){
					ret = 2;
				}
				else{
					ret = super.isEnableMenuItem(menuResId);
				}
			}
			else{
				if(menuResId == R.id.main_menu_item_add){
					ret = 1;
				}
				else if(menuResId == R.id.main_menu_item_del){
					// Delete gets 1 only when at least one stored timer entry exists, otherwise 2.
					ret = Utility.getInforsCount(getContext(), DefineValues.SAVEDATA_TIMER_INFO)!=0?1:2;
				}
				else{
					ret = super.isEnableMenuItem(menuResId);
				}
			}
		}
		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Uses the button's state rather than arg1; both carry the new checked value.
		mManager.setSaveData(DefineValues.SAVEDATA_TIMER_ENABLE,
				(arg0.isChecked())?"1":"0");
		mManager.save(getContext());
		changeControl();
		if(this.mDelegate != null){
			mDelegate.onEventNotification(this, 0, 0);
		}
	}

	@Override
	public int onSelectMenuItem(int menuResId) {
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.timer_flipper);
		// Menu actions open a page only from the first page; on a sub-page they pass straight to
		// the base handler.
		if(vf.getDisplayedChild() == 0){
			if(menuResId == R.id.main_menu_item_add){
				moveToNextPage(vf, R.layout.timer_add_view, null);
			}
			else if(menuResId == R.id.main_menu_item_del){
				moveToNextPage(vf, R.layout.timer_del_view, null);
			}
		}
		return super.onSelectMenuItem(menuResId);
	}


	protected void removeViewFlipperPage(ViewFlipper vf){
		if(vf != null){
			// Keeps child 0, the list page, and drops every page added after it, so at most one
			// sub-page exists at a time.
			vf.removeViews(1, vf.getChildCount() - 1);
		}
	}

	protected void moveToNextPage(ViewFlipper vf, int nextResId, Object param){
		if(vf != null){
			removeViewFlipperPage(vf);

			// The inflated layout's root is cast to TimerLayout, so each pushed page shares this
			// class's paging and notification code.
			TimerLayout next = (TimerLayout) TimerLayout.inflate(this.getContext(), nextResId, null);
			if(next != null){
				vf.addView(next);
			}

			// 動作指定
			vf.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_left));

			// The new page reports back to this layout through onEventNotification; setInitData
			// runs before start so the page has param while starting.
			next.setDelegate(this);
			next.setInitData(param);
			next.start(mParent);
			vf.showNext();
		}
	}
	/**
	 * Hook for pages that need data before start; this version ignores it.
	 */
	protected void setInitData(@SuppressWarnings("unused") Object param){

	}
	protected void moveToPrevPage(ViewFlipper vf){
		if(vf != null){
			// 動作指定
			vf.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_out_right));
			vf.showPrevious();
		}
	}

	@Override
	public int onEventNotification(RootLayout sender, Object what, Object result) {
		// Exact class match: only these two page classes trigger a list refresh and delegate call.
		if(sender.getClass() == TimerAddLayout.class){
			setItem();
			if(this.mDelegate != null){
				mDelegate.onEventNotification(this, null, null);
			}
		}
		else if(sender.getClass() == TimerDelLayout.class){
			setItem();
			if(this.mDelegate != null){
				mDelegate.onEventNotification(this, null, null);
			}
		}
		// Every sender, known or not, leads to a slide back to the list page and a reset of the
		// tab title.
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.timer_flipper);
		moveToPrevPage(vf);
		TextView tv = (TextView)mParent.findViewById(R.id.main_tab_title);
		if(tv != null){
			tv.setText(R.string.tabview_timer);
		}
		return 0;
	}

	@Override
	public int onBackPressed(boolean isDisable) {
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.timer_flipper);
		if(vf != null){
			int index = vf.getDisplayedChild(); 
			// While a sub-page is shown, back is handed to that page; on the list page the base
			// handling applies.
			if(index > 0){
				RootLayout rl = (RootLayout)vf.getChildAt(index);
				if(rl != null){
					return rl.onBackPressed(isDisable);
				}
			}
		}
		return super.onBackPressed(isDisable);
	}
	@SuppressWarnings("null")
	private void setItem(){
		// Entries are joined by "!"; each holds an "M:" tag with the time in epoch milliseconds
		// and a "T:" tag that is resolved to a string resource.
		String old = mManager.getSaveData(getContext(), DefineValues.SAVEDATA_TIMER_INFO, "");
		// Keyed by time, so of two entries with the same millisecond only the first read is kept;
		// Hashtable order is unspecified, hence the sort below.
		Hashtable<Long,String> list = new Hashtable<Long, String>();
		if(old != null){
			// The -1 limit keeps empty pieces instead of dropping trailing ones.
			String[] splitted =old.split("!",-1);
			LinearLayout l = (LinearLayout)findViewById(R.id.timer_event_frame);
			if(l != null && splitted != null)
			{
				if(splitted.length > 0){
					l.removeAllViews();
					int size = splitted.length;
					for(int i = 0 ; i < size;++i){
						// A piece whose "M:" tag does not parse as a long throws here and is
						// skipped, so it is also left out of the string saved below.
						try{
							String found = mManager.getTagString(splitted[i], "M:");
							Long ms = Long.parseLong(found);
							Date date = new Date(ms);
							// Entries failing this time check are not kept and so are removed from
							// storage at the end.
							if(Utility.isDatetimeInCurrentAndJust(date)){
								if(list.containsKey(date.getTime()) == false){
									list.put(date.getTime(), splitted[i]);
								}
							}
						}
						 catch(Exception e){
							 e.printStackTrace();
						 }
					}
				}
			}
			// Stays null when nothing survives, and that null is what gets saved.
			String newString = null;
			if(list.isEmpty() == false){
				Long[] keys = list.keySet().toArray(new Long[0]);
				// Ascending sort puts the earliest timer first; keys 2000 and 1000 come out as
				// 1000, 2000 in both the rows and the rebuilt string.
				Arrays.sort(keys);
				for(Long key : keys){
					String item = list.get(key);
					if(newString == null)
						newString = item;
					else
						newString += "!" + item;
					// A row is drawn only when the "T:" tag resolves to an id above 0, but the
					// entry is kept in the saved string either way.
					int resId = mManager.getResourceId(getContext(), item, "T:", null, null);
					View v = View.inflate(getContext(), R.layout.timer_show_item, null);
					if(v != null && resId > 0){
						TextView tv = (TextView)v.findViewById(R.id.timer_item_time);
						tv.setText(createDateString(new Date(key.longValue())));
						tv = (TextView)v.findViewById(R.id.timer_item_action);
						tv.setText(resId);
						// list only gets entries when the frame was found above, so l is non-null
						// here.
						l.addView(v);
					}
				}
			}
			// Writing back the pruned, sorted string means each refresh removes expired or
			// unparsable entries from storage.
			mManager.setSaveData(DefineValues.SAVEDATA_TIMER_INFO, newString);
			mManager.save(getContext());
		}
	}
	protected String createDateString(Date date){
		String ret = "";
		if(date != null)
		{
			// Uses the device's date and time formats, joined with one space; a null date gives an
			// empty string.
			java.text.DateFormat sdf = android.text.format.DateFormat.getDateFormat(getContext());
			java.text.DateFormat stf = android.text.format.DateFormat.getTimeFormat(getContext());
			ret = sdf.format(date) + " "+ stf.format(date);
		}
		return ret;
	}

	@Override
	public int isAction(int nofityResId) {
		int ret;
		// Refreshes the list on a timer notification and returns 1 without consulting the base
		// class.
		if(nofityResId == DefineValues.ISACTION_TIMER){
			// データ更新
			setItem();
			ret = 1;
		}
		else{
			ret = super.isAction(nofityResId);
		}
		return ret;
	}
}
