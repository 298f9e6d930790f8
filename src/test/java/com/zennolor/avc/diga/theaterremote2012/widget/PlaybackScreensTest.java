package com.zennolor.avc.diga.theaterremote2012.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.MainTabActivity;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import devicestub.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The BD playback, shuttle, slope and gesture screens, each picked from the More tab of the remote
 * the app opens for the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
	private DeviceStandIn mDevice;
	private AppHost mHost;
	private long mDownTime;

	@Before
	public void setUp() throws Exception {
		// Each test has its own device, started before the remote is opened.
		mDevice = new DeviceStandIn(null);
		mDevice.start();
	}

	@After
	public void tearDown() {
		if (mHost != null) {
			mHost.close();
		}
		mDevice.stop();
	}

	@Test
	public void bdPlaybackShowsTheDeviceTimeAndSeeks() throws Exception {
		RootLayout bd = open("V:bdplayback_view");
		TextView current = (TextView) bd.findViewById(R.id.bdplay_timer_current);
		TextView rest = (TextView) bd.findViewById(R.id.bdplay_timer_rest);
		SeekBar bar = (SeekBar) bd.findViewById(R.id.bdplay_seekbar);
		View play = bd.findViewById(R.id.bdplay_control_play);
		View pause = bd.findViewById(R.id.bdplay_control_pause);

		// The device plays: its time runs on the screen, the pause button shows.
		assertTrue(mHost.waitFor(() -> !current.getText().toString().equals("00:00:00"), 8000));
		String first = current.getText().toString();
		assertTrue(mHost.waitFor(() -> !current.getText().toString().equals(first), 3000));
		String[] hms = current.getText().toString().split(":");
		int secs = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
		assertEquals(mDevice.getPlaySeconds(), secs, 2);
		// Time left in a 7200 s title: at 65 s it is 7135, shown as "-01:58:55".
		secs = 7200 - secs;
		assertEquals(String.format("-%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60), rest.getText().toString());
		assertEquals("Title 001 Chapter 001", text(bd, R.id.bdplay_information));
		assertEquals(7200, bar.getMax());
		assertTrue(mHost.waitFor(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE, 3000));

		// Pause and play go to the device, and the buttons follow its state.
		mHost.tap(pause);
		expect("cCMD_RC_PAUSE");
		assertTrue(mHost.waitFor(() -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE, 3000));
		assertEquals(DeviceStandIn.STATE_PAUSE, mDevice.getPlayState());

		// A drag along the bar (upper half) seeks to where the finger is.
		float left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight(), y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, left + width / 4, y);
		move(bar, left + width / 2, y);
		assertEquals(bd.getResources().getString(R.string.bdplay_fast_scrub), text(bd, R.id.bdplay_movement));
		touch(bar, MotionEvent.ACTION_UP, left + width / 2, y);
		int fast = bar.getProgress();
		assertEquals(3600, fast, 40);
		// The device receives the position in seconds with a ".0f" suffix.
		expect("cCMD_PLAY_TIME:" + fast + ".0f");
		assertTrue(mHost.waitFor(() -> mDevice.getPlaySeconds() == fast, 3000));

		// Down in the lower half the same move goes half as far.
		float low = bd.getHeight() * 3 / 4f - bar.getTop();
		touch(bar, MotionEvent.ACTION_DOWN, left + width / 4, y);
		move(bar, left + width / 4, low);
		move(bar, left + width / 2, low);
		assertEquals(bd.getResources().getString(R.string.bdplay_slow_scrub), text(bd, R.id.bdplay_movement));
		touch(bar, MotionEvent.ACTION_UP, left + width / 2, low);
		int slow = bar.getProgress();
		// From the last seek a quarter of the track (1800 s) goes half as far: 3600 + 900 = 4500.
		assertEquals(fast + 900, slow, 40);
		expect("cCMD_PLAY_TIME:" + slow + ".0f");

		// +30 s and -10 s seek from the bar's position, and are ignored past either end.
		mDevice.clearRequests();
		mHost.tap(bd.findViewById(R.id.bdplay_timer_thirtysec_skip));
		mHost.tap(bd.findViewById(R.id.bdplay_timer_tensec_skip));
		// Both skips count from the bar: +30, then -10 from there, so slow + 20.
		expect("cCMD_PLAY_TIME:" + (slow + 30) + ".0f", "cCMD_PLAY_TIME:" + (slow + 20) + ".0f");
		for (int end = 0; end < 2; end++) {
			// Presses at either edge and moves one pixel outward; the progress must stop at 0 and
			// at 7200.
			float x = (end == 0) ? 0 : bar.getWidth() - 1;
			touch(bar, MotionEvent.ACTION_DOWN, x, y);
			move(bar, x + ((end == 0) ? -1 : 1), y);
			touch(bar, MotionEvent.ACTION_UP, x, y);
			int at = bar.getProgress();
			assertEquals(end * 7200, at);
			expect("cCMD_PLAY_TIME:" + at + ".0f");
			mDevice.clearRequests();
			View ignored = bd.findViewById((end == 0) ? R.id.bdplay_timer_tensec_skip : R.id.bdplay_timer_thirtysec_skip);
			View taken = bd.findViewById((end == 0) ? R.id.bdplay_timer_thirtysec_skip : R.id.bdplay_timer_tensec_skip);
			mHost.tap(ignored);
			mHost.tap(taken);
			expect("cCMD_PLAY_TIME:" + ((end == 0) ? 30 : 7190) + ".0f");
			// Exactly one seek, so the press past the end sent nothing.
			assertEquals(1, bodies("cCMD_PLAY_TIME").size());
		}

		mHost.tap(play);
		expect("cCMD_RC_PLAY");
		assertTrue(mHost.waitFor(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE, 3000));
		assertEquals(DeviceStandIn.STATE_PLAY, mDevice.getPlayState());

		// A press while the device is off loses its play state request; the buttons still follow
		// the device once it is back.
		mDevice.stop();
		mHost.tap(pause);
		mHost.run(1000);
		mDevice.start();
		mHost.tap(pause);
		expect("cCMD_RC_PAUSE");
		assertTrue(mHost.waitFor(() -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE, 3000));
	}

	@Test
	public void shuttleSendsTheSpeedOfTheTurnThenThePlayModeCheck() {
		RootLayout shuttle = open("V:shuttle_view");
		View pad = shuttle.findViewById(R.id.shuttle_gesture);
		View explain = shuttle.findViewById(R.id.shuttle_explain_frame);
		assertEquals(View.VISIBLE, explain.getVisibility());

		// A quick turn clockwise: forward at speed 5; the device searches.
		mDevice.clearRequests();
		// 390 degrees is 13 steps of 30 in 150 ms: a fast turn.
		turn(pad, 390, 150, false);
		assertEquals("Forward 5", text(shuttle, R.id.shuttle_speed));
		expect("cCMD_SPEED_FWD_5");
		assertEquals(DeviceStandIn.STATE_SEARCH_FW, mDevice.getPlayState());
		// Lifting the finger: the play mode check, and the search becomes play.
		touch(pad, MotionEvent.ACTION_UP, 0, 0);
		expect("cCMD_GET_PLAY_MODE", "cCMD_RC_PLAY");
		assertTrue(mHost.waitFor(() -> explain.getVisibility() != View.VISIBLE, 3000));

		// A slow turn anticlockwise: back at speed 1.
		mDevice.clearRequests();
		// The same angle backwards over 1250 ms: a slow turn.
		turn(pad, -390, 1250, false);
		assertEquals("Back 1", text(shuttle, R.id.shuttle_speed));
		touch(pad, MotionEvent.ACTION_UP, 0, 0);
		expect("cCMD_SPEED_BACK_1", "cCMD_GET_PLAY_MODE", "cCMD_RC_PLAY");

		// The explanation stays away until a device is selected again.
		mHost.back();
		assertEquals(View.INVISIBLE, open("V:shuttle_view").findViewById(R.id.shuttle_explain_frame).getVisibility());
		mHost.close();
		// With no host, open() launches the app again and selects the device anew.
		mHost = null;
		assertEquals(View.VISIBLE, open("V:shuttle_view").findViewById(R.id.shuttle_explain_frame).getVisibility());
	}

	@Test
	public void slopeSendsTheTiltWhileAFingerIsDown() {
		// Without an accelerometer the screen says so.
		RootLayout slope = open("V:slope_view");
		assertEquals(slope.getResources().getString(R.string.slop_no_orientation), text(slope, R.id.slop_explain));
		assertEquals(View.INVISIBLE, slope.findViewById(R.id.slop_seekbar).getVisibility());

		// Added after the screen was built; Back and reopening make the screen look for the sensor
		// again.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sm = (SensorManager) mHost.top().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(sensor);
		mHost.back();
		RootLayout slope2 = open("V:slope_view");
		SeekBar bar = (SeekBar) slope2.findViewById(R.id.slop_seekbar);
		// On a paused device the speeds are slow motion.
		Utility.sendCommand((RootActivity) mHost.top(), R.string.COMMAND_PLAYBACK_PAUSE, null);
		assertTrue(mHost.waitFor(() -> mDevice.getPlayState() == DeviceStandIn.STATE_PAUSE, 3000));

		// Tilting with no finger down does nothing.
		mDevice.clearRequests();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {-5, 0, 8}).build());
		mHost.run(300);
		// 15 is where the bar rests, as after the lift below.
		assertEquals(15, bar.getProgress());
		assertEquals(0, bodies("cCMD_SPEED").size());

		// With a finger down, tilted right: forward 3; tilted left: back 4.
		touch(slope2, MotionEvent.ACTION_DOWN, slope2.getWidth() / 2f, slope2.getHeight() - 10);
		assertEquals(slope2.getResources().getString(R.string.slop_start), text(slope2, R.id.slop_explain));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {-5, 0, 8}).build());
		assertEquals(24, bar.getProgress());
		assertEquals("Forward 3", text(slope2, R.id.slop_explain));
		expect("cCMD_SPEED_FWD_3");
		assertEquals(DeviceStandIn.STATE_SLOW_FW, mDevice.getPlayState());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {8, 0, 5}).build());
		assertEquals(4, bar.getProgress());
		assertEquals("Back 4", text(slope2, R.id.slop_explain));
		// Both speeds in order: the earlier one stays in the log.
		expect("cCMD_SPEED_FWD_3", "cCMD_SPEED_BACK_4");

		// Lifting: the bar goes back to the middle, the play mode check makes the slow motion a pause.
		touch(slope2, MotionEvent.ACTION_UP, slope2.getWidth() / 2f, slope2.getHeight() - 10);
		assertEquals(15, bar.getProgress());
		expect("cCMD_SPEED_BACK_4", "cCMD_GET_PLAY_MODE", "cCMD_RC_PAUSE");
		assertTrue(mHost.waitFor(() -> mDevice.getPlayState() == DeviceStandIn.STATE_PAUSE, 3000));
	}

	@Test
	public void gesturePadSendsCursorAndPlayerKeysAndThePanelItsCommands() {
		RootLayout gesture = open("V:gesture_view");
		View pad = gesture.findViewById(R.id.gesture_gesture);
		View info = gesture.findViewById(R.id.gesture_info);
		float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
		assertEquals(View.VISIBLE, info.getVisibility());

		// A long press: player mode. (The explanation fades on this first gesture.)
		mHost.gesture(pad, 700, cx, cy, cx, cy, cx, cy);
		assertEquals(gesture.getResources().getString(R.string.gesture_help_playback), text(gesture, R.id.gesture_under_title));
		assertTrue(mHost.waitFor(() -> info.getVisibility() != View.VISIBLE, 3000));
		mDevice.clearRequests();
		mHost.tap(pad);
		expect("cCMD_RC_PLAY");
		mHost.tap(pad);
		expect("cCMD_RC_PLAY", "cCMD_RC_PAUSE");
		flick(pad, -80, 0, "cCMD_RC_SKIP_PREV");
		flick(pad, 80, 0, "cCMD_RC_SKIP_NEXT");
		flick(pad, 0, -80, "cCMD_RC_VOL_UP");
		flick(pad, 0, 80, "cCMD_RC_VOL_DOWN");
		// A turn searches until the finger lifts; then the play mode check makes the search play.
		mDevice.clearRequests();
		// 0 ms still makes 13 steps, with no wait between them.
		turn(pad, 390, 0, true);
		expect("cCMD_RC_SEARCH_FWD", "cCMD_GET_PLAY_MODE", "cCMD_RC_PLAY");
		assertEquals(0, bodies("cCMD_RC_SKIP").size());
		// A two-finger flick stops.
		mDevice.clearRequests();
		touch(pad, MotionEvent.ACTION_DOWN, cx, cy);
		// Pointer index 1 in the action bits: the second finger goes down.
		touch(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx + 40, cy);
		for (int i = 1; i <= 3; i++) {
			move(pad, cx, cy + 30 * i, cx + 40, cy + 30 * i);
		}
		touch(pad, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy + 90, cx + 40, cy + 90);
		touch(pad, MotionEvent.ACTION_UP, cx, cy + 90);
		expect("cCMD_RC_STOP");
		// The two-finger downward move must not be taken as a volume flick.
		assertEquals(0, bodies("cCMD_RC_VOL").size());

		// Another long press: cursor mode, a flick in each direction, a tap for OK and its release.
		mHost.gesture(pad, 700, cx, cy, cx, cy, cx, cy);
		assertEquals(gesture.getResources().getString(R.string.gesture_help_flick_tap), text(gesture, R.id.gesture_under_title));
		flick(pad, 0, -80, "cCMD_RC_UP");
		flick(pad, -80, 0, "cCMD_RC_LEFT");
		flick(pad, 80, 0, "cCMD_RC_RIGHT");
		flick(pad, 0, 80, "cCMD_RC_DOWN");
		mDevice.clearRequests();
		mHost.tap(pad);
		expect("cCMD_RC_SELECT");
		// Expected on its own, so a release sent before the select still passes.
		expect("cCMD_KEY_RELEASE");

		// The panel's buttons.
		int[] buttons = {R.id.gesture_cont_power, R.id.gesture_cont_home, R.id.gesture_cont_sub, R.id.gesture_cont_return};
		String[] keys = {"cCMD_RC_POWER", "cCMD_RC_HOME", "cCMD_RC_SUB", "cCMD_RC_RETURN"};
		for (int i = 0; i < buttons.length; i++) {
			mDevice.clearRequests();
			mHost.tap(gesture.findViewById(buttons[i]));
			expect(keys[i]);
		}

		// The explanation shows again once a device is selected again.
		mHost.back();
		assertEquals(View.INVISIBLE, open("V:gesture_view").findViewById(R.id.gesture_info).getVisibility());
		mHost.close();
		mHost = null;
		assertEquals(View.VISIBLE, open("V:gesture_view").findViewById(R.id.gesture_info).getVisibility());
	}

	/** A one-finger flick from the view's centre by dx,dy, which sends this command alone. */
	private void flick(View view, float dx, float dy, String body) {
		mDevice.clearRequests();
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		// Through the halfway point to the end, 10 apart.
		mHost.gesture(view, 10, cx, cy, cx + dx / 2, cy + dy / 2, cx + dx, cy + dy);
		expect(body);
		mHost.run(200);
		for (DeviceStandIn.Request r : mDevice.getRequests()) {
			// Besides the command only key releases may arrive.
			assertTrue(r.toString(), r.body.equals(body) || r.body.equals("cCMD_KEY_RELEASE"));
		}
	}

	/**
	 * Opens the remote (at the first call) and picks the screen from the More tab's list.
	 */
	private RootLayout open(String view) {
		if (mHost == null) {
			// The search screen connects by itself to the device selected last.
			mHost = AppHost.launch();
			// Either auto-connect opens the remote or the device row shows; the wait's result is
			// not asserted.
			mHost.waitFor(() -> mHost.top() instanceof MainTabActivity || mHost.deviceRow(mDevice.getAddress()) >= 0, 30000);
			if (!(mHost.top() instanceof MainTabActivity)) {
				mHost.selectDevice(mDevice.getAddress(), 1000);
			}
		}
		View more = mHost.top().findViewById(R.id.main_tabbtn_5);
		mHost.tap(more);
		// The More tab shows the screen picked last; a second tap shows the list.
		if (!(mHost.top().findViewById(R.id.tab_main_view) instanceof MoreViewLayout)) {
			mHost.tap(more);
		}
		ListView list = (ListView) mHost.top().findViewById(R.id.more_func_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Every item containing the text is clicked, so the text must match one screen only.
			if (((String) list.getItemAtPosition(i)).contains(view)) {
				list.performItemClick(null, i, i);
			}
		}
		mHost.pump();
		return (RootLayout) mHost.top().findViewById(R.id.tab_main_view);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The requests whose body starts with the text. */
	private List<String> bodies(String start) {
		List<String> list = new ArrayList<String>();
		for (DeviceStandIn.Request r : mDevice.getRequests()) {
			if (r.body.startsWith(start)) {
				list.add(r.body);
			}
		}
		return list;
	}

	/** Waits for the device to receive these command bodies, in this order. */
	private void expect(String... bodies) {
		// The bodies must appear in this order, with other requests allowed between them; requests
		// before the last clear count too.
		boolean got = mHost.waitFor(() -> {
			int i = 0;
			for (DeviceStandIn.Request r : mDevice.getRequests()) {
				if (i < bodies.length && r.body.equals(bodies[i])) {
					i++;
				}
			}
			return i == bodies.length;
		}, 5000);
		assertTrue("expected " + Arrays.toString(bodies) + ", got " + mDevice.getRequests(), got);
	}

	/**
	 * One touch event through the window, with one finger per x,y pair (relative to the view).
	 */
	private void touch(View view, int action, float... xy) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		// One finger per pair; a trailing odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = loc[0] + xy[2 * i];
			coords[i].y = loc[1] + xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mDownTime = SystemClock.uptimeMillis();
		}
		// No meta or button state, precision 1, device 0, no edge flags, from a touchscreen, no
		// flags.
		MotionEvent ev = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, n, props, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.getRootView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A move 20 ms after the last event. */
	private void move(View view, float... xy) {
		// Moves the main looper clock so the view sees time pass between events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		touch(view, MotionEvent.ACTION_MOVE, xy);
	}

	/**
	 * Puts a finger down on the view and turns it round the centre by the degrees (clockwise
	 * positive) in steps of 30, taking about ms of real time; lifts it if asked.
	 */
	private void turn(View view, int degrees, long ms, boolean lift) {
		// The radius is a quarter of the width; the centre uses both width and height.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, r = cx / 2;
		// Whole steps of 30 only: 390 gives 13, and 400 also turns only 390.
		int steps = Math.abs(degrees) / 30;
		// The real clock sets the pace, since the screens judge turning speed over time.
		long start = System.currentTimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, cx + r, cy);
		double a = 0;
		for (int i = 1; i <= steps; i++) {
			// Step i waits until ms * i / steps has passed: 150 ms over 13 steps is about 11.5 ms
			// each.
			while (System.currentTimeMillis() - start < ms * i / steps) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the caller.
					Thread.currentThread().interrupt();
				}
			}
			// The finger starts at 3 o'clock (angle 0) and goes clockwise for positive degrees, as
			// screen y grows downward.
			a = Math.toRadians(Math.signum(degrees) * 30 * i);
			touch(view, MotionEvent.ACTION_MOVE, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
		}
		if (lift) {
			// Lifts at the last point reached; with no steps that is the start.
			touch(view, MotionEvent.ACTION_UP, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
		}
	}
}
