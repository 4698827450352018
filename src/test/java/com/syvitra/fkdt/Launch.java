package com.syvitra.fkdt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.syvitra.fkdt.question.XqmDatabase;

import org.junit.Test;
import standin.Servers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=Launch`. Starts Splash as the launcher does, lets its first-run
 * task install the question bank with the stand-in servers up, opens the Home that Splash started and writes
 * target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// The servers are up before Splash starts, so its first-run task can reach them.
		Servers.start();
		Host.setUp();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Allows 30 s of wall-clock time for the first-run install.
		Intent home = Host.waitForStart(splash.get(), 30000);
		assertNotNull("Splash did not open Home", home);
		System.out.println("programmes: " + count("programmelist") + ", questions: " + count("question"));

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		// Gives background threads real time; the idle then runs what they posted.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen: " + Host.screenshot(activity, "home").getAbsolutePath());
	}

	private static int count(String table) {
		// Only fixed table names from this class are passed here. A count(*) query always returns
		// one row, so moveToFirst succeeds.
		Cursor c = XqmDatabase.getInstance().getDb().rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
