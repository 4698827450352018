/*
 * Shows the signed-in user's friends who also play, each with a head-to-head record and a button
 * whose state follows their latest match, and routes taps to starting, accepting or viewing a
 * match. The friend JSON is cached in SharedPreferences under "friends" plus the user's openId.
 * startUpdate builds friendsList from that cache, or updateAll fetches it over the network when
 * there is none. Either way, getOurList then fetches the match list and fills in each FriendInfo,
 * and GetHeadsTask loads avatars. friendsList is written on background threads and read by the
 * adapter on the UI thread.
 */
package com.syvitra.fkdt.pk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitra.fkdt.MyActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.XqmUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends MyActivity {
	
	/**
	 * The list's empty view (the invite panel) shows whenever its adapter is null or empty, which
	 * several tasks rely on.
	 */
	private ListView mList ;
	private FriendsAdapter mAdapter ;
	/**
	 * Replaced by startUpdate or GetFriendsTask, annotated by getOurList, and read through index
	 * lookups by the adapter, getPos and the click handler.
	 */
	private ArrayList<FriendInfo> friendsList ;
	/**
	 * Shown by startUpdate or updateAll and dismissed in the onPostExecute of GetFriendsTask or
	 * GetListTask.
	 */
	private Dialog mProgressDialog = null ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		
		setContentView(R.layout.friends) ;
		// Music and click sound are set up only when enabled, so mSoundPool stays null otherwise;
		// that is why every play call below checks it first.
		if(MusicManager.getInstance().isMusicOn()){
			mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.tiaozhan) ;
		}
		
		if(MusicManager.getInstance().isSoundOn()){
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
			mSoundClick = mSoundPool.load(this, R.raw.click , 0);
		}
		
		mProgressDialog = new ProgressDialog(this) ;
		
		initUI() ;
	}
	
	private void initUI(){
		mList = (ListView) findViewById(R.id.friends_list) ;
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {
				// imgLevel comes from getOurList: 0 no match, 1 a match this user created that
				// waits on the friend, 2 a challenge from the friend that awaits answers, 3 a
				// finished match. Levels 1 and in-progress rows fall to default and do nothing.
				switch (friendsList.get(position).imgLevel) {
				case 0:
					if(mSoundPool!=null){
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					// Request code 1; on RESULT_OK with type "start", onActivityResult shows the
					// StartDialog with the returned score.
					Intent intent = new Intent(FriendsActivity.this , PkFriendActivity.class) ;
					intent.putExtra("targetId", friendsList.get(position).openId) ;
					intent.putExtra("type", "start") ;
					FriendsActivity.this.startActivityForResult(intent, 1) ;
					break;
				case 2:{
					if(mSoundPool!=null){
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					Intent intent2 = new Intent(FriendsActivity.this , PkFriendActivity.class) ;
					// The question ids parsed by getOurList let PkFriendActivity replay the
					// friend's quiz for this matchId.
					intent2.putExtra("question", friendsList.get(position).question) ;
					Log.v("jinwei","ma:"+friendsList.get(position).matchId) ;
					intent2.putExtra("matchId", friendsList.get(position).matchId) ;
					intent2.putExtra("type", "accept") ;
					FriendsActivity.this.startActivityForResult(intent2, 1) ;
					break;
				}
				case 3:{
					if(mSoundPool!=null){
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					
					// Scores are the counts from calScore, already oriented so myscore is this
					// user's.
					ResultDialog dialog = new ResultDialog(FriendsActivity.this, R.style.myDialogTheme) ;
					dialog.init(friendsList.get(position).avatar, friendsList.get(position).myscore,
							friendsList.get(position).hisscore,friendsList.get(position).nickName, 
							friendsList.get(position).openId) ;
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// Only a finished match this user created is marked viewed, and
							// the list is then reloaded so its row leaves the result state.
							if(friendsList.get(position).sourceId.equals(QqManager.getInstance().getOpenId())){
								QqManager.getInstance().viewGame(friendsList.get(position).matchId) ;
								startUpdate() ;
							}
						}
					});
					dialog.show() ;

					break;
				}
				default:
					break ;
					}
			}
		}) ;
		
		// Tapping the empty panel opens the QQ invite, the same action as the invite button.
		FrameLayout emptyLayout = (FrameLayout) findViewById(R.id.friends_list_empty) ;
		emptyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSoundPool!=null){
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				
				QqManager.getInstance().invite(FriendsActivity.this) ;
			}
		}) ;
		mList.setEmptyView(emptyLayout) ;
		
		ImageView invite = (ImageView) findViewById(R.id.friends_invite) ;
		invite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSoundPool!=null){
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				
				QqManager.getInstance().invite(FriendsActivity.this) ;
			}
		}) ;
		
		ImageView refresh = (ImageView) findViewById(R.id.friends_refresh) ;
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSoundPool!=null){
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				
				// Refresh skips the cache and refetches friends from the network.
				updateAll() ;
			}
		}) ;
	}
	
	
	/**
	 * Rebuilds the list on each resume. With a cache, the rows appear at once from local data
	 * while three tasks run: GetListTask for match states, GetHeadsTask for avatars, and
	 * GetStringTask to refresh the cache for next time.
	 */
	private void startUpdate(){
		
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
		if(s.getString("friends"+QqManager.getInstance().getOpenId(), null)==null){
			updateAll() ;
		}else {
			try {
				//初始化好友网络
				QqManager.getInstance().initFriendIds() ;
				String str = s.getString("friends"+QqManager.getInstance().getOpenId(), "") ;
				JSONArray jArray = new JSONObject(str).getJSONArray("items") ;
				friendsList = new ArrayList<FriendInfo>() ;
				
				for(int i=0;i<jArray.length();i++){
					JSONObject jObj = jArray.getJSONObject(i) ;
					FriendInfo info = new FriendInfo() ;
					info.openId = jObj.getString("openid") ;
					// The current user can appear in the friend feed and is skipped so they never
					// list themselves.
					if(info.openId.equals(QqManager.getInstance().getOpenId())){
						continue ;
					}
					
					QqManager.getInstance().addFriendIds(info.openId) ;
					
					info.nickName = jObj.getString("nickname") ;
					info.avatarUrl = jObj.getString("figureUrl1") ;
					
					friendsList.add(info) ;
				}
				
				mAdapter = new FriendsAdapter() ;
				mList.setAdapter(mAdapter) ;
				// Dismissed when GetListTask finishes.
				if(mProgressDialog != null){
					mProgressDialog.show() ;
				}
				
				updateList() ;
				updateHeads() ;
				updateFriendsInBack() ;
			} catch (JSONException e) {
				e.printStackTrace();
				// A cache that does not parse is fetched anew, which also replaces it.
				updateAll() ;
			}
		}
	}
	
	
	/**
	 * Only rewrites the cached friend JSON; the shown list does not change until the next
	 * startUpdate.
	 */
	private void updateFriendsInBack(){
		GetStringTask task = new GetStringTask() ;
		task.execute((String)null) ;
	}
	
	
	
	private void updateHeads(){
		
		GetHeadsTask task = new GetHeadsTask() ;
		task.execute((String)null) ;
	}
	
	private void updateList(){
		GetListTask task = new GetListTask() ;
		task.execute((String)null) ;
	}
	
	/**
	 * The dialog is shown after execute; GetFriendsTask's onPostExecute dismisses it.
	 */
	private void updateAll(){
		GetFriendsTask task = new GetFriendsTask() ;
		task.execute((String)null) ;
		
		mProgressDialog.show() ;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume() ;
		
		// Running on every resume means a return from PkFriendActivity reloads the match states.
		startUpdate() ;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class FriendsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return friendsList.size() ;
		}

		@Override
		public Object getItem(int position) {
			return friendsList.get(position) ;
		}

		@Override
		public long getItemId(int position) {
			return 0 ;
		}

		/**
		 * Recycled rows are safe because every view in the row is set on each call, including the
		 * default head when no avatar is loaded.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = View.inflate(FriendsActivity.this, R.layout.friends_item, null) ;
			}
			
			TextView name = (TextView) convertView.findViewById(R.id.friend_name) ;
			name.setText(friendsList.get(position).nickName) ;
			
			ImageView head = (ImageView) convertView.findViewById(R.id.friend_head) ;
			if(friendsList.get(position).avatar != null){
				head.setImageDrawable(friendsList.get(position).avatar) ;
			}else {
				head.setImageResource(R.drawable.default_head_man) ;
			}
			
			TextView win = (TextView) convertView.findViewById(R.id.friend_win) ;
			win.setText("胜: "+friendsList.get(position).win) ;
			
			TextView tie = (TextView) convertView.findViewById(R.id.friend_both) ;
			tie.setText("平: "+friendsList.get(position).tie) ;
			
			TextView lose = (TextView) convertView.findViewById(R.id.friend_lose) ;
			lose.setText("负: "+friendsList.get(position).lose) ;
			
			ImageView btn = (ImageView) convertView.findViewById(R.id.friend_btn) ;
			// A focusable child inside a list row would take the touch focus and stop the list's
			// item click from firing.
			btn.setFocusable(false) ;
			// The button drawable is picked by level, using the same 0–3 values the click handler
			// switches on.
			btn.setImageLevel(friendsList.get(position).imgLevel) ;
			
			return convertView ;
		}
		
	}
	
	
	
	/**
	 * One row's data: identity from the friend feed, avatar from GetHeadsTask, and record, match
	 * and score fields from getOurList.
	 */
	private class FriendInfo {
		String nickName ;
		String openId ;
		String avatarUrl ;
		Drawable avatar ;
		
		int win ;
		int tie ;
		int lose ; 
		
		int[] question ;
		
		int imgLevel = 0 ;
		String matchId ;
		String sourceId ;
		
		int myscore ;
		int hisscore ;
	}
	

	
	private class GetFriendsTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			// friendsList is replaced and filled on the background thread, so the list view lets
			// go of it until onPostExecute.
			mList.setAdapter(null) ;
		}

		/**
		 * Fetches, caches and parses the friend feed, then runs getOurList on the same background
		 * thread, so the result is true only if both steps succeed. A null or empty feed, or bad
		 * JSON, gives false.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			//获取好友
			
			try {
				String str = QqManager.getInstance().getAppFriends(FriendsActivity.this) ;
				if(str != null && !"".equals(str)){
					//更新之前，先初始化相关对象
					//初始化好友网络
					QqManager.getInstance().initFriendIds() ;
					
					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
					// The raw string is stored before it is parsed. If it later fails to parse in
					// startUpdate, that method falls back to updateAll.
					s.edit().putString("friends"+QqManager.getInstance().getOpenId(), str).commit() ;
					JSONArray jArray = new JSONObject(str).getJSONArray("items") ;
					friendsList = new ArrayList<FriendInfo>() ;
					
					for(int i=0;i<jArray.length();i++){
						JSONObject jObj = jArray.getJSONObject(i) ;
						FriendInfo info = new FriendInfo() ;
						info.openId = jObj.getString("openid") ;
						if(info.openId.equals(QqManager.getInstance().getOpenId())){
							continue ;
						}
						
						QqManager.getInstance().addFriendIds(info.openId) ;
						
						info.nickName = jObj.getString("nickname") ;
						info.avatarUrl = jObj.getString("figureUrl1") ;
						
						friendsList.add(info) ;
					}
					
					return getOurList() ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false ;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result) ;
			
			// On failure the previous adapter is restored; it reads the current friendsList field.
			// If there was none yet, it stays null and the invite panel shows.
			if(result){
				mAdapter = new FriendsAdapter() ;
				mList.setAdapter(mAdapter) ;
				updateHeads() ;
			}else {
				mList.setAdapter(mAdapter) ;
				Toast.makeText(FriendsActivity.this, "还没有好友加入游戏？请确认网络情况良好，或刷新重试", Toast.LENGTH_LONG).show() ;
			}
			
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss() ;
			}
		}
		
		
		
	}
	
	
	
	private class GetHeadsTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// Each avatar is loaded with a cache directory on external storage. On a non-null
			// result the adapter is invalidated on the UI thread so that row redraws. An
			// IOException skips that friend, who keeps the default head.
			for(int i=0;i<friendsList.size();i++){
				try {
					Log.v("jinwei","dir:"+Environment.getExternalStorageDirectory().getPath()) ;
					Drawable dw = XqmUtils.loadDrawable(friendsList.get(i).avatarUrl, Environment.getExternalStorageDirectory().getPath()+"/CrazyQuiz/friends_heads/") ;
					if(dw != null){
						friendsList.get(i).avatar = dw ;
						
						FriendsActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mAdapter.notifyDataSetInvalidated() ;
							}
						}) ;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
	}
	
	
	private class GetListTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			return getOurList() ;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result) ;
			
			// Success just refreshes the existing adapter. Failure detaches it so the empty invite
			// panel shows under the toast.
			if(result){
				mAdapter.notifyDataSetChanged() ;
			}else {
				mList.setAdapter(null) ;
				Toast.makeText(FriendsActivity.this, "还没有好友加入游戏？请确认网络情况良好，或刷新重试", Toast.LENGTH_LONG).show() ;
			}
			
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss() ;
			}
			
		}
		
	}
	
	
	
	
	private class GetStringTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			//获取好友
			
			String str = QqManager.getInstance().getAppFriends(FriendsActivity.this) ;
			if(str != null && !"".equals(str)){
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
				s.edit().putString("friends"+QqManager.getInstance().getOpenId(), str).commit() ;
			}
			return null ;
		}
	}
	
	/**
	 * Returns false for a null reply or bad JSON. It returns true with nothing changed for an
	 * empty reply, and true after processing otherwise. Matches are skipped when neither player is
	 * in friendsList. When several matches involve one friend, later entries overwrite earlier
	 * ones.
	 */
	private boolean getOurList(){
		
		String str = QqManager.getInstance().getGameList() ;
		
		Log.v("jinwei","getlistTask:"+str) ;
		
		if(str != null){
			
			if("".equals(str)){
				return true ;
			}
			
			try {
				JSONArray jArray = new JSONObject(str).getJSONArray("matches") ;
				
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
				// The raw match reply is cached per user under its own key, next to the friend
				// cache.
				s.edit().putString("friends_matchs"+QqManager.getInstance().getOpenId(), str).commit() ;
				
				for(int i=0;i<jArray.length();i++){
					JSONObject json = jArray.getJSONObject(i) ;
					int pos = 0 ;
					// At least one id resolves here, so each branch below always finds pos. Which
					// id matched tells whether the friend created the match (sourceId) or received
					// it (targetId).
					if(getPos(json.getString("sourceId"))>-1 || getPos(json.getString("targetId"))>-1){
						int status = json.getInt("status") ;
						switch (status) {
						case 1:
							//创建了,需要得到题目
							if(getPos(json.getString("sourceId"))>-1){
								pos = getPos(json.getString("sourceId")) ;
								friendsList.get(pos).imgLevel = 2 ;
								
								JSONArray array = json.getJSONArray("questions") ;
								friendsList.get(pos).question = new int[array.length()] ;
								for(int ll=0;ll<array.length();ll++){
									friendsList.get(pos).question[ll] = Integer.parseInt(array.getString(ll)) ;
								}
							}else if(getPos(json.getString("targetId"))>-1){
								pos = getPos(json.getString("targetId")) ;
								friendsList.get(pos).imgLevel = 1 ;
							}
							
							break;
						case 2:
							//结束了，获取赛况细节
							if(getPos(json.getString("sourceId"))>-1){
								pos = getPos(json.getString("sourceId")) ;
								// The friend is the source, so this user is the target and scores
								// from targetResult. For example, targetResult "10110" gives
								// myscore 3.
								friendsList.get(pos).myscore = calScore(json.getString("targetResult")) ;
								friendsList.get(pos).hisscore = calScore(json.getString("sourceResult")) ;
							}else if(getPos(json.getString("targetId"))>-1){
								pos = getPos(json.getString("targetId")) ;
								friendsList.get(pos).myscore = calScore(json.getString("sourceResult")) ;
								friendsList.get(pos).hisscore = calScore(json.getString("targetResult")) ;
							}
							friendsList.get(pos).imgLevel = 3 ;
							break ;
						default:
							//进行中
							if(getPos(json.getString("sourceId"))>-1){
								pos = getPos(json.getString("sourceId")) ;
							}else if(getPos(json.getString("targetId"))>-1){
								pos = getPos(json.getString("targetId")) ;
							}
							break;
						}
						
						// Ties need no swap because they count the same for both players.
						friendsList.get(pos).tie = json.getInt("tie") ;
						friendsList.get(pos).matchId = json.getString("id") ;
						// The result dialog's dismiss handler compares this against the user's
						// openId to mark only matches they created as viewed.
						friendsList.get(pos).sourceId = json.getString("sourceId") ;
						
						// win and lose are stored from the host's side. When the friend is host,
						// json win=3 and lose=1 become this user's win 1 and lose 3.
						if(QqManager.getInstance().getOpenId().equals(json.getString("host"))){
							friendsList.get(pos).win = json.getInt("win") ;
							friendsList.get(pos).lose = json.getInt("lose") ;
						}else {
							//手动交换一下
							friendsList.get(pos).win = json.getInt("lose") ;
							friendsList.get(pos).lose = json.getInt("win") ;
						}
						
						Log.v("jinwei","pos:"+pos+" "+friendsList.get(pos).nickName+" "+friendsList.get(pos).imgLevel+" "+friendsList.get(pos).myscore+friendsList.get(pos).hisscore) ;
					}
				}
				return true ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false ;
	}
	
	/**
	 * init must run before show, since onCreate reads the fields it sets.
	 */
	private class ResultDialog extends Dialog{
		
		private Drawable hisDw ;
		private int myScore ;
		private int hisScore ;
		
		private String hisId ;
		private String hisName ;
		
		public ResultDialog(Context context,int theme) {
			super(context,theme) ;
		}
		
		public void init(Drawable dw,int myscore,int hisscore,String name,String id){
			hisDw = dw ;
			myScore = myscore ;
			hisScore = hisscore ;
			hisName = name ;
			
			hisId = id ;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.friends_pk_result);
			setCanceledOnTouchOutside(true) ;
			ImageView myHead = (ImageView) findViewById(R.id.friend_result_myhead);
			if(AccountManager.getInstance().getAvatar() != null){
				myHead.setImageBitmap(AccountManager.getInstance().getAvatar()) ;
			}
			
			ImageView hisHead = (ImageView) findViewById(R.id.friend_result_hishead);
			hisHead.setImageDrawable(hisDw) ;
			
			TextView myS = (TextView) findViewById(R.id.friend_result_myscore);
			myS.setText("答对"+myScore+"题") ;
			
			TextView hisS = (TextView) findViewById(R.id.friend_result_hisscore);
			hisS.setText("答对"+hisScore+"题") ;
			
			ImageView share = (ImageView) findViewById(R.id.friend_result_share); 
			share.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mSoundPool!=null){
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					
					String msg ;
					// The share text depends on the score comparison; 5 against 3 picks the
					// victory message. Friends to notify are drawn from the ids registered while
					// the list was built.
					if(myScore>hisScore){
						msg = "我刚刚在“疯狂答题”中以"+myScore+"比"+hisScore+"轻松战胜了"+hisName+"，哈哈，你们敢来挑战我吗" ;
					}else if(myScore==hisScore){
						msg = "我刚刚在“疯狂答题”中与"+hisName+"大战三百回合，战成"+myScore+"比"+hisScore+"，你们敢来挑战我吗?" ;
					}else {
						msg = "我刚刚在“疯狂答题”中"+myScore+"比"+hisScore+"失手输给了"+hisName+"，你们来帮我报仇吧~" ;
					}
					QqManager.getInstance().share(FriendsActivity.this, false, msg, QqManager.getInstance().getRandomFriendIds(hisId)) ;
					dismiss() ;
				}
			}) ;
		}
		
	}
	
	/**
	 * Linear search by openId that returns the first index, or -1 when the id is not in the list.
	 */
	private int getPos(String id){
		for(int k=0;k<friendsList.size();k++){
			if(id.equals(friendsList.get(k).openId)){
				return k ;
			}
		}
		return -1 ;
	}
	
	/**
	 * Counts '1' characters as right answers; any other character counts as wrong. For example,
	 * "10110" gives 3, and an empty string gives 0.
	 */
	private int calScore(String s){
		char[] ss = s.toCharArray() ;
		int score = 0 ;
		for(int i=0;i<ss.length;i++){
			Log.v("jinwei","char:"+ss[i]) ;
			if('1' == ss[i]){
				score ++ ;
			}
			
		}
		Log.v("jinwei","calScore:"+score) ;
		return score ;
	}
	
	/**
	 * Shown after this user starts a challenge, with the score returned by PkFriendActivity. init
	 * must run before show.
	 */
	private class StartDialog extends Dialog{
		
		private int score ;
		
		
		public StartDialog(Context context,int theme) {
			super(context,theme) ;
		}
		
		public void init(int newScore){
			score = newScore ;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.friends_start_result);
			setCanceledOnTouchOutside(true) ;
			ImageView head = (ImageView) findViewById(R.id.friend_start_result_myhead);
			if(AccountManager.getInstance().getAvatar() != null){
				head.setImageBitmap(AccountManager.getInstance().getAvatar()) ;
			}else {
				head.setImageResource(R.drawable.default_head_man) ;
			}
			
			TextView scoreText = (TextView) findViewById(R.id.friend_start_result_myscore);
			// Assumes an eight-question round: a score of 6 reads as 6 right and 2 wrong.
			scoreText.setText("答对"+score+"题，答错"+(8-score)+"题") ;
			
			ImageView wait = (ImageView) findViewById(R.id.friend_start_result_wait);
			wait.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss() ;
				}
			}) ;
		}
		
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("jinwei","onactivity") ;
		// The result is handed to the Tencent SDK first, so its login and share callbacks still
		// arrive. Only then is the match result read.
		QqManager.getInstance().getTencent().onActivityResult(requestCode, resultCode, data) ;
		if(resultCode == Activity.RESULT_OK){
			String type = data.getStringExtra("type") ;
			if("start".equals(type)){
				StartDialog dialog = new StartDialog(this, R.style.myDialogTheme) ;
				// A missing "score" extra shows as 0 right.
				dialog.init(data.getIntExtra("score", 0)) ;
				dialog.show() ;
			}
		}
	}
}
