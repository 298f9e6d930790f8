package com.zennolor.avc.diga.theaterremote2012;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.ui.MainTabActivity;
import com.zennolor.avc.diga.theaterremote2012.ui.SearchDeviceActivity;
import com.zennolor.avc.diga.theaterremote2012.ui.TheaterRemoteActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;

import org.cybergarage.net.HostInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, for the tests and the start command: it
 * launches the launcher activity, creates each activity that the app starts, finishes those that
 * the app finishes (handing results back), and lets the main looper and the app's own threads run.
 * UPnP stays on loopback.
 */
public class AppHost {
	static {
		// This is set once, when the class loads, so it is in place before any host launches the
		// app.
		HostInterface.setInterface("127.0.0.1");
	}

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
	}

	private final ArrayList<Entry> mStack = new ArrayList<Entry>();

	public static AppHost launch() {
		newProcess();
		AppHost host = new AppHost();
		// With no caller and requestCode -1, the launcher activity never gets a result back when
		// it finishes.
		host.start(new Intent(RuntimeEnvironment.getApplication(), TheaterRemoteActivity.class), null, -1);
		return host;
	}

	/**
	 * A launch starts a new process of the app: Robolectric keeps the app's static fields from the
	 * test before, so the ones that hold state between screens are set back (the saved files stay).
	 */
	public static void newProcess() {
		// The trailing dot lets the class names below be appended as they are.
		String pkg = "com.zennolor.avc.diga.theaterremote2012.";
		String[][] fields = {
			{"core.CentralManager", "sInstance"}, {"util.TransferDeviceState", "sInstance"},
			{"util.HttpCom", "sIndicator"}, {"widget.SendString", "sModule"}};
		try {
			for (String[] f : fields) {
				java.lang.reflect.Field field = Class.forName(pkg + f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			java.lang.reflect.Field count = Class.forName(pkg + "util.HttpCom").getDeclaredField("sReqCount");
			count.setAccessible(true);
			count.set(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction.clearDelagate();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Activity caller, int requestCode) {
		Entry entry = new Entry();
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Android's order is kept: the old top pauses, the new one is created and resumed, and
			// only then does the old top stop.
			if (!mStack.isEmpty()) {
				mStack.get(mStack.size() - 1).controller.pause();
			}
			entry.controller = Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).controller.stop();
		}
		entry.caller = caller;
		entry.intent = intent;
		entry.requestCode = requestCode;
		mStack.add(entry);
	}

	/** Runs the app for about 50 ms: the main looper, then the activities it started or finished. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			// idleFor only moves the app's clock forward; this real sleep gives the app's own
			// threads time to run.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowActivity.IntentForResult next;
		// Each activity started becomes the top, so anything it starts in turn is picked up by the
		// same loop.
		while (!mStack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			// Each start is recorded in two queues; this takes it off the application's queue as
			// well, so the two stay in step.
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next.intent.getComponent() == null) {
				continue; // a view of a web page and the like: not one of the app's screens
			}
			start(next.intent, top(), next.requestCode);
		}
		// The stack is walked from the top down, so removing entry i does not shift the entries
		// still to be visited.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry entry = mStack.get(i);
			if (entry.controller.get().isFinishing()) {
				finish(entry, i == mStack.size() - 1);
			}
		}
	}

	private void finish(Entry entry, boolean wasTop) {
		Activity activity = entry.controller.get();
		if (wasTop) {
			// Only the top was resumed; the entries below it are already paused and stopped.
			entry.controller.pause();
		}
		mStack.remove(entry);
		if (entry.requestCode >= 0 && entry.caller != null) {
			shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (wasTop && !mStack.isEmpty()) {
			// The new top is restarted and resumed before the finished activity is stopped and
			// destroyed, as on a device.
			mStack.get(mStack.size() - 1).controller.restart().resume();
		}
		entry.controller.stop().destroy();
	}

	/** Pumps until the condition holds or the time runs out. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		// With a timeout of 0 the loop never runs, and this is the only check.
		return condition.getAsBoolean();
	}

	/** Pumps for the given time. */
	public void run(long ms) {
		waitFor(() -> false, ms);
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
		waitFor(() -> cls.isInstance(top()), timeoutMs);
		// Returns null if another activity is in front when the time runs out.
		return cls.isInstance(top()) ? (T) top() : null;
	}

	/** The user's Back key on the screen in front. */
	public void back() {
		top().onBackPressed();
		pump();
	}

	/** The user's choice of an options-menu item on the screen in front. */
	public void menu(int itemId) {
		shadowOf(top()).clickMenuItem(itemId);
		pump();
	}

	/** The row of the device list that shows this IP address, or -1. */
	public int deviceRow(String ip) {
		if (!(top() instanceof SearchDeviceActivity)) {
			return -1;
		}
		ListView lv = (ListView) top().findViewById(R.id.search_device_list);
		for (int i = 0; i < lv.getCount(); i++) {
			if (ip.equals(((DeviceInfo) lv.getItemAtPosition(i)).mIPAddress)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps a row of the device list, as the user does. */
	public void tapDeviceRow(int row) {
		ListView lv = (ListView) top().findViewById(R.id.search_device_list);
		// getChildAt counts only the visible rows, so the row has to be on screen or the view
		// passed is null.
		lv.performItemClick(lv.getChildAt(row - lv.getFirstVisiblePosition()), row, lv.getItemIdAtPosition(row));
		pump();
	}

	/**
	 * From the app's start: waits for the search screen to list the device at this IP, taps its
	 * row and returns the remote that opens (or the remote that auto-connect opened already).
	 */
	public MainTabActivity selectDevice(String ip, long timeoutMs) {
		// Auto-connect may open the remote before the device's row is ever tapped.
		if (!waitFor(() -> deviceRow(ip) >= 0 || top() instanceof MainTabActivity, timeoutMs)) {
			throw new AssertionError("device " + ip + " not listed; the screen shows:\n" + texts(top().getWindow().getDecorView()));
		}
		if (!(top() instanceof MainTabActivity)) {
			tapDeviceRow(deviceRow(ip));
		}
		return waitForActivity(MainTabActivity.class, 5000);
	}

	/** Launches the app and opens the remote for the device at this IP. */
	public static AppHost openRemote(String ip) {
		AppHost host = launch();
		if (host.selectDevice(ip, 30000) == null) {
			throw new AssertionError("the remote did not open");
		}
		return host;
	}

	/** A tap on the view, as a finger gives it: down and up at its centre. */
	public void tap(View view) {
		// Down and up are 50 ms apart on the app's clock.
		gesture(view, 50, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/**
	 * A one-finger gesture through the window, at points given relative to the view as x,y pairs:
	 * down at the first, moves through the middle ones, up at the last, stepMs apart on the app's
	 * clock (so flings have their speed and long presses their time).
	 */
	public void gesture(View view, long stepMs, float... xy) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		// An odd final value is ignored, and a single pair sends only a down.
		int points = xy.length / 2;
		for (int i = 0; i < points; i++) {
			int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i == points - 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event shares the down time, and its point is the view's place in the window
			// plus the relative offset.
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, loc[0] + xy[2 * i], loc[1] + xy[2 * i + 1], 0);
			root.dispatchTouchEvent(ev);
			ev.recycle();
			if (i < points - 1) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
			}
		}
		pump();
	}

	/** Finishes every activity still open, as leaving the app does. */
	public void close() {
		while (!mStack.isEmpty()) {
			// Activities are popped from the top down, as leaving the app does.
			Entry entry = mStack.remove(mStack.size() - 1);
			entry.controller.get().finish();
			entry.controller.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts that the views of the screen show, in order, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree adds
		// nothing.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				collect(vg.getChildAt(i), sb);
			}
		}
	}
}
