package com.syvitra.fkdt.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.syvitra.fkdt.Host;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.XqmApplication;
import com.syvitra.fkdt.question.XqmDatabase;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Set-up and moves shared by the local-play tests. */
final class Bank {

	private Bank() {
	}

	/** The question bank and items as Splash's first run leaves them (30 免答, 30 去错). */
	static void install() throws Exception {
		Host.setUp();
		Host.installBank();
		// 30 and 30, as Splash's first run leaves them.
		setItems(30, 30);
		((XqmApplication) RuntimeEnvironment.getApplication()).init();
	}

	static void setItems(int mian, int qu) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("mian", mian).putInt("qu", qu).commit();
	}

	static int prefInt(String name) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(name, -1);
	}

	/** The option that holds the right answer to the question on screen, looked up in the bank. */
	static TextView rightOption(Activity a, int question, int[] options) {
		String right = DatabaseUtils.stringForQuery(XqmDatabase.getInstance().getDb(),
				"select right from question where question = ?", new String[] { text(a, question) });
		// The right column starts with a letter from a to d. 'a' maps to options[0] and 'c' to
		// options[2].
		return (TextView) a.findViewById(options[right.charAt(0) - 'a']);
	}

	/** Taps the right option, or a wrong one. */
	static void answer(Activity a, boolean right, int question, int[] options) {
		TextView r = rightOption(a, question, options);
		(right ? r : a.findViewById(r.getId() == options[0] ? options[1] : options[0])).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a button of the dialog on top and returns the dialog then on top. */
	static Dialog tap(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The tap may close this dialog or open another. The result is whichever is latest,
		// possibly the same one.
		return ShadowDialog.getLatestDialog();
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	/** The screen the activity started next, which must be the given one. */
	static Intent next(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The first page's grid of the pager that ChooseDate put in the given container. */
	static GridView page(Activity a, int container) {
		// This follows the layout's nesting: container, then pager, then first page's grid. A
		// change to that nesting breaks every caller.
		return (GridView) ((ViewGroup) ((ViewGroup) a.findViewById(container)).getChildAt(0)).getChildAt(0);
	}

	static void idle(long ms) {
		// This moves the main looper's clock forward by ms and runs everything due, including
		// delayed posts and animation steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
