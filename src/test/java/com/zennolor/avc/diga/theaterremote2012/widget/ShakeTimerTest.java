package com.zennolor.avc.diga.theaterremote2012.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

import org.cybergarage.net.HostInterface;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import devicestub.DeviceStandIn;

/**
 * Shake and timer screens, reached from the app's start through the More tab, against the device
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeTimerTest {
	/**
	 * Rows of the shake and timer action lists: row 0 is Power and row 1 Mute (the list text
	 * begins "Power\nMute\n"), and row 24 is titled "Skip trailers" in the trailer test.
	 */
	private static final int MUTE = 1, DISPLAY = 2, TRAILER = 24;

	private final Context mApp = RuntimeEnvironment.getApplication();
	private final SensorManager mSensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Made here but registered only when a test calls addSensor, so shakeSettings can first see
	 * the page shown without an accelerometer.
	 */
	private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private DeviceStandIn mDevice;
	private AppHost mHost;

	@Before
	public void setUp() throws Exception {
		// The app's UPnP searches on 127.0.0.1, whatever address the stand-in takes.
		HostInterface.setInterface("127.0.0.1");
		Properties settings = new Properties();
		settings.setProperty("address", "127.0.0.10");
		// mDevice is set before any test runs, so tearDown stops it without a null check; mHost
		// stays null until open().
		mDevice = new DeviceStandIn(settings);
		mDevice.start();
	}

	@After
	public void tearDown() {
		// Null when a test fails before it opens the remote.
		if (mHost != null) {
			mHost.close();
		}
		mDevice.stop();
	}

	@Test
	public void shakeSettings() {
		open("shake_view");
		assertTrue(shown(R.id.shake_nosupport));
		assertFalse(shown(R.id.shake_flipper));

		shadowOf(mSensors).addSensor(mAccelerometer);
		// Opened a second time so the rebuilt screen sees the accelerometer that was just added.
		open("shake_view");
		assertFalse(shown(R.id.shake_nosupport));
		assertFalse(shown(R.id.shake_event_frame));
		mHost.tap(view(R.id.shake_function));
		// Key 2 holds the shake switch as "1" or "0"; key 3 holds the chosen action as
		// "T:<name>,C:<command>".
		assertEquals("1", saved(2));
		assertTrue(shown(R.id.shake_event_frame));
		assertEquals("Power", text(R.id.shake_action_title));

		mHost.tap(view(R.id.shake_action_select));
		assertEquals("Shake action", text(R.id.main_tab_title));
		ListView list = view(R.id.shake_action_list);
		assertEquals(25, list.getCount());
		assertEquals("Power\nMute\n", AppHost.texts(list).substring(0, 11));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.shake_action_check).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(MUTE).findViewById(R.id.shake_action_check).getVisibility());
		pick(list, MUTE);
		assertEquals("T:action_mute,C:COMMAND_MUTE", saved(3));
		assertEquals("Shake", text(R.id.main_tab_title));
		assertEquals("Mute", text(R.id.shake_action_title));

		mHost.tap(view(R.id.shake_function));
		assertEquals("0", saved(2));
		assertFalse(shown(R.id.shake_event_frame));
	}

	@Test
	public void shakeSendsTheChosenActionOnceIn500ms() {
		shadowOf(mSensors).addSensor(mAccelerometer);
		open("shake_view");
		mHost.tap(view(R.id.shake_function));
		mHost.tap(view(R.id.shake_action_select));
		pick(view(R.id.shake_action_list), MUTE);

		mDevice.clearRequests();
		// The two shakes at first collapse into one send. The check at first+400 is still inside
		// the 500 ms window, and the shake after first+600 is outside it, so it sends again; e.g.
		// first=1000 runs to 1400, then to 1600.
		long first = System.currentTimeMillis();
		shake();
		shake();
		assertTrue(mHost.waitFor(() -> count("cCMD_RC_MUTE") == 1, 5000));
		mHost.run(Math.max(0, first + 400 - System.currentTimeMillis()));
		assertEquals(1, count("cCMD_RC_MUTE"));

		mHost.run(Math.max(0, first + 600 - System.currentTimeMillis()));
		shake();
		assertTrue(mHost.waitFor(() -> count("cCMD_RC_MUTE") == 2, 5000));

		// Switched off, a shake sends nothing.
		mHost.tap(view(R.id.shake_function));
		// Waiting past the 500 ms window means that a missing send can only come from the switch
		// being off.
		mHost.run(600);
		shake();
		mHost.run(500);
		assertEquals(2, count("cCMD_RC_MUTE"));
	}

	@Test
	public void shakeWithTheTrailerActionSkipsTheTrailerByTheDeviceLimits() throws Exception {
		shadowOf(mSensors).addSensor(mAccelerometer);
		open("shake_view");
		mHost.tap(view(R.id.shake_function));
		mHost.tap(view(R.id.shake_action_select));
		pick(view(R.id.shake_action_list), TRAILER);
		assertEquals("Skip trailers", text(R.id.shake_action_title));

		// No limit: chapter skip; no skip: time seek to the trailer's end; neither: fast forward.
		String[][] cases = {{"0000000000000000", "cCMD_RC_SKIP_NEXT"}, {"0800000000000000", "cCMD_PLAY_TIME:120.0F"},
				{"1800000000000000", "cCMD_SPEED_FWD_5"}};
		// Each case sets its limit flags, starts a trailer and clears the log, so the checks see
		// only what this one shake caused.
		for (String[] c : cases) {
			mDevice.setTrailerFlags(c[0]);
			mDevice.setTrailer(true);
			mDevice.clearRequests();
			shake();
			assertNotNull(c[1], mDevice.waitForRequest(c[1], 5000));
			// The skip ends the trailer; the status poll that sees the main title ends the run.
			settle();
			// The app asks for the play status before it acts, so the first body logged after
			// clearRequests is the status poll.
			assertEquals("cCMD_GET_PLAY_STATUS", bodies().get(0));
			assertFalse(mDevice.isTrailer());
			// Nothing else: no trailer command, no other skip.
			for (String body : bodies()) {
				assertTrue(body, body.equals("cCMD_GET_PLAY_STATUS") || body.equals(c[1]) || body.equals("cCMD_KEY_RELEASE"));
			}
		}
	}

	@Test
	public void timerSettings() {
		open("timer_view");
		assertFalse(shown(R.id.timer_event_frame));
		mHost.tap(view(R.id.timer_function));
		assertEquals("1", saved(4));
		assertTrue(shown(R.id.timer_event_frame));

		// Key 4 holds the timer switch; key 5 holds the timers as
		// "M:<millis>,T:<name>,C:<command>" entries joined by "!".
		Calendar at = addTimer(2, MUTE);
		assertEquals("Timer", text(R.id.main_tab_title));
		String mute = "M:" + at.getTimeInMillis() + ",T:action_mute,C:COMMAND_MUTE";
		assertEquals(mute, saved(5));
		assertEquals(1, timers().getChildCount());
		assertTrue(AppHost.texts(timers()).endsWith("Mute\n"));

		// The add page starts at the current time. OK in the same minute, a second later (so at
		// fewer milliseconds than the page's time), saves nothing and sends nothing.
		long start;
		// Stops at 100–199 ms into a second, before second 57, e.g. 12:00:10.150. The second loop
		// then waits for 0–99 ms into a later second, e.g. 12:00:11.050, so OK lands in the same
		// minute but below the page's milliseconds.
		while ((start = System.currentTimeMillis()) % 60000 >= 57000 || start % 1000 / 100 != 1) {
			mHost.run(20);
		}
		mDevice.clearRequests();
		mHost.menu(R.id.main_menu_item_add);
		while (System.currentTimeMillis() / 1000 == start / 1000 || System.currentTimeMillis() % 1000 >= 100) {
			mHost.run(20);
		}
		mHost.tap(view(R.id.timer_add_ok));
		assertEquals(mute, saved(5));
		mHost.run(500);
		// Power is the add page's default action, so no Power request shows that nothing was
		// fired.
		assertEquals(0, count("cCMD_RC_POWER"));

		Calendar later = addTimer(3, DISPLAY);
		String display = "M:" + later.getTimeInMillis() + ",T:action_display,C:COMMAND_DISPLAY";
		// A new timer is added after the existing one, with "!" between them.
		assertEquals(mute + "!" + display, saved(5));
		assertEquals(2, timers().getChildCount());

		mHost.menu(R.id.main_menu_item_del);
		ListView list = view(R.id.timer_del_list);
		assertEquals(2, list.getCount());
		// Ticking row 0 removes the Mute timer and leaves only the Display entry.
		mHost.tap(list.getChildAt(0).findViewById(R.id.timer_del_check));
		mHost.tap(view(R.id.timer_del_ok));
		assertEquals(display, saved(5));
		assertEquals(1, timers().getChildCount());
		assertTrue(AppHost.texts(timers()).endsWith("Display\n"));

		mHost.tap(view(R.id.timer_function));
		assertEquals("0", saved(4));
		assertFalse(shown(R.id.timer_event_frame));
	}

	@Test
	public void timerCancelAndBackLeaveEachPageUnchanged() {
		open("timer_view");
		mHost.tap(view(R.id.timer_function));
		addTimer(2, MUTE);
		String timers = saved(5);

		// Pass 0 leaves each page by its Cancel button and pass 1 by Back; in both, the edits made
		// on a page must not remain.
		for (int back = 0; back < 2; back++) {
			mHost.menu(R.id.main_menu_item_add);
			String daytime = text(R.id.timer_add_daytime_input);
			mHost.tap(view(R.id.timer_add_daytime_select));
			TimePicker time = view(R.id.timer_set_daytime_time);
			// The modulo keeps the hour in 0..23, e.g. 23 becomes 1.
			time.setHour((time.getHour() + 2) % 24);
			leave(back, R.id.timer_set_daytime_cancel);
			assertEquals("Add timer", text(R.id.main_tab_title));
			assertEquals(daytime, text(R.id.timer_add_daytime_input));

			mHost.tap(view(R.id.timer_add_action_select));
			pick(view(R.id.timer_set_action_list), DISPLAY);
			leave(back, R.id.timer_set_action_cancel);
			// The Display choice was cancelled, so the field keeps the default Power.
			assertEquals("Power", text(R.id.timer_add_action_input));

			leave(back, R.id.timer_add_cancel);
			assertEquals("Timer", text(R.id.main_tab_title));
			assertEquals(timers, saved(5));

			mHost.menu(R.id.main_menu_item_del);
			ListView list = view(R.id.timer_del_list);
			mHost.tap(list.getChildAt(0).findViewById(R.id.timer_del_check));
			leave(back, R.id.timer_del_cancel);
			assertEquals(timers, saved(5));
			assertEquals(1, timers().getChildCount());
		}
	}

	@Test
	public void timerSendsItsActionAtItsTime() {
		open("timer_view");
		mHost.tap(view(R.id.timer_function));
		// A minute that has not begun when OK is pressed.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
			mHost.run(500);
		}
		// With the seconds zeroed, a timer one minute ahead fires at the start of the next minute,
		// which the 65 s wait covers.
		Calendar at = addTimer(1, MUTE);
		mDevice.clearRequests();
		assertTrue(mHost.waitFor(() -> count("cCMD_RC_MUTE") == 1, 65000));
		assertTrue(System.currentTimeMillis() >= at.getTimeInMillis());
		// The timer screen lists only the timers still to come.
		assertEquals(0, timers().getChildCount());
		// A fired timer is dropped from the store, and with none left key 5 reads null.
		assertNull(saved(5));
	}

	/** From the remote (opened from the app's start the first time), the More tab, then the row of the view. */
	private void open(String layout) {
		if (mHost == null) {
			// Later calls reuse the open remote and only tap the More tab again.
			mHost = AppHost.openRemote(mDevice.getAddress());
		}
		mHost.tap(view(R.id.main_tabbtn_5));
		ListView list = view(R.id.more_func_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each More row is a string holding "V:<layout>,", and the first row that matches is
			// opened.
			if (((String) list.getItemAtPosition(i)).contains("V:" + layout + ",")) {
				pick(list, i);
				return;
			}
		}
		throw new AssertionError(layout + " not in the More list");
	}

	/** Adds a timer from Menu > Add, the given minutes from now, with the action of that row. */
	private Calendar addTimer(int minutes, int action) {
		// The pickers set only the day, hour and minute, so seconds and milliseconds are zeroed to
		// make the saved "M:" value equal at.getTimeInMillis().
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		mHost.menu(R.id.main_menu_item_add);
		assertEquals("Add timer", text(R.id.main_tab_title));
		mHost.tap(view(R.id.timer_add_daytime_select));
		DatePicker day = view(R.id.timer_set_daytime_day);
		day.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		TimePicker time = view(R.id.timer_set_daytime_time);
		time.setHour(at.get(Calendar.HOUR_OF_DAY));
		time.setMinute(at.get(Calendar.MINUTE));
		mHost.tap(view(R.id.timer_set_daytime_ok));
		mHost.tap(view(R.id.timer_add_action_select));
		pick(view(R.id.timer_set_action_list), action);
		mHost.tap(view(R.id.timer_set_action_ok));
		mHost.tap(view(R.id.timer_add_ok));
		return at;
	}

	/** Leaves a timer sub-page by its Cancel button, or by Back. */
	private void leave(int back, int cancel) {
		if (back == 1) {
			mHost.back();
		} else {
			mHost.tap(view(cancel));
		}
	}

	/** Two accelerometer readings: at rest, then a jolt. */
	private void shake() {
		// The first reading is at rest under gravity and the second a jump to 30 on z; a shake is
		// the change between the two.
		for (float z : new float[] {SensorManager.GRAVITY_EARTH, 30f}) {
			shadowOf(mSensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] {0, 0, z}).build());
		}
		mHost.pump();
	}

	/** Taps a row of a list, scrolled into view first. */
	private void pick(ListView list, int row) {
		list.setSelection(row);
		mHost.pump();
		// The child index counts from the first visible row, e.g. row 24 with row 20 first visible
		// is child 4.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		mHost.pump();
	}

	/** The saved value as the file holds it. */
	private String saved(int key) {
		// Clearing the value held in memory first makes getSaveData read what was stored, or null
		// when nothing was.
		CentralManager.getInstance().setSaveData(key, null);
		return CentralManager.getInstance().getSaveData(mApp, key, null);
	}

	/** Waits until the device has had no request for 500 ms. */
	private void settle() {
		int n;
		// Each pass waits 500 ms and stops only when no request has arrived in that time.
		do {
			n = bodies().size();
			mHost.run(500);
		} while (bodies().size() != n);
	}

	private List<String> bodies() {
		List<String> bodies = new ArrayList<String>();
		for (DeviceStandIn.Request r : mDevice.getRequests()) {
			bodies.add(r.body);
		}
		return bodies;
	}

	private int count(String body) {
		return Collections.frequency(bodies(), body);
	}

	private ViewGroup timers() {
		return view(R.id.timer_event_frame);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) mHost.top().findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).isShown();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
