package com.zennolor.avc.diga.theaterremote2012.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;

import devicestub.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The Surround tab of a phone and the surround halves of a tablet, from the app's start against
 * the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SurroundTest {
	private static final int[] BUTTONS = { R.id.surround_sound1_btn, R.id.surround_sound2_btn, R.id.surround_sound3_btn, R.id.surround_sound4_btn, R.id.surround_sound5_btn };

	private DeviceStandIn mDevice;
	private AppHost mHost;
	private final ArrayList<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private final HashMap<DataSource, String> mClips = new HashMap<DataSource, String>();

	@Before
	public void setUp() throws Exception {
		// The player stand-in knows each clip of res/raw by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		for (Field f : R.raw.class.getFields()) {
			AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(f.getInt(null));
			DataSource source = DataSource.toDataSource("raw@" + afd.getStartOffset());
			// A known clip of 1000 ms with no preparation delay, so preparing it never fails or
			// waits.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
			mClips.put(source, f.getName());
			afd.close();
		}
		// Every player the app creates is kept, released ones included; playing() counts only the
		// started ones.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> mPlayers.add(mp));
	}

	@After
	public void tearDown() {
		// The host is null when a test failed before opening the app.
		if (mHost != null) {
			mHost.close();
		}
		mDevice.stop();
	}

	private void startDevice(Properties settings) throws Exception {
		mDevice = new DeviceStandIn(settings);
		mDevice.start();
	}

	/** Starts the app and opens the Surround tab, once its first clip plays. */
	private void openSurround() throws Exception {
		mHost = AppHost.openRemote("127.0.0.1");
		mHost.tap(mHost.top().findViewById(R.id.main_tabbtn_2));
		assertTrue(mHost.waitFor(() -> !playing().isEmpty(), 10000));
	}

	/** The clips that play now, each looping */
	private List<String> playing() {
		ArrayList<String> list = new ArrayList<String>();
		for (MediaPlayer mp : mPlayers) {
			if (shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED) {
				// Every clip that plays must loop, or the test fails here.
				assertTrue(mp.isLooping());
				// A data source not registered in setUp gives null here.
				list.add(mClips.get(shadowOf(mp).getDataSource()));
			}
		}
		return list;
	}

	/** Button n of the page shown in the Surround screen, or in a tablet half */
	private ImageButtonWithAction button(int n, int... half) {
		// With a half id, only that include is searched, so the two surround switchers of a tablet
		// are told apart.
		View in = (half.length > 0) ? mHost.top().findViewById(half[0]) : mHost.top().getWindow().getDecorView();
		View page = ((ViewFlipper) in.findViewById(R.id.surround_switcher)).getCurrentView();
		// n counts from 1; 0 or more than 5 throws.
		return (ImageButtonWithAction) page.findViewById(BUTTONS[n - 1]);
	}

	private String indicator() {
		return ((TextView) mHost.top().findViewById(R.id.surround_page)).getText().toString();
	}

	/** Checked state of the five buttons of the page */
	private boolean[] checked() {
		boolean[] ret = new boolean[5];
		for (int i = 0; i < 5; i++) {
			// This always looks in the whole window, not in a tablet half.
			ret[i] = button(i + 1).isChecked();
		}
		return ret;
	}

	/**
	 * Taps the button, waits until the device gets the sound change kind:value and the screen has
	 * read the device's state after it.
	 */
	private void tapSends(int n, String kindValue, int... half) throws Exception {
		// Cleared first, so an identical request from an earlier tap cannot satisfy the wait.
		mDevice.clearRequests();
		mHost.tap(button(n, half));
		assertNotNull("device got " + kindValue, mDevice.waitForRequest("cCMD_SOUND:" + kindValue, 5000));
		settle();
	}

	/** Waits until the screen has read the device's state (after a change or a page turn). */
	private void settle() throws Exception {
		assertNotNull(mDevice.waitForRequest("cCMD_GET_SOUND_STATUS", 5000));
		// Gives the screen time to apply the status reply before the checks.
		mHost.run(300);
	}

	private void arrow(int id, String indicator) throws Exception {
		// Cleared first, so settle() waits for the status read that follows this page turn.
		mDevice.clearRequests();
		mHost.tap(mHost.top().findViewById(id));
		// The page text is checked right after the tap, before the state is read: it changes at
		// once.
		assertEquals(indicator, indicator());
		settle();
	}

	private void swipe(boolean toNext) {
		View g = mHost.top().findViewById(R.id.surround_gesture);
		// A drag across 70% of the width at mid-height: for a width of 1000 the points are 850,
		// 616.7, 383.3 and 150.
		float a = g.getWidth() * 0.85f, b = g.getWidth() * 0.15f, y = g.getHeight() / 2f;
		if (toNext) {
			mHost.gesture(g, 16, a, y, (2 * a + b) / 3, y, (a + 2 * b) / 3, y, b, y);
		}
		else {
			mHost.gesture(g, 16, b, y, (2 * b + a) / 3, y, (b + 2 * a) / 3, y, a, y);
		}
	}

	/** Changes a sound setting on the device itself, as its own remote would. */
	private void deviceSets(int kind, int value) throws Exception {
		// This goes to the device directly, not through the app, at the address the tests start it
		// on.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/WAN/Theater/Theater_chg_theater_sound.cgi").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("cCMD_SOUND:" + kind + ":" + value).getBytes("UTF-8"));
		}
		// Reading the reply makes the request go out and waits for it, so the device holds the
		// value before the next call.
		c.getInputStream().close();
	}

	@Test
	public void tapSendsTheChoiceAndPlaysItsPreview() throws Exception {
		startDevice(null);
		openSurround();
		ImageView preview = (ImageView) mHost.top().findViewById(R.id.surround_videoimage);

		// Page 1, BD/DVD surround: 7.1ch is value 2.
		tapSends(3, "1:2");
		assertArrayEquals(new boolean[] { false, false, true, false, false }, checked());
		assertEquals(2, mDevice.getSurroundBD());
		assertEquals(List.of("living_071"), playing());
		assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.surround_video).getVisibility());
		assertEquals(R.drawable.sound071, shadowOf(preview.getDrawable()).getCreatedFromResId());

		// Page 2: the selected EQ button moves on from flat to heavy (inner value 1); the others
		// send their kind with the device's value when selected.
		arrow(R.id.surround_arrow_right, "Sound settings 2/4");
		assertEquals(List.of("eq_flat"), playing());
		assertTrue(button(1).isChecked());
		tapSends(1, "4:1");
		assertEquals("EQ: Heavy", button(1).getText().toString());
		assertEquals(List.of("eq_heavy"), playing());
		assertEquals(R.drawable.sound_eq_heavy, shadowOf(preview.getDrawable()).getCreatedFromResId());
		tapSends(2, "5:0");
		assertArrayEquals(new boolean[] { false, true, false, false, false }, checked());
		assertEquals(List.of("sub_uh_level1"), playing());
		tapSends(2, "5:1");
		assertEquals("Subwoofer: Level 2", button(2).getText().toString());
		assertEquals(List.of("sub_uh_level2"), playing());
		tapSends(3, "6:0");
		tapSends(4, "7:0");
		tapSends(5, "8:0");
		assertEquals(List.of("centersp_s"), playing());

		// Page 3, TV surround: super surround is value 2.
		arrow(R.id.surround_arrow_right, "TV surround 3/4");
		tapSends(3, "2:2");
		assertEquals(List.of("living_ssd"), playing());

		// Page 4, sound for TV: tube sound 1 is value 1.
		arrow(R.id.surround_arrow_right, "Sound effects 4/4");
		tapSends(2, "3:1");
		assertEquals(List.of("digitaltubesound_1"), playing());
		assertEquals(1, mDevice.getSoundTV());
	}

	@Test
	public void buttonsShowTheDeviceSettings() throws Exception {
		startDevice(null);
		// 7.1ch, TV surround movie, remaster 2, EQ clear (inner 3), subwoofer level 4, H.BASS,
		// whisper and centre focus on
		int[] values = { 2, 3, 8, 3, 3, 1, 1, 1 };
		for (int kind = 1; kind <= 8; kind++) {
			deviceSets(kind, values[kind - 1]);
		}
		openSurround();
		assertArrayEquals(new boolean[] { false, false, true, false, false }, checked());
		assertEquals(List.of("living_071"), playing());

		arrow(R.id.surround_arrow_right, "Sound settings 2/4");
		String[] texts = new String[5];
		for (int i = 0; i < 5; i++) {
			texts[i] = button(i + 1).getText().toString();
		}
		assertArrayEquals(new String[] { "EQ: Clear", "Subwoofer: Level 4", "H.BASS: On", "Whisper mode: On", "Centre focus: On" }, texts);

		arrow(R.id.surround_arrow_right, "TV surround 3/4");
		assertArrayEquals(new boolean[] { false, false, false, true, false }, checked());

		arrow(R.id.surround_arrow_right, "Sound effects 4/4");
		assertArrayEquals(new boolean[] { false, false, true, false, false }, checked());
		assertEquals("Remaster 2", button(3).getText().toString());
		assertEquals(List.of("jazz"), playing());
	}

	@Test
	public void swipesAndArrowsTurnThePagesOfAThreeSpeakerDevice() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("speakers", "3");
		startDevice(settings);
		openSurround();
		assertEquals(3, ((ViewFlipper) mHost.top().findViewById(R.id.surround_switcher)).getChildCount());
		assertEquals("BD/DVD surround 1/3", indicator());
		assertEquals("2.1ch cinema surround", button(2).getText().toString());
		// With three speakers, the fourth button of the first page is hidden.
		assertEquals(View.GONE, button(4).getVisibility());

		swipe(true);
		assertEquals("Sound settings 2/3", indicator());
		// The page's current choice plays once the device's state is read.
		assertTrue(mHost.waitFor(() -> playing().equals(List.of("eq_flat")), 5000));
		arrow(R.id.surround_arrow_right, "Sound effects 3/3");
		// A swipe past the last page leaves it shown.
		swipe(true);
		assertEquals("Sound effects 3/3", indicator());
		swipe(false);
		assertEquals("Sound settings 2/3", indicator());
		arrow(R.id.surround_arrow_left, "BD/DVD surround 1/3");
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void theTabletHalvesPlayOneAtATime() throws Exception {
		startDevice(null);
		mHost = AppHost.openRemote("127.0.0.1");
		// The Almighty tab opens first, and its upper half plays the device's surround choice.
		assertTrue(mHost.waitFor(() -> playing().equals(List.of("living_051")), 10000));

		// Scrolls to the bottom, so the lower half is on screen before its button is tapped.
		mHost.top().findViewById(R.id.almighty_v_scroll).scrollTo(0, 10000);
		mHost.run(100);
		tapSends(2, "3:1", R.id.almighty_lower_include);
		assertEquals(List.of("digitaltubesound_1"), playing());

		// Focus leaves the screen and comes back: the half that played last plays again.
		mHost.top().onWindowFocusChanged(false);
		mHost.pump();
		// Once focus is lost, no clip plays.
		assertEquals(List.of(), playing());
		mHost.top().onWindowFocusChanged(true);
		mHost.pump();
		assertEquals(List.of("digitaltubesound_1"), playing());

		mHost.top().findViewById(R.id.almighty_v_scroll).scrollTo(0, 0);
		mHost.run(100);
		tapSends(3, "1:2", R.id.almighty_upper_include);
		assertEquals(List.of("living_071"), playing());
	}
}
