/*
 * Drives the PK screens (match, game, robot game and result) against the local game server that
 * Servers starts, with Peer as the second phone. setUp installs the question bank and stores uid
 * "me" with 30 "mian" and 30 "qu", so stake arithmetic starts from 30. Waiting comes in two kinds.
 * until() and Peer.expect run the main looper without moving its clock while socket replies arrive
 * on other threads. advanceUntil() moves the clock for timers and animations. The last two tests
 * feed Message objects straight into PkManager.handleRecieveMsg, with no peer.
 */
package com.syvitra.fkdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitra.fkdt.pk.Message;
import com.syvitra.fkdt.pk.PkActivity;
import com.syvitra.fkdt.pk.PkManager;
import com.syvitra.fkdt.pk.PkMatchActivity;
import com.syvitra.fkdt.pk.PkResultActivity;
import com.syvitra.fkdt.pk.PkRobotActivity;
import com.syvitra.fkdt.question.QuestionsDbManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

/**
 * PK quick match against the game server's stand-in. The app is player "me"; the other phone is
 * a raw-frame client on loopback (4-byte big-endian length, then UTF-8 JSON).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PkMatchTest {
	/**
	 * Also where started activities and popup windows are recorded, read through shadowOf(app).
	 */
	private Application app;
	/**
	 * Set only by match(); tearDown closes its socket.
	 */
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Servers.start();
		app = RuntimeEnvironment.getApplication();
		// Writes the question database and clears the first-run flag, so no screen runs its
		// first-run work.
		Host.installBank();
		// as sign-in and Splash's first run leave it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id", "me").putInt("mian", 30).putInt("qu", 30).commit();
		PkManager.getInstance().setDefaultUid(app);
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			// Closing the socket makes the reader thread's readInt throw, which ends that thread.
			peer.socket.close();
		}
		// Stopped after each test so that the next setUp can start the servers again.
		Servers.stop();
	}

	@Test
	public void twoPlayersMatchPlayStakeAgainAndRunAway() throws Exception {
		PkActivity pk = match("pk_match");
		assertEquals("u2", text(pk, R.id.pk_computer_name));
		Host.screenshot(pk, "pk_play");
		// turns alternate; my answers reach the other phone, its wrong answers cost it blood
		int myRight = 0;
		// The answer views are clickable only on my turn.
		boolean myTurn = pk.aTextView.isClickable();
		// Each pass is one question; the loop ends when the other side has answered wrong three
		// times and lost all its blood.
		for (int wrong = 0; wrong < 3; ) {
			// mQuestionPosition counts from 1, so the first question has order 0, and the next
			// question is reached when the position equals order + 2.
			int order = pk.mQuestionPosition - 1;
			if (myTurn && myRight == 0) {	// 免答 answers for me, the other side hears of it
				pk.findViewById(R.id.pk_mian).performClick();
				assertFalse(pk.rightTextView.isClickable());	// it answered: the answers are locked
				// expect() drops other frames until a UseItem arrives.
				assertEquals("Mian", peer.expect("UseItem").getString("itemId"));
			} else if (myTurn) {
				if (myRight == 1) {	// 去错 leaves the right answer and one wrong one
					pk.findViewById(R.id.pk_qu).performClick();
					assertEquals("Qu", peer.expect("UseItem").getString("itemId"));
					int open = 0;
					for (View v : new View[] { pk.aTextView, pk.bTextView, pk.cTextView, pk.dTextView }) {
						open += v.isClickable() ? 1 : 0;
					}
					// Of the four answers, exactly two stay clickable.
					assertEquals(2, open);
				}
				pk.rightTextView.performClick();
				assertFalse(pk.findViewById(R.id.pk_mian).isEnabled());	// answered: no 免答 on top
			}
			if (myTurn) {
				// Every turn of mine, 免答 included, sends an Answer whose order is the question's
				// index from 0 and whose "current" names u2, the player to answer next.
				JSONObject answer = peer.expect("Answer");
				assertEquals(order, answer.getInt("order"));
				assertEquals("u2", answer.getString("current"));
				// Counts all my turns as right, including the 免答 one, to compare with GameOver's
				// rightCount.
				myRight++;
			} else {
				// Picks a wrong letter: "b" when the right answer is "a", otherwise "a".
				String bad = "a".equals(pk.mRightAnswer) ? "b" : "a";
				peer.send("Answer", "answer", bad, "right", "false", "order", order, "current", "u2");
				// wrong selects blood view 1, 2 or 3 in turn and is then incremented.
				View blood = pk.findViewById(new int[] { R.id.pk_opponent_blood_1, R.id.pk_opponent_blood_2, R.id.pk_opponent_blood_3 }[wrong++]);
				// The animation starts once the Answer frame is handled, which needs only the
				// looper and no clock.
				until(() -> blood.getBackground() instanceof AnimationDrawable);
			}
			// After the third wrong answer no next question comes and the game ends.
			if (wrong < 3) {
				advanceUntil(() -> pk.mQuestionPosition == order + 2);
				// The first argument is read before the assignment, so this checks that the turn
				// flipped and stores the new turn in one step.
				assertNotEquals(myTurn, myTurn = pk.aTextView.isClickable());
			}
		}
		JSONObject over = peer.expect("GameOver");
		assertEquals(myRight, over.getInt("rightCount"));
		// Worked: 30 at the start, minus the one 免答 used, gives 29; adding the stake of 2 that was
		// won gives 31.
		assertEquals(29 + 2, over.getInt("passCount"));	// one 免答 used, the stake won
		// The peer's own result, shown on my result screen as its right count, total and speed.
		peer.send("GameOver", "passCount", 28, "score", 0, "rightCount", 0, "totalScore", 7, "maxBatter", 0, "speed", 3.5);
		PkResultActivity result = Robolectric.buildActivity(PkResultActivity.class, next(PkResultActivity.class)).setup().get();
		assertEquals(myRight + "", text(result, R.id.pk_result_myright));
		assertEquals("0", text(result, R.id.pk_result_hisright));
		assertEquals("7", text(result, R.id.pk_result_histotal));
		assertEquals("3.5秒/题", text(result, R.id.pk_result_hisspeed));
		// The stake of 2 that was won.
		assertEquals("+2", text(result, R.id.pk_result_text));
		Host.screenshot(result, "pk_result");

		// the other side's stake of 10 is refused, mine of 5 is accepted: a rematch at x5
		peer.send("Again", "multiple", 10);
		// The other side asks for a rematch at a stake of 10.
		until(() -> message().contains("押注10个"));
		tap(R.id.negativeButton);
		// Refusing sends End with reason AgainRefuse.
		assertEquals("AgainRefuse", peer.expect("End").getString("reason"));
		result.findViewById(R.id.pk_result_again).performClick();
		// My own rematch dialog offers stakes; the neutral button reads 五个.
		assertEquals("五个", ((TextView) latest().findViewById(R.id.neutralButton)).getText());
		tap(R.id.neutralButton);
		assertEquals(5, peer.expect("Again").getInt("multiple"));
		// The peer's Ready with state Again accepts; the app then sends MoreQuestion and AllReady.
		peer.send("Ready", "state", "Again");
		JSONArray more = peer.expect("MoreQuestion").getJSONArray("questions");
		peer.expect("AllReady");
		Intent again = next(PkActivity.class);
		assertTrue(result.isFinishing());
		int[] ids = new int[more.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = more.getInt(i);
		}
		// The new game screen gets the questions in the order MoreQuestion listed them.
		assertArrayEquals(ids, again.getIntArrayExtra("questionList"));
		PkActivity pk2 = Robolectric.buildActivity(PkActivity.class, again).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The stake of 5 is shown as the multiple.
		assertEquals("x 5", text(pk2, R.id.pk_multiple_text));

		// the other side runs away mid-match
		peer.send("End", "reason", "RunAway");
		// A RunAway End shows a dialog, and confirming it closes the game screen.
		until(() -> message().contains("对手已经逃跑了"));
		tap(R.id.positiveButton);
		assertTrue(pk2.isFinishing());
	}

	@Test
	public void chatInMatchThenLeave() throws Exception {
		PkActivity pk = match(null);
		// The popup's content is the ListView of messages.
		pk.findViewById(R.id.pk_chanllenger).performClick();	// the head opens the message list
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		// The list fills only as the clock moves; of its 5 rows, index 4 is the manual-entry row.
		advanceUntil(() -> list.getChildCount() == 5);
		String preset = ((TextView) list.getChildAt(0).findViewById(R.id.pk_msg_text)).getText().toString();
		list.getChildAt(0).performClick();
		JSONObject sent = peer.expect("UseItem");
		assertEquals("Msg", sent.getString("itemId"));
		// A preset is sent as the target of a UseItem of type Msg.
		assertEquals(preset, sent.getString("target"));

		list.getChildAt(4).performClick();	// "点此手动输入"
		Dialog input = latest();
		((EditText) input.findViewById(R.id.pk_msg_input)).setText("加油");
		input.findViewById(R.id.pk_msg_submit).performClick();
		assertEquals("加油", peer.expect("UseItem").getString("target"));

		peer.send("UseItem", "itemId", "Msg", "target", "你好");
		// An incoming Msg appears as a custom toast whose view holds the text in pk_msg_text.
		until(() -> ShadowToast.getLatestToast() != null && "你好".equals(
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.pk_msg_text)).getText().toString()));

		// leaving mid-match costs the stake and tells the other side
		pk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(message().contains("逃跑会扣除2个免答权"));
		tap(R.id.positiveButton);
		assertEquals("RunAway", peer.expect("End").getString("reason"));
		assertTrue(pk.isFinishing());
		// Worked: 30 minus the stake of 2 gives 28; no 免答 was used in this test.
		assertEquals(28, PreferenceManager.getDefaultSharedPreferences(app).getInt("mian", 0));
	}

	@Test
	public void robotAfter15Seconds() throws Exception {
		PkMatchActivity match = Robolectric.buildActivity(PkMatchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Thirty real 10 ms sleeps give the socket time to connect and queue; each idle handles
		// the replies.
		for (int i = 0; i < 30; i++) {	// connected and queued
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fifteen seconds of looper clock set off the robot countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		PkRobotActivity robot = Robolectric.buildActivity(PkRobotActivity.class, next(PkRobotActivity.class)).setup().get();
		// The match screen closes once the robot game starts.
		assertTrue(match.isFinishing());
		// 免答 takes my first turn, I answer wrong on the next two and let the third run out; the robot plays its own
		View mian = robot.findViewById(R.id.pk_mian);
		Intent end = null;
		// At most 600 steps of 200 ms, that is 120 s of clock; the loop stops when any activity is
		// started, which is the result screen.
		for (int i = 0, wrong = 0; i < 600 && end == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			end = shadowOf(app).getNextStartedActivity();
			// Turns alternate, so exactly one of positions 1 and 2 is mine, and that one turn is
			// given to 免答.
			if (robot.aTextView.isClickable() && robot.mQuestionPosition <= 2) {
				mian.performClick();
				assertFalse(robot.rightTextView.isClickable());
			} else if (robot.aTextView.isClickable() && wrong < 2) {
				wrong++;
				("a".equals(robot.mRightAnswer) ? robot.bTextView : robot.aTextView).performClick();
				assertFalse(mian.isEnabled());
			}
		}
		assertFalse(mian.isEnabled());	// the round is over
		assertEquals(PkResultActivity.class.getName(), end.getComponent().getClassName());
		ActivityController<PkResultActivity> c = Robolectric.buildActivity(PkResultActivity.class, end).setup();
		PkResultActivity result = c.get();
		assertTrue(text(result, R.id.pk_result_hisname).startsWith("Q友"));
		// The 免答 turn is my only right answer.
		assertEquals("1", text(result, R.id.pk_result_myright));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Worked: 30 - 1 = 29, then plus 2 if the result intent's "success" extra is true (31),
		// otherwise minus 2 (27).
		int mianLeft = 30 - 1 + (end.getBooleanExtra("success", false) ? 2 : -2);	// the robot's answers are random
		assertEquals(mianLeft, prefs.getInt("mian", 0));	// one 免答 used, the stake won or lost
		// One round played gives a pk_score of 1.
		assertEquals(1, prefs.getInt("pk_score", 0));

		// recreated (a configuration change): the round is not counted again
		result = c.recreate().get();
		assertEquals("1", text(result, R.id.pk_result_mytotal));
		assertEquals(mianLeft, prefs.getInt("mian", 0));
		// again against the robot, then leave before it "runs away": no dialog on the closed screen
		result.findViewById(R.id.pk_result_again).performClick();
		// The screen is destroyed while the robot rematch is pending; a second of clock later,
		// message() returns "" because no dialog is showing.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", message());
	}

	@Test
	public void noMatchBackAndNetworkLoss() throws Exception {
		// With the servers down, the match screen cannot connect.
		Servers.stop();	// the game server refuses the connection: no robot either
		PkMatchActivity match = Robolectric.buildActivity(PkMatchActivity.class).setup().get();
		// 21 s of clock, past the 15 s at which robotAfter15Seconds gets its robot; the no-match
		// dialog is up by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(message().contains("没有匹配成功"));
		tap(R.id.positiveButton);
		assertTrue(match.isFinishing());

		PkMatchActivity match2 = Robolectric.buildActivity(PkMatchActivity.class).setup().get();
		match2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(message().contains("真的要离开吗"));
		tap(R.id.negativeButton);	// 留下来
		// The negative button keeps the match screen open.
		assertFalse(match2.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network type is cleared and CONNECTIVITY_ACTION is broadcast, so the match
		// screen's receiver finds no network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(message().contains("断网了"));
		tap(R.id.positiveButton);
		assertTrue(match2.isFinishing());
	}

	/** AllReady stays at the head of PkManager's queue until PkActivity shows its first question; the answer behind it then counts, a stale one does not. */
	@Test
	public void allReadyHoldsTheQueueAndAnswersGoByOrder() throws Exception {
		((XqmApplication) app).init();
		PkManager pm = PkManager.getInstance();
		pm.init(Robolectric.buildActivity(Activity.class).setup().get());	// PkMatchActivity's part
		// Reads question 1's right answer from the installed bank, so that a wrong letter can be
		// chosen.
		String right = QuestionsDbManager.getInstance().getQuestionList(new int[] { 1 }).get(0).right;
		String bad = "a".equals(right) ? "b" : "a";
		// Fed in the order the server sends them: the questions, AllReady, then the opponent's
		// wrong Answer for order 0.
		pm.handleRecieveMsg(msg("Question", "{questions:[1,2,3,4,5,6,7,8,9,10],token:t,users:[{uid:me,nickName:我,avatarUrl:null},{uid:u2,nickName:对手,avatarUrl:null}]}"));
		pm.handleRecieveMsg(msg("AllReady", "{current:u2}"));
		pm.handleRecieveMsg(msg("Answer", "{answer:" + bad + ",order:0,current:me}"));
		// Handling AllReady started the game screen.
		PkActivity pk = Robolectric.buildActivity(PkActivity.class, next(PkActivity.class)).setup().get();
		View blood1 = pk.findViewById(R.id.pk_opponent_blood_1);
		// The Answer is still held behind AllReady, so no blood is lost yet.
		assertFalse(blood1.getBackground() instanceof AnimationDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));	// first question shown, queue moves on
		// 150 ms of clock shows the first question; the queue moves on and the wrong answer costs
		// blood 1.
		assertTrue(blood1.getBackground() instanceof AnimationDrawable);
		advanceUntil(() -> pk.mQuestionPosition == 2);
		assertTrue(pk.aTextView.isClickable());

		// Order 0 again, after that question has passed: it is ignored, blood 2 stays and the turn
		// stays mine.
		pm.handleRecieveMsg(msg("Answer", "{answer:" + bad + ",order:0,current:me}"));	// for a passed question
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pk.findViewById(R.id.pk_opponent_blood_2).getBackground() instanceof AnimationDrawable);
		assertTrue(pk.aTextView.isClickable());
	}

	/** The robot countdown started again (the match screen entered twice) is one countdown: a match found stops it. */
	@Test
	public void robotCountdownStartedTwiceStopsOnAMatch() throws Exception {
		PkManager pm = PkManager.getInstance();
		pm.init(Robolectric.buildActivity(Activity.class).setup().get());
		pm.connect();
		pm.countTime();
		pm.countTime();
		pm.handleRecieveMsg(msg("Question", "{questions:[1],token:t,users:[{uid:me,nickName:我,avatarUrl:null},{uid:u2,nickName:对手,avatarUrl:null}]}"));
		// 16 s of clock, past the 15 s countdown that was started twice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		for (int i = 0; i < 50; i++) {	// a robot's RobotOk would be back by now
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No screen was started, so the match stopped both countdowns.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Connects the other phone and opens the match screen; returns the game screen both reach. */
	private PkActivity match(String screen) throws Exception {
		// The peer connects as u2 and queues before the match screen opens, so the server pairs it
		// with the app.
		peer = new Peer("u2");
		peer.send("Connect");
		peer.expect("ConnectOk");
		peer.send("Queue");
		PkMatchActivity match = Robolectric.buildActivity(PkMatchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (screen != null) {
			Host.screenshot(match, screen);
		}
		JSONObject question = peer.expect("Question");
		assertEquals(10, question.getJSONArray("questions").length());
		// Kept so that every later send() carries it in its data.
		peer.token = question.getString("token");
		peer.send("Ready", "state", "Normal");
		peer.expect("AllReady");
		Intent intent = next(PkActivity.class);
		// The match screen closes as the game screen starts.
		assertTrue(match.isFinishing());
		PkActivity pk = Robolectric.buildActivity(PkActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return pk;
	}

	private Intent next(Class<? extends Activity> type) throws Exception {
		// A one-element array, because a lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Fails if a different screen was started.
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static Message msg(String action, String data) throws Exception {
		Message m = new Message();
		m.setAction(action);
		m.setData(new JSONObject(data));
		return m;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Dialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String message() {
		Dialog d = latest();
		// Returns "" when there is no dialog, when it is dismissed, or when it has no message
		// view.
		return d == null || !d.isShowing() ? "" : textOrEmpty(d.findViewById(R.id.message));
	}

	private static String textOrEmpty(View v) {
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	private static void tap(int button) {
		latest().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (no clock) until the condition holds; network replies come in meanwhile. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 5 s of real time, checking every 5 ms; the clock is never advanced.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	/** Advances the main looper's clock (animations, timers) until the condition holds. */
	private static void advanceUntil(BooleanSupplier done) {
		// At most 50 steps of 100 ms, that is 5 s of clock; the final assert reports a timeout.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The other phone: frames out and in over a plain socket. */
	private static class Peer {
		final Socket socket;
		final String uid;
		final DataOutputStream out;
		/**
		 * Filled by the reader thread and consumed by expect().
		 */
		final LinkedBlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();
		/**
		 * Empty until match() copies it from the Question frame.
		 */
		String token = "";
		/**
		 * Frame ids count up from 0, one per send().
		 */
		long id;

		Peer(String uid) throws Exception {
			this.uid = uid;
			// Connects to port 8008 on loopback.
			socket = new Socket(InetAddress.getLoopbackAddress(), 8008);
			out = new DataOutputStream(socket.getOutputStream());
			DataInputStream din = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread(() -> {
				try {
					while (true) {
						// readInt reads the 4-byte big-endian length.
						byte[] frame = new byte[din.readInt()];
						din.readFully(frame);
						// The whole envelope is queued: id, action and data.
						in.add(new JSONObject(new String(frame, StandardCharsets.UTF_8)));
					}
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread, so it cannot keep the JVM running.
			reader.setDaemon(true);
			reader.start();
		}

		void send(String action, Object... kv) throws Exception {
			// The data always carries uid and token. The kv arguments alternate string keys and
			// values, and an odd count throws ArrayIndexOutOfBoundsException.
			JSONObject data = new JSONObject().put("uid", uid).put("token", token);
			for (int i = 0; i < kv.length; i += 2) {
				data.put((String) kv[i], kv[i + 1]);
			}
			byte[] frame = new JSONObject().put("id", id++).put("action", action).put("data", data).toString()
					.getBytes(StandardCharsets.UTF_8);
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
		}

		/** The data of the next frame with this action (others are passed over), running the app meanwhile. */
		JSONObject expect(String action) throws Exception {
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idle();
				// A 5 ms poll keeps the app's looper running between frames.
				JSONObject m = in.poll(5, TimeUnit.MILLISECONDS);
				// Frames with another action are dropped for good, not kept for a later expect().
				if (m != null && action.equals(m.getString("action"))) {
					return m.getJSONObject("data");
				}
			}
			throw new AssertionError("no " + action);
		}
	}
}
