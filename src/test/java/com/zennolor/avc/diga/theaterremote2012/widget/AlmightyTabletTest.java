/*
 * Reruns every AlmightyTest job under the xlarge-port qualifier, so the tablet layouts are used,
 * and adds tablet-only checks. The inherited open, view, tap and mHost drive the remote; the
 * helpers here only read text. One test turns the mode slider, one compares a label's text size
 * with its frame on an hdpi screen, and one pages both surround halves with arrows and a swipe.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Almighty screen on a tablet: the phone's jobs, the mode slider and the two surround halves.
 */
@Config(qualifiers = "xlarge-port")
public class AlmightyTabletTest extends AlmightyTest {

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private String shown(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The page indicator of a surround half */
	private String page(int include) {
		return ((TextView) view(include).findViewById(R.id.surround_page)).getText().toString();
	}

	@Test
	public void theSliderSwitchesTheMode() throws Exception {
		open();
		DesignedSlider slider = view(R.id.almighty_slider_gesture);
		View thumb = slider.getChildAt(0);
		// The centre of the thumb in slider coordinates, where the drag starts.
		float x = thumb.getLeft() + thumb.getWidth() / 2f;
		float y = thumb.getTop() + thumb.getHeight() / 2f;
		// Converts the dp distances below to pixels for this screen.
		float dp = slider.getResources().getDisplayMetrics().density;
		// from the volume stop down to the media stop
		mHost.gesture(slider, 20, x, y, x, y + 60 * dp, x, 240 * dp, x, 240 * dp);
		// Lets the slider settle and the mode switch finish before the knobs are checked.
		mHost.run(600);
		assertEquals(View.VISIBLE, view(R.id.almighty_media_knob).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.almighty_extin_changer).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.almighty_vol_knob).getVisibility());
		// The value is in pixels: the drag ends at 240 dp and the slider is expected at 236 dp,
		// within 2 px.
		assertEquals(236 * dp, slider.getValue(), 2);
	}

	@Test
	@Config(qualifiers = "+hdpi")
	public void aLabelScalesWithItsFrameOnADenseScreen() throws Exception {
		open();
		// "Volume" is 14sp in a 30dp high frame; the screen scales both by the same ratio.
		TextView label = (TextView) ((ViewGroup) view(R.id.almighty_kind_volume).getParent()).getChildAt(1);
		// Both sizes scale with density, so the ratio stays near 14/30 ≈ 0.467 on any screen.
		assertEquals(14 / 30f, label.getTextSize() / label.getHeight(), 0.02);
	}

	@Test
	public void theSurroundHalvesShowTheirPagesAndTurnThem() throws Exception {
		open();
		assertEquals(text(R.string.surround_page1_title), shown(R.id.almighty_desc_upper));
		assertEquals(text(R.string.surround_page4_title), shown(R.id.almighty_desc_lower));
		tap(R.id.almighty_arrow_upperright);
		assertEquals(text(R.string.surround_page3_title), shown(R.id.almighty_desc_upper));
		assertEquals(text(R.string.surround_page3_title_ind4), page(R.id.almighty_upper_include));
		tap(R.id.almighty_arrow_upperleft);
		assertEquals(text(R.string.surround_page1_title), shown(R.id.almighty_desc_upper));

		// the lower half, scrolled into view
		view(R.id.almighty_v_scroll).scrollTo(0, 10000);
		mHost.run(100);
		View strip = view(R.id.almighty_gesture_lower);
		float w = strip.getWidth();
		float h = strip.getHeight();
		// A leftward swipe across the middle height, from 90% to 10% of the width, turns the lower
		// half from page 4 to page 2.
		mHost.gesture(strip, 10, w * 0.9f, h / 2, w * 0.6f, h / 2, w * 0.1f, h / 2);
		mHost.run(600);
		assertEquals(text(R.string.surround_page2_title), shown(R.id.almighty_desc_lower));
		assertEquals(text(R.string.surround_page2_title_ind4), page(R.id.almighty_lower_include));
		tap(R.id.almighty_arrow_lowerleft);
		assertEquals(text(R.string.surround_page4_title), shown(R.id.almighty_desc_lower));
	}
}
