package com.zennolor.avc.diga.theaterremote2012;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import devicestub.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Properties;

/**
 * The start command (see README): runs the app from its launcher activity with Robolectric as its
 * host, against the device stand-in, and lets it go on by itself for a while (-Dstart.seconds,
 * default 20). For each screen it reaches it prints what the screen shows and writes a screenshot
 * to target/start-N-Screen.png. Settings of the stand-in are given as -Dstandin.name=... and so on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Properties settings = new Properties();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("standin.")) {
				settings.setProperty(name.substring("standin.".length()), System.getProperty(name));
			}
		}
		DeviceStandIn device = new DeviceStandIn(settings);
		device.start();
		AppHost host = AppHost.launch();
		try {
			long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
			Activity shown = null;
			String texts = null;
			int n = 0;
			while (System.currentTimeMillis() < end) {
				Activity top = host.top();
				// A null top means the app has finished every activity, so there is nothing left
				// to show.
				if (top == null) {
					break;
				}
				View root = top.getWindow().getDecorView();
				String now = AppHost.texts(root);
				// A screen counts as new when another activity is in front or the texts it shows
				// have changed.
				if (top != shown || !now.equals(texts)) {
					shown = top;
					texts = now;
					n++;
					String name = top.getClass().getSimpleName();
					System.out.println("== Screen " + n + ": " + name + "\n" + now);
					// createBitmap rejects a width or height of 0, which a decor view has before
					// its first layout.
					Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
					root.draw(new Canvas(bmp));
					// The target directory has to exist already.
					try (FileOutputStream out = new FileOutputStream("target/start-" + n + "-" + name + ".png")) {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				}
				// Checks are 1 s apart, so a change that comes and goes in between is not
				// recorded.
				host.run(1000);
			}
		} finally {
			host.close();
			device.stop();
		}
	}
}
