/*
 * Runs the game's home screen. onCreate sets up the background music player, a one-stream click
 * sound, the stream volume, update and feedback checks and online config, then shows any push
 * message passed as the "data" extra and starts QQ/account login. After a 50 ms delay it animates
 * the start button and may offer a once-a-day reward of free-answer credits. mLogin, set by
 * tryLogin and notifyBack, decides whether the start button asks for QQ login or opens mode
 * selection. The settings dialog toggles music and sound, opens feedback, re-login, PK message
 * editing and an about box.
 */
package com.syvitra.fkdt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.syvitra.fkdt.pk.PkManager;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.CustomDialog;
import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.XqmProperties;
import com.syvitra.fkdt.tools.XqmUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 首页
 * 
 */
public class HomeActivity extends MyActivity {

	/**
	 * Start button. It is assigned in initUI, which must run before the delayed runnable in
	 * onCreate, because that runnable animates it.
	 */
	private ImageView homeBtn;

	/**
	 * True once tryLogin succeeded or notifyBack was called. While it is false and a network is
	 * available, the start button runs QQ login instead of opening mode selection.
	 */
	private boolean mLogin;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// 1、初始化背景音乐
		MusicManager.getInstance().init(this);
		// MusicManager.init(this) must come first because this player is obtained from the same
		// singleton.
		mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.home);

		// 2、初始化音效
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		// The pool allows one stream at a time. mSoundClick is the sound ID that every click
		// listener in this class plays, and each listener checks isSoundOn first.
		mSoundClick = mSoundPool.load(this, R.raw.click, 0);

		// 3、如果音乐是开的，设置音量
		if (MusicManager.getInstance().isMusicOn()) {
			// The saved "vol" defaults to 0, which selects the fallback of one fifth of the
			// maximum. Integer division means a maximum of 15 gives 3.
			int vol = PreferenceManager.getDefaultSharedPreferences(this).getInt("vol", 0);
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (vol > 0) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND);
			} else {
				int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol / 5, AudioManager.FLAG_PLAY_SOUND);
			}
		}

		// 4、UI初始化
		initUI();

		// 5、获取更新信息以及反馈信息
		UmengUpdateAgent.update(this);
		// Allows the update check on any network, not only Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		MobclickAgent.updateOnlineConfig(this);
		
		//6、处理过来的消息
		Intent intent = getIntent();
		// A push launch carries a JSON string under "data". When the activity is already running,
		// onNewIntent handles the same extra.
		String datas = intent.getStringExtra("data");
		if (datas != null) {
			showPushMsgDialog(datas);
		}
		
		//7、处理登陆相关
		AccountManager.getInstance().init(this);
		PkManager.getInstance().setDefaultUid(this);
		QqManager.getInstance().init(this);
		// LoginTask runs only when tryLogin reports success. A failed try leaves mLogin false, so
		// the start button offers login instead.
		mLogin = QqManager.getInstance().tryLogin(this);
		if (mLogin) {
			LoginTask task = new LoginTask();
			task.execute((String[])null);
		}

		//8、开始动画
		Handler handler = new Handler();
		// The 50 ms post runs after onCreate returns. By then initUI has set homeBtn.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.anim_home_start);
				homeBtn.startAnimation(anim);
				//9、处理每日登陆免答权奖励
				String login_reward = MobclickAgent.getConfigParams(HomeActivity.this, "login_reward");
				// An empty "login_reward" online-config value turns the reward off, and so does a
				// value of 0 or less.
				if (login_reward.length()> 0) { 
					final int count = Integer.parseInt(login_reward);
					if (count > 0) {
						// Calendar months are zero-based, hence the +1. Month 3, day 7 gives a key
						// ending in "0307", so each calendar day has its own key.
						final String today = String.format("%d%02d%02d", Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DATE));
						Log.v("appdev", "login_reward:" + count + " " + today);
						final SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The default "0" never matches a formatted day, so the reward button
						// shows on the first run.
						String lastDay = s.getString("lastDay", "0");
						if (!lastDay.equals(today)) {
							final ImageView btn = (ImageView) findViewById(R.id.home_reward);
							btn.setVisibility(View.VISIBLE);
							btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (MusicManager.getInstance().isSoundOn()) {
										mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
									}
									new CustomDialog.Builder(HomeActivity.this)
									.setTitle("领取奖励")
									.setMessage("每日登陆有奖，奖励你" + count + "个免答权，明天记得要来领取哦~")
									.setPositiveButton("领取", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											btn.setVisibility(View.INVISIBLE);
											// "lastDay" is written only when the reward is
											// claimed. If the dialog is closed without claiming,
											// the button stays visible and can be claimed later
											// that day.
											s.edit().putString("lastDay", today).commit();
											XqmUtils.addMian(HomeActivity.this, count);
											Toast.makeText(HomeActivity.this, "成功领取" + count + "个免答权，明天记得再来哦~", Toast.LENGTH_SHORT).show();
										}
									}).create().show();
								}
							});
						}
					}
				}
			}
		}, 50);
	}

	@Override
	protected void onDestroy() {
		Log.v("appdev", "home des");
		super.onDestroy();
		// Runs after super.onDestroy(). The music on/off flag is persisted only here; the settings
		// toggles just change it in memory.
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
		MusicManager.getInstance().serializeIsMusicOn(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed by returning true, so the activity closes only through the confirm
		// dialog.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showBackDialog();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String datas = intent.getStringExtra("data");
		if (datas != null) {
			showPushMsgDialog(datas);
		}
	}

	/**
	 * qq登陆完成后的回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every result to the Tencent instance so its login flow can complete. super is not
		// called.
		QqManager.getInstance().getTencent().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void notifyBack() {
		// Marks the user as logged in. The next start-button press then opens ChooseModeActivity.
		mLogin = true;
	}
	
	private void initUI() {
		// 开始
		homeBtn = (ImageView) findViewById(R.id.home_btn);
		homeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MusicManager.getInstance().isSoundOn()) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// Offline, or already logged in, the button goes straight to ChooseModeActivity.
				// Only online and not logged in does it start QQ login.
				if (XqmUtils.isNetWorkAvailable(HomeActivity.this) && mLogin == false) {
					QqManager.getInstance().login(HomeActivity.this);
				} else {
					HomeActivity.this.startActivity(new Intent(HomeActivity.this, ChooseModeActivity.class));
				}
				MobclickAgent.onEvent(HomeActivity.this, "home_start");
			}
		});

		// 设置
		ImageView set = (ImageView) findViewById(R.id.home_set);
		set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MusicManager.getInstance().isSoundOn()) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				Dialog dialog = new SetDialog(HomeActivity.this, R.style.myDialogTheme);
				dialog.show();
				MobclickAgent.onEvent(HomeActivity.this, "home_set");
			}
		});
	}
	
	private void showBackDialog() {
		new CustomDialog.Builder(HomeActivity.this)
		.setTitle("贴心小提示")
		.setMessage("亲，真的要抛弃我吗？")
		.setPositiveButton("别怪我", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button finishes the activity. The negative button has an empty
				// handler.
				HomeActivity.this.finish();
			}
		})
		.setNegativeButton("舍不得", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
	}
	
	/**
	 * Builds the dialog from JSON with a required "msg". Invalid JSON or a missing "msg" throws
	 * JSONException here, which is caught, so no dialog appears.
	 */
	private void showPushMsgDialog(String datas) {
		try {
			final JSONObject json = new JSONObject(datas);
			String msg = json.getString("msg");
			CustomDialog dialog = new CustomDialog.Builder(HomeActivity.this)
					.setTitle("温馨小提示")
					.setMessage(msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = null;
							int mian = 0;
							int qu = 0;
							// All three optional fields are read before anything is granted. A
							// non-integer "mian" or "qu" therefore aborts the whole grant. For
							// {"msg":"hi","mian":3}, three credits go to addMian and no browser
							// opens.
							try {
								if(json.has("url")) {
									url = json.getString("url");
								}
								if (json.has("mian")) {
									mian = json.getInt("mian");
								}
								if (json.has("qu")) {
									qu = json.getInt("qu");
								}
								// Zero or negative counts are ignored.
								if (mian > 0) {
									XqmUtils.addMian(HomeActivity.this, mian);
								}
								if (qu > 0) {
									XqmUtils.addQu(HomeActivity.this, qu);
								}
								// The URL opens with ACTION_VIEW only after any rewards are added.
								if (url != null) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create();
			dialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Settings panel. Its listeners use the outer activity's sound pool, background player and
	 * login manager.
	 */
	private class SetDialog extends Dialog {

		private Context mContext;

		public SetDialog(Context context, int theme) {
			super(context, theme);
			mContext = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.set);
			setCanceledOnTouchOutside(true);

			PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

			// 音乐开关
			CheckBox music = (CheckBox) findViewById(R.id.set_music);
			// The checkbox state is set before the listener is attached, so this initial
			// setChecked does not fire onCheckedChanged.
			if (MusicManager.getInstance().isMusicOn()) {
				music.setChecked(true);
			} else {
				music.setChecked(false);
			}
			music.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Starts or pauses the shared background player and updates the in-memory
						// flag. onDestroy writes that flag to storage.
						mMediaPlayerBg.start();
						MusicManager.getInstance().setIsMusicOn(true);
						MobclickAgent.onEvent(HomeActivity.this, "home_set_music_on");
					} else {
						mMediaPlayerBg.pause();
						MusicManager.getInstance().setIsMusicOn(false);
						MobclickAgent.onEvent(HomeActivity.this, "home_set_music_of");
					}
				}
			});

			// 音效开关
			CheckBox sound = (CheckBox) findViewById(R.id.set_sound);
			if (MusicManager.getInstance().isSoundOn()) {
				sound.setChecked(true);
			} else {
				sound.setChecked(false);
			}
			sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Only the flag changes; every click listener reads isSoundOn on each
						// press.
						MusicManager.getInstance().setIsSoundOn(true);
						MobclickAgent.onEvent(HomeActivity.this, "home_set_sound_on");
					} else {
						MusicManager.getInstance().setIsSoundOn(false);
						MobclickAgent.onEvent(HomeActivity.this, "home_set_sound_off");
					}
				}
			});

			// 用户反馈
			TextView set_feedback = (TextView) findViewById(R.id.set_feedback);
			set_feedback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MusicManager.getInstance().isSoundOn()) {
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					UMFeedbackService.openUmengFeedbackSDK(HomeActivity.this);
					SetDialog.this.dismiss();
					MobclickAgent.onEvent(HomeActivity.this, "home_set_feedback");
				}
			});

			// 重新登陆
			TextView set_login = (TextView) findViewById(R.id.set_login);
			set_login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MusicManager.getInstance().isSoundOn()) {
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					// Forces a new QQ login even when mLogin is already true.
					QqManager.getInstance().login(HomeActivity.this);
					SetDialog.this.dismiss();
					MobclickAgent.onEvent(HomeActivity.this, "home_set_relogin");
				}
			});
			
			// Pk推送消息设置
			TextView set_pk_msg = (TextView) findViewById(R.id.set_pk_msg);
			set_pk_msg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MusicManager.getInstance().isSoundOn()) {
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					// Opens over the settings dialog, which stays open, unlike the feedback, login
					// and about actions.
					PkMsgDialog dialog = new PkMsgDialog(HomeActivity.this, R.style.myDialogTheme);
					dialog.show();
				}
			});
		
			// 关于
			TextView set_about = (TextView) findViewById(R.id.set_about);
			set_about.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MusicManager.getInstance().isSoundOn()) {
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					showAboutDialog();
					SetDialog.this.dismiss();
					MobclickAgent.onEvent(HomeActivity.this, "home_set_about");
				}
			});
		}

		private void showAboutDialog() {
			// "1.0" stays as the version shown if the package lookup throws.
			String version = "1.0";
			try {
				version = getPackageManager().getPackageInfo(HomeActivity.this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			CustomDialog dialog = new CustomDialog.Builder(HomeActivity.this)
			.setTitle("关于我们")
			.setMessage("疯狂答题v" + version + "腾讯专版\n示例工作室感谢您对游戏的支持！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
			dialog.show();
		}
	}

	/**
	 * Editor for the four PK push messages that XqmProperties keeps.
	 */
	private class PkMsgDialog extends Dialog {
		public PkMsgDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.set_pk_msg);
			setCanceledOnTouchOutside(true);
			
			// Indexes 0 to 3 are read, so getMsgs must return at least four entries.
			String[] msg = XqmProperties.getInstance().getMsgs();
			final EditText msg1 = (EditText) findViewById(R.id.msg1);
			msg1.setText(msg[0]);
			final EditText msg2 = (EditText) findViewById(R.id.msg2);
			msg2.setText(msg[1]);
			final EditText msg3 = (EditText) findViewById(R.id.msg3);
			msg3.setText(msg[2]);
			final EditText msg4 = (EditText) findViewById(R.id.msg4);
			msg4.setText(msg[3]);
			
			Button save = (Button) findViewById(R.id.pk_msg_save);
			save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Saving needs all four fields non-blank after trimming. Otherwise a toast is
					// shown and the dialog stays open.
					if ("".equals(msg1.getText().toString().trim()) || "".equals(msg2.getText().toString().trim()) ||
							"".equals(msg3.getText().toString().trim()) || "".equals(msg4.getText().toString().trim())) {
						Toast.makeText(HomeActivity.this, "亲，消息不能为空哦~", Toast.LENGTH_LONG).show();
					} else {
						// Only indexes 0 to 3 get the trimmed text; the fifth slot is left null.
						String[] msgs = new String[5];
						msgs[0] = msg1.getText().toString().trim();
						msgs[1] = msg2.getText().toString().trim();
						msgs[2] = msg3.getText().toString().trim();
						msgs[3] = msg4.getText().toString().trim();
						XqmProperties.getInstance().setMsgs(msgs, HomeActivity.this);
						Toast.makeText(HomeActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						PkMsgDialog.this.dismiss();
					}
				}
			});
			
			Button cancel = (Button) findViewById(R.id.pk_msg_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PkMsgDialog.this.dismiss();
				}
			});
		}
	}
	
	/**
	 * Runs the account login and then the QQ user-info fetch in order on a background thread. It
	 * returns null and has no onPostExecute, so it updates no UI. onCreate starts it only after
	 * tryLogin succeeds.
	 */
	private class LoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			AccountManager.getInstance().login(HomeActivity.this);
			QqManager.getInstance().getUserInfo(HomeActivity.this);
			return null;
		}
	}
}
