package com.syvitra.fkdt.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.syvitra.fkdt.ChallengeActivity;
import com.syvitra.fkdt.ChoosePersonActivity;
import com.syvitra.fkdt.FallActivity;
import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.NormalResultActivity;
import com.syvitra.fkdt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NormalPlayTest {

	private static final int[] OPTIONS = { R.id.answer_a, R.id.answer_b, R.id.answer_c, R.id.answer_d };

	@Before
	public void setUp() throws Exception {
		Bank.install();
	}

	private ChallengeActivity challenge(ChoosePersonActivity person, int slot) {
		person.findViewById(slot).performClick();
		ShadowActivity.IntentForResult next = shadowOf(person).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ChallengeActivity.class, next.intent).setup().get();
	}

	@Test
	public void roundsWonUnlockTheNextDayAndALossShowsTheResult() throws Exception {
		Intent in = new Intent().putExtra("date", "20240310");
		ChoosePersonActivity person = Robolectric.buildActivity(ChoosePersonActivity.class, in).setup().get();
		Bank.idle(700);
		Host.screenshot(person, "choose_person");
		int[] slots = { R.id.person1, R.id.person2, R.id.person3, R.id.person4 };
		for (int round = 0; round < 3; round++) {
			ChallengeActivity c = challenge(person, slots[round]);
			if (round == 0) Host.screenshot(c, "challenge");
			Bank.rightOption(c, R.id.question, OPTIONS).performClick();
			Bank.idle(200);
			if (round == 0) Host.screenshot(c, "challenge_right");
			Bank.idle(4500);
			if (round == 0) Host.screenshot(c, "challenge_computer");
			Bank.idle(3000);
			if (round == 0) Host.screenshot(c, "challenge_success");
			assertTrue(c.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
			Intent fall = shadowOf(c).getNextStartedActivity();
			assertEquals(FallActivity.class.getName(), fall.getComponent().getClassName());
			if (round == 0) Host.screenshot(Robolectric.buildActivity(FallActivity.class, fall).setup().get(), "fall");
			shadowOf(person).receiveResult(new Intent(person, ChallengeActivity.class), Activity.RESULT_OK, shadowOf(c).getResultIntent());
		}
		// round 4: a wrong answer, no rescue
		ChallengeActivity c = challenge(person, slots[3]);
		TextView right = Bank.rightOption(c, R.id.question, OPTIONS);
		(right.getId() == R.id.answer_a ? c.findViewById(R.id.answer_b) : c.findViewById(R.id.answer_a)).performClick();
		Bank.idle(600);
		Host.screenshot(c, "challenge_wrong");
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.positiveButton).performClick();
		Bank.idle(2000);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		shadowOf(person).receiveResult(new Intent(person, ChallengeActivity.class), Activity.RESULT_CANCELED, shadowOf(c).getResultIntent());
		Intent result = shadowOf(person).getNextStartedActivity();
		assertEquals(NormalResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(3, result.getIntExtra("count", -1));
		Host.screenshot(Robolectric.buildActivity(NormalResultActivity.class, result).setup().get(), "result_normal");
	}
}
