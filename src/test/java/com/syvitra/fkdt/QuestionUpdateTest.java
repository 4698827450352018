package com.syvitra.fkdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.syvitra.fkdt.question.XqmDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Servers;
import standin.WebServer;

/** Splash's UpdateTask against the update server's stand-in: the feed adds new programmes once. */
@RunWith(RobolectricTestRunner.class)
public class QuestionUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		Host.setUp();
		// the task's work runs inside execute(), so a start has finished its update when set up
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		Servers.stop();
	}

	@Test
	public void startAddsTheFeedProgrammeOnce() throws Exception {
		// Only this test uses the shared servers. The other one serves its own directory on port
		// 80.
		Servers.start();
		start();
		// 5 programmes: the 4 installed with the bank plus 20240422 from the feed.
		assertEquals(5, count("select count(*) from programmelist"));
		// value 4 like two stored programmes: threshold 3 + 2; the newest at or below 4 is not passed
		assertEquals("4|0|5", row("select value||'|'||state||'|'||people_to_next from programmelist where date = 20240422"));
		assertEquals(20, count("select count(*) from question where date = 20240422"));
		// 20 questions over 10 owners, two each.
		assertEquals(10, count("select count(distinct owner) from question where date = 20240422"));

		// A second start must add nothing: still 5 programmes, and 100 questions = 5 × 20.
		start();
		assertEquals(5, count("select count(*) from programmelist"));
		assertEquals(100, count("select count(*) from question"));
	}

	@Test
	public void brokenFeedOrServerDown() throws Exception {
		// a programme whose download fails (404), one lacking group "9", then a good one
		JSONObject broken = new JSONObject(new String(Files.readAllBytes(new File("stubs/feed/20240422.json").toPath()), "UTF-8"));
		broken.remove("9");
		File dir = tmp.getRoot();
		// A directory under the file's name gives the server nothing to send, so this programme's
		// download fails.
		new File(dir, "20240430.json").mkdir();
		Files.write(new File(dir, "20240501.json").toPath(), broken.toString().getBytes("UTF-8"));
		Files.copy(new File("stubs/feed/20240422.json").toPath(), new File(dir, "20240502.json").toPath());
		WebServer web = new WebServer(80, dir);
		try {
			start();
		} finally {
			web.stop();
		}
		// the failed programmes add no row (the broken one's groups are rolled back with it) and the next is added
		assertEquals(0, count("select count(*) from programmelist where date in (20240430, 20240501)"));
		assertEquals(0, count("select count(*) from question where date = 20240501"));
		assertEquals(20, count("select count(*) from question where date = 20240502"));

		// once the server serves it, a later start adds the programme that failed
		Files.copy(new File("stubs/feed/20240422.json").toPath(), new File(dir, "20240501.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		web = new WebServer(80, dir);
		try {
			start();
		} finally {
			web.stop();
		}
		assertEquals(20, count("select count(*) from question where date = 20240501"));

		// with no server the start still reaches Home
		assertNotNull(start());
		// 6 = the bank's 4 + 20240502 from the first start + 20240501 from the second.
		assertEquals(6, count("select count(*) from programmelist"));
	}

	private static Object start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two seconds of main-looper time let Splash's timed move to the next screen fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(splash).getNextStartedActivity();
	}

	private static int count(String sql) {
		return Integer.parseInt(row(sql));
	}

	private static String row(String sql) {
		Cursor c = XqmDatabase.getInstance().getDb().rawQuery(sql, null);
		// Every query passed here yields one row. With none, getString would throw.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}
}
