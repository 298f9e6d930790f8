package com.zennolor.avc.diga.theaterremote2012.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Properties;

import devicestub.DeviceStandIn;

/**
 * The remote's frame from the app's start against the device stand-in: tab bar, More list, tab
 * editing, full remote and keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
	/**
	 * Tab attribute strings in the T:, V:, I: form that the tablet and More tests save as tab
	 * entries before the app starts.
	 */
	private static final String FULL = "T:tabview_btn_fullremote,V:fullremote_view,I:tab_controller";
	private static final String SHUTTLE = "T:tabview_btn_shuttle,V:shuttle_view,I:tab_shuttle";

	private DeviceStandIn mDevice;
	private AppHost mHost;

	@Before
	public void setUp() {
		// The manager is a process-wide object: start each test as a fresh install.
		CentralManager.getInstance().reset(RuntimeEnvironment.getApplication());
		// Sets current object 1 back to null after the reset, so no earlier test's value for it is
		// carried in.
		CentralManager.getInstance().setCurrentObject(1, null);
	}

	@After
	public void tearDown() {
		if (mHost != null) {
			mHost.close();
		}
		mDevice.stop();
	}

	/** Starts the stand-in with the settings given as name, value pairs and opens the remote. */
	private void open(String... settings) throws Exception {
		// The settings come in name, value pairs, so the array needs an even length; for example
		// open("area", "EB") sets area to EB.
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		mDevice = new DeviceStandIn(p);
		mDevice.start();
		mHost = AppHost.openRemote(mDevice.getAddress());
	}

	private View find(int id) {
		return mHost.top().findViewById(id);
	}

	private String tabs() {
		// The button area's texts come one per line; for example
		// Almighty\nSurround\nRemote\nKeypad\nMore\n becomes Almighty,Surround,Remote,Keypad,More.
		return AppHost.texts(find(R.id.main_button_area)).trim().replace('\n', ',');
	}

	private String title() {
		return ((TextView) find(R.id.main_tab_title)).getText().toString();
	}

	private ImageButtonWithAction key(String command) {
		// Gives null when no key in the view area has the tag C: plus the command, which is what
		// the tests that check a key's absence rely on.
		return (ImageButtonWithAction) find(R.id.main_view_area).findViewWithTag("C:" + command);
	}

	private String body(int command) {
		return mHost.top().getString(command).substring(4);
	}

	/** Taps the key and checks that its command reaches the device, then the release key. */
	private void press(String command, int id, boolean release) throws Exception {
		// Clearing first means only requests caused by this tap can satisfy the waits below.
		mDevice.clearRequests();
		mHost.tap(key(command));
		assertNotNull(command, mDevice.waitForRequest(body(id), 5000));
		// When no release is expected, a short 300 ms window is enough to see that none follows;
		// when one is expected, up to 5 s is allowed.
		DeviceStandIn.Request rls = mDevice.waitForRequest(body(R.string.COMMAND_RELEASE_KEY), release ? 5000 : 300);
		assertEquals(command, release, rls != null);
		if (release) {
			List<DeviceStandIn.Request> all = mDevice.getRequests();
			// The request just before the release must be the command itself, which checks the
			// order and not only that both arrived.
			assertEquals(command, body(id), all.get(all.indexOf(rls) - 1).body);
		}
	}

	/** The requests of the string command received so far. */
	private int strings() {
		int n = 0;
		for (DeviceStandIn.Request r : mDevice.getRequests()) {
			// Counts one for each logged request whose path contains string_send, whatever its
			// body.
			n += r.path.contains("string_send") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void opensWithTheDefaultTabsOnPhones() throws Exception {
		open();
		assertEquals("Almighty,Surround,Remote,Keypad,More", tabs());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void opensWithTheSavedTabsAndTheFirstScreenOnTablets() throws Exception {
		// Tab slots 0 and 1 are saved before open, so the app shows them at its start.
		CentralManager.getInstance().setCurrentTopButtonAttr(0, FULL);
		CentralManager.getInstance().setCurrentTopButtonAttr(1, SHUTTLE);
		CentralManager.getInstance().save(RuntimeEnvironment.getApplication());
		open("area", "EB");
		assertEquals("Remote,Shuttle,Keypad,More", tabs());
		assertEquals("Full remote", title());
		// The full remote's tag has L:, so the destination shows as subtitle.
		TextView sub = (TextView) find(R.id.main_tab_subtitle);
		assertEquals(View.VISIBLE, sub.getVisibility());
		assertEquals(CentralManager.getInstance().getDestinationName(mHost.top()), sub.getText().toString());
		assertEquals("dest_uk", CentralManager.getInstance().getSaveData(mHost.top(), 1, null));
	}

	@Test
	public void aTabShowsItsScreenAndTheIndicatorShowsWhileARequestIsOut() throws Exception {
		open();
		mHost.tap(find(R.id.main_tabbtn_4));
		assertEquals("Keypad", title());
		assertNotNull(find(R.id.keypad_input));

		mDevice.clearRequests();
		View progress = find(R.id.main_net_progress);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		// The tap's request runs on its own thread; its start and end reach the screen in turn.
		mHost.tap(key("COMMAND_NUMERIC_5"));
		assertNotNull(mDevice.waitForRequest(body(R.string.COMMAND_RELEASE_KEY), 5000));
		boolean shown = progress.getVisibility() == View.VISIBLE;
		long end = System.currentTimeMillis() + 5000;
		// The main looper runs one task at a time so the short VISIBLE phase is seen before the
		// request's end hides the indicator again; a larger idle could run both posts at once and
		// never show it.
		while (System.currentTimeMillis() < end && !(shown && progress.getVisibility() == View.INVISIBLE)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown |= progress.getVisibility() == View.VISIBLE;
		}
		assertTrue(shown);
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void theMoreTabListsTheOtherFunctionsAndBackReturns() throws Exception {
		// Slot 2 of the phone bar (Remote by default) becomes Shuttle, so Remote moves off the bar
		// and heads the More list.
		CentralManager.getInstance().setCurrentTopButtonAttr(2, SHUTTLE);
		CentralManager.getInstance().save(RuntimeEnvironment.getApplication());
		open();
		mHost.tap(find(R.id.main_tabbtn_5));
		assertEquals("More", title());
		assertEquals("Remote\nBD play\nSlope\nGesture\nShake\nTimer\n", AppHost.texts(find(R.id.more_func_list)));

		ListView list = (ListView) find(R.id.more_func_list);
		// Row 0 is Remote; the pick shows the full remote while the More tab button stays checked.
		list.performItemClick(list.getChildAt(0), 0, 0);
		mHost.pump();
		assertEquals("Full remote", title());
		assertTrue(((ImageButtonWithAction) find(R.id.main_tabbtn_5)).isChecked());

		mHost.back();
		assertEquals("More", title());
		mHost.tap(find(R.id.main_tabbtn_4));
		// Back from a tab's own screen leaves the remote and goes to the search screen, while Back
		// from a screen picked in More returned to More.
		mHost.back();
		assertNotNull(mHost.waitForActivity(SearchDeviceActivity.class, 5000));
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void editDragsAFunctionOntoATabAndTheOrderStays() throws Exception {
		open();
		mHost.tap(find(R.id.main_tabbtn_5));
		mHost.menu(R.id.main_menu_item_edit);
		assertEquals("Edit", title());
		GridView grid = (GridView) find(R.id.main_edit_grid);
		// Grid cell 8 is Timer and cell 2 is Keypad, counted from 0 in the listed order.
		assertEquals("Almighty\nRemote\nKeypad\nBD play\nShuttle\nSlope\nGesture\nShake\nTimer\n", AppHost.texts(grid));

		// Timer lands on tab 2 and takes Remote's place, giving Almighty,Timer,Keypad,More.
		drag(grid.getChildAt(8), R.id.main_tabbtn_2);
		assertEquals("Almighty,Timer,Keypad,More", tabs());
		// A function already on the bar swaps places with the tab's one.
		drag(grid.getChildAt(2), R.id.main_tabbtn_1);
		assertEquals("Keypad,Timer,Almighty,More", tabs());

		// After a restart the saved order is read back.
		mHost.close();
		// Sets saved keys 100001 to 100004 to null before the relaunch; the tab order is still
		// expected to come back.
		for (int k = 100001; k <= 100004; k++) {
			CentralManager.getInstance().setSaveData(k, null);
		}
		// The app connects to the last device by itself.
		mHost = AppHost.launch();
		assertNotNull(mHost.waitForActivity(MainTabActivity.class, 30000));
		assertEquals("Keypad,Timer,Almighty,More", tabs());
		// After the relaunch the screen shown is the first tab's, Keypad.
		assertEquals("Keypad", title());
	}

	/** Presses the grid cell and drags it onto the tab button, as a finger does. */
	private void drag(View cell, int tabId) {
		View from = cell.findViewById(R.id.main_edit_grid_itemimage);
		View to = find(tabId);
		int[] a = new int[2];
		int[] b = new int[2];
		from.getLocationInWindow(a);
		to.getLocationInWindow(b);
		// The target centre is expressed relative to the dragged view; for example, with the image
		// at (100,500) and a tab of 80 by 60 at (300,40), x = 300 - 100 + 40 = 240 and y = 40 -
		// 500 + 30 = -430.
		float x = b[0] - a[0] + to.getWidth() / 2f;
		float y = b[1] - a[1] + to.getHeight() / 2f;
		// Down at (20,20), a small move to (30,30), then three points at the tab centre with the
		// last one lifting, each 50 ms apart, so several moves reach the tab before the up.
		mHost.gesture(from, 50, 20, 20, 30, 30, x, y, x, y, x, y);
	}

	@Test
	public void eachFullRemoteKeyReachesTheDevice() throws Exception {
		open();
		mHost.tap(find(R.id.main_tabbtn_3));
		assertEquals("Full remote", title());
		String[] keys = {"AUDIO", "DISPLAY", "PIP", "SUB", "TOPMENU", "POPUPMENU", "EXIT", "DISCSD", "INTERNET", "NETF",
				"SERVER", "SKYPE", "VIERA", "PLAYBACK_PREVSKIP", "PLAYBACK_STOP", "RED", "GREEN", "BLUE", "YELLOW"};
		for (String k : keys) {
			// Each key's resource id is read from R.string by reflection, using the same name that
			// forms its tag.
			press("COMMAND_" + k, R.string.class.getField("COMMAND_" + k).getInt(null), true);
		}
		// HttpCom sends no release key after these.
		String[] noRelease = {"STATUS", "VOLUME_UP", "VOLUME_DOWN", "SURROUND", "SOUND", "CHSEL", "IPODRDOEXT"};
		for (String k : noRelease) {
			press("COMMAND_" + k, R.string.class.getField("COMMAND_" + k).getInt(null), false);
		}
		assertNull(key("COMMAND_INPUT_USB"));
	}

	@Test
	public void aDeviceWithoutIpodGetsTheUsbRemote() throws Exception {
		// Generation 13SP without iPod support gets the USB input key in place of the iPod one.
		open("generation", "13SP", "ipod", "0");
		mHost.tap(find(R.id.main_tabbtn_3));
		assertEquals("Full remote", title());
		assertNull(key("COMMAND_IPODRDOEXT"));
		press("COMMAND_INPUT_USB", R.string.COMMAND_INPUT_USB, false);
	}

	@Test
	public void keypadNumbersAndSingleByteTextReachTheDevice() throws Exception {
		open("area", "EB", "keyboard", "3");
		mHost.tap(find(R.id.main_tabbtn_4));
		String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "12", "SHARP", "CLEAR"};
		for (String k : keys) {
			press("COMMAND_NUMERIC_" + k, R.string.class.getField("COMMAND_NUMERIC_" + k).getInt(null), true);
		}
		// The footer is the destination's (keypad_footer_dest_uk: yellow before blue).
		View yellow = key("COMMAND_YELLOW");
		assertEquals(yellow.getParent(), key("COMMAND_BLUE").getParent());
		// Yellow and blue share a row, and yellow is further left.
		assertTrue(yellow.getLeft() < key("COMMAND_BLUE").getLeft());

		// Menu > Keypad puts the input in the text field; confirming it sends one character a request.
		mHost.menu(R.id.main_menu_item_keypad);
		EditText input = (EditText) find(R.id.keypad_input);
		assertTrue(input.hasFocus());
		mDevice.clearRequests();
		input.setText("Hi 5");
		// The field is cleared as soon as the text is taken.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("", input.getText().toString());
		assertTrue(mHost.waitFor(() -> mDevice.getReceivedText().equals("Hi 5"), 10000));
		assertNotNull(mDevice.waitForRequest(body(R.string.COMMAND_GET_KEYBORD), 0));
		// Hi 5 has four characters, space included, so keyboard mode 3 makes four string requests.
		assertEquals(4, strings());
	}

	@Test
	public void multiByteModeSendsTheWholeTextAtOnce() throws Exception {
		open("keyboard", "2");
		mHost.tap(find(R.id.main_tabbtn_4));
		EditText input = (EditText) find(R.id.keypad_input);
		input.setText("Hello");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(mHost.waitFor(() -> mDevice.getReceivedText().equals("Hello"), 10000));
		// The extra 300 ms lets any further string request arrive before the count, so 1 shows
		// that Hello went as one request.
		mHost.run(300);
		assertEquals(1, strings());
	}

	@Test
	public void keypadIsNotOfferedWhereTheDestinationHasNoFooter() throws Exception {
		open();
		// The device's own destinations all have a footer: a destination chosen otherwise has none.
		CentralManager.getInstance().setSaveData(1, "dest_jp");
		mHost.tap(find(R.id.main_tabbtn_5));
		mHost.menu(R.id.main_menu_item_edit);
		// With dest_jp saved, the editor's grid has no Keypad cell.
		assertFalse(AppHost.texts(find(R.id.main_edit_grid)).contains("Keypad"));
	}
}
