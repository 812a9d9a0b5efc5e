/*
 * Launches the app as a phone would, saves a picture of its first screen into target/, then waits
 * for any crash report filed at start to be picked up.
 */
package com.selverel.virtualdentistshare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import crashreports.CrashReportReceiver;

/**
 * Not part of the test run: starts the app as a phone launches it (the manifest's Application,
 * then MainActivity) with the crash-report server's stand-in listening, leaves it on its first
 * screen and writes a screenshot of it into target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Started before the activity, so a report sent during start-up has a receiver.
		CrashReportReceiver.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the gallery decodes its thumbnails in the background once they are first drawn
		for (int i = 0; i < 3; i++) {
			// Each round draws (which triggers thumbnail decoding), sleeps so the background
			// decoding can run, then idles the main looper so posted results land; three rounds
			// then a final draw.
			root.draw(new Canvas(shot));
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		root.draw(new Canvas(shot));
		File file = new File("target/start-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.err.println("Screenshot of the start screen: " + file);
		// a report the app filed at start is sent in the background, and removed once the server has it
		for (int i = 0; i < 300 && activity.getFilesDir().list((dir, name) -> name.endsWith(".stacktrace")).length > 0; i++)
			Thread.sleep(100);
		System.err.println("Crash reports received: " + CrashReportReceiver.DIR.getAbsoluteFile());
	}
}
