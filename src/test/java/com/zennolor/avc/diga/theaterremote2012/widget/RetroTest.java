package com.zennolor.avc.diga.theaterremote2012.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.MainTabActivity;

import devicestub.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

/**
 * The retro remotes in landscape (70s, 80s, 90s; the whole remote and its parts on tablets), from
 * the app's start against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetroTest {
	private static final String IP = "127.0.0.1";

	private DeviceStandIn mDevice;
	private AppHost mHost;

	@After
	public void tearDown() {
		// Runs only if the test got as far as opening the remote.
		if (mHost != null) {
			// The remote is finished, so it ends its screen (microphone, receivers)
			mHost.top().finish();
			mHost.pump();
			mHost.close();
		}
		if (mDevice != null) {
			mDevice.stop();
		}
		// The audio source set by the meter test is static in the shadow, so it is cleared so that
		// it cannot reach later tests.
		ShadowAudioRecord.clearSource();
	}

	/** Starts the stand-in with the settings given as name, value pairs. */
	private void device(String... settings) throws IOException {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		mDevice = new DeviceStandIn(p);
		mDevice.start();
	}

	/** A change made on the device itself (its own panel), not through the app. */
	private void deviceCommand(String cgi, String body) throws IOException {
		// For example, "volume_ctrl" posts to /WAN/Theater/Theater_volume_ctrl.cgi.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + IP + "/WAN/Theater/Theater_" + cgi + ".cgi").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// Asking for the response completes the request before the method returns, and a 4xx or
		// 5xx status throws, so a rejected command fails the test.
		c.getInputStream().close();
	}

	/** Turns the screen as the user does; the remote handles the change itself. */
	private void rotate(String qualifiers) {
		// The qualifiers are set first, so the configuration handed to the activity is already the
		// turned one.
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity a = mHost.top();
		a.onConfigurationChanged(a.getResources().getConfiguration());
		((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
		mHost.pump();
	}

	private <T extends View> T find(int id) {
		return mHost.top().findViewById(id);
	}

	/** Taps the tab and returns the remote it shows. */
	private RootLayout tab(int id) {
		mHost.tap(find(id));
		return find(R.id.tab_main_view);
	}

	/** Waits for the device to take a request holding the text. */
	private void sent(String text) throws InterruptedException {
		assertNotNull(text + " not sent; sent: " + mDevice.getRequests(), mDevice.waitForRequest(text, 10000));
		// Cleared after each match, so a later wait for the same text needs a new request.
		mDevice.clearRequests();
	}

	/**
	 * One finger turns the knob round its centre to the angle and lets go, with no pause between
	 * the moves (so no reply from the device lands in the middle of the turn).
	 */
	private void turn(KnobView knob, double to) {
		double from = knob.getCurrentAngle();
		// Keeps each move at 10 degrees or less. For example, turning from 81 to 163 is 82
		// degrees: ceil(8.2) + 1 = 10 steps of 8.2 degrees each.
		int steps = (int) Math.ceil(Math.abs(to - from) / 10) + 1;
		int[] loc = new int[2];
		knob.getLocationInWindow(loc);
		float cx = loc[0] + knob.getWidth() / 2f;
		float cy = loc[1] + knob.getHeight() / 2f;
		float r = knob.getWidth() / 3f;
		long t = SystemClock.uptimeMillis();
		// Step 0 is the touch down, steps 1 to steps are moves, and steps + 1 is the lift, taken
		// at the final angle.
		for (int i = 0; i <= steps + 1; i++) {
			// The finger always starts straight above the centre (-90 degrees, since y grows
			// downwards). The turn is therefore relative, and it is clockwise for a larger target
			// angle.
			double a = Math.toRadians(-90 + (to - from) * Math.min(i, steps) / steps);
			int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i > steps) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event times are 10 ms apart, but no events are pumped until the lift.
			MotionEvent ev = MotionEvent.obtain(t, t + i * 10, action, (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), 0);
			knob.getRootView().dispatchTouchEvent(ev);
			ev.recycle();
		}
		mHost.pump();
	}

	/** Turns the knob to one of its stops (counted among the stops it has). */
	private void turnToStop(int knobId, int stop) {
		KnobView knob = find(knobId);
		// The stop indexes the knob's stop angles; an index past the last stop throws.
		turn(knob, knob.getStopPoint()[stop]);
	}

	/** A quick flick of the lever to its up or down end. */
	private void flick(int leverId, boolean up) {
		View lever = find(leverId);
		float x = lever.getWidth() / 2f;
		float h = lever.getHeight();
		float from = up ? h * 0.9f : h * 0.05f;
		float to = up ? h * 0.05f : h * 0.95f;
		mHost.gesture(lever, 10, x, from, x, (from + to) / 2, x, to, x, to);
	}

	private int index(int knobId) {
		return ((KnobView) find(knobId)).getIndexOfAngle();
	}

	private boolean shown(int id) {
		return find(id).getVisibility() == View.VISIBLE;
	}

	/** The rotation of an image view's matrix, in degrees. */
	private double angle(int id) {
		float[] v = new float[9];
		((ImageView) find(id)).getImageMatrix().getValues(v);
		// Index 0 holds scale times cos and index 3 holds scale times sin, so atan2 gives the
		// rotation at any uniform scale.
		return Math.toDegrees(Math.atan2(v[3], v[0]));
	}

	private boolean showsImage(int id, int drawable) {
		// Drawables loaded from one resource share their constant state, so this compares
		// resources rather than instances.
		return ((ImageView) find(id)).getDrawable().getConstantState() == mHost.top().getDrawable(drawable).getConstantState();
	}

	/** Knobs, labels and levers show volume 45, USB, EQ clear, woofer 4, remaster 2, H.BASS and centre focus on. */
	private void assertShowsDeviceState() {
		// The knob turns 2.7 degrees per volume step: 45 gives 121.5 degrees.
		assertEquals(45 * 2.7, ((KnobView) find(R.id.retro_volume_gesture)).getCurrentAngle(), 0.01);
		assertEquals(2, index(R.id.retro_media_gesture));
		assertTrue(shown(R.id.retro_imagetxt_usb) && !shown(R.id.retro_imagetxt_disc));
		assertFalse(find(R.id.retro_extin_gesture).isEnabled());
		assertEquals(2, index(R.id.retro_eq_gesture));
		assertTrue(shown(R.id.retro_imagetxt_clear));
		// Woofer index 3 is the fourth stop, shown as "woofer 4".
		assertEquals(3, index(R.id.retro_woofer_gesture));
		assertTrue(shown(R.id.retro_imagetxt_woofer_4));
		assertEquals(2, index(R.id.retro_sound_gesture));
		assertTrue(shown(R.id.retro_imagetxt_remaster_2));
		// Remaster and surround share sound kind 3, so remaster 2 leaves surround at its off stop.
		assertEquals(0, index(R.id.retro_surround_gesture));
		assertTrue(shown(R.id.retro_imagetxt_surround_off));
		assertTrue(((ToggleSwitchView) find(R.id.retro_bass_gesture)).isUp());
		assertFalse(((ToggleSwitchView) find(R.id.retro_whisper_gesture)).isUp());
		assertTrue(((ToggleSwitchView) find(R.id.retro_cfocus_gesture)).isUp());
	}

	@Test
	public void turningThePhoneShowsTheThreeGenerationsSetFromTheDevice() throws Exception {
		device();
		// The state is set on the device before the app opens, so each remote must read it at
		// start.
		deviceCommand("volume_ctrl", "cCMD_VOLUME:45");
		deviceCommand("ctrl", "cCMD_INPUT_USB");
		deviceCommand("chg_theater_sound", "cCMD_SOUND:4:3");
		deviceCommand("chg_theater_sound", "cCMD_SOUND:5:3");
		deviceCommand("chg_theater_sound", "cCMD_SOUND:3:8");
		deviceCommand("chg_theater_sound", "cCMD_SOUND:6:1");
		deviceCommand("chg_theater_sound", "cCMD_SOUND:8:1");
		mHost = AppHost.openRemote(IP);
		rotate("+land");

		assertEquals(View.VISIBLE, find(R.id.main_tabbtn_3).getVisibility());
		assertEquals(View.GONE, find(R.id.main_tabbtn_4).getVisibility());
		assertEquals(View.GONE, find(R.id.main_tabbtn_5).getVisibility());
		Class<?>[] generations = {Retro70Layout.class, Retro80Layout.class, Retro90Layout.class};
		int[] tabs = {R.id.main_tabbtn_1, R.id.main_tabbtn_2, R.id.main_tabbtn_3};
		for (int i = 0; i < 3; i++) {
			assertSame(generations[i], tab(tabs[i]).getClass());
			assertEquals((70 + 10 * i) + "s", ((TextView) find(R.id.main_tab_title)).getText().toString());
			assertShowsDeviceState();
		}
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void turningTheTabletShowsTheThreeWholeRemotes() throws Exception {
		device();
		mHost = AppHost.openRemote(IP);
		rotate("+land");

		int[] tabs = {R.id.main_tabbtn_1, R.id.main_tabbtn_2, R.id.main_tabbtn_3};
		int[] bases = {R.drawable.y70s_base, R.drawable.y80s_base, R.drawable.y90s_base};
		for (int i = 0; i < 3; i++) {
			assertSame(RetroSPLayout.class, tab(tabs[i]).getClass());
			// The base image of the generation, and the part buttons over it
			int expected = ((BitmapDrawable) mHost.top().getDrawable(bases[i])).getBitmap().getPixel(0, 0);
			assertEquals(expected, ((BitmapDrawable) ((ImageView) find(R.id.retro_main_image)).getDrawable()).getBitmap().getPixel(0, 0));
			assertTrue(find(R.id.retro_media_button).isShown() && find(R.id.retro_switch_buttonRight).isShown());
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void mediaKnobChoosesTheInputAndTheExtInKnobTheExternalOne() throws Exception {
		device("generation", "13SP", "ipod", "0");
		mHost = AppHost.openRemote(IP);

		// Without iPod the media knob has no iPod stop: disc, SD, USB, FM, ext-in
		assertEquals(5, ((KnobView) find(R.id.retro_media_gesture)).getStopPoint().length);
		turnToStop(R.id.retro_media_gesture, 1);
		sent("cCMD_INPUT_SD");
		assertTrue(shown(R.id.retro_imagetxt_sd));
		turnToStop(R.id.retro_media_gesture, 3);
		sent("cCMD_INPUT_RADIO");
		assertTrue(shown(R.id.retro_imagetxt_fm) && !shown(R.id.retro_imagetxt_ipod));
		assertFalse(find(R.id.retro_extin_gesture).isEnabled());

		// The ext-in stop sends ARC and makes the ext-in knob usable
		turnToStop(R.id.retro_media_gesture, 4);
		sent("cCMD_INPUT_ARC");
		assertTrue(find(R.id.retro_extin_gesture).isEnabled());
		assertTrue(shown(R.id.retro_imagetxt_arc));
		String[] inputs = {"cCMD_INPUT_DIN", "cCMD_INPUT_AUX", "cCMD_INPUT_HDMI1", "cCMD_INPUT_HDMI2"};
		int[] labels = {R.id.retro_imagetxt_din, R.id.retro_imagetxt_aux, R.id.retro_imagetxt_hdmi1, R.id.retro_imagetxt_hdmi2};
		for (int i = 0; i < 4; i++) {
			// Ext-in stops 1 to 4 map to DIN, AUX, HDMI1 and HDMI2, in that order.
			turnToStop(R.id.retro_extin_gesture, i + 1);
			sent(inputs[i]);
			assertTrue(shown(labels[i]));
		}
		mHost.waitFor(() -> mDevice.getMedia() == 9, 5000);
		assertEquals(9, mDevice.getMedia());
	}

	@Test
	@Config(qualifiers = "land")
	public void soundKnobsSendTheirKindAndValueAndRemasterAndSurroundExcludeEachOther() throws Exception {
		device();
		mHost = AppHost.openRemote(IP);

		turnToStop(R.id.retro_eq_gesture, 2);
		sent("cCMD_SOUND:4:3");
		assertTrue(shown(R.id.retro_imagetxt_clear));
		turnToStop(R.id.retro_eq_gesture, 3);
		sent("cCMD_SOUND:4:2");
		turnToStop(R.id.retro_woofer_gesture, 3);
		sent("cCMD_SOUND:5:3");
		assertTrue(shown(R.id.retro_imagetxt_woofer_4));

		turnToStop(R.id.retro_surround_gesture, 6);
		sent("cCMD_SOUND:3:6");
		assertTrue(shown(R.id.retro_imagetxt_surround_6));
		// Remaster puts surround off on the screen; the one value sent covers both
		turnToStop(R.id.retro_sound_gesture, 2);
		// Checked before the request is seen, so the screen changes on the turn itself, not on the
		// device's reply.
		assertEquals(0, index(R.id.retro_surround_gesture));
		assertTrue(shown(R.id.retro_imagetxt_surround_off) && shown(R.id.retro_imagetxt_remaster_2));
		sent("cCMD_SOUND:3:8");
		turnToStop(R.id.retro_surround_gesture, 1);
		assertEquals(0, index(R.id.retro_sound_gesture));
		assertTrue(shown(R.id.retro_imagetxt_remaster_off));
		sent("cCMD_SOUND:3:1");
		// The last values sent were sound 3:1, EQ 4:2 and woofer 5:3.
		mHost.waitFor(() -> mDevice.getSoundTV() == 1 && mDevice.getEq() == 2 && mDevice.getWoofer() == 3, 5000);
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(mDevice.getSoundTV(), mDevice.getEq(), mDevice.getWoofer()));
	}

	@Test
	@Config(qualifiers = "land")
	public void volumeKnobSendsTheVolume() throws Exception {
		device();
		mHost = AppHost.openRemote(IP);

		KnobView volume = find(R.id.retro_volume_gesture);
		// The default volume of 30 gives 81 degrees.
		assertEquals(30 * 2.7, volume.getCurrentAngle(), 0.01);
		turn(volume, 163);
		// 163 / 2.7 is about 60.4, which gives volume 60.
		assertTrue(mHost.waitFor(() -> mDevice.getVolume() == 60, 5000));
		// The volume window turns with the knob
		assertEquals(163, angle(R.id.retro_image_volwindow), 1);
	}

	@Test
	@Config(qualifiers = "land")
	public void leversSendOnOrOffByWhereTheyEnd() throws Exception {
		device();
		mHost = AppHost.openRemote(IP);

		flick(R.id.retro_bass_gesture, true);
		sent("cCMD_SOUND:6:1");
		flick(R.id.retro_bass_gesture, false);
		sent("cCMD_SOUND:6:0");
		flick(R.id.retro_cfocus_gesture, true);
		sent("cCMD_SOUND:8:1");
		// Let go half way, the lever goes to the nearer end (up)
		View whisper = find(R.id.retro_whisper_gesture);
		float x = whisper.getWidth() / 2f;
		float h = whisper.getHeight();
		mHost.gesture(whisper, 300, x, h * 0.9f, x, h * 0.6f, x, h * 0.5f, x, h * 0.5f);
		assertTrue(((ToggleSwitchView) whisper).isUp());
		sent("cCMD_SOUND:7:1");
		// Dragged slowly all the way down, it sends off
		mHost.gesture(whisper, 300, x, h * 0.05f, x, h * 0.5f, x, h * 0.95f, x, h * 0.95f);
		assertFalse(((ToggleSwitchView) whisper).isUp());
		sent("cCMD_SOUND:7:0");
		// H.BASS was flicked up and then down, so 0 is expected.
		assertTrue(mHost.waitFor(() -> mDevice.getHBass() == 0 && mDevice.getCenterFocus() == 1 && mDevice.getWhisper() == 0, 5000));
	}

	@Test
	@Config(qualifiers = "land")
	public void metersFollowTheMicrophoneAndTheBatteryAndTheMediaWindowShowsTheInput() throws Exception {
		device();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Held in an array so the source below can read level changes made later in the test.
		final short[] level = {16384};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// Every sample holds the same level, so peak and average are equal, and both 80s
				// needles reach the same end.
				Arrays.fill(buf, offset, offset + size, level[0]);
				return size;
			}
		});
		mHost = AppHost.openRemote(IP);

		// 70s: half the full level lights the tube at step 8 of 0..15
		assertTrue(mHost.waitFor(() -> showsImage(R.id.retro_image_window_sinkukan, R.drawable.y70s_03_window_vacuumtube_off_00008), 5000));
		level[0] = 0;
		assertTrue(mHost.waitFor(() -> showsImage(R.id.retro_image_window_sinkukan, R.drawable.y70s_03_window_vacuumtube_off_00000), 5000));

		// 80s: the left needle follows the peak, the right one the average (-39..40 degrees)
		level[0] = 32767;
		// The level is raised before the tab changes, so the 80s meters start from the full level.
		tab(R.id.main_tabbtn_2);
		assertTrue(mHost.waitFor(() -> Math.abs(angle(R.id.retro_needle_left) - 40) < 0.5 && Math.abs(angle(R.id.retro_needle_right) - 40) < 0.5, 5000));
		level[0] = 0;
		assertTrue(mHost.waitFor(() -> Math.abs(angle(R.id.retro_needle_left) + 39) < 0.5, 5000));

		// 90s: the needle follows the battery level (-33..20 degrees)
		tab(R.id.main_tabbtn_3);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100).putExtra("scale", 100);
		mHost.top().sendBroadcast(battery);
		mHost.pump();
		assertEquals(20, angle(R.id.retro_needle), 0.1);
		// Changes the same intent: the scale stays 100 and only the level drops.
		mHost.top().sendBroadcast(battery.putExtra("level", 10));
		mHost.pump();
		assertEquals(-31.5, angle(R.id.retro_needle), 0.1);

		// The media window shows the chosen input for 3 s
		assertFalse(shown(R.id.retro_mediasymbol_window));
		turnToStop(R.id.retro_media_gesture, 2);
		assertTrue(shown(R.id.retro_mediasymbol_window) && showsImage(R.id.retro_mediasymbol_window, R.drawable.y90s_03_window_meter_usb));
		// 2.9 s and then 0.2 s more: the window must hide between 2.9 and 3.1 s after the turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(shown(R.id.retro_mediasymbol_window));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(shown(R.id.retro_mediasymbol_window));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletZoomsIntoAPartThatWorksAsOnThePhoneAndBackReturns() throws Exception {
		device();
		mHost = AppHost.openRemote(IP);

		mHost.tap(find(R.id.retro_media_button));
		ViewFlipper flipper = find(R.id.retro_flipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.GONE, find(R.id.main_button_area).getVisibility());
		// Child 1 of the flipper holds the zoomed part.
		RetroLayout part = flipper.getChildAt(1).findViewById(R.id.tab_main_view);
		assertSame(Retro70Layout.class, part.getClass());
		// The media knob is in the middle of the screen, at full size
		KnobView media = part.findViewById(R.id.retro_media_gesture);
		int[] loc = new int[2];
		media.getLocationInWindow(loc);
		assertTrue(loc[1] > 0 && loc[1] + media.getHeight() < part.getHeight());

		// With iPod the knob has its iPod stop; turning it is not taken over by the scroll views
		View scroll = part.findViewById(R.id.retro_v_scroll);
		int scrollY = scroll.getScrollY();
		assertEquals(6, media.getStopPoint().length);
		turn(media, media.getStopPoint()[3]);
		sent("cCMD_INPUT_DOCK");
		assertTrue(part.findViewById(R.id.retro_imagetxt_ipod).isShown());
		assertEquals(scrollY, scroll.getScrollY());

		mHost.back();
		assertEquals(0, flipper.getDisplayedChild());
		// Back removes the zoomed part, not only hides it.
		assertEquals(1, flipper.getChildCount());
		assertEquals(View.VISIBLE, find(R.id.main_button_area).getVisibility());
		assertNotNull(((ImageView) find(R.id.retro_main_image)).getDrawable());
		assertTrue(mHost.top() instanceof MainTabActivity);
	}
}
