package com.zennolor.avc.diga.theaterremote2012.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Properties;

import devicestub.DeviceStandIn;

/**
 * The Almighty screen (the first tab) on a phone, from the app's start against the device
 * stand-in. AlmightyTabletTest runs the same jobs on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class AlmightyTest {
	/**
	 * Protected so AlmightyTabletTest can drive the same screen.
	 */
	protected AppHost mHost;
	protected DeviceStandIn mDevice;
	protected AlmightyControlLayout mScreen;
	private long mDownTime;

	@After
	public void tearDown() {
		if (mHost != null) {
			mHost.close();
		}
		if (mDevice != null) {
			mDevice.stop();
		}
	}

	/** Starts a stand-in with these settings (name, value, ...) and opens its remote on the Almighty screen. */
	protected void open(String... settings) throws Exception {
		// Settings come as name, value pairs; open("ipod", "0") sets ipod to 0. An odd count
		// throws at the missing value.
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		mDevice = new DeviceStandIn(p);
		mDevice.start();
		// The DeviceStandIn runs on this machine, so the remote opens on the loopback address.
		mHost = AppHost.openRemote("127.0.0.1");
		mScreen = (AlmightyControlLayout) mHost.top().findViewById(R.id.tab_main_view);
		// the state read at the start, and again once the screen is shown
		assertTrue(mHost.waitFor(() -> count(R.string.COMMAND_GET_SOUNDSTATUS) >= 2, 10000));
		// Lets the screen take the state it just read.
		mHost.run(500);
	}

	protected <T extends View> T view(int id) {
		return mHost.top().findViewById(id);
	}

	/** The body the app sends for a command (after its 4-character prefix). */
	protected static String body(int command, Object... args) {
		// The first four characters of the command string are dropped; the rest is the format the
		// device receives. A string shorter than 4 characters throws.
		return String.format(RuntimeEnvironment.getApplication().getString(command).substring(4), args);
	}

	protected int count(int command, Object... args) {
		String body = body(command, args);
		int n = 0;
		for (DeviceStandIn.Request r : mDevice.getRequests()) {
			if (r.body.equals(body)) {
				n++;
			}
		}
		return n;
	}

	protected void assertSent(int command, Object... args) {
		// The failure message lists every request received, to show what was sent instead.
		assertTrue(body(command, args) + " not sent; got " + mDevice.getRequests(), mHost.waitFor(() -> count(command, args) > 0, 10000));
	}

	/**
	 * Waits for the command and then for the two state reads after it (the app polls the state
	 * until the change shows, then reads it once more), and lets the screen take the state.
	 */
	protected void assertSentAndStateRead(int command) {
		assertSent(command);
		String state = body(R.string.COMMAND_GET_SOUNDSTATUS);
		String sent = body(command);
		assertTrue(mHost.waitFor(() -> {
			// Stays -1 until the command is seen and goes back to 0 at each later send of it, so
			// only reads after the last send count.
			int reads = -1;
			for (DeviceStandIn.Request r : mDevice.getRequests()) {
				if (r.body.equals(sent)) {
					reads = 0;
				}
				else if (reads >= 0 && r.body.equals(state)) {
					reads++;
				}
			}
			return reads >= 2;
		}, 10000));
		mHost.run(300);
	}

	/** A tap on a button as the user gives it, then the knob animation that may follow. */
	protected void tap(int id) {
		mHost.tap(view(id));
		// Time for the knob animation a tap may start.
		mHost.run(600);
	}

	protected void touch(View v, int action, double x, double y) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		if (action == MotionEvent.ACTION_DOWN) {
			// Later events of the gesture keep this down time, as a MotionEvent stream expects.
			mDownTime = SystemClock.uptimeMillis();
		}
		// Dispatched at the root, so the view-relative x and y are shifted by the view's place in
		// the window.
		MotionEvent ev = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, (float) (loc[0] + x), (float) (loc[1] + y), 0);
		v.getRootView().dispatchTouchEvent(ev);
		ev.recycle();
		// 20 ms passes on the main looper after each event, so a sequence of events carries time
		// and speed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A finger on the view going round its centre from one angle to another (degrees, clockwise), lifted at the end when up. */
	protected void turn(View v, double from, double to, boolean up) {
		// Width gives both centre coordinates, so the view is taken as square.
		double c = v.getWidth() / 2.0;
		double r = v.getWidth() * 0.35;
		// At most 15 degrees per move: -90 to 30 is 120 degrees, 8 steps.
		int steps = (int) Math.ceil(Math.abs(to - from) / 15);
		double x = 0;
		double y = 0;
		for (int i = 0; i <= steps; i++) {
			// Screen y grows downward, so angles go clockwise from 3 o'clock and -90 is 12
			// o'clock.
			double a = Math.toRadians(from + (to - from) * i / steps);
			x = c + r * Math.cos(a);
			y = c + r * Math.sin(a);
			touch(v, (i == 0) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
		}
		if (up) {
			touch(v, MotionEvent.ACTION_UP, x, y);
		}
	}

	@Test
	public void openingSetsTheKnobsToTheDeviceState() throws Exception {
		open();
		KnobView volume = view(R.id.almighty_vol_knob);
		assertEquals(View.VISIBLE, volume.getVisibility());
		// volume 30 of 100 on a knob of 270 degrees
		assertEquals(81, volume.getCurrentAngle(), 0.5);
		tap(R.id.almighty_kind_media);
		assertEquals(0, ((KnobView) view(R.id.almighty_media_knob)).getIndexOfAngle());
	}

	@Test
	public void theVolumeKnobSendsTheLevelWhileTurningAndOnRelease() throws Exception {
		open();
		KnobView knob = view(R.id.almighty_vol_knob);
		// the knob turns half as far as the finger
		turn(knob, -90, 30, false);
		// The finger's 120 degrees turn the knob 60, from 81 to 141; 141 * 100 / 270 = 52.
		assertSent(R.string.COMMAND_VOLUME_CHANGE, "52");
		turn(knob, 30, 70, true);
		// 20 more degrees of knob give 161; 161 * 100 / 270 = 59.6, cut to 59 by the int cast.
		int level = (int) (knob.getCurrentAngle() * 100 / 270);
		assertEquals(59, level);
		assertTrue(mHost.waitFor(() -> mDevice.getVolume() == level, 5000));
	}

	@Test
	public void theMediaKnobSendsTheInputAtItsStopAndFollowsTheDevice() throws Exception {
		// a device without iPod input and with two HDMI inputs
		open("generation", "13SP", "ipod", "0", "hdmi", "2");
		tap(R.id.almighty_kind_media);
		KnobView knob = view(R.id.almighty_media_knob);
		// disc, SD, USB, FM
		assertEquals(4, knob.getStopPoint().length);
		turn(knob, -90, 210, true);
		assertSentAndStateRead(R.string.COMMAND_INPUT_FM);
		assertEquals(4, mDevice.getMedia());
		assertEquals(4, knob.getIndexOfAngle());
		assertEquals(View.VISIBLE, view(R.id.almighty_media_fifth).getVisibility());

		// ext-in: ARC, DIN, AUX, HDMI1, HDMI2
		tap(R.id.almighty_extin_changer);
		assertEquals(5, knob.getStopPoint().length);
		assertEquals(0, knob.getIndexOfAngle());
		turn(knob, -90, 123, true);
		assertSentAndStateRead(R.string.COMMAND_INPUT_HDMI1);
		assertEquals(8, mDevice.getMedia());
		assertEquals(3, knob.getIndexOfAngle());
		assertTrue(view(R.id.almighty_extin_changer).isSelected());
		assertEquals(View.VISIBLE, view(R.id.almighty_media_fourth).getVisibility());
	}

	@Test
	public void theSearchKnobSearchesByTurningSpeed() throws Exception {
		open();
		tap(R.id.almighty_kind_search);
		KnobView knob = view(R.id.almighty_search_knob);
		assertEquals(View.VISIBLE, knob.getVisibility());
		// a disc: a half turn searches at a speed by the turning speed, then play goes on from the
		// device's mode
		turn(knob, -90, 330, true);
		// Any of the five levels passes, since the level follows the turning speed.
		assertTrue(mHost.waitFor(() -> count(R.string.COMMAND_SLOP_FW_LEVEL1) + count(R.string.COMMAND_SLOP_FW_LEVEL2)
				+ count(R.string.COMMAND_SLOP_FW_LEVEL3) + count(R.string.COMMAND_SLOP_FW_LEVEL4) + count(R.string.COMMAND_SLOP_FW_LEVEL5) > 0, 5000));
		assertSent(R.string.COMMAND_RELEASE_KEY);
		assertSent(R.string.COMMAND_DTYPE);
		assertSent(R.string.COMMAND_PLAYBACK_PLAY);
		assertTrue(knob.getCurrentAngle() < 360);

		// the radio: a half turn sends fast-forward, the release sends the release key
		tap(R.id.almighty_kind_media);
		turn(view(R.id.almighty_media_knob), -90, 210, true);
		assertSentAndStateRead(R.string.COMMAND_INPUT_FM);
		tap(R.id.almighty_kind_search);
		// Clears older release keys so the one asserted below comes from this turn.
		mDevice.clearRequests();
		turn(knob, -90, 120, false);
		assertSent(R.string.COMMAND_PLAYBACK_FIRSTFW);
		touch(knob, MotionEvent.ACTION_UP, 0, 0);
		assertSent(R.string.COMMAND_RELEASE_KEY);
	}

	@Test
	public void theCursorPadSendsFlingsAndTaps() throws Exception {
		open();
		tap(R.id.almighty_kind_cursor);
		View pad = view(R.id.almighty_cursor_gesture);
		assertEquals(View.VISIBLE, pad.getVisibility());
		float w = pad.getWidth();
		// flings to the left, up and to the right
		mHost.gesture(pad, 10, w * 0.8f, w / 2, w * 0.6f, w / 2, w * 0.2f, w / 2);
		assertSent(R.string.COMMAND_CURSOR_LEFT);
		mHost.gesture(pad, 10, w / 2, w * 0.8f, w / 2, w * 0.6f, w / 2, w * 0.2f);
		assertSent(R.string.COMMAND_CURSOR_UP);
		mHost.gesture(pad, 10, w * 0.2f, w / 2, w * 0.4f, w / 2, w * 0.8f, w / 2);
		assertSent(R.string.COMMAND_CURSOR_RIGHT);
		// a tap in the centre, then one on the lower edge
		mHost.tap(pad);
		assertSent(R.string.COMMAND_CURSOR_OK);
		assertSent(R.string.COMMAND_RELEASE_KEY);
		mHost.gesture(pad, 50, w / 2, w * 0.9f, w / 2, w * 0.9f);
		assertSent(R.string.COMMAND_CURSOR_DOWN);
	}

	@Test
	public void aModeButtonSwitchesTheKnobAndTheModeIsKept() throws Exception {
		open();
		tap(R.id.almighty_kind_search);
		assertEquals(View.VISIBLE, view(R.id.almighty_search_knob).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.almighty_vol_knob).getVisibility());
		// the tab shown again
		tap(R.id.main_tabbtn_1);
		// The tab builds a new layout, so the mode shown again was kept outside the old view.
		assertTrue(mScreen != mHost.top().findViewById(R.id.tab_main_view));
		assertEquals(View.VISIBLE, view(R.id.almighty_search_knob).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.almighty_vol_knob).getVisibility());
	}

	@Test
	public void theButtonsSendTheirCommands() throws Exception {
		open();
		View power = view(R.id.almighty_power);
		// Where the layout has no almighty_power, the title bar's right button sends power.
		mHost.tap(power != null ? power : view(R.id.main_top_right_button));
		assertSent(R.string.COMMAND_POWER);
		tap(R.id.almighty_home);
		assertSent(R.string.COMMAND_HOME);
		assertEquals(View.VISIBLE, view(R.id.almighty_cursor_gesture).getVisibility());
		tap(R.id.almighty_return);
		assertSent(R.string.COMMAND_RETURN);
		tap(R.id.almighty_play);
		assertSent(R.string.COMMAND_PLAYBACK_PLAY);
		tap(R.id.almighty_mute);
		assertSent(R.string.COMMAND_MUTE);
	}
}
