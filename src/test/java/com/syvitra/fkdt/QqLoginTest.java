package com.syvitra.fkdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.syvitra.fkdt.pk.PkManager;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.AccountManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Servers;

/** QQ sign-in from Home's start button: QQ stand-in, user server, avatar kept in the app's files; then silent sign-in. */
@RunWith(RobolectricTestRunner.class)
public class QqLoginTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Each test gets fresh servers. tearDown stops them even when the test fails.
		Servers.start();
		Host.setUp();
		// These properties pick the QQ account the sign-in reports. signIn sets them the same way.
		System.setProperty("qq.openid", "qq-login-a");
		System.setProperty("qq.nickname", "小甲");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// AccountManager is one instance kept across tests. Clearing its avatar makes the non-null
		// wait below stand for this test's sign-in, not a bitmap left by an earlier one.
		AccountManager.getInstance().setAvatar(null);
	}

	@After
	public void tearDown() {
		Servers.stop();
	}

	@Test
	public void startButtonSignsInThenOpensChooseMode() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_btn).performClick();
		// The first tap only starts the sign-in, so no screen opens yet.
		assertNull(shadowOf(home).getNextStartedActivity());
		// The avatar is the last thing awaited. The checks below need the id, openId and server
		// record to be in place by then.
		await(() -> AccountManager.getInstance().getAvatar() != null);

		String uid = prefs.getString("id", null);
		assertEquals(uid, PkManager.getInstance().getUid());
		assertEquals("qq-login-a", prefs.getString(QqManager.QQ_OPEN_ID, null));
		JSONObject user = Servers.web.user(uid);
		assertEquals("小甲", user.getString("nickName"));
		// The avatar address is built from the openId: "qq-login-a" gives
		// .../avatar/qq-login-a.png.
		assertEquals("http://www.game-host.example/avatar/qq-login-a.png", user.getString("avatarUrl"));
		assertEquals(1, Servers.web.logins(uid));
		// Now signed in, the same button goes on to ChooseMode.
		home.findViewById(R.id.home_btn).performClick();
		assertEquals(ChooseModeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// a later start with the session unexpired signs in silently, same uid
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The count must go from 1 to exactly 3 with no tap. Since the check is ==, overshooting
		// to 4 would hang until the 10 s timeout.
		await(() -> Servers.web.logins(uid) == 3);
		assertEquals(uid, prefs.getString("id", null));
		again.findViewById(R.id.home_btn).performClick();
		assertNotNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void expiredSessionOrNoNetwork() throws Exception {
		// qq_expires_in holds epoch milliseconds as a string. Here it is only 5 s ahead. "none"
		// marks the id so a fresh sign-in can be seen replacing it.
		prefs.edit().putBoolean("qq_login", true).putString("qq_expires_in", "" + (System.currentTimeMillis() + 5000))
				.putString(QqManager.QQ_OPEN_ID, "qq-login-a").putString("id", "none").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_btn).performClick();
		// within 10 s of expiry the session is not reused: the tap signs in again
		assertNull(shadowOf(home).getNextStartedActivity());
		await(() -> !"none".equals(prefs.getString("id", "none")));
		// The new session runs more than a minute past now.
		assertTrue(Long.parseLong(prefs.getString("qq_expires_in", "0")) > System.currentTimeMillis() + 60000);

		// no network, a new process: the tap goes straight on, signed in or not, and the avatar
		// kept in the app's files still shows
		File head = new File(RuntimeEnvironment.getApplication().getFilesDir(), "myhead.jpg");
		// The avatar file must be fully written before the process is replaced, or the offline
		// start has nothing to load.
		await(() -> head.length() > 0);
		Host.newProcess();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Marked signed out, yet the tap below must still go straight to ChooseMode.
		prefs.edit().putBoolean("qq_login", false).commit();
		HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Bitmap avatar = AccountManager.getInstance().getAvatar();
		assertNotNull(avatar);
		offline.findViewById(R.id.home_btn).performClick();
		Intent next = shadowOf(offline).getNextStartedActivity();
		assertEquals(ChooseModeActivity.class.getName(), next.getComponent().getClassName());
		ImageView shown = (ImageView) Robolectric.buildActivity(InfiniteResultActivity.class).setup().get()
				.findViewById(R.id.infinite_result_head);
		// assertSame: the result screen shows the very bitmap AccountManager holds.
		assertSame(avatar, ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void userServerOrAvatarAnswersAmiss() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AccountManager account = AccountManager.getInstance();
		// init is called directly because no Home screen is built in this test.
		account.init(app);
		// no openId stored: the server's error has no id, and that is no registration
		assertFalse(account.register(app));
		assertNull(prefs.getString("id", null));
		// an avatar address that serves no picture: nothing is kept, nothing crashes
		account.setUserInfo("小甲", "http://www.quizupdate.example/updateqq/update.txt", app);
		account.downloadMyHead();
		assertNull(account.getAvatar());
		// A failed download leaves no file behind, not even an empty one.
		assertFalse(new File(app.getFilesDir(), "myhead.jpg").exists());
	}

	/** Signs in afresh from Home's start button as the QQ account openId, until the avatar is set. */
	static void signIn(String openId, String nickName) throws InterruptedException {
		System.setProperty("qq.openid", openId);
		System.setProperty("qq.nickname", nickName);
		// qq_login false rules out silent reuse of an earlier session, so the tap signs in afresh.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("qq_login", false).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AccountManager.getInstance().setAvatar(null);	// the one kept from an earlier sign-in
		home.findViewById(R.id.home_btn).performClick();
		await(() -> AccountManager.getInstance().getAvatar() != null);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is 10 s of wall-clock time. Each pass runs the main looper's due tasks, so
		// callbacks posted from background work run, then sleeps 20 ms to let that work progress.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// A stuck condition fails with "timed out" instead of hanging the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
