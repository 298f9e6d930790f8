/*
 * Settings screen that shows the saved auto-connect flag in a toggle, writes the toggle back and
 * saves on pause, and opens the destination or help screens. It also resets saved data after an
 * OK/Cancel confirmation. State lives in the CentralManager singleton, and init() re-reads it to
 * refresh the toggle after the destination screen returns result 1 or after a reset.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;

public class SettingsActivity extends RootActivity
	implements View.OnClickListener, DialogInterface.OnClickListener {
	private static final int REQ_DESTINATION = 0;
	private CentralManager mManager = CentralManager.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Calls the inherited member function.
		super.onCreate(savedInstanceState);

		// Set the view.
		setContentView(R.layout.setting_view);
		// Must run after setContentView so findViewById can find the toggle.
		init();

		// Each button is null-checked, so a layout lacking one just skips it; all three share this
		// activity as listener, and onClick branches on the view id.
		Button btn = (Button)findViewById(R.id.settings_destination_select);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (Button)findViewById(R.id.settings_help_select);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (Button)findViewById(R.id.settings_reset_select);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
	}
	/*
	 * Screen initialization.
	 */
	private void init() {
		// Get the settings.
		String value = mManager.getSaveData(this, DefineValues.SAVEDATA_AUTOCONNECT, Boolean.toString(true));
		// Set the autoconnect button.
		ToggleButton tb = (ToggleButton)findViewById(R.id.settings_auto_connect);
		if (tb != null) {
			// parseBoolean is false for anything but "true" (any case), so an unexpected saved
			// value shows unchecked; a missing value falls back to "true".
			tb.setChecked(Boolean.parseBoolean(value));
		}
	}
	/*
	 * onPause method.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Set the Autoconnect button.
		ToggleButton tb = (ToggleButton)findViewById(R.id.settings_auto_connect);
		// The toggle is written only here, so a change persists when the screen is left rather
		// than at each tap.
		if (tb != null) {
			mManager.setSaveData(DefineValues.SAVEDATA_AUTOCONNECT, String.valueOf(tb.isChecked()));
		}
		// Save setting data.
		mManager.save(this);
	}
	/*
	 * onClick method for all buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings_destination_select) {
			Intent intent = new Intent(this, DestinationActivity.class);
			startActivityForResult(intent,REQ_DESTINATION);
		} else if (v.getId() == R.id.settings_help_select) {
			Intent intent = new Intent(this, HelpRightsActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.settings_reset_select) {
			// Passing this routes both dialog buttons to onClick(DialogInterface, int), where only
			// OK acts.
			MessageDialog.showOKCancelDialog(this, R.string.setting_reset_confirm_msg, this);
		}
	}
	/*
	 * onActivityResult method.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Destination Select screen
		if (requestCode == REQ_DESTINATION) {
			// Any other result code leaves the toggle untouched.
			if (resultCode == 1) {
				init();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/*
	 * onClick method for dialogue
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// init then re-reads saved data so the toggle matches the reset values.
			mManager.reset(this);
			init();
		}
	}
}
