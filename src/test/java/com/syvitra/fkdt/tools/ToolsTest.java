/*
 * Robolectric tests of two tools: AdvancedCountdownTimer, driven on the paused main looper, and
 * the CustomDialog builder. The timer's callbacks write mTicks and mFinished, and the tests read
 * them after moving the clock with idle. JUnit creates a fresh instance for each test, so both
 * fields start at 0 and false.
 */
package com.syvitra.fkdt.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.syvitra.fkdt.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private int mTicks;
	private boolean mFinished;

	private AdvancedCountdownTimer timer(final boolean cancelHalfway) {
		// A 1000 ms countdown: getUsedTime reaches 1000 at its end. With cancelHalfway set, it
		// stops itself at the first tick that reports 50 percent or more.
		return new AdvancedCountdownTimer(1000, 100) {
			@Override
			public void onTick(long millisUntilFinished, int percent) {
				mTicks++;
				if (cancelHalfway && percent >= 50) {
					cancel();
				}
			}

			@Override
			public void onFinish() {
				mFinished = true;
			}
		};
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs the tasks that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void timerPauseKeepsTheRemainingTimeAndResumeGoesOn() {
		AdvancedCountdownTimer timer = timer(false);
		timer.start();
		idle(300);
		timer.pause();
		int ticks = mTicks;
		// Two paused seconds add no ticks and no used time.
		idle(2000);
		assertEquals(ticks, mTicks);
		assertEquals(300, timer.getUsedTime());
		assertFalse(mFinished);

		timer.resume();
		// Resumed at 300 ms, 600 more make 900, short of 1000. The next 200 pass the end, so
		// onFinish runs.
		idle(600);
		assertFalse(mFinished);
		idle(200);
		assertTrue(mFinished);
		assertEquals(1000, timer.getUsedTime());
		// The test passes only if pause and cancel can be called after the finish without
		// throwing.
		timer.pause();
		timer.cancel();
	}

	@Test
	public void timerCancelledInOnTickStopsAndCannotResume() {
		AdvancedCountdownTimer timer = timer(true);
		timer.start();
		idle(2000);
		int ticks = mTicks;
		assertFalse(mFinished);
		// Cancelled in the tick that reported 50 percent, with 500 ms used.
		assertEquals(500, timer.getUsedTime());
		// A resume after cancel gives no more ticks and no finish.
		timer.resume();
		idle(2000);
		assertEquals(ticks, mTicks);
		assertFalse(mFinished);
	}

	@Test
	public void dialogButtonCallsItsListenerAndDismisses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener record which button fired.
		final int[] which = { 0 };
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("标题").setMessage("内容")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int w) {
						which[0] = w;
					}
				}).create();
		dialog.show();
		// No positive button was set, so it is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.positiveButton).getVisibility());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, which[0]);
		assertFalse(dialog.isShowing());
	}
}
