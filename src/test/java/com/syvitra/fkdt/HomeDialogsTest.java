/*
 * Exercises HomeActivity's dialogs under Robolectric: settings with sound switches and about,
 * editing PK messages, the daily reward, push messages and the back confirmation. Each test builds
 * Home through home(), which also lets delayed posts run. It taps views through click(), which
 * returns the newest dialog. Persistence across launches is checked by calling Host.newProcess(),
 * which empties the app's singletons, then building Home again. Counters granted by dialogs are
 * read back from the default SharedPreferences.
 */
package com.syvitra.fkdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.XqmProperties;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

	/**
	 * The application's default preferences, the same store in which the dialogs' rewards land
	 * under "mian" and "qu".
	 */
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		// Runs before any activity is built, so each test starts with empty singletons and with
		// media info for every sound.
		Host.setUp();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// System properties outlive a test within the JVM, so without this the reward of 3 set by
		// dailyRewardIsGivenOnceADay would reach later tests.
		System.clearProperty("umeng.online.login_reward");
	}

	/**
	 * setup() runs create, start and resume; advancing the main looper's clock by 100 ms then lets
	 * work posted with short delays run before the caller asserts.
	 */
	private static ActivityController<HomeActivity> home(Intent intent) {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return c;
	}

	/**
	 * If the click opens no dialog, the result is whichever dialog was latest before, or null.
	 */
	private static Dialog click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsSwitchMusicAndSoundAndKeepThemForTheNextStart() {
		ActivityController<HomeActivity> c = home(null);
		Dialog set = click(c.get().findViewById(R.id.home_set));
		CheckBox music = (CheckBox) set.findViewById(R.id.set_music);
		// Music starts switched on.
		assertTrue(music.isChecked());
		music.performClick();
		((CheckBox) set.findViewById(R.id.set_sound)).performClick();
		// Unchecking the box switches MusicManager off at once, before the dialog closes.
		assertFalse(MusicManager.getInstance().isMusicOn());
		c.pause().stop().destroy();

		// MusicManager and XqmProperties are dropped here, so the unchecked boxes below prove the
		// choice was read back from storage.
		Host.newProcess();
		c = home(null);
		set = click(c.get().findViewById(R.id.home_set));
		assertFalse(((CheckBox) set.findViewById(R.id.set_music)).isChecked());
		assertFalse(((CheckBox) set.findViewById(R.id.set_sound)).isChecked());

		Dialog about = click(set.findViewById(R.id.set_about));
		assertTrue(((TextView) about.findViewById(R.id.message)).getText().toString().contains("v1.0"));
	}

	@Test
	public void pkMessagesRefuseAnEmptyOneAndAreSaved() {
		HomeActivity home = home(null).get();
		Dialog set = click(home.findViewById(R.id.home_set));
		Dialog msgs = click(set.findViewById(R.id.set_pk_msg));
		EditText msg2 = (EditText) msgs.findViewById(R.id.msg2);
		// The second field starts with the second stored message, index 1 of getMsgs().
		assertEquals(XqmProperties.getInstance().getMsgs()[1], msg2.getText().toString());

		// Whitespace only counts as empty: a toast is shown and the dialog stays open.
		msg2.setText("  ");
		msgs.findViewById(R.id.pk_msg_save).performClick();
		assertEquals("亲，消息不能为空哦~", ShadowToast.getTextOfLatestToast());
		assertTrue(msgs.isShowing());

		msg2.setText("再来一局！");
		msgs.findViewById(R.id.pk_msg_save).performClick();
		assertFalse(msgs.isShowing());
		Host.newProcess();
		// The fresh XqmProperties singleton must be initialised before getMsgs() can read the
		// saved message.
		XqmProperties.getInstance().init(RuntimeEnvironment.getApplication());
		assertEquals("再来一局！", XqmProperties.getInstance().getMsgs()[1]);
	}

	@Test
	public void dailyRewardIsGivenOnceADay() {
		// Set before Home is built, so the activity sees a reward of 3.
		System.setProperty("umeng.online.login_reward", "3");
		View reward = home(null).get().findViewById(R.id.home_reward);
		assertEquals(View.VISIBLE, reward.getVisibility());
		click(reward).findViewById(R.id.positiveButton).performClick();
		// Confirming adds the reward of 3 to "mian" and hides the button.
		assertEquals(3, mPrefs.getInt("mian", 0));
		assertEquals(View.INVISIBLE, reward.getVisibility());

		// A second Home on the same day keeps the button hidden, so the claim is remembered.
		assertEquals(View.INVISIBLE, home(null).get().findViewById(R.id.home_reward).getVisibility());
	}

	@Test
	public void pushMessageGivesItsItemsOnConfirmOnly() {
		// The push payload in the "data" extra carries a message, 2 "mian", 1 "qu" and a link;
		// Home shows it as soon as it is created.
		Intent push = new Intent().putExtra("data", "{\"msg\":\"新题上线\",\"mian\":2,\"qu\":1,\"url\":\"http://www.game-host.example/\"}");
		HomeActivity home = home(push).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("新题上线", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(2, mPrefs.getInt("mian", 0));
		assertEquals(1, mPrefs.getInt("qu", 0));
		// Confirming also opens the link with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		// without items, cancelled: nothing added; malformed: nothing shown
		home.onNewIntent(new Intent().putExtra("data", "{\"msg\":\"你好\"}"));
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		// Cancelling a push without items leaves "mian" at the 2 from before.
		assertEquals(2, mPrefs.getInt("mian", 0));
		// Cleared so that a null latest dialog proves the malformed payload showed nothing.
		ShadowDialog.reset();
		home.onNewIntent(new Intent().putExtra("data", "{msg"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backAsksAndConfirmingLeaves() {
		HomeActivity home = home(null).get();
		// Back only opens a confirmation; the activity keeps running until the positive button is
		// tapped.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(home.isFinishing());
	}
}
