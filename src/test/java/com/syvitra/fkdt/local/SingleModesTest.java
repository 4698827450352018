/*
 * Robolectric tests of the single-player modes: the endless run with its rescue dialog, the timed
 * round with its streak bonus and time limit, both result screens, and the item counters. Each
 * test starts an activity through Bank and answers by picking a right or wrong option. It then
 * moves the clock with Bank.idle and reads view text and stored preferences, and Host.screenshot
 * records screens along the way. Bank.install runs before every test; the last test also writes
 * its own stored bests before it starts.
 */
package com.syvitra.fkdt.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.InfiniteActivity;
import com.syvitra.fkdt.InfiniteResultActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.TimeActivity;
import com.syvitra.fkdt.TimeResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleModesTest {

	/**
	 * Answer button ids of the question layout; both InfiniteActivity and TimeActivity are
	 * answered through these same ids.
	 */
	private static final int[] OPTIONS = { R.id.time_answer_a, R.id.time_answer_b, R.id.time_answer_c, R.id.time_answer_d };

	@Before
	public void setUp() throws Exception {
		Bank.install();
	}

	private static void answer(Activity a, boolean right) {
		Bank.answer(a, right, R.id.time_question, OPTIONS);
	}

	@Test
	public void endlessRunsUntilALossThenShowsTheBest() throws Exception {
		InfiniteActivity run = Bank.start(InfiniteActivity.class, null);
		Host.screenshot(run, "infinite");
		// Two right picks, then a wrong one. The 600 ms idle outlasts the 500 ms that a wrong pick
		// stays on screen, so the rescue dialog is up before the tap.
		answer(run, true);
		answer(run, true);
		answer(run, false);
		Bank.idle(600);
		// rescued with two 免答: the question counts and play goes on
		Bank.tap(R.id.negativeButton);
		assertEquals(28, Bank.prefInt("mian"));
		// The score counts the two right answers plus the rescued question: 2 + 1 = 3.
		assertEquals("3", Bank.text(run, R.id.time_score));
		answer(run, false);
		Bank.idle(600);
		// On the second loss the positive button ends the run, and the 免答 button is left disabled.
		Bank.tap(R.id.positiveButton);
		assertFalse(run.findViewById(R.id.time_mian).isEnabled());
		// Two seconds let the run hand over to InfiniteResultActivity, whose intent carries the
		// same 3 as "right".
		Bank.idle(2000);
		Intent next = Bank.next(run, InfiniteResultActivity.class);
		assertEquals(3, next.getIntExtra("right", -1));
		Activity result = Bank.start(InfiniteResultActivity.class, next);
		Host.screenshot(result, "infinite_result");
		// 3 becomes both the shown best and the stored infinite_score, so no higher best was
		// stored before this run.
		assertEquals("3", Bank.text(result, R.id.infinite_result_score_best));
		assertEquals(3, Bank.prefInt("infinite_score"));
	}

	@Test
	public void timedRoundScoresStreaksAndEndsAfter100Seconds() throws Exception {
		TimeActivity run = Bank.start(TimeActivity.class, null);
		// Right picks score 5, 5 and then 5 + 3, so the score is 18 after three.
		answer(run, true);
		answer(run, true);
		answer(run, true);
		// third in a row: 5 + bonus 3, shown in the time_toast
		assertEquals("18", Bank.text(run, R.id.time_score));
		assertEquals("3", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.time_toast_text)).getText());
		Bank.idle(100);
		Host.screenshot(run, "time");
		answer(run, false);
		// A wrong pick costs 4 points: 18 - 4 = 14.
		assertEquals("14", Bank.text(run, R.id.time_score));
		// 103 s, plus the earlier 100 ms, run well past the 100 s round, so the result intent is
		// ready.
		Bank.idle(103000);
		Activity result = Bank.start(TimeResultActivity.class, Bank.next(run, TimeResultActivity.class));
		Host.screenshot(result, "time_result");
		assertEquals("14", Bank.text(result, R.id.time_result_score_now));
		assertEquals("3", Bank.text(result, R.id.time_result_right_now));
		assertEquals("1", Bank.text(result, R.id.time_result_wrong_now));
		// 100 s over the four questions answered: 100 / 4 = 25.0 seconds a question.
		assertEquals("25.0秒/题", Bank.text(result, R.id.time_result_speed_now));
		assertEquals(View.VISIBLE, result.findViewById(R.id.time_result_new_record).getVisibility());
	}

	@Test
	public void itemsStartAtThreeAndASkipJustAfterAWrongPickPassesThatQuestion() {
		// a new player, with no counts stored, has three of each
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("mian").remove("qu").commit();
		Activity run = Bank.start(InfiniteActivity.class, null);
		// With both keys removed, each counter falls back to three.
		assertEquals("x 3", Bank.text(run, R.id.time_mian_text));
		assertEquals("x 3", Bank.text(run, R.id.time_qu_text));
		for (Activity mode : new Activity[] { run, Bank.start(TimeActivity.class, null) }) {
			// 免答 within the 500 ms that a wrong pick stays on screen: no second advance, no rescue dialog
			answer(mode, false);
			// 免答 is clicked at once, while the wrong pick is still shown.
			mode.findViewById(R.id.time_mian).performClick();
			String shown = Bank.text(mode, R.id.time_question);
			Bank.idle(600);
			assertEquals(shown, Bank.text(mode, R.id.time_question));
			// No dialog appears, even in endless mode, where a wrong pick alone would open the
			// rescue dialog.
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void bestsAreKeptUntilBeaten() {
		// Stored bests to beat: endless 5; timed score 20, right 2 and speed 10 s a question.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("infinite_score", 5)
				.putInt("time_score", 20).putInt("time_right", 2).putFloat("time_speed", 10f).commit();
		Activity a = Bank.start(InfiniteResultActivity.class, new Intent().putExtra("right", 3));
		assertEquals("5", Bank.text(a, R.id.infinite_result_score_best));
		// 3 does not beat 5, so the badge stays hidden and the stored best is unchanged.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.infinite_result_new_record).getVisibility());
		assertEquals(5, Bank.prefInt("infinite_score"));
		a = Bank.start(TimeResultActivity.class, new Intent().putExtra("right", 4).putExtra("score", 10));
		assertEquals("20", Bank.text(a, R.id.time_result_score_best));
		// Each best is kept on its own: 4 right replaces the stored 2 although the score of 10
		// stays under 20, and the speed best stays 10.0.
		assertEquals("4", Bank.text(a, R.id.time_result_right_best));
		assertEquals("10.0秒/题", Bank.text(a, R.id.time_result_speed_best));
	}
}
