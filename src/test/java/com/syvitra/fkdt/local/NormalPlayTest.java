/*
 * Plays normal-mode rounds for 20240310 and checks item use, unlocking and result screens. Each
 * test starts on ChoosePerson for that date. challenge taps an opponent slot and builds
 * ChallengeActivity from the intent ChoosePerson started for a result; it keeps the controller in
 * round. back checks that the round is finishing with the expected code, then hands that result to
 * ChoosePerson, which is how ChoosePerson learns each outcome. Timers are driven by Bank.idle,
 * which advances the main looper's clock.
 */
package com.syvitra.fkdt.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.GridView;
import android.widget.ImageView;

import com.syvitra.fkdt.ChallengeActivity;
import com.syvitra.fkdt.ChooseDateActivity;
import com.syvitra.fkdt.ChoosePersonActivity;
import com.syvitra.fkdt.FallActivity;
import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.NormalResultActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.ShopActivity;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.question.XqmDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NormalPlayTest {

	/**
	 * The order a to d matters: Bank.rightOption indexes this array by the answer letter minus
	 * 'a', so 'c' picks answer_c.
	 */
	private static final int[] OPTIONS = { R.id.answer_a, R.id.answer_b, R.id.answer_c, R.id.answer_d };

	private ChoosePersonActivity person;

	@Before
	public void setUp() throws Exception {
		Bank.install();
		person = Bank.start(ChoosePersonActivity.class, new Intent().putExtra("date", "20240310"));
	}

	/**
	 * The controller is kept so a test can pause and resume the running round, as on return from
	 * the shop.
	 */
	private ActivityController<ChallengeActivity> round;

	private ChallengeActivity challenge(int slot) {
		person.findViewById(slot).performClick();
		round = Robolectric.buildActivity(ChallengeActivity.class, shadowOf(person).getNextStartedActivityForResult().intent).setup();
		return round.get();
	}

	/** Hands the round's result back to ChoosePerson. */
	private void back(ChallengeActivity c, int code) {
		assertTrue(c.isFinishing());
		assertEquals(code, shadowOf(c).getResultCode());
		// The request is matched by the ChallengeActivity component, and the result data comes
		// from the finished round.
		shadowOf(person).receiveResult(new Intent(person, ChallengeActivity.class), code, shadowOf(c).getResultIntent());
	}

	@Test
	public void tenRoundsWonUnlockTheNextDayOnTheWay() throws Exception {
		Bank.idle(700);
		Host.screenshot(person, "choose_person");
		int[] slots = { R.id.person1, R.id.person2, R.id.person3, R.id.person4, R.id.person5, R.id.person6, R.id.person7,
				R.id.person8, R.id.person9, R.id.person10 };
		// One round per slot, ten in all, each answered right.
		for (int n = 0; n < 10; n++) {
			ChallengeActivity c = challenge(slots[n]);
			if (n == 0) Host.screenshot(c, "challenge");
			Bank.answer(c, true, R.id.question, OPTIONS);
			// the question is passed: 免答 stays closed through the hand-over
			assertFalse(c.findViewById(R.id.mian).isEnabled());
			// the computer answers the second question after 4 s, wrongly as it is the last
			Bank.idle(4700);
			if (n == 0) Host.screenshot(c, "challenge_computer");
			Bank.idle(3000);
			// Only the first nine wins start FallActivity; after the tenth, ChoosePerson is
			// expected to open NormalResult.
			if (n < 9) {
				Activity fall = Bank.start(FallActivity.class, Bank.next(c, FallActivity.class));
				if (n == 0) Host.screenshot(fall, "fall");
			}
			back(c, Activity.RESULT_OK);
			// At n equal to 2 the third win has just been handed back.
			if (n == 2) {
				// three opponents beaten reach 20240310's people_to_next: ChooseDate shows 20240324 open
				ChooseDateActivity date = Bank.start(ChooseDateActivity.class, null);
				Bank.idle(100);
				GridView months = Bank.page(date, R.id.month_content);
				months.performItemClick(months.getChildAt(0), 0, 0);
				Bank.idle(1000);
				// The second day's cell holding day_item_tv is taken here as the sign that
				// 20240324 is open.
				assertNotNull(Bank.page(date, R.id.day_content).getChildAt(1).findViewById(R.id.day_item_tv));
				Host.screenshot(date, "choosedate_unlocked");
			}
		}
		Intent result = Bank.next(person, NormalResultActivity.class);
		// With all ten rounds won, both count and rightCounts come back as 10.
		assertEquals(10, result.getIntExtra("count", -1));
		assertEquals(10, result.getIntExtra("rightCounts", -1));
		Host.screenshot(Bank.start(NormalResultActivity.class, result), "result_normal");
	}

	@Test
	public void itemsSkipOrRemoveTwoAndShortItemsEndTheRound() throws Exception {
		ChallengeActivity c = challenge(R.id.person1);
		c.findViewById(R.id.qu).performClick();
		int open = 0;
		// Counts the options still clickable after 去错; exactly two must remain, and one of them
		// must be the right answer.
		for (int id : OPTIONS) open += c.findViewById(id).isClickable() ? 1 : 0;
		assertEquals(2, open);
		assertTrue(Bank.rightOption(c, R.id.question, OPTIONS).isClickable());
		assertFalse(c.findViewById(R.id.qu).isEnabled());
		// The counter drops from the installed 30 to 29.
		assertEquals("x 29", Bank.text(c, R.id.qu_text));
		Host.screenshot(c, "challenge_qu");
		// 免答 passes the question as answered right; the options close for the hand-over
		c.findViewById(R.id.mian).performClick();
		assertEquals("x 29", Bank.text(c, R.id.mian_text));
		// Both preferences show one item spent from the installed 30.
		assertEquals(29, Bank.prefInt("mian"));
		assertEquals(29, Bank.prefInt("qu"));
		for (int id : OPTIONS) assertFalse(c.findViewById(id).isClickable());
		// no items on the computer's turn
		Bank.idle(1000);
		assertFalse(c.findViewById(R.id.mian).isEnabled());
		assertFalse(c.findViewById(R.id.qu).isEnabled());
		// The remaining 7000 ms let the computer's turn and the hand-over finish, so the round
		// ends won.
		Bank.idle(7000);
		back(c, Activity.RESULT_OK);

		// one 免答 and no 去错 left
		Bank.setItems(1, 0);
		c = challenge(R.id.person2);
		c.findViewById(R.id.qu).performClick();
		// With qu at 0, tapping 去错 only shows this notice, which the positive button then closes.
		assertEquals("哎呀，去错权用完了~", Bank.message(ShadowDialog.getLatestDialog()));
		Bank.tap(R.id.positiveButton);
		Bank.answer(c, false, R.id.question, OPTIONS);
		Bank.idle(600);
		Host.screenshot(c, "challenge_wrong");
		// a rescue costs two 免答
		assertEquals("哎呀，免答不够用了~", Bank.message(Bank.tap(R.id.negativeButton)));
		Bank.tap(R.id.negativeButton);
		Bank.next(c, ShopActivity.class);
		// back from the shop still short: the round is lost, and the result counts the one won
		round.pause().resume();
		Bank.idle(2000);
		back(c, Activity.RESULT_CANCELED);
		// Only the first round was won before this loss, so the result's count is 1.
		assertEquals(1, Bank.next(person, NormalResultActivity.class).getIntExtra("count", -1));
		// Nothing was spent on the failed rescue, so the single 免答 is still there.
		assertEquals(1, Bank.prefInt("mian"));
	}

	@Test
	public void skipJustAfterAWrongPickPassesTheQuestion() {
		ChallengeActivity c = challenge(R.id.person1);
		Bank.answer(c, false, R.id.question, OPTIONS);
		c.findViewById(R.id.mian).performClick();
		Bank.idle(8000);
		// A 免答 used right after a wrong pick leaves no dialog on screen, and the round ends won.
		assertNull(ShadowDialog.getLatestDialog());
		back(c, Activity.RESULT_OK);
	}

	@Test
	public void aRoundLostToTheClockTakesNoLatePick() {
		ChallengeActivity c = challenge(R.id.person1);
		// 20500 ms with no pick runs the round out; the positive tap closes the dialog that
		// follows.
		Bank.idle(20500);
		Bank.tap(R.id.positiveButton);
		for (int id : OPTIONS) assertFalse(c.findViewById(id).isClickable());
		assertFalse(c.findViewById(R.id.mian).isEnabled());
		Bank.idle(2000);
		back(c, Activity.RESULT_CANCELED);
	}

	private static long column(String column, String date) {
		// Reads one programmelist column for the date as a long.
		return DatabaseUtils.longForQuery(XqmDatabase.getInstance().getDb(), "select " + column + " from programmelist where date = ?",
				new String[] { date });
	}

	@Test
	public void progressUnlocksTheNextDayAtItsThresholdAndNeverDrops() {
		// 20240324 needs 4 people
		QuestionsDbManager.getInstance().updateProgress("20240324", 3);
		// At 3, 20240407 stays locked with state 0; at 4 its state becomes 1.
		assertEquals(0, column("state", "20240407"));
		QuestionsDbManager.getInstance().updateProgress("20240324", 4);
		assertEquals(1, column("state", "20240407"));
		QuestionsDbManager.getInstance().updateProgress("20240324", 2);
		// A lower progress of 2 afterwards leaves the stored 4 in place.
		assertEquals(4, column("progress", "20240324"));
	}

	@Test
	public void resultKeepsEachDatesBestAndTheRunningTotalAndFallGoesByCount() {
		// a date's best right count feeds the running total only when beaten
		Bank.start(NormalResultActivity.class, new Intent().putExtra("date", "20240310").putExtra("rightCounts", 5));
		Activity a = Bank.start(NormalResultActivity.class, new Intent().putExtra("date", "20240324").putExtra("rightCounts", 2));
		// The running total is 20240310's best of 5 plus 20240324's best of 2, which is 7.
		assertEquals("7", Bank.text(a, R.id.result_normal_total_now));
		a = Bank.start(NormalResultActivity.class, new Intent().putExtra("date", "20240324").putExtra("rightCounts", 1));
		assertEquals("0", Bank.text(a, R.id.result_normal_score_now));
		assertEquals("7", Bank.text(a, R.id.result_normal_total_now));
		// A right count of 1 under the stored best of 2 scores 0 this time, leaves the total at 7
		// and keeps 2 as the best.
		assertEquals("2", Bank.text(a, R.id.result_normal_right_best));
		// Counts 2, 3 and 6 are expected to show break_text at levels 0, 1 and 2 in turn.
		int[] counts = { 2, 3, 6 };
		for (int level = 0; level < 3; level++) {
			a = Bank.start(FallActivity.class, new Intent().putExtra("count", counts[level]));
			assertEquals(level, ((ImageView) a.findViewById(R.id.break_text)).getDrawable().getLevel());
		}
	}
}
