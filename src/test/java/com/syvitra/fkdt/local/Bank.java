package com.syvitra.fkdt.local;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.SplashActivity;
import com.syvitra.fkdt.question.XqmDatabase;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Set-up for the local-play tests: a first run of Splash installs the question bank (30 免答, 30 去错). */
final class Bank {

	private Bank() {
	}

	static void install() throws Exception {
		Host.setUp();
		// The database singletons outlive a test; let this test's first run open its own file.
		XqmDatabase.getInstance().closeDatabase();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(Host.waitForStart(splash, 10000));
	}

	static void setItems(int mian, int qu) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("mian", mian).putInt("qu", qu).commit();
	}

	/** The option view that holds the right answer to the question on screen, found in the bank. */
	static TextView rightOption(Activity a, int question, int... options) {
		String text = ((TextView) a.findViewById(question)).getText().toString();
		Cursor c = XqmDatabase.getInstance().getDb().rawQuery("select right from question where question = ?", new String[] { text });
		c.moveToFirst();
		int i = c.getString(0).charAt(0) - 'a';
		c.close();
		return (TextView) a.findViewById(options[i]);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
