/*
 * Drives the settings screens through AppHost from the app's start and checks the results both on
 * screen and in the slots read back through CentralManager. setUp starts each test in a new
 * process. Tests that check persistence close the host and call AppHost.newProcess again before
 * reading slots, so the assertions see what a later start would see. Dialogs are answered through
 * the latest AlertDialog, and destination rows are read from the adapter. tearDown closes the host
 * and stops the device only if the test created them.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import devicestub.DeviceStandIn;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Resolves strings and resources and is the context for saves and package lookups.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	private DeviceStandIn mDevice;

	@Before
	public void setUp() throws Exception {
		// Tests that preload data save it first and then call newProcess again, so the app reads
		// it as saved data rather than from the running process.
		AppHost.newProcess();
	}

	@After
	public void tearDown() {
		// Either field stays null when a test never launches the app or never starts a device.
		if (mHost != null) {
			mHost.close();
		}
		if (mDevice != null) {
			mDevice.stop();
		}
	}

	/**
	 * Passes null as the fallback; the tests expect cleared slots to read back as null.
	 */
	private static String saved(int slot) {
		return CentralManager.getInstance().getSaveData(RuntimeEnvironment.getApplication(), slot, null);
	}

	/** From the app's start: the search screen, then Menu > Settings. */
	private SettingsActivity openSettings() {
		mHost = AppHost.launch();
		// The settings menu item belongs to the search screen, so the menu is opened only after
		// that screen is up, within 10 s.
		assertNotNull(mHost.waitForActivity(SearchDeviceActivity.class, 10000));
		mHost.menu(R.id.search_menu_item_settings);
		return (SettingsActivity) mHost.top();
	}

	/** Answers the dialog showing this message with the given button. */
	private void answer(int msgId, int button) {
		// Assumes the dialog to answer is the most recently shown one; the message check makes
		// sure it is the expected dialog before any button is tapped.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(msgId), shadowOf(dialog).getMessage().toString());
		mHost.tap(dialog.getButton(button));
		assertFalse(dialog.isShowing());
	}

	private DestinationActivity openDestination() {
		mHost.tap(mHost.top().findViewById(R.id.settings_destination_select));
		return (DestinationActivity) mHost.top();
	}

	/** The tag of each row that shows a check, as the list draws them. */
	private static String checked(DestinationActivity dest) {
		// Concatenates the tags without separators, so "dest_na" means exactly one checked row and
		// "" means none.
		ListView lv = (ListView) dest.findViewById(R.id.destination_list);
		String tags = "";
		for (int i = 0; i < lv.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// scrolled off screen are checked too.
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(R.id.destination_check).getVisibility() == View.VISIBLE) {
				tags += row.getTag();
			}
		}
		return tags;
	}

	private void tapRow(DestinationActivity dest, int row) {
		ListView lv = (ListView) dest.findViewById(R.id.destination_list);
		// getChildAt takes an index among the laid-out children, so the position is offset by the
		// first visible one. The row must be on screen.
		View v = lv.getChildAt(row - lv.getFirstVisiblePosition());
		mHost.tap(v);
		// The list clicks the row once its pressed state has shown.
		mHost.waitFor(() -> !v.isPressed(), 1000);
	}

	/** Menu > Settings on the search screen, a tap on the auto-connect toggle, then Back. */
	private void tapAutoConnect(boolean expectOn) {
		// Expects the search screen on top and the toggle in the opposite state before the tap.
		mHost.menu(R.id.search_menu_item_settings);
		ToggleButton auto = (ToggleButton) mHost.top().findViewById(R.id.settings_auto_connect);
		assertEquals(!expectOn, auto.isChecked());
		mHost.tap(auto);
		assertEquals(expectOn, auto.isChecked());
		mHost.back();
	}

	@Test
	public void autoConnectOffKeepsTheNextSearchFromSelectingTheLastDevice() throws Exception {
		mDevice = new DeviceStandIn(null);
		mDevice.start();
		String ip = mDevice.getAddress();
		// Connecting makes this address the last device; Back then returns to the search screen,
		// where the settings menu is available.
		mHost = AppHost.openRemote(ip);
		mHost.back();
		tapAutoConnect(false);
		mHost.close();

		// The next start lists the last device and stays on the search screen.
		AppHost.newProcess();
		mHost = AppHost.launch();
		// deviceRow is at least 0 once the address is listed.
		assertTrue(mHost.waitFor(() -> mHost.deviceRow(ip) >= 0, 30000));
		// Gives any automatic connection time to fire, so the next check would catch a switch to
		// the remote.
		mHost.run(500);
		assertTrue(mHost.top() instanceof SearchDeviceActivity);
		tapAutoConnect(true);
		mHost.close();

		// With auto-connect on again, the next start opens the remote by itself.
		AppHost.newProcess();
		mHost = AppHost.launch();
		assertNotNull(mHost.waitForActivity(MainTabActivity.class, 30000));
	}

	@Test
	public void destinationListMovesTheCheckAndSavesOnConfirmedOk() throws Exception {
		CentralManager cm = CentralManager.getInstance();
		// Slot 1 holds the destination tag, and slots 2 to 5 are filled so the test can show they
		// are cleared later.
		cm.setSaveData(1, "dest_na");
		for (int slot = 2; slot <= 5; slot++) {
			cm.setSaveData(slot, "1");
		}
		cm.save(mApp);
		AppHost.newProcess();
		SettingsActivity settings = openSettings();

		// Every region is listed by its name, with the check on the saved one.
		DestinationActivity dest = openDestination();
		ListView lv = (ListView) dest.findViewById(R.id.destination_list);
		String[] names = mApp.getResources().getStringArray(R.array.dest_list);
		// Ten rows are expected. The title of each row comes from the string resource named by its
		// tag, for example tag "dest_na" shows the string named dest_na.
		assertEquals(10, lv.getCount());
		for (int i = 0; i < names.length; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(names[i], row.getTag());
			assertEquals(mApp.getString(mApp.getResources().getIdentifier(names[i], "string", mApp.getPackageName())),
					((TextView) row.findViewById(R.id.destination_title)).getText().toString());
		}
		assertEquals("dest_na", checked(dest));

		// Cancel closes without saving.
		tapRow(dest, 1);
		// The check moves at once, but nothing is saved until OK is confirmed.
		assertEquals("dest_eu", checked(dest));
		mHost.tap(dest.findViewById(R.id.destination_cancel));
		assertSame(settings, mHost.top());
		assertEquals("dest_na", saved(1));

		// OK without a change closes at once.
		dest = openDestination();
		// Row 0 is the saved destination, so there is no change and OK needs no dialog.
		tapRow(dest, 0);
		mHost.tap(dest.findViewById(R.id.destination_ok));
		assertSame(settings, mHost.top());

		// A change asks first, on OK as on Back; the dialog's Cancel keeps the screen.
		dest = openDestination();
		tapRow(dest, 1);
		// With a pending change, Back shows the confirmation; the negative answer keeps this
		// screen and leaves slot 1 as it was.
		mHost.back();
		answer(R.string.destination_confirm_msg, DialogInterface.BUTTON_NEGATIVE);
		assertSame(dest, mHost.top());
		assertEquals("dest_na", saved(1));
		mHost.tap(dest.findViewById(R.id.destination_ok));
		answer(R.string.destination_confirm_msg, DialogInterface.BUTTON_POSITIVE);
		assertSame(settings, mHost.top());

		// Saved for the next start, with the shake and timer data cleared.
		mHost.close();
		AppHost.newProcess();
		assertEquals("dest_eu", saved(1));
		for (int slot = 2; slot <= 5; slot++) {
			assertNull(saved(slot));
		}
		openSettings();
		assertEquals("dest_eu", checked(openDestination()));
	}

	@Test
	public void helpShowsTheVersionAndOpensTheSupportPage() throws Exception {
		openSettings();
		mHost.tap(mHost.top().findViewById(R.id.settings_help_select));
		HelpRightsActivity help = (HelpRightsActivity) mHost.top();
		// The version must be non-empty, or the concatenated text would match the label alone.
		String versionName = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
		assertFalse(versionName.isEmpty());
		assertEquals(mApp.getString(R.string.help_copyright_version) + versionName,
				((TextView) help.findViewById(R.id.help_app_version)).getText().toString());

		// The started intent is taken from the application shadow, since no browser runs.
		help.findViewById(R.id.help_supportpage).performClick();
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(mApp.getString(R.string.help_copyright_supporturl)), intent.getData());
	}

	@Test
	public void resetClearsAllButTheDefaultDestinationAfterOk() throws Exception {
		CentralManager cm = CentralManager.getInstance();
		// Slot 1 is saved as "dest_uk", and a separate default destination "dest_jp" is set
		// afterwards; the reset is expected to restore the default.
		cm.setSaveData(1, "dest_uk");
		cm.setSaveData(2, "1");
		cm.setSaveData(6, "127.0.0.1");
		cm.save(mApp);
		cm.setDefaultDestination(mApp, "dest_jp");
		AppHost.newProcess();
		SettingsActivity settings = openSettings();
		ToggleButton auto = (ToggleButton) settings.findViewById(R.id.settings_auto_connect);
		// Turns auto-connect off first, so the reset's effect on it can be seen.
		mHost.tap(auto);
		assertFalse(auto.isChecked());

		// Cancel changes nothing.
		mHost.tap(settings.findViewById(R.id.settings_reset_select));
		answer(R.string.setting_reset_confirm_msg, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(auto.isChecked());
		// After Cancel, slot 6 still holds the saved address.
		assertEquals("127.0.0.1", saved(6));

		// OK clears the saved data and turns auto-connect back on.
		mHost.tap(settings.findViewById(R.id.settings_reset_select));
		answer(R.string.setting_reset_confirm_msg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(auto.isChecked());
		mHost.back();
		mHost.close();
		AppHost.newProcess();
		// After the confirmed reset, slot 0 reads "true" along with the toggle. Slots 2 and 6 are
		// empty, and slot 1 holds the default destination instead of "dest_uk".
		assertEquals("true", saved(0));
		assertNull(saved(2));
		assertNull(saved(6));
		assertEquals("dest_jp", saved(1));
	}
}
