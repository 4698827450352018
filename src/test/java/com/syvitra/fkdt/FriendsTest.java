/*
 * Runs Robolectric tests of friend matches and of the shop's share and invite. Each test starts
 * Servers, calls Host.setUp, runs AsyncTask work inline and launches SplashActivity first. Tests
 * sign players in with QqLoginTest.signIn and drive FriendsActivity, PkFriendActivity,
 * ChooseModeActivity and ShopActivity through their views and the main looper. They read match
 * state back through QqManager.getGameList. Across the tests a friend row's button drawable level
 * tracks the match: 0 when nothing is pending, 1 after this player's challenge is sent, 2 for the
 * player who was challenged, and 3 once both sides have played.
 */
package com.syvitra.fkdt;

import static com.syvitra.fkdt.QqLoginTest.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitra.fkdt.pk.FriendsActivity;
import com.syvitra.fkdt.pk.PkFriendActivity;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.XqmHttpClient;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

/** Friend matches between two QQ players against the game server's stand-in; the shop's share and invite. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Question ids sent with a challenge; PkFriendActivity receives them as the int array 1..8.
	 */
	static final String QUESTIONS = "1,2,3,4,5,6,7,8";
	/**
	 * Answer buttons in order a to d, indexed by the letter of mRightAnswer minus 'a'.
	 */
	private static final int[] ANSWERS = { R.id.time_answer_a, R.id.time_answer_b, R.id.time_answer_c, R.id.time_answer_d };
	private QqManager qq;

	@Before
	public void setUp() throws Exception {
		Servers.start();
		Host.setUp();
		qq = QqManager.getInstance();
		// background tasks run inside execute(), their results are posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(SplashActivity.class).setup();
	}

	@After
	public void tearDown() {
		Servers.stop();
	}

	@Test
	public void listRefreshAndFailedLoad() throws Exception {
		twoPlayers();
		ActivityController<FriendsActivity> c = friends();
		ListView list = c.get().findViewById(R.id.friends_list);
		// Only qq-b is listed: the signed-in qq-a does not see itself.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("小乙", text(row(list, 0), R.id.friend_name));
		assertEquals("胜: 0", text(row(list, 0), R.id.friend_win));
		// There is no match with qq-b yet, so the row shows the first state.
		assertEquals(0, level(list, 0));
		// Friend avatars are saved under external storage, named by the friend's open id.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "CrazyQuiz/friends_heads/avatar/qq-b.png").isFile());

		// Adds a third user straight through the HTTP API, so the next refresh brings back two
		// friends.
		new XqmHttpClient().post("http://user.quizserver.example/user/tencent/import", Arrays.asList(new BasicNameValuePair("openId", "qq-c"),
				new BasicNameValuePair("name", "小丙"), new BasicNameValuePair("avatarUrl", "http://www.game-host.example/avatar/qq-c.png")));
		c.get().findViewById(R.id.friends_refresh).performClick();
		// the reply is read, not yet shown: the list view does not read a list that changed under it
		assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == list.getCount());
		idle();
		assertEquals(2, list.getAdapter().getCount());

		// With the servers down the refresh fails: a toast is shown and the previous two entries
		// stay.
		Servers.stop();
		c.get().findViewById(R.id.friends_refresh).performClick();
		idle();
		assertEquals("还没有好友加入游戏？请确认网络情况良好，或刷新重试", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
	}

	/** Once a question is answered, or the round is over, 免答 is locked; leaving in the pause after a wrong answer ends the round there. */
	@Test
	public void skipLockedAfterTheAnswerAndLeavingEndsTheRound() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PkFriendActivity.class).putExtra("type", "start").putExtra("targetId", "qq-b");
		// seven right, the last one runs out of time: the round is over
		PkFriendActivity pk = Robolectric.buildActivity(PkFriendActivity.class, start).setup().get();
		for (int i = 0; i < 7; i++) {
			pk.rightTextView.performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(pk.isFinishing());
		assertFalse(pk.findViewById(R.id.time_mian).isEnabled());

		// a wrong answer, then leave within the pause
		pk = Robolectric.buildActivity(PkFriendActivity.class, start).setup().get();
		// Picks the option after the right one, which is always wrong: right answer d is index 3,
		// and (3 + 1) % 4 = 0 clicks a.
		pk.findViewById(ANSWERS[(pk.mRightAnswer.charAt(0) - 'a' + 1) % 4]).performClick();
		assertFalse(pk.findViewById(R.id.time_mian).isEnabled());
		String question = text(pk.findViewById(R.id.time_question));
		pk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();	// 离开
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(question, text(pk.findViewById(R.id.time_question)));	// no next question, no new timer
	}

	@Test
	public void noFriendsShowsTheInvite() throws Exception {
		signIn("qq-a", "小甲");
		FriendsActivity friends = friends().get();
		View empty = friends.findViewById(R.id.friends_list_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.performClick();
		idle();
		// Inviting with no friends grants items: both counts, under the keys mian and qu, read 32
		// afterwards.
		assertEquals("邀请成功，送您2个免答和2个去错，赶快去挑战吧！", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(32, prefs.getInt("mian", 0));
		assertEquals(32, prefs.getInt("qu", 0));
	}

	@Test
	public void challengeAFriend() throws Exception {
		twoPlayers();
		ActivityController<FriendsActivity> c = friends();
		ListView list = c.get().findViewById(R.id.friends_list);
		// Clicking the only row starts PkFriendActivity for a result instead of opening it
		// directly.
		list.performItemClick(null, 0, 0);
		Intent start = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals("start", start.getStringExtra("type"));
		assertEquals("qq-b", start.getStringExtra("targetId"));
		// Paused while the round runs, as when the round's activity covers the list.
		c.pause();
		Intent result = play(start, 5);
		JSONObject match = lastMatch();
		assertEquals(1, match.getInt("status"));
		assertEquals("qq-b", match.getString("targetId"));
		// One character per question in order, with 1 for right: five right then three wrong gives
		// 11111000.
		assertEquals("11111000", match.getString("sourceResult"));
		assertEquals(8, match.getJSONArray("questions").length());

		// Delivering the round's result shows a dialog with this player's score.
		shadowOf(c.get()).receiveResult(start, Activity.RESULT_OK, result);
		assertEquals("答对5题，答错3题", text(ShadowDialog.getLatestDialog().findViewById(R.id.friend_start_result_myscore)));
		// Resuming reloads the list; the row now shows the sent challenge at level 1.
		c.resume();
		idle();
		assertEquals(1, level(list, 0));
	}

	@Test
	public void answerAChallenge() throws Exception {
		twoPlayers();
		// qq-a, signed in last by twoPlayers, challenges qq-b with the eight questions and a
		// 5-of-8 result, then the test switches to qq-b.
		qq.startGame("qq-b", QUESTIONS, "11111000");
		signIn("qq-b", "小乙");
		ActivityController<FriendsActivity> c = friends();
		ListView list = c.get().findViewById(R.id.friends_list);
		assertEquals("小甲", text(row(list, 0), R.id.friend_name));
		// Level 2 means a challenge waits for this player.
		assertEquals(2, level(list, 0));
		list.performItemClick(null, 0, 0);
		Intent accept = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals("accept", accept.getStringExtra("type"));
		// The comma list QUESTIONS arrives as an int array.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, accept.getIntArrayExtra("question"));
		c.pause();
		play(accept, 2);
		JSONObject match = lastMatch();
		assertEquals(2, match.getInt("status"));
		// Two right then six wrong gives 11000000; status 2 marks the match answered.
		assertEquals("11000000", match.getString("targetResult"));

		c.resume();
		idle();
		// finished: the result row; the record is kept from the host's (qq-a) side and swapped for me
		assertEquals("qq-a", match.getString("host"));
		// win 1 is kept from the host's side, where 5 beat 2; shown to qq-b, the record becomes no
		// wins and one loss.
		assertEquals(1, match.getInt("win"));
		assertEquals(3, level(list, 0));
		assertEquals("胜: 0", text(row(list, 0), R.id.friend_win));
		assertEquals("负: 1", text(row(list, 0), R.id.friend_lose));
	}

	@Test
	public void seeTheResultShareAndClose() throws Exception {
		twoPlayers();
		qq.startGame("qq-b", QUESTIONS, "11111000");
		signIn("qq-b", "小乙");
		// qq-b answers with two right, then the test returns to qq-a, who sees the result row at
		// level 3.
		qq.acceptGame(lastMatch().getString("id"), "11000000");
		signIn("qq-a", "小甲");
		ListView list = friends().get().findViewById(R.id.friends_list);
		assertEquals(3, level(list, 0));
		list.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("答对5题", text(dialog.findViewById(R.id.friend_result_myscore)));
		assertEquals("答对2题", text(dialog.findViewById(R.id.friend_result_hisscore)));
		// The opponent's avatar image is loaded into the dialog.
		assertNotNull(((ImageView) dialog.findViewById(R.id.friend_result_hishead)).getDrawable());

		dialog.findViewById(R.id.friend_result_share).performClick();
		idle();
		// The share is detected through a log entry whose message is story.
		assertTrue(ShadowLog.getLogsForTag("Tencent").stream().anyMatch(l -> "story".equals(l.msg)));
		assertFalse(dialog.isShowing());
		// closing it marked the match seen: the row is back to "challenge", with the record
		assertEquals(3, lastMatch().getInt("status"));
		assertEquals(0, level(list, 0));
		assertEquals("胜: 1", text(row(list, 0), R.id.friend_win));
	}

	@Test
	public void badgeWhenTheMatchListChanged() throws Exception {
		twoPlayers();
		qq.startGame("qq-b", QUESTIONS, "11111000");
		// After the friends list has been opened with the current matches, the mode screen shows
		// no badge.
		friends();
		assertEquals(View.INVISIBLE, chooseMode().findViewById(R.id.mode_friends_new).getVisibility());

		signIn("qq-b", "小乙");
		// The other side's answer changes the match list, so the badge appears; opening the
		// friends screen from the mode screen hides it again.
		qq.acceptGame(lastMatch().getString("id"), "11000000");
		signIn("qq-a", "小甲");
		ChooseModeActivity mode = chooseMode();
		View badge = mode.findViewById(R.id.mode_friends_new);
		assertEquals(View.VISIBLE, badge.getVisibility());
		mode.findViewById(R.id.mode_friends).performClick();
		assertEquals(FriendsActivity.class.getName(), shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void randomFriendIdsPutTheOpponentFirst() {
		// Starts from an empty id list, for which no ids are returned at all.
		qq.initFriendIds();
		assertNull(qq.getRandomFriendIds("b"));
		qq.addFriendIds("b");
		qq.addFriendIds("c");
		// With only two ids both come back, b before c, even though c was the opponent asked for.
		assertArrayEquals(new String[] { "b", "c" }, qq.getRandomFriendIds("c"));
		qq.addFriendIds("d");
		qq.addFriendIds("e");
		// Thirty draws alternate between asking for c and asking for none. Each draw gives three
		// distinct ids from the four, and c leads whenever it was asked for.
		for (int i = 0; i < 30; i++) {
			String[] ids = qq.getRandomFriendIds(i % 2 == 0 ? "c" : null);
			assertEquals(3, new HashSet<String>(Arrays.asList(ids)).size());
			assertTrue(Arrays.asList("b", "c", "d", "e").containsAll(Arrays.asList(ids)));
			assertTrue(i % 2 == 1 || "c".equals(ids[0]));
		}
	}

	@Test
	public void shopSharesAndInvitesForItems() throws Exception {
		signIn("qq-a", "小甲");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		shop.findViewById(R.id.shop_share).performClick();
		idle();
		assertEquals("分享成功，送您2个免答和2个去错，赶快去挑战吧！", ShadowToast.getTextOfLatestToast());
		// Sharing adds to both counts; inviting after it brings qu to 34.
		assertEquals(32, prefs.getInt("mian", 0));
		assertEquals(32, prefs.getInt("qu", 0));
		shop.findViewById(R.id.shop_invite).performClick();
		idle();
		assertEquals("邀请成功，送您2个免答和2个去错，赶快去挑战吧！", ShadowToast.getTextOfLatestToast());
		assertEquals(34, prefs.getInt("qu", 0));

		// signed out: nothing is sent, nothing given
		qq.getTencent().logout(shop);
		shop.findViewById(R.id.shop_share).performClick();
		shop.findViewById(R.id.shop_invite).performClick();
		idle();
		assertEquals(34, prefs.getInt("mian", 0));
	}

	/**
	 * Signs in qq-b, then qq-a, so both are registered and qq-a is the current player.
	 */
	private static void twoPlayers() throws InterruptedException {
		signIn("qq-b", "小乙");
		signIn("qq-a", "小甲");
	}

	/** Plays a friend round: the first `right` questions right, the others wrong; returns its result. */
	private static Intent play(Intent intent, int right) {
		PkFriendActivity pk = Robolectric.buildActivity(PkFriendActivity.class, intent).setup().get();
		for (int i = 0; i < 8; i++) {
			// Index of the right answer from its letter; a wrong answer is the next option round.
			int answer = pk.mRightAnswer.charAt(0) - 'a';
			pk.findViewById(ANSWERS[i < right ? answer : (answer + 1) % 4]).performClick();
			// 600 ms lets the round move to the next question before the next click.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		// Two more seconds let the round end and finish the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pk.isFinishing());
		return shadowOf(pk).getResultIntent();
	}

	private JSONObject lastMatch() throws Exception {
		// The newest match is the last element of matches.
		JSONArray matches = new JSONObject(qq.getGameList()).getJSONArray("matches");
		return matches.getJSONObject(matches.length() - 1);
	}

	private static ActivityController<FriendsActivity> friends() {
		ActivityController<FriendsActivity> c = Robolectric.buildActivity(FriendsActivity.class).setup();
		// Idling runs the list load's posted results before the test reads the list.
		idle();
		return c;
	}

	private static ChooseModeActivity chooseMode() {
		ChooseModeActivity mode = Robolectric.buildActivity(ChooseModeActivity.class).setup().get();
		idle();
		return mode;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int i) {
		// Builds a fresh row view from the adapter, so rows can be read without a layout pass.
		return list.getAdapter().getView(i, null, list);
	}

	private static int level(ListView list, int i) {
		return ((ImageView) row(list, i).findViewById(R.id.friend_btn)).getDrawable().getLevel();
	}

	private static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
