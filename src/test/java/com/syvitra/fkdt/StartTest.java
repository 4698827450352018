/*
 * Checks a first Splash run on a fresh host: it must start Home within 30000 ms, after which ids 1
 * to 80 all resolve to questions, the "mian" preference holds 30, and Home built from Splash's own
 * intent shows its start button.
 */
package com.syvitra.fkdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.syvitra.fkdt.question.QuestionsDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunInstallsTheBankAndOpensHome() throws Exception {
		Host.setUp();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Host.waitForStart(splash, 30000);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

		// Ids run 1 to 80; if any id had no question, the list would come back shorter than 80.
		int[] ids = new int[80];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i + 1;
		}
		assertEquals(80, QuestionsDbManager.getInstance().getQuestionList(ids).size());
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("mian", 0));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertNotNull(home.findViewById(R.id.home_btn));
	}
}
