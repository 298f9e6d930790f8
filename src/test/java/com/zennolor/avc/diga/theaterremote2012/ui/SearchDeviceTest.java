package com.zennolor.avc.diga.theaterremote2012.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;

import devicestub.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SearchDeviceTest {
	/**
	 * Holds every device that a test starts, so each one is stopped even when the test fails
	 * partway.
	 */
	private final ArrayList<DeviceStandIn> mDevices = new ArrayList<DeviceStandIn>();
	private AppHost mHost;

	private DeviceStandIn device(String... settings) throws Exception {
		Properties p = new Properties();
		// Settings come as name, value pairs in an even-length array; a device with no address
		// setting is expected at 127.0.0.1.
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		DeviceStandIn d = new DeviceStandIn(p);
		d.start();
		mDevices.add(d);
		return d;
	}

	@After
	public void tearDown() {
		if (mHost != null) {
			mHost.close();
		}
		for (DeviceStandIn d : mDevices) {
			d.stop();
		}
	}

	private String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog was shown or the latest one has already been dismissed.
		return (dialog == null || !dialog.isShowing()) ? null : shadowOf(dialog).getMessage().toString();
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void listsEachDeviceFoundWithItsNameAndAddress() throws Exception {
		DeviceStandIn living = device("name", "Living room");
		DeviceStandIn bedroom = device("name", "Bedroom", "address", "127.0.0.2", "generation", "13SP");
		mHost = AppHost.launch();
		SearchDeviceActivity search = mHost.waitForActivity(SearchDeviceActivity.class, 10000);
		// The progress indicator is visible while the search is running.
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_net_progress).getVisibility());

		assertTrue(mHost.waitFor(() -> mHost.deviceRow("127.0.0.1") >= 0 && mHost.deviceRow("127.0.0.2") >= 0, 30000));
		// Listing a device is only checked after both its model and its allowed-value queries were
		// answered.
		assertNotNull(living.waitForRequest("/WAN/getdevicemodel.cgi", 1000));
		assertNotNull(living.waitForRequest("/WAN/getallowedvalue_player.cgi", 1000));
		assertNotNull(bedroom.waitForRequest("/WAN/getallowedvalue_player.cgi", 1000));
		String shown = AppHost.texts(search.findViewById(R.id.search_device_list));
		assertTrue(shown, shown.contains("Living room\n127.0.0.1"));
		assertTrue(shown, shown.contains("Bedroom\n127.0.0.2"));
	}

	@Test
	public void leavesOutDevicesThatFailTheChecksAndRefusesAnOldVersion() throws Exception {
		device("name", "Other model", "number", "0041");
		device("name", "Other generation", "address", "127.0.0.2", "generation", "11SP");
		device("name", "Old software", "address", "127.0.0.3", "version", "0");
		mHost = AppHost.launch();
		assertTrue(mHost.waitFor(() -> mHost.deviceRow("127.0.0.3") >= 0, 30000));
		// The extra 3 s gives the two rejected devices time to show up if they were going to, so a
		// count of 1 means they were left out.
		mHost.run(3000);
		ListView list = (ListView) mHost.top().findViewById(R.id.search_device_list);
		assertEquals(1, list.getCount());

		mHost.tapDeviceRow(0);
		// The old-version device is listed, but selecting it gives the version dialog and the
		// search screen stays in front.
		assertEquals(text(R.string.search_notmatch_version), latestDialogMessage());
		assertTrue(mHost.top() instanceof SearchDeviceActivity);
	}

	@Test
	public void selectingLogsInSavesTheDeviceAndOpensTheRemoteThenAutoConnectSelectsItAgain() throws Exception {
		DeviceStandIn d = device("area", "GB");
		mHost = AppHost.launch();
		assertNotNull(mHost.selectDevice("127.0.0.1", 30000));
		assertNotNull(d.waitForRequest("cCMD_USER_LOGIN", 5000));
		Context app = RuntimeEnvironment.getApplication();
		// Selecting the device saves its address under key 6 and the destination from area GB,
		// dest_uk, under key 1.
		assertEquals("127.0.0.1", CentralManager.getInstance().getSaveData(app, 6, ""));
		assertEquals("dest_uk", CentralManager.getInstance().getSaveData(app, 1, ""));
		DeviceInfo selected = (DeviceInfo) CentralManager.getInstance().getCurrentObject(0);
		assertEquals("Theater", selected.mSimpleName);
		mHost.close();

		// Next start: the saved device is selected as soon as it is listed.
		d.clearRequests();
		mHost = AppHost.launch();
		assertNotNull(mHost.waitForActivity(MainTabActivity.class, 30000));
		assertNotNull(d.waitForRequest("cCMD_USER_LOGIN", 5000));
	}

	@Test
	public void withoutWifiOffersTheDemoDeviceWhichSendsNothing() throws Exception {
		DeviceStandIn d = device();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		mHost = AppHost.launch();
		assertTrue(mHost.waitFor(() -> mHost.deviceRow("0.0.0.0") == 0, 10000));
		assertEquals(text(R.string.search_nowifi), latestDialogMessage());
		assertTrue(AppHost.texts(mHost.top().findViewById(R.id.search_device_list)).contains(text(R.string.search_demo_name1)));

		mHost.tapDeviceRow(0);
		MainTabActivity remote = mHost.waitForActivity(MainTabActivity.class, 5000);
		assertNotNull(remote);
		remote.onClick((com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction) remote.findViewById(R.id.main_top_right_button));
		mHost.run(1000);
		assertTrue(d.getRequests().toString(), d.getRequests().isEmpty());
	}

	@Test
	public void whenNoDeviceAnswersTheDemoDeviceIsOfferedAndMenuSearchesAgainOrOpensSettings() throws Exception {
		mHost = AppHost.launch();
		SearchDeviceActivity search = mHost.waitForActivity(SearchDeviceActivity.class, 10000);
		// With no device answering, the wait allows up to 60 s for the search to end and offer the
		// demo row.
		assertTrue(mHost.waitFor(() -> mHost.deviceRow("0.0.0.0") == 0, 60000));
		assertEquals(text(R.string.search_nodevice), latestDialogMessage());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.search_net_progress).getVisibility());

		// A device that comes up after the search has ended is found by a new one.
		DeviceStandIn d = device("name", "Late");
		mHost.run(2000);
		// A device started after the search ended stays unlisted until the search is run again.
		assertEquals(-1, mHost.deviceRow("127.0.0.1"));
		mHost.menu(R.id.search_menu_item_retry);
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_net_progress).getVisibility());
		assertTrue(mHost.waitFor(() -> mHost.deviceRow("127.0.0.1") >= 0, 30000));
		// Once a real device is found, the demo row is gone.
		assertEquals(-1, mHost.deviceRow("0.0.0.0"));
		assertNotNull(d.waitForRequest("/WAN/getdevicemodel.cgi", 1000));

		mHost.menu(R.id.search_menu_item_settings);
		assertNotNull(mHost.waitForActivity(SettingsActivity.class, 5000));
	}
}
