package com.zennolor.avc.diga.theaterremote2012.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class RootActivity extends Activity {
	// Interface to be notified when the activity paused.
	private IRootActivityNotify mNotify = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	/*
	 * set the object to be called when the activity paused.
	 */
	public void setInterface(IRootActivityNotify obj) {
		mNotify = obj;
	}
	@Override
	protected void onPause() {
		// The listener runs before super.onPause so it still sees the activity as not yet paused.
		if (mNotify != null) {
			mNotify.onPause();
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is dropped once the activity is destroyed, so later pauses cannot reach a
		// stale listener.
		mNotify = null;
	}
}
