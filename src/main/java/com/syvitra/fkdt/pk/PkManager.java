/*
 * Keeps one shared link to the PK server and turns each user action into an outgoing Message that
 * carries an action name, the uid and, once a match exists, the token. Server replies enter
 * through handleRecieveMsg, wait in a FIFO queue and are dispatched one at a time by
 * handleQueueMsg. That dispatch updates shared state (question list, token, opponent, whose turn
 * it is) and forwards events to whichever of the three listeners is registered. init must run
 * before any send or receive, and setUid or setDefaultUid must run before messages that carry uid.
 * A 15-second timer started by countTime asks for a robot opponent unless a Question message
 * cancels it first.
 */
package com.syvitra.fkdt.pk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvitra.fkdt.tools.AdvancedCountdownTimer;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PkManager {
	private Context mContext;
	/**
	 * Single shared instance, created lazily by getInstance and never reassigned, so fields such
	 * as token and the opponent data carry over from one match to the next.
	 */
	private static PkManager mPkManager = null;
	private MessageClient mClient;
	private LinkedBlockingQueue<Message> myQueue;
	/**
	 * Counter for outgoing message ids: each send takes the current value and then increments it,
	 * so the first message gets 0 and the next gets 1.
	 */
	private Long messageId;
	private String uid = null;
	/**
	 * Match token taken from Question or RobotOk and sent with every in-match action; it stays
	 * null until one of those arrives.
	 */
	private String token;
	private MessagePkListener mMessagePkListener;
	private MessageResultListenr mMessageResultListener;
	private MessageMatchListener mMessageMatchListener;
	/**
	 * Question ids from Question, or from MoreQuestion when no pk listener is set; AllReady copies
	 * them into the int array passed to PkActivity.
	 */
	private JSONArray mJsonArray;
	private int mMultiple;
	private String opponentName;
	private String opponentAvatarUrl;
	/**
	 * Set by AllReady and Answer when the server's current uid equals ours.
	 */
	private boolean mIsYourTurn;
	private AdvancedCountdownTimer mCountdownTimer;
	private Bitmap bitmap;

	
	private PkManager(){
		uid = null;
		opponentName = "";
		opponentAvatarUrl = "";
		messageId = 0L;
		mMessagePkListener = null;
		mMessageResultListener = null;
		mMessageMatchListener = null;
		mCountdownTimer = null;
		bitmap = null;
	}
	
	public static PkManager getInstance(){
		if(mPkManager==null){
			mPkManager = new PkManager();
		}
		return mPkManager;
	}
	
	/**
	 * Each call creates a new client and a new queue, so any messages still queued are dropped;
	 * mClient and myQueue are null until the first call.
	 */
	public void init(Context context){
		mClient = new MessageClient("gs.pk-server.example",8008);
		mContext = context;
	    myQueue=new LinkedBlockingQueue<Message>();
	}
	
	public void setMessagePkListener(MessagePkListener listener){
		mMessagePkListener = listener;
	}
	
	public void setMessageResultListener(MessageResultListenr listener){
		mMessageResultListener = listener;
	}
	
	public void setMessageMatchListener(MessageMatchListener listener){
		mMessageMatchListener = listener;
	}
	
	public int getMultiple(){
		return mMultiple;
	}
	
	public void setMultiple(int multiple){
	    Log.v("jinwei", "multiple:"+multiple);
		mMultiple = multiple;
	}
	
	public void setUid(String id){
		uid = id;
	}
	
	/**
	 * Reads the "id" string from the default shared preferences and leaves uid null when none is
	 * stored.
	 */
	public void setDefaultUid(Context context){
		uid = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("id", null);
	}
	
	public void connect(){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Connect");
	    message.updateAttribute("uid", uid);
	    mClient.sendMessage(message);
	}
	
	public void queue(){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Queue");
	    message.updateAttribute("uid", uid);
	    mClient.sendMessage(message);
	}
	
	public void cancelQueue(){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("CancelQueue");
	    message.updateAttribute("uid", uid);
	    mClient.sendMessage(message);
	}

	public void ready(String state){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Ready");
	    message.updateAttribute("uid", uid);
	    message.updateAttribute("token", token);
	    message.updateAttribute("state", state);
	    mClient.sendMessage(message);
	}
	
	/**
	 * order arrives one-based and is sent zero-based, so order 3 goes out as 2; current is always
	 * our own uid.
	 */
	public void answer(String choose, String right, int order){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Answer");
	    message.updateAttribute("uid", uid);
		message.updateAttribute("answer", choose);
		message.updateAttribute("right", right);
	    message.updateAttribute("order", order-1);
	    message.updateAttribute("current", uid);
	    message.updateAttribute("token", token);
	    mClient.sendMessage(message);
	}
	
	public void useItem(String itemId){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("UseItem");
	    message.updateAttribute("uid", uid);
	    message.updateAttribute("token", token);
	    message.updateAttribute("itemId", itemId);
	    message.updateAttribute("target", uid);
	    mClient.sendMessage(message);
	}
	
	/**
	 * Reuses the UseItem action with itemId "Msg" and puts the chat text in target instead of a
	 * player uid.
	 */
	public void useItemMsg(String msg){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("UseItem");
	    message.updateAttribute("uid", uid);
	    message.updateAttribute("token", token);
	    message.updateAttribute("itemId", "Msg");
	    message.updateAttribute("target", msg);
	    mClient.sendMessage(message);
	}
	
	public void again(int multiple){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Again");
	    message.updateAttribute("uid", uid);
	    message.updateAttribute("token", token);
	    message.updateAttribute("multiple", multiple);
	    mClient.sendMessage(message);
	}
	
	public void gameOver(int passCount, int score, int rightCount, int total, int maxBatter, double speed){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("GameOver");
	    message.updateAttribute("uid", uid);
	    message.updateAttribute("token", token);
		message.updateAttribute("score", score);
		message.updateAttribute("rightCount", rightCount);
		message.updateAttribute("totalScore", total);
		message.updateAttribute("maxBatter", maxBatter);
		message.updateAttribute("speed", speed);
		message.updateAttribute("passCount", passCount);
	    mClient.sendMessage(message);
	}
	
	public void end(String reason){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("End");
	    message.updateAttribute("uid", uid);
	    message.updateAttribute("token", token);
	    message.updateAttribute("reason", reason);
	    mClient.sendMessage(message);
	}
	
	public void disconnect(){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Disconnect");
	    message.updateAttribute("uid", uid);
	    mClient.sendMessage(message);
	}
	
	private void robot(){
		Message message = new Message();
	    message.setId(messageId++);
	    message.setAction("Robot");
	    message.updateAttribute("uid", uid);
	    mClient.sendMessage(message);
	}
	
	// Messages are handled one at a time; later ones wait in the queue
	public void handleRecieveMsg(Message msg){
		Log.v("jinwei", "message in:"+myQueue.isEmpty());
	    // An empty queue means no message is being handled, so this one is queued and handled at
	    // once. It stays at the head until finishThisMsg removes it, which is what makes later
	    // arrivals wait.
	    if(myQueue.isEmpty()){
		    myQueue.offer(msg);
	    	handleQueueMsg(myQueue.peek());
	    }
	    else
		    myQueue.offer(msg);
	}
	
	public void handleQueueMsg(Message msg){
		String action = msg.getAction();
		// ConnectOk leads straight to joining the match queue.
		if("ConnectOk".equals(action)){
			queue();
		}
		else if("Question".equals(action)){
			JSONObject json = msg.getData();
			try {
				mJsonArray = json.getJSONArray("questions");
				token = json.getString("token"); 
				JSONArray users = json.getJSONArray("users");			
				// users holds the two players, and the opponent is the entry whose uid differs
				// from ours: if index 0 is us, index 1 is read, otherwise index 0.
				if(uid.equals(users.getJSONObject(0).getString("uid"))){
					JSONObject object = users.getJSONObject(1);
					// Cleared so the previous opponent's avatar is not shown; setOpponentAvatar
					// fills it again.
					bitmap = null;
					opponentName = object.getString("nickName");
					opponentAvatarUrl = object.getString("avatarUrl");
				}
				else{
					JSONObject object = users.getJSONObject(0);
					bitmap = null;
					opponentName = object.getString("nickName");
					opponentAvatarUrl = object.getString("avatarUrl");
				}
				Log.v("jinwei", "oppo:"+ opponentName+ " "+ opponentAvatarUrl);
				// Every new match starts at multiple 2 and answers Ready with state Normal.
				setMultiple(2);
				ready("Normal");
				// A match was found, so the robot countdown from countTime must not fire.
				if(mCountdownTimer != null){
					mCountdownTimer.cancel();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("AllReady".equals(action)){
			JSONObject json = msg.getData();
			Intent intent = new Intent(mContext, PkActivity.class);
			try {
				intent.putExtra("current", json.getString("current"));
				mIsYourTurn = uid.equals(json.getString("current"));
				// Copies the stored question ids into an int array for the intent. If a JSON read
				// fails, the activity still starts with whatever extras were already set.
				int[] array = new int[mJsonArray.length()];
				for(int i=0; i<mJsonArray.length(); i++)
					array[i] = mJsonArray.getInt(i);
				intent.putExtra("questionList", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mContext.startActivity(intent);
			if(mMessageMatchListener != null){
				mMessageMatchListener.onHandleStart();
			}
			// Returns without calling finishThisMsg, so AllReady stays at the head of the queue
			// and every later message waits until finishThisMsg is called elsewhere.
			return;
		}
		else if("Answer".equals(action)){
			JSONObject json = msg.getData();
			try {
				mIsYourTurn = uid.equals(json.getString("current"));
				Log.v("jinwei", "answerrrrrrrr:"+mIsYourTurn+" "+mMessagePkListener);
				// The opponent's answer is forwarded only to the player whose turn it now is.
				if(mIsYourTurn && mMessagePkListener != null){
					Log.v("jinwei", "ininini");
					mMessagePkListener.onHandleAnswer(json.getString("answer"), json.getInt("order"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("Again".equals(action)){
			JSONObject json = msg.getData();
			try {
				if(mMessageResultListener != null){
					mMessageResultListener.onHandleAgain(json.getInt("multiple"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("End".equals(action)){
			JSONObject json = msg.getData();
			try {
				// The value is not used, but a missing reason throws and skips both callbacks.
				// When both listeners are set, the pk listener takes precedence and hears a
				// runaway; otherwise the result listener hears a dismiss.
				json.getString("reason");
				if(mMessagePkListener != null){
					mMessagePkListener.onHandleRunAway();
				}
				else if(mMessageResultListener != null){
					mMessageResultListener.onHandleDismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("UseItem".equals(action)){
			JSONObject json = msg.getData();
			try {
				String itemId = json.getString("itemId");
				if(mMessagePkListener != null){
					mMessagePkListener.onHandleItem(itemId, json.getString("target"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("DisconnectOk".equals(action)){
			// The server confirmed the disconnect, so the client is closed.
			mClient.close();
		}
		else if("MoreQuestion".equals(action)){
			JSONObject json = msg.getData();
			try {
				JSONArray array = json.getJSONArray("questions");
				Log.v("jinwei", "array:"+array.toString());
				// With a pk listener present, the extra questions go straight to it; otherwise
				// they replace mJsonArray for later reading.
				if(mMessagePkListener != null){
				    Log.v("jinwei", "not null");
					int[] questions = new int[array.length()];
					for(int i=0; i<array.length(); i++){
						questions[i] = array.getInt(i);
					}
					mMessagePkListener.onHandleMoreQuestion(questions);
				}
				else{
				    Log.v("jinwei", "null");
					mJsonArray = array;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("RobotOk".equals(action)){
			JSONObject json = msg.getData();
			try {
				// A robot match gets its token here instead of from Question, and then the robot
				// screen is opened.
				token = json.getString("token");
				Intent intent = new Intent(mContext, PkRobotActivity.class);
				mContext.startActivity(intent);
				if(mMessageMatchListener != null){
					mMessageMatchListener.onHandleStart();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if("GameOver".equals(action)){
			JSONObject json = msg.getData();
			try {
				if(mMessagePkListener != null){
					int passCount = json.getInt("passCount");
					int rightCount = json.getInt("rightCount");
					int totalScore = json.getInt("totalScore");
					double speed = json.getDouble("speed");
					int score = json.getInt("score");
					mMessagePkListener.onHandleGameOver(passCount, rightCount, totalScore, speed, score);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Every branch except AllReady ends here, which removes the handled message and moves on
		// to the next.
		finishThisMsg();
	}
	
	/**
	 * Removes the head and handles the next message if there is one. Because handleQueueMsg calls
	 * back into this method, a backlog is drained by recursion on the same thread.
	 */
	public void finishThisMsg() {
		myQueue.poll();
		Log.v("jinwei", "message out:"+myQueue.isEmpty());
		if (!myQueue.isEmpty()) {
		    handleQueueMsg(myQueue.peek());
		}
	}
	
	/**
	 * Also drops the message at the head, so the next received message is handled at once.
	 */
	public void cleanQueue(){
		myQueue.clear();
	}
	
	public JSONArray getJsonArray(){
		return mJsonArray;
	}
	
	public String getUid(){
		return uid;
	}
	
	public String getOpponentName(){
		return opponentName;
	}
	
	public String getOpponentAvatarUrl(){
		return opponentAvatarUrl;
	}
	
	public Bitmap getOpponentAvatar(){
		return bitmap;
	}
	
	public void setOpponentAvatar(Bitmap avatar){
		bitmap = avatar;
	}
	
	public boolean isYourTurn(){
		return mIsYourTurn;
	}
	
	/**
	 * If no match is confirmed within 15 s, a Robot request is sent. Each call cancels the timer of
	 * an earlier call before it creates a new one.
	 */
	public void countTime(){
		cancelTime();
		mCountdownTimer = new AdvancedCountdownTimer(15000, 1000) {
			@Override
			public void onFinish() {
				robot();
			}

			@Override
			public void onTick(long millisUntilFinished, int percent) {
			}
		};
		mCountdownTimer.start();
	}
	
	public void cancelTime(){
		if(mCountdownTimer != null){
			mCountdownTimer.cancel();
		}
	}
	
	/**
	 * Only the first listener found is told, checked in the order pk, result, match.
	 */
	public void networkError(){
		if(mMessagePkListener != null){
			mMessagePkListener.onHandleNetError();
		}else if(mMessageResultListener != null){
			mMessageResultListener.onHandleNetError();
		}else if(mMessageMatchListener != null){
			mMessageMatchListener.onHandleNetError();
		}
	}
	
	public interface MessagePkListener{
		void onHandleAnswer(String answer, int order);
		void onHandleItem(String itemId, String target);
		void onHandleRunAway();
		void onHandleTimeout();
		void onHandleMoreQuestion(int[] questions);
		void onHandleGameOver(int passCount, int rightCount, int totalScore, double speed, int score);
		void onHandleNetError();
	}
	
	public interface MessageResultListenr{
		void onHandleAgain(int multiple);
		void onHandleDismiss();
		void onHandleNetError();
	}
	
	public interface MessageMatchListener{
		void onHandleStart();
		void onHandleNetError();
	}
    
}
