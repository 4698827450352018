package com.syvitra.fkdt.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.syvitra.fkdt.ChooseDateActivity;
import com.syvitra.fkdt.ChooseModeActivity;
import com.syvitra.fkdt.ChoosePersonActivity;
import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.InfiniteActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.TimeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		ChooseModeActivity mode = Robolectric.buildActivity(ChooseModeActivity.class).setup().get();
		Host.screenshot(mode, "choosemode");
		int[] buttons = { R.id.mode_normal, R.id.mode_infinite, R.id.mode_time };
		Class<?>[] modes = { ChooseDateActivity.class, InfiniteActivity.class, TimeActivity.class };
		for (int i = 0; i < 3; i++) {
			mode.findViewById(R.id.mode_local).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			if (i == 0) {
				Bank.idle(100);
				Host.screenshot(mode, "local_mode");
			}
			dialog.findViewById(buttons[i]).performClick();
			assertEquals(modes[i].getName(), shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
			assertTrue(!dialog.isShowing());
		}
	}

	@Test
	public void monthOpensItsDaysAndUnlockedDayOpensChoosePerson() throws Exception {
		ChooseDateActivity date = Robolectric.buildActivity(ChooseDateActivity.class).setup().get();
		Bank.idle(100);
		Host.screenshot(date, "choosedate");
		GridView months = (GridView) ((ViewGroup) ((ViewGroup) date.findViewById(R.id.month_content)).getChildAt(0)).getChildAt(0);
		assertEquals(2, months.getChildCount());
		// 2024-04 is locked until 2024-03's days are played
		months.performItemClick(months.getChildAt(1), 1, 0);
		assertEquals("亲，上一季通关后，才能解锁哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, date.findViewById(R.id.day_view).getVisibility());

		months.performItemClick(months.getChildAt(0), 0, 0);
		Bank.idle(100);
		Host.screenshot(date, "choosedate_open");
		assertEquals(View.VISIBLE, date.findViewById(R.id.day_view).getVisibility());
		Bank.idle(800);
		Host.screenshot(date, "choosedate_open2");
		GridView days = (GridView) ((ViewGroup) ((ViewGroup) date.findViewById(R.id.day_content)).getChildAt(0)).getChildAt(0);
		assertEquals(2, days.getChildCount());
		// the second day is locked: a tap opens nothing
		days.performItemClick(days.getChildAt(1), 1, 0);
		assertNull(shadowOf(date).getNextStartedActivity());
		days.performItemClick(days.getChildAt(0), 0, 0);
		Intent person = shadowOf(date).getNextStartedActivity();
		assertEquals(ChoosePersonActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("20240310", person.getStringExtra("date"));

		date.onBackPressed();
		Bank.idle(1000);
		assertEquals(View.INVISIBLE, date.findViewById(R.id.day_view).getVisibility());
		assertEquals(View.VISIBLE, date.findViewById(R.id.month_content).getVisibility());
	}
}
