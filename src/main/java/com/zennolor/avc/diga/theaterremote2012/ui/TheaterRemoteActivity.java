package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;

public class TheaterRemoteActivity extends RootActivity implements Animation.AnimationListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the inherited method.
		super.onCreate(savedInstanceState);

		// Set the layout
		setContentView(R.layout.main);

		// Load the settings
		CentralManager.getInstance().reload(this);

		// Start animation
		ImageView iv = (ImageView)findViewById(R.id.splash_logo);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.logo_fadein);
		animation.setAnimationListener(this);
		iv.startAnimation(animation);
	}

	/*
	 * Move to the device search screen when the animation ends
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// The next screen reference
		Intent intent = new Intent(this, SearchDeviceActivity.class);
		// This activity finishes afterwards, so the splash is not left on the back stack.
		startActivity(intent);
		// Quit
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
