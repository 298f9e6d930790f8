/*
 * Launches the app and checks the splash: the logo is shown with an image, and its fade animation,
 * loaded from resources, runs from alpha 0 to 1 and ends. When it ends, the search screen opens
 * and the splash activity finishes. The test sets mHost, and tearDown closes it.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.zennolor.avc.diga.theaterremote2012.AppHost;
import com.zennolor.avc.diga.theaterremote2012.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private AppHost mHost;

	@After
	public void tearDown() {
		mHost.close();
	}

	@Test
	public void logoFadesInThenTheDeviceSearchOpens() {
		mHost = AppHost.launch();
		TheaterRemoteActivity splash = (TheaterRemoteActivity) mHost.top();
		View logo = splash.findViewById(R.id.splash_logo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertNotNull(((android.widget.ImageView) logo).getDrawable());

		// The fade runs from transparent to opaque and ends.
		Animation fade = AnimationUtils.loadAnimation(splash, R.anim.logo_fadein);
		assertTrue(fade instanceof AlphaAnimation);
		Transformation t = new Transformation();
		// Alpha does not depend on size, so 1×1 sizes are enough; the animation must be
		// initialized before transformations are taken.
		fade.initialize(1, 1, 1, 1);
		// The first call fixes the start time at 0, so later times count from there.
		fade.getTransformation(0, t);
		fade.getTransformation(0, t);
		assertEquals(0f, t.getAlpha(), 0.01f);
		// At time equal to the duration the normalized time is 1, giving full alpha and ending the
		// animation.
		fade.getTransformation(fade.getDuration(), t);
		assertEquals(1f, t.getAlpha(), 0.01f);
		assertTrue(fade.hasEnded());

		// Its end opens the device search, and the splash finishes.
		assertNotNull(mHost.waitForActivity(SearchDeviceActivity.class, 10000));
		assertTrue(splash.isFinishing());
	}
}
