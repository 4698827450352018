/*
 * Tests the mode menu and the ChooseDate screen on the bank and items Bank.install leaves. Taps go
 * through the menu dialog's buttons or through performItemClick on the pager grids. Bank.idle
 * advances the main looper so posted work and animations finish. The tests then read view
 * visibility, the latest toast, page-indicator levels and the intent a screen started.
 * Host.screenshot captures chosen states along the way.
 */
package com.syvitra.fkdt.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.syvitra.fkdt.ChooseDateActivity;
import com.syvitra.fkdt.ChooseModeActivity;
import com.syvitra.fkdt.ChoosePersonActivity;
import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.InfiniteActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.TimeActivity;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseDateTest {

	@Before
	public void setUp() throws Exception {
		Bank.install();
	}

	@Test
	public void modeMenuStartsEachMode() throws Exception {
		ChooseModeActivity mode = Bank.start(ChooseModeActivity.class, null);
		Host.screenshot(mode, "choosemode");
		int[] buttons = { R.id.mode_normal, R.id.mode_infinite, R.id.mode_time };
		Class<?>[] modes = { ChooseDateActivity.class, InfiniteActivity.class, TimeActivity.class };
		// The menu is opened afresh on each pass because the chosen button dismisses the dialog,
		// which the loop's last assertion checks.
		for (int i = 0; i < 3; i++) {
			mode.findViewById(R.id.mode_local).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(buttons[i]).performClick();
			Bank.next(mode, modes[i]);
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void monthOpensItsDaysAndUnlockedDayOpensChoosePerson() throws Exception {
		ActivityController<ChooseDateActivity> shown = Robolectric.buildActivity(ChooseDateActivity.class).setup();
		ChooseDateActivity date = shown.get();
		// The main looper runs for 100 ms so posted work is done before the month grid's children
		// are read.
		Bank.idle(100);
		Host.screenshot(date, "choosedate");
		GridView months = Bank.page(date, R.id.month_content);
		// The installed bank holds two months, 2024-03 at position 0 and 2024-04 at position 1.
		assertEquals(2, months.getChildCount());
		// 2024-04 is locked until 2024-03's days are played
		months.performItemClick(months.getChildAt(1), 1, 0);
		assertEquals("亲，上一季通关后，才能解锁哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, date.findViewById(R.id.day_view).getVisibility());

		months.performItemClick(months.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, date.findViewById(R.id.day_view).getVisibility());
		// The 800 ms let the day panel's opening run before the screenshot and the day grid are
		// read.
		Bank.idle(800);
		Host.screenshot(date, "choosedate_open");
		GridView days = Bank.page(date, R.id.day_content);
		assertEquals(2, days.getChildCount());
		// the second day is locked: a tap opens nothing
		days.performItemClick(days.getChildAt(1), 1, 0);
		assertNull(shadowOf(date).getNextStartedActivity());
		days.performItemClick(days.getChildAt(0), 0, 0);
		assertEquals("20240310", Bank.next(date, ChoosePersonActivity.class).getStringExtra("date"));

		// back from play with 2024-03 passed: on resume the months refresh and 2024-04 opens
		QuestionsDbManager.getInstance().updateProgress("20240310", 3);
		QuestionsDbManager.getInstance().updateProgress("20240324", 4);
		// Pausing and resuming triggers the on-resume refresh; the back press after it closes the
		// open day panel.
		shown.pause().resume();
		date.onBackPressed();
		Bank.idle(1000);
		assertEquals(View.INVISIBLE, date.findViewById(R.id.day_view).getVisibility());
		assertEquals(View.VISIBLE, date.findViewById(R.id.month_content).getVisibility());
		// The same grid object is still tapped after the refresh, and its position 1 now opens
		// 2024-04's two days.
		months.performItemClick(months.getChildAt(1), 1, 0);
		Bank.idle(1000);
		assertEquals(2, Bank.page(date, R.id.day_content).getCount());
	}

	/**
	 * Each event uses down time 0 and meta state 0; only the event time, action and x, y vary.
	 */
	private static void touch(View v, int action, long t, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0));
	}

	/** Drags the pager in the container from x to x2 and returns the page indicators' levels. */
	private static String swipe(Activity a, int container, int dots, int x, int x2) {
		// The pager is the container's first child, and the events go to it directly.
		View pager = ((ViewGroup) a.findViewById(container)).getChildAt(0);
		touch(pager, MotionEvent.ACTION_DOWN, 0, x, 60);
		// The four moves each cover a quarter of the distance, 10 ms apart. From 280 to 40 they
		// land at 220, 160, 100 and 40, and the up follows at 50 ms.
		for (int i = 1; i <= 4; i++) touch(pager, MotionEvent.ACTION_MOVE, i * 10, x + (x2 - x) * i / 4, 60);
		touch(pager, MotionEvent.ACTION_UP, 50, x2, 60);
		Bank.idle(1000);
		ViewGroup row = (ViewGroup) a.findViewById(dots);
		String levels = "";
		// The string joins each indicator's drawable level in order. A result of "01" means two
		// dots with the second at level 1, i.e. the pager now shows page two.
		for (int i = 0; i < row.getChildCount(); i++) levels += ((ImageView) row.getChildAt(i)).getDrawable().getLevel();
		return levels;
	}

	@Test
	public void monthsSixAndDaysEightToAPage() throws Exception {
		// more programmes, as the question update adds them: seven months, ten days in 2024-03
		for (String d : "20240505 20240605 20240705 20240805 20240905 20240301 20240302 20240303 20240304 20240305 20240306 20240307 20240308".split(" ")) {
			ContentValues v = new ContentValues();
			v.put("date", d);
			v.put("state", 1);
			XqmDatabase.getInstance().getDb().insert("programmelist", null, v);
		}
		ChooseDateActivity date = Bank.start(ChooseDateActivity.class, null);
		Bank.idle(100);
		// Six of the seven months fit on the first page, so the seventh goes to a second page and
		// the swipe has somewhere to go.
		assertEquals(6, Bank.page(date, R.id.month_content).getCount());
		assertEquals("01", swipe(date, R.id.month_content, R.id.month_position, 280, 40));
		Host.screenshot(date, "choosedate_page2");
		assertEquals("10", swipe(date, R.id.month_content, R.id.month_position, 40, 280));

		GridView page1 = Bank.page(date, R.id.month_content);
		page1.performItemClick(page1.getChildAt(0), 0, 0);
		Bank.idle(1000);
		// Eight of 2024-03's ten days fill the first day page; the other two make the second page
		// reached by the next swipe.
		assertEquals(8, Bank.page(date, R.id.day_content).getCount());
		assertEquals("01", swipe(date, R.id.day_content, R.id.day_position, 280, 40));
		Host.screenshot(date, "choosedate_days_page2");
		// a tap above the day panel closes it
		touch(date.findViewById(R.id.view_layer), MotionEvent.ACTION_DOWN, 0, 100, 50);
		Bank.idle(1000);
		assertEquals(View.INVISIBLE, date.findViewById(R.id.day_view).getVisibility());
	}
}
