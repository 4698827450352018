/*
 * Runs a one-on-one quiz match in which the player and a remote opponent take turns on the same
 * question list, and each side has three lives. Opponent events arrive through the PkManager
 * listener callbacks, most of which post messages to mHandler for the UI work, while the player's
 * taps send answers back through PkManager.answer. Every answer, local or remote, starts a
 * timer-box animation chain (compress, slide across, stretch) whose last step calls
 * goToNextQuestion, which flips mIsYourTurn, restarts the 20-second countdown and advances
 * mQuestionPosition. A third wrong answer on either side ends play through fail or success. The
 * results screen opens only once the local game has ended and onHandleGameOver has supplied the
 * opponent's figures, in whichever order those two happen.
 */
package com.syvitra.fkdt.pk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.AnswerActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.ShopActivity;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.AdvancedCountdownTimer;
import com.syvitra.fkdt.tools.CustomDialog;
import com.syvitra.fkdt.tools.XqmHttpClient;
import com.syvitra.fkdt.tools.XqmProperties;
import com.syvitra.fkdt.tools.XqmUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 1V1比赛<br>
 */
public class PkActivity extends AnswerActivity implements PkManager.MessagePkListener{
	/**
	 * Timer-box animations: compress and stretch play on the time text, the side animations slide
	 * the two end images, and the move animations carry a whole box across the screen. The move
	 * and side animations are built on first use, because their distances come from laid-out view
	 * positions and widths.
	 */
	private Animation mTextCompressAnim;
	private Animation mTextStretchAnim;
	private Animation mMoveLeftAnim;
	private Animation mMoveRightAnim;
	private Animation mSideLeftAnim;
	private Animation mSideRightAnim;
	/**
	 * Shows the 1-based number of the current question, set in goToNextQuestion.
	 */
	private TextView mCounter;
	/**
	 * mTimeLayout is the player's timer box and mTimeLayout2 the opponent's; initUI and the
	 * stretch-animation listener keep only the box of the side whose turn it is visible.
	 */
	private LinearLayout mTimeLayout;
	private LinearLayout mTimeLayout2;
	
	private ImageView mTimeLeftImg;
	private ImageView mTimeLeftImg2;
	private ImageView mTimeRightImg;
	private ImageView mTimeRightImg2;
	private TextView mTimeTextView2;
	/**
	 * Read once in initAnimations and used for the slide distance of both move animations.
	 */
	private int mScreenWidth;
	
	/**
	 * Stays true until the first initTime call, so that call does not cancel a countdown timer
	 * that was never created.
	 */
	private boolean isFirstOne = true;
	private boolean mCompressOrStretch = true;//true时为压缩，false时为拉伸
	/**
	 * Starts from PkManager.isYourTurn in onCreate and is flipped by goToNextQuestion for every
	 * question after the first.
	 */
	private boolean mIsYourTurn;
	/**
	 * Handler message codes. The delayed handling of the player's own wrong answer uses
	 * ANSWER_WRONG from AnswerActivity.
	 */
	private static final int FIRST_UI = 103;
	private static final int RECIEVE_ANSWER = 104;
	private static final int RECIEVE_RUNAWAY = 105;
	private static final int RECIEVE_MSG = 106;
	/**
	 * 时间标记，防止重复
	 */
	private boolean mTimerFinished = false;
	/**
	 * 自己答对的题数
	 */
	private int mRightCountMyself = 0;
	/**
	 * 自己连续答对的题数
	 */
	private int mRightCountContinue;
	/**
	 * 自己的总答题时间
	 */
	private double mTotalTimeMyself = 0;
	/**
	 * 自己答错的题数
	 */
	private int mWrongCountMyself = 0;
	/**
	 * 对手答错的题数
	 */
	private int mWrongCountOpponent = 0;
	/**
	 * 对手的头像
	 */
	private ImageView mOpponentHead;
	/**
	 * The first three are the player's lives, used up from blood3 down to blood1; the last three
	 * are the opponent's, used up from blood4 to blood6.
	 */
	private ImageView blood1;
	private ImageView blood2;
	private ImageView blood3;
	private ImageView blood4;
	private ImageView blood5;
	private ImageView blood6;
	/**
	 * Holds only the flash animation started most recently; earlier ones keep running on their own
	 * views.
	 */
	private AnimationDrawable bloodAnimDrawable = null;
	/**
	 * 游戏是否结束
	 */
	private boolean mGameOver = false;
	/**
	 * 是否已收到结果，动画结束后跳转结果界面
	 */
	private boolean mIntentGot = false;
	/**
	 * Built by onHandleGameOver and started either there or in the result-animation listener,
	 * depending on which runs after the game is over.
	 */
	private Intent mIntent;
	/**
	 * Set by success or fail and written to the result intent as "success".
	 */
	private boolean mSuccess;
	/**
	 * Read from default preferences in onCreate (0 if absent); the game-over report sends it plus
	 * this match's right count.
	 */
	private int pk_score;
	/**
	 * 单局内使用免答的计数
	 */
	private int mMianUsed = 0;
	/**
	 * 单局内使用去错的计数
	 */
	private int mQuUsed = 0;
	/**
	 * 自定义消息集合
	 */
	private String[] mMsgs = new String[0];
	/**
	 * 对手是否有可能已经掉线了
	 */
	private boolean mOppoMayGone = false;
	/**
	 * Drop-down list of preset chat messages, toggled by tapping the player's header.
	 */
	private PopupWindow mMsgWindow;
	/**
	 * Tapping it toggles mMsgWindow; its height is also the vertical offset for chat toasts, so
	 * they appear below the header.
	 */
	private FrameLayout mChallengerLayout;
	/**
	 * 进度条，等待对手答题时间过长弹出
	 */
	private Dialog mProgressDialog = null;
	/**
	 * 处理对战消息的handler
	 */
	private Handler mHandler = new Handler() {
		// Runs every match event on the main thread that owns this handler; the listener callbacks
		// and the delayed wrong-answer step all arrive here.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANSWER_WRONG:// 自己答错后延迟处理
				// Any other ANSWER_WRONG still queued is dropped, so one wrong answer cannot cost
				// two lives.
				mHandler.removeMessages(ANSWER_WRONG);
				handleWrongCount(true);
				userShowNext();
				break;
			case FIRST_UI:
				// handleCoverImg, reached through goToNextQuestion, sizes its overlay from
				// mAnswerLayout's width and height, which are zero before layout; the 100 ms delay
				// from onCreate lets layout run first.
				mHandler.removeMessages(FIRST_UI);
				goToNextQuestion();
				PkManager.getInstance().finishThisMsg();
				break;
			case RECIEVE_ANSWER:// 收到对手的答案
				mHandler.removeMessages(RECIEVE_ANSWER);
				Bundle bundle = msg.getData();
				String answer = bundle.getString("answer");
				int order = bundle.getInt("order");
				Log.v("jinwei", "answer:" + answer + " order:" + order + " mQuestionPosition:" + mQuestionPosition);
				// The order is the 0-based index of the question the opponent answered. Since
				// mQuestionPosition has already been advanced past the question on screen, that
				// question's index is mQuestionPosition - 1; lower orders belong to a question that
				// has already passed, so they are ignored.
				if (order >= mQuestionPosition - 1) {
					// Example: with question index 3 on screen mQuestionPosition is 4, so an order
					// of 3 or more is handled and an order of 2 is dropped. The countdown is
					// paused so the waiting side cannot time out during the reveal and animation.
					mCountdownTimer.pause();
					// A right answer from the opponent only plays a sound; no count on either side
					// changes.
					if (answer.equals(mRightAnswer)) {// 收到的答案对
						if (mSoundPool != null) {
							mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
						}
					} else {// 收到的答案错
						// "a" to "d" mark the opponent's wrong option and cost one life, "TimeOut"
						// costs a life with no option marked, and any other string costs nothing
						// and only reveals the right answer.
						if ("a".equals(answer)) {
							if (mSoundPool != null) {
								mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
							}
							aTextView.setBackgroundResource(R.drawable.test_wrong);
							handleWrongCount(false);
						} else if ("b".equals(answer)) {
							if (mSoundPool != null) {
								mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
							}
							bTextView.setBackgroundResource(R.drawable.test_wrong);
							handleWrongCount(false);
						} else if ("c".equals(answer)) {
							if (mSoundPool != null) {
								mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
							}
							cTextView.setBackgroundResource(R.drawable.test_wrong);
							handleWrongCount(false);
						} else if ("d".equals(answer)) {
							if (mSoundPool != null) {
								mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
							}
							dTextView.setBackgroundResource(R.drawable.test_wrong);
							handleWrongCount(false);
						} else if ("TimeOut".equals(answer)) {// 对手超时了
							if (mSoundPool != null) {
								mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
							}
							handleWrongCount(false);
						}
					}
					// The right option is always revealed, then the opponent-side timer animation
					// starts; its chain ends in goToNextQuestion. If this answer ended the game,
					// computerShowNext does nothing.
					rightTextView.setBackgroundResource(R.drawable.test_right);
					computerShowNext();
				}
				break;
			case RECIEVE_RUNAWAY:
				// The dialog can't be cancelled, and its key listener swallows the search key, so
				// the only way out is the button, which stops the timer, closes the activity and
				// detaches the listener.
				new CustomDialog.Builder(PkActivity.this)
				.setTitle("贴心小提示")
				.setMessage("亲，由于你太牛逼了，对手已经逃跑了")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mCountdownTimer != null) {
							mCountdownTimer.cancel();
						}
						finish();
						PkManager.getInstance().setMessagePkListener(null);
					}
				})
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				}).create().show();
				break;
			case RECIEVE_MSG:
				// Opponent chat text is shown at the top right under the header; the player's own
				// messages are shown at the top left by MsgAdapter and PkMsgInputDialog.
				Toast toast = new Toast(getApplicationContext());
				View v = View.inflate(PkActivity.this, R.layout.pk_msg_list, null);
				TextView tv = (TextView) v.findViewById(R.id.pk_msg_text);
				tv.setText((String)msg.obj);
				toast.setGravity(Gravity.RIGHT | Gravity.TOP, 10, mChallengerLayout.getHeight());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(v);
				toast.show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pk);
		Log.v("jinwei", "onCreate this");
		// Registered first so opponent events are delivered here; every exit path clears it again
		// with setMessagePkListener(null).
		PkManager.getInstance().setMessagePkListener(this);
		mMsgs = XqmProperties.getInstance().getMsgs();// 获取自定义消息集合
		// Question ids come from the starting intent; onHandleMoreQuestion can append more to this
		// list later.
		mQuestionList = QuestionsDbManager.getInstance().getQuestionList(getIntent().getIntArrayExtra("questionList"));
		// Must be read before initUI, which hides one of the two timer boxes according to it.
		mIsYourTurn = PkManager.getInstance().isYourTurn();
		initUI();// 初始化界面
		initAnimations();
		// The first question is shown through the handler rather than directly; see the FIRST_UI
		// case.
		mHandler.sendEmptyMessageDelayed(FIRST_UI, 100);
		// 没有对手头像时异步下载
		if (PkManager.getInstance().getOpponentAvatar() == null && !"null".equals(PkManager.getInstance().getOpponentAvatarUrl())) {
			new DownloadHeadTask().execute(PkManager.getInstance().getOpponentAvatarUrl());
		}
		pk_score = PreferenceManager.getDefaultSharedPreferences(PkActivity.this).getInt("pk_score", 0);
		// Shown when the opponent's countdown runs out and dismissed in onHandleAnswer when any
		// opponent answer arrives.
		mProgressDialog = new ProgressDialog(this);
		// Must run before any key press or header tap, since onKeyDown and the header listener
		// both use mMsgWindow without a null check.
		initMsgWindow();
	}

	protected void onPause() {
		super.onPause();
		// Pauses the analytics session and the background music together; onResume restarts both.
		MobclickAgent.onPause(this);
		if (mMediaPlayerBg != null) {
			mMediaPlayerBg.pause();
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (mMediaPlayerBg != null) {
			mMediaPlayerBg.start();
		}
		// Item counts are read again on resume, because the shop opened from noMianOrQu can change
		// them. The default is 3, as in initUI and the click handlers.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + s.getInt("mian", 3));
		quText.setText("x " + s.getInt("qu", 3));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first closes the chat popup if it is open; only otherwise does the key reach the
		// superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode && mMsgWindow.isShowing()) {
			mMsgWindow.dismiss();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	};

	protected void initUI() {
		// 初始化头像及问题信息
		mChallengerLayout = (FrameLayout) findViewById(R.id.pk_chanllenger);
		// The same header tap opens or closes the chat popup, placed 10 px right of and below the
		// header.
		mChallengerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMsgWindow.isShowing()) {
					mMsgWindow.dismiss();
				} else {
					mMsgWindow.showAsDropDown(mChallengerLayout, 10, 10);
				}
			}
		});
		ImageView mChanllengerHeadImg = (ImageView) findViewById(R.id.pk_chanllenger_head);
		// Falls back to a bundled default head image when the account has no avatar.
		if (AccountManager.getInstance().getAvatar() != null) {
			mChanllengerHeadImg.setImageBitmap(AccountManager.getInstance().getAvatar());
		} else {
			mChanllengerHeadImg.setImageResource(R.drawable.default_head_man);
		}
		TextView chanllengerName = (TextView) findViewById(R.id.pk_chanllenger_name);
		if (AccountManager.getInstance().getName() != null) {
			chanllengerName.setText(AccountManager.getInstance().getName());
		} else {
			chanllengerName.setText("我");
		}
		mOpponentHead = (ImageView) findViewById(R.id.pk_computer_head);
		// Without a cached opponent avatar the view keeps its layout image until DownloadHeadTask
		// sets one.
		if (PkManager.getInstance().getOpponentAvatar() != null) {
			mOpponentHead.setImageBitmap(PkManager.getInstance().getOpponentAvatar());
		}
		TextView computerName = (TextView) findViewById(R.id.pk_computer_name);
		computerName.setText(PkManager.getInstance().getOpponentName());
		// 计数
		mCounter = (TextView) findViewById(R.id.pk_counter);
		// 问题和答案
		questionTextView = (TextView) findViewById(R.id.pk_question);
		aTextView = (TextView) findViewById(R.id.pk_answer_a);
		bTextView = (TextView) findViewById(R.id.pk_answer_b);
		cTextView = (TextView) findViewById(R.id.pk_answer_c);
		dTextView = (TextView) findViewById(R.id.pk_answer_d);
		mAnswerLayout = (FrameLayout) findViewById(R.id.pk_answer_layout);
		// 时间
		mTimeLayout = (LinearLayout) findViewById(R.id.pk_time_layout);
		mTimeTextView = (TextView) findViewById(R.id.pk_time);
		mTimeLeftImg = (ImageView) findViewById(R.id.pk_time_left);
		mTimeLeftImg2 = (ImageView) findViewById(R.id.pk_time_left2);
		mTimeRightImg = (ImageView) findViewById(R.id.pk_time_right);
		mTimeLayout2 = (LinearLayout) findViewById(R.id.pk_time_layout2);
		mTimeTextView2 = (TextView) findViewById(R.id.pk_time2);
		mTimeRightImg2 = (ImageView) findViewById(R.id.pk_time_right2);
		// Only the timer box of the side that answers first is visible at the start.
		if (mIsYourTurn) {
			mTimeLayout2.setVisibility(View.INVISIBLE);
		} else {
			mTimeLayout.setVisibility(View.INVISIBLE);
		}
		// 对错提示
		mResult = (ImageView) findViewById(R.id.pk_result);
		// Kept hidden until success or fail shows the result image.
		mResult.setVisibility(View.INVISIBLE);
		blood1 = (ImageView) findViewById(R.id.pk_you_blood_1);
		blood2 = (ImageView) findViewById(R.id.pk_you_blood_2);
		blood3 = (ImageView) findViewById(R.id.pk_you_blood_3);
		blood4 = (ImageView) findViewById(R.id.pk_opponent_blood_1);
		blood5 = (ImageView) findViewById(R.id.pk_opponent_blood_2);
		blood6 = (ImageView) findViewById(R.id.pk_opponent_blood_3);
		// All four option handlers follow the same steps: pause the countdown, lock the options
		// and the free-answer item, then judge the choice against mRightAnswer.
		aTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				// 答对
				if ("a".equals(mRightAnswer)) {
					aTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1f);
					}
					handleRightCount();
					userShowNext();
					// 发送消息
					PkManager.getInstance().answer("a", "true", mQuestionPosition);
				} else {// 答错
					aTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1f);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					// On a wrong answer the life loss and the turn change are put off by 500 ms
					// through ANSWER_WRONG. A right answer moves on at once.
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					// 发送消息
					PkManager.getInstance().answer("a", "false", mQuestionPosition);
				}
			}
		});
		bTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				// 答对
				if ("b".equals(mRightAnswer)) {
					bTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1f);
					}
					handleRightCount();
					userShowNext();
					// 发送消息
					PkManager.getInstance().answer("b", "true", mQuestionPosition);
				} else {// 答错
					bTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1f);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					// 发送消息
					PkManager.getInstance().answer("b", "false", mQuestionPosition);
				}
			}
		});
		cTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				// 答对
				if ("c".equals(mRightAnswer)) {
					cTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1f);
					}
					handleRightCount();
					userShowNext();
					// 发送消息
					PkManager.getInstance().answer("c", "true", mQuestionPosition);
				} else {// 答错
					cTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1f);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					// 发送消息
					PkManager.getInstance().answer("c", "false", mQuestionPosition);
				}
			}
		});
		dTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				// 答对
				if ("d".equals(mRightAnswer)) {
					dTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1f);
					}
					handleRightCount();
					userShowNext();
					// 发送消息
					PkManager.getInstance().answer("d", "true", mQuestionPosition);
				} else {// 答错
					dTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1f);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					// 发送消息
					PkManager.getInstance().answer("d", "false", mQuestionPosition);
				}
			}
		});
		// 使用道具
		mianLayout = (LinearLayout) findViewById(R.id.pk_mian);
		mianText = (TextView) findViewById(R.id.pk_mian_text);
		// Free answer: limited to 3 uses per match through mMianUsed, and to the stored "mian"
		// count, which defaults to 3 when never set.
		mianLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PkActivity.this, "item_mian_pk");
				if (mMianUsed >= 3) {
					Toast.makeText(PkActivity.this, "一局内最多只能使用3次免答哦~", Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int count = s.getInt("mian", 3);
					// With none left, the dialog offers the shop; onResume shows the new count
					// when the player returns.
					if (count <= 0) {// 免答数量不足
						noMianOrQu("哎呀，免答权用完了~");
					} else {
						// A free answer is scored exactly like a right answer: the right option is
						// revealed, the right and streak counts rise, and the opponent is sent
						// "Mian" with "true".
						mCountdownTimer.pause();
						disableTextViews();
						rightTextView.setBackgroundResource(R.drawable.test_right);
						if (mSoundPool != null) {
							mSoundPool.play(mSoundMian, 1.0f, 1.0f, 0, 0, 1f);
						}
						handleRightCount();
						PkManager.getInstance().useItem("Mian");// 使用免答
						PkManager.getInstance().answer("Mian", "true", mQuestionPosition);
						userShowNext();
						count--;
						mianText.setText("x " + count);
						// The stored count and the lifetime "mianused" counter are both committed
						// at once, so they survive leaving the match.
						s.edit().putInt("mian", count).commit();
						mianLayout.setEnabled(false);
						int mianUsed = s.getInt("mianused", 0);
						mianUsed++;
						s.edit().putInt("mianused", mianUsed).commit();
					}
					// Counts every tap that passed the per-match limit, including taps that found
					// no items left.
					mMianUsed++;
				}
			}
		});
		quLayout = (LinearLayout) findViewById(R.id.pk_qu);
		quText = (TextView) findViewById(R.id.pk_qu_text);
		// Remove-wrong item: same per-match limit of 3 and stored count default 3 as the free
		// answer, but the question stays open and the turn does not change.
		quLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PkActivity.this, "item_qu_pk");
				if (mQuUsed >= 3) {
					Toast.makeText(PkActivity.this, "一局内最多只能使用3次去错哦~", Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int count = s.getInt("qu", 3);
					if (count <= 0) {
						noMianOrQu("哎呀，去错权用完了~");
					} else {
						if (mSoundPool != null) {
							mSoundPool.play(mSoundQu, 1.0f, 1.0f, 0, 0, 1f);
						}
						PkManager.getInstance().useItem("Qu");// 使用去错
						// Uses the inherited removeTwoAnswers; quLayout stays disabled until
						// goToNextQuestion enables it again on a player turn.
						removeTwoAnswers();
						count--;
						quText.setText("x " + count);
						s.edit().putInt("qu", count).commit();
						quLayout.setEnabled(false);
						int quUsed = s.getInt("quused", 0);
						quUsed++;
						s.edit().putInt("quused", quUsed).commit();
					}
					mQuUsed++;
				}
			}
		});
		// Initial counts; onResume sets them again with the same keys and defaults.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + s.getInt("mian", 3));
		quText.setText("x " + s.getInt("qu", 3));
		// 该局押注的倍率
		TextView multipleText = (TextView) findViewById(R.id.pk_multiple_text);
		// The match multiplier; fail reports the stored item count minus it, success plus it, and
		// running away takes it from the player.
		multipleText.setText("x " + PkManager.getInstance().getMultiple());
	}

	private void initAnimations() {
		// The display width in pixels, read once for the slide distances.
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// 正确和错误动画
		mResultAnim = AnimationUtils.loadAnimation(this, R.anim.challenge_result);
		// The listener's onAnimationEnd is the second of the two ways the result screen opens; the
		// other is onHandleGameOver.
		mResultAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Only when onHandleGameOver came first; the player's extras are written again
				// because the counts may have changed since that intent was built.
				if (mIntentGot) {
					mIntent.putExtra("myscore", mRightCountMyself);
					mIntent.putExtra("myright", mRightCountMyself);
					// Average seconds per answered question, e.g. 30.0 s over 2 right and 3 wrong
					// gives 6.0. With no answers it is 0.0 / 0.0, which is NaN rather than an
					// exception.
					mIntent.putExtra("myspeed", mTotalTimeMyself / ((mRightCountMyself + mWrongCountMyself) * 1f));
					mIntent.putExtra("success", mSuccess);
					PkActivity.this.finish();
					PkManager.getInstance().setMessagePkListener(null);
					startActivity(mIntent);
					// Reset so the result screen is not started a second time.
					mIntentGot = false;
				}
			}
		});
		// 计时动画
		mTextCompressAnim = AnimationUtils.loadAnimation(this, R.anim.time_text_compress);
		mTextCompressAnim.setFillAfter(true);
		// Runs after the time text has been compressed and moves the timer box of the side that
		// just answered to the other side.
		mTextCompressAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (mIsYourTurn) {
					if (mMoveRightAnim == null) {
						// 计时框移动到另一边
						mMoveRightAnim = new TranslateAnimation(
								0, mScreenWidth - mTimeLayout.getLeft() * 2 - mTimeLayout.getWidth(),
								0, 0);
						mMoveRightAnim.setDuration(400);
						mMoveRightAnim.setFillAfter(true);
						mMoveRightAnim.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator));
						mMoveRightAnim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								// Fill-after only draws the moved box, so the animation is cleared
								// and the view is really offset by the same distance; then
								// mCompressOrStretch false makes the side listeners move the
								// opposite images while the box stretches open.
								mCompressOrStretch = false;
								mTimeLayout.clearAnimation();
								mTimeLayout.offsetLeftAndRight(mScreenWidth - mTimeLayout.getLeft() * 2 - mTimeLayout.getWidth());
								mTimeTextView.startAnimation(mTextStretchAnim);
								mTimeRightImg.startAnimation(mSideRightAnim);
								mTimeLeftImg.startAnimation(mSideLeftAnim);
							}
						});
					}
					mTimeLayout.startAnimation(mMoveRightAnim);
				} else {
					if (mMoveLeftAnim == null) {
						// Same mirror formula for the opponent's box; if that box sits at left 360
						// with width 100 on a 480 px screen, the distance is 480 - 720 - 100 =
						// -340, a move to the left.
						mMoveLeftAnim = new TranslateAnimation(
								0, mScreenWidth - mTimeLayout2.getLeft() * 2 - mTimeLayout2.getWidth(),
								0, 0);
						mMoveLeftAnim.setDuration(400);
						mMoveLeftAnim.setFillAfter(true);
						mMoveLeftAnim.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator));
						mMoveLeftAnim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								mCompressOrStretch = false;
								mTimeLayout2.clearAnimation();
								mTimeLayout2.offsetLeftAndRight(mScreenWidth - mTimeLayout2.getLeft() * 2
										- mTimeLayout2.getWidth());
								mTimeTextView2.startAnimation(mTextStretchAnim);
								mTimeRightImg2.startAnimation(mSideRightAnim);
								mTimeLeftImg2.startAnimation(mSideLeftAnim);
							}
						});
					}
					mTimeLayout2.startAnimation(mMoveLeftAnim);
				}
			}
		});
		mTextStretchAnim = AnimationUtils.loadAnimation(this, R.anim.time_text_stretch);
		mTextStretchAnim.setFillAfter(true);
		mTextStretchAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// mIsYourTurn still holds the turn that just ended here, so the box that moved is
			// hidden and the other is shown before goToNextQuestion flips the turn.
			public void onAnimationEnd(Animation animation) {
				if (mIsYourTurn) {
					mTimeLayout.setVisibility(View.INVISIBLE);
					mTimeLayout2.setVisibility(View.VISIBLE);
				} else {
					mTimeLayout.setVisibility(View.VISIBLE);
					mTimeLayout2.setVisibility(View.INVISIBLE);
				}
				goToNextQuestion();
			}
		});
	}

	private void initTime() {
		// Cleared for each question so its countdown can report a timeout once.
		mTimerFinished = false;
		if (!isFirstOne) {
			// The previous question's timer is cancelled so two countdowns never run at once.
			mCountdownTimer.cancel();
		} else {
			isFirstOne = false;
		}
		// 20 seconds per question with 100 ms ticks.
		mCountdownTimer = new AdvancedCountdownTimer(20000, 100) {
			public void onTick(long millisUntilFinished, int percent) {
				if (mIsYourTurn) {
					// Shows seconds and hundredths: 12345 ms left gives 12 and 345 / 10 = 34, so
					// "12:34".
					mTimeTextView.setText(String.format("%02d:%02d",
							millisUntilFinished / 1000, (millisUntilFinished % 1000) / 10));
				} else {
					mTimeTextView2.setText(String.format("%02d:%02d",
							millisUntilFinished / 1000, (millisUntilFinished % 1000) / 10));
				}
			}

			public void onFinish() {
				// On the player's turn a timeout is sent as "TimeOut", costs one life and starts
				// the turn change; mTimerFinished makes sure this happens once per question.
				if (mIsYourTurn) {
					mTimeTextView.setText("00:00");
					if (!mTimerFinished) {
						mTimerFinished = true;
						// 发送消息
						PkManager.getInstance().answer("TimeOut", "false", mQuestionPosition);
						handleWrongCount(true);
						userShowNext();
					}
				} else {
					mTimeTextView2.setText("00:00");
					// On the opponent's turn no life is lost here; the flag lets the back dialog
					// skip the penalty and the progress dialog waits for the opponent's answer.
					mOppoMayGone = true;
					if (mProgressDialog != null) {
						mProgressDialog.show();
					}
				}
			}
		};
		mCountdownTimer.start();
	}
	
	private void initMsgWindow() {
		ListView listView = new ListView(this);
		MsgAdapter adapter = new MsgAdapter();
		listView.setDividerHeight(0);
		listView.setScrollingCacheEnabled(false);
		listView.setAdapter(adapter);
		mMsgWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set with setOutsideTouchable, which PopupWindow needs for
		// touches outside the list to close it.
		mMsgWindow.setBackgroundDrawable(new BitmapDrawable());
		mMsgWindow.setOutsideTouchable(true);
	}

	/**
	 * Does nothing once every loaded question has been shown; onHandleMoreQuestion can raise that
	 * bound.
	 */
	private synchronized void goToNextQuestion() {
		if (mQuestionPosition < mQuestionList.size()) {
			// The first question keeps the turn set in onCreate; each later one hands the turn to
			// the other side.
			if (mQuestionPosition > 0) {
				mIsYourTurn = !mIsYourTurn;
			}
			mCounter.setText("" + (mQuestionPosition + 1));
			// Starts a fresh 20-second countdown for this question.
			initTime();
			// 根据轮次设置答案是否可点
			aTextView.clearAnimation();
			bTextView.clearAnimation();
			cTextView.clearAnimation();
			dTextView.clearAnimation();
			if (mIsYourTurn) {
				aTextView.setClickable(true);
				bTextView.setClickable(true);
				cTextView.setClickable(true);
				dTextView.setClickable(true);
			} else {
				aTextView.setClickable(false);
				bTextView.setClickable(false);
				cTextView.setClickable(false);
				dTextView.setClickable(false);
			}
			aTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			bTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			cTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			dTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			questionTextView.setText(mQuestionList.get(mQuestionPosition).question);
			aTextView.setText(mQuestionList.get(mQuestionPosition).answerA);
			bTextView.setText(mQuestionList.get(mQuestionPosition).answerB);
			cTextView.setText(mQuestionList.get(mQuestionPosition).answerC);
			dTextView.setText(mQuestionList.get(mQuestionPosition).answerD);
			// Any value other than "a", "b" or "c" maps the right option to d.
			mRightAnswer = mQuestionList.get(mQuestionPosition).right;
			if ("a".equals(mRightAnswer)) {
				rightTextView = aTextView;
			} else if ("b".equals(mRightAnswer)) {
				rightTextView = bTextView;
			} else if ("c".equals(mRightAnswer)) {
				rightTextView = cTextView;
			} else {
				rightTextView = dTextView;
			}
			// From here on mQuestionPosition is the on-screen index plus one, which the click
			// handlers, the timeout path and the RECIEVE_ANSWER check all rely on.
			mQuestionPosition++;// 自增
			// Runs after the turn flip so the overlay matches the new turn.
			handleCoverImg();
			// Items can only be used on the player's own turn.
			if (mIsYourTurn) {
				mianLayout.setEnabled(true);
				quLayout.setEnabled(true);
			} else {
				mianLayout.setEnabled(false);
				quLayout.setEnabled(false);
			}
		}
	}

	private void success() {
		// Set so that leaving after the end goes through the back dialog with no penalty.
		mOppoMayGone = true;
		mSuccess = true;
		mCountdownTimer.cancel();
		questionTextView.setText("");
		aTextView.setText("");
		bTextView.setText("");
		cTextView.setText("");
		dTextView.setText("");
		disableTextViews();
		mResult.setImageResource(R.drawable.success);
		mResult.setVisibility(View.VISIBLE);
		mResult.startAnimation(mResultAnim);
		// The first argument is the stored free-answer count (0 if unset) plus the multiplier,
		// e.g. 10 and 2 give 12; fail reports 10 - 2 = 8 instead. The rest are the right count
		// twice, the score total, the current streak and the average time per answer.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
		PkManager.getInstance().gameOver(s.getInt("mian", 0) + PkManager.getInstance().getMultiple(),
				mRightCountMyself, 
				mRightCountMyself,
				pk_score + mRightCountMyself,
				mRightCountContinue,
				mTotalTimeMyself / ((mRightCountMyself + mWrongCountMyself) * 1f));
		// Set last; after it, userShowNext and computerShowNext do nothing and onHandleGameOver
		// opens results at once.
		mGameOver = true;
	}

	private void fail() {
		mOppoMayGone = true;
		mSuccess = false;
		mCountdownTimer.cancel();
		questionTextView.setText("");
		aTextView.setText("");
		bTextView.setText("");
		cTextView.setText("");
		dTextView.setText("");
		disableTextViews();
		// Unlike success, fail also disables the free-answer item.
		mianLayout.setEnabled(false);
		mResult.setImageResource(R.drawable.fail);
		mResult.setVisibility(View.VISIBLE);
		mResult.startAnimation(mResultAnim);
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
		Log.v("jinwei", "right:" + mRightCountMyself);
		PkManager.getInstance().gameOver(s.getInt("mian", 0) - PkManager.getInstance().getMultiple(),
				mRightCountMyself, 
				mRightCountMyself,
				pk_score + mRightCountMyself,
				mRightCountContinue,
				mTotalTimeMyself / ((mRightCountMyself + mWrongCountMyself) * 1f));
		mGameOver = true;
	}

	/**
	 * 处理屏蔽视图
	 */
	private void handleCoverImg() {
		// Built once and reused, sized from mAnswerLayout at first use: a black layer at alpha 120
		// with a lock image centred on top.
		if (mCoverImg == null) {
			mCoverImg = new FrameLayout(this);
			ImageView dimImg = new ImageView(this);
			dimImg.setImageDrawable(new ColorDrawable(0xff000000));
			dimImg.setAlpha(120);
			dimImg.setLayoutParams(new ViewGroup.LayoutParams(
					mAnswerLayout.getWidth(), mAnswerLayout.getHeight()));
			mCoverImg.addView(dimImg);
			ImageView lockImg = new ImageView(this);
			lockImg.setImageResource(R.drawable.cover_lock);
			FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lockParams.gravity = Gravity.CENTER;
			mCoverImg.addView(lockImg, lockParams);
			// The empty listener makes the overlay clickable, so it takes taps meant for the
			// options under it during the opponent's turn.
			mCoverImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			mAnswerLayout.addView(mCoverImg);
		}
		// Hidden on the player's turn and shown on the opponent's.
		if (mIsYourTurn) {
			mCoverImg.setVisibility(View.INVISIBLE);
		} else {
			mCoverImg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 免答或去错数量不够时的提示
	 * @param s 提示内容
	 */
	private void noMianOrQu(String s) {
		new CustomDialog.Builder(PkActivity.this)
		.setTitle("贴心小提示")
		.setMessage(s)
		.setPositiveButton("不要", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setNegativeButton("免费获取", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the shop; onResume reads the stored counts again on return.
				startActivity(new Intent(PkActivity.this, ShopActivity.class));
			}
		})
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		}).create().show();
	}
	
	protected void showBackDialog() {
		// After the match ends or when the opponent may be gone, leaving ends the match as
		// "Normal" and takes nothing from the player.
		if (mOppoMayGone) {// 已经结束答题或者有可能掉线了
			new CustomDialog.Builder(PkActivity.this)
			.setTitle("贴心小提示")
			.setMessage("网络不稳定，对手可能已经掉线，退出不会扣除您任何免答权")
			.setPositiveButton("回到游戏", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setNegativeButton("退出此局", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mCountdownTimer != null) {
						mCountdownTimer.cancel();
					}
					PkManager.getInstance().end("Normal");
					PkManager.getInstance().disconnect();
					PkActivity.this.finish();
					PkManager.getInstance().setMessagePkListener(null);
				}
			})
			.create()
			.show();
		} else {// 逃跑要扣除免答权
			// Otherwise leaving is treated as running away: the multiplier is taken from the
			// stored free-answer count and the match is ended as "RunAway".
			new CustomDialog.Builder(PkActivity.this)
			.setTitle("贴心小提示")
			.setMessage("亲，逃跑会扣除" + PkManager.getInstance().getMultiple() + "个免答权哦")
			.setNegativeButton("留下来", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("离开", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mCountdownTimer != null) {
						mCountdownTimer.cancel();
					}
					// Drops a pending wrong-answer step so it cannot run after the player has
					// left.
					mHandler.removeMessages(ANSWER_WRONG);
					// 扣除免答币
					XqmUtils.addMian(PkActivity.this, -PkManager.getInstance().getMultiple());
					// 发送消息
					PkManager.getInstance().end("RunAway");
					PkManager.getInstance().disconnect();
					PkActivity.this.finish();
					PkManager.getInstance().setMessagePkListener(null);
				}
			})
			.setCancelable(false)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			}).create().show();
		}
	}

	/**
	 * 自己答题后处理
	 */
	private void userShowNext() {
		// Skipped once the game is over, so no turn-change animation starts after the result.
		if (!mGameOver) {
			// Adds the timer's used time divided by 1000 to the running total behind the average
			// answer time.
			mTotalTimeMyself += (double)(mCountdownTimer.getUsedTime() / 1000f);
			// Must run before the side animations start, because it creates them on first use and
			// resets mCompressOrStretch to compress.
			prepareAnimations();
			mTimeTextView.startAnimation(mTextCompressAnim);
			// In the compress phase the right image slides left and the left image right, closing
			// in on the text.
			mTimeRightImg.startAnimation(mSideLeftAnim);
			mTimeLeftImg.startAnimation(mSideRightAnim);
		}
	}

	private void computerShowNext() {
		// Same chain for the opponent's box, but no time is added, since only the player's time is
		// tracked.
		if (!mGameOver) {
			prepareAnimations();
			mTimeTextView2.startAnimation(mTextCompressAnim);
			mTimeRightImg2.startAnimation(mSideLeftAnim);
			mTimeLeftImg2.startAnimation(mSideRightAnim);
		}
	}

	/**
	 * 自己答对后，正确题数增1，连对题数增1，连对相应次数后有提示
	 */
	private void handleRightCount() {
		// The streak rewards fire only when the streak equals exactly 3 or 5; a wrong answer of
		// the player's resets the streak in handleWrongCount.
		mRightCountMyself++;
		mRightCountContinue++;
		switch (mRightCountContinue) {
		case 3:
			if (mSoundPool != null) {
				mSoundPool.play(mSound3, 1.0f, 1.0f, 0, 0, 1f);
			}
			ImageView img3 = new ImageView(this);
			img3.setImageResource(R.drawable.sanlian);
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(img3);
			toast.show();
			break;
		case 5:
			if (mSoundPool != null) {
				mSoundPool.play(mSound5, 1.0f, 1.0f, 0, 0, 1f);
			}
			ImageView img5 = new ImageView(this);
			img5.setImageResource(R.drawable.liulian);
			Toast toast2 = new Toast(getApplicationContext());
			toast2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
			toast2.setDuration(Toast.LENGTH_LONG);
			toast2.setView(img5);
			toast2.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理答错事件，错误一次闪一次血
	 * @param yourself 闪的角色，对手还是自己
	 */
	private void handleWrongCount(boolean yourself) {
		// Only the first three wrong answers on each side have an effect; a fourth changes
		// nothing.
		if (yourself) {
			mWrongCountMyself++;
			// Any own wrong answer, timeout included, breaks the streak.
			mRightCountContinue = 0;
			switch (mWrongCountMyself) {
			case 1:
				blood3.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood3.getBackground();
				bloodAnimDrawable.start();
				break;
			case 2:
				blood2.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood2.getBackground();
				bloodAnimDrawable.start();
				break;
			case 3:
				blood1.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood1.getBackground();
				bloodAnimDrawable.start();
				// The time for this last question is added here, because fail sets mGameOver and
				// the userShowNext that follows will then add nothing.
				mTotalTimeMyself += (double)(mCountdownTimer.getUsedTime() / 1000f);
				fail();
				break;
			}
		} else {
			mWrongCountOpponent++;
			switch (mWrongCountOpponent) {
			case 1:
				blood4.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood4.getBackground();
				bloodAnimDrawable.start();
				break;
			case 2:
				blood5.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood5.getBackground();
				bloodAnimDrawable.start();
				break;
			case 3:
				blood6.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood6.getBackground();
				bloodAnimDrawable.start();
				success();
				break;
			}
		}
	}

	/**
	 * 时间框动画
	 */
	private void prepareAnimations() {
		// Marks the compress phase for the side listeners; the move animation's end switches it to
		// stretch.
		mCompressOrStretch = true;
		if (mSideLeftAnim == null) {
			// The distances come from mTimeTextView's width at first use and serve both boxes,
			// e.g. a 100 px wide text gives 50 px.
			mSideLeftAnim = new TranslateAnimation(
					0, -mTimeTextView.getWidth() / 2,
					0, 0);
			mSideLeftAnim.setDuration(200);
			mSideLeftAnim.setFillAfter(true);
			mSideLeftAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				// As with the move animations, fill-after only draws the end position, so the view
				// is really offset on end. The flag picks the view, since this animation runs on
				// the right image during compress and on the left image during stretch.
				public void onAnimationEnd(Animation animation) {
					if (mIsYourTurn) {
						if (mCompressOrStretch) {
							mTimeRightImg.clearAnimation();
							mTimeRightImg.offsetLeftAndRight(-mTimeTextView.getWidth() / 2);
						} else {
							mTimeLeftImg.clearAnimation();
							mTimeLeftImg.offsetLeftAndRight(-mTimeTextView.getWidth() / 2);
						}
					} else {
						if (mCompressOrStretch) {
							mTimeRightImg2.clearAnimation();
							mTimeRightImg2.offsetLeftAndRight(-mTimeTextView2.getWidth() / 2);
						} else {
							mTimeLeftImg2.clearAnimation();
							mTimeLeftImg2.offsetLeftAndRight(-mTimeTextView2.getWidth() / 2);
						}
					}
				}
			});
		}
		if (mSideRightAnim == null) {
			mSideRightAnim = new TranslateAnimation(
					0, mTimeTextView.getWidth() / 2,
					0, 0);
			mSideRightAnim.setDuration(200);
			mSideRightAnim.setFillAfter(true);
			mSideRightAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				// Mirror of the listener above: during compress this animation runs on the left
				// image and during stretch on the right image, and it moves that image right by
				// half the text width.
				public void onAnimationEnd(Animation animation) {
					if (mIsYourTurn) {
						if (mCompressOrStretch) {
							mTimeLeftImg.clearAnimation();
							mTimeLeftImg.offsetLeftAndRight(mTimeTextView.getWidth() / 2);
						} else {
							mTimeRightImg.clearAnimation();
							mTimeRightImg.offsetLeftAndRight(mTimeTextView.getWidth() / 2);
						}
					} else {
						if (mCompressOrStretch) {
							mTimeLeftImg2.clearAnimation();
							mTimeLeftImg2.offsetLeftAndRight(mTimeTextView2.getWidth() / 2);
						} else {
							mTimeRightImg2.clearAnimation();
							mTimeRightImg2.offsetLeftAndRight(mTimeTextView2.getWidth() / 2);
						}
					}
				}
			});
		}
	}

	/**
	 * Fetches the opponent's avatar from a URL and sets it on the header once it is ready.
	 */
	private class DownloadHeadTask extends AsyncTask<String, Integer, String> {
		private Bitmap bitmap = null;

		@Override
		protected String doInBackground(String... params) {
			XqmHttpClient httpClient = new XqmHttpClient();
			try {
				// Runs on the worker thread; if the request throws, bitmap stays null.
				byte[] b = httpClient.getBody(params[0]);
				bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread; a null bitmap, from a failed request or from bytes
			// BitmapFactory can't decode, is set and cached as it is.
			mOpponentHead.setImageBitmap(bitmap);
			PkManager.getInstance().setOpponentAvatar(bitmap);
		}
	}

	public void onHandleNetError() {
		// The dialog can't be cancelled, so the only way out is its button, which stops the timer,
		// closes the activity and detaches the listener.
		new CustomDialog.Builder(PkActivity.this)
		.setTitle("贴心小提示")
		.setMessage("亲，断网了，悲剧")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mCountdownTimer != null) {
					mCountdownTimer.cancel();
				}
				PkActivity.this.finish();
				PkManager.getInstance().setMessagePkListener(null);
			}
		})
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		}).create().show();
	}

	public void onHandleAnswer(String answer, int order) {
		// Any answer from the opponent shows they are still playing, so the possible-drop flag and
		// the waiting dialog are cleared before the answer goes to the handler.
		mOppoMayGone = false;// 对手仍然答题
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		Message msg = new Message();
		msg.what = RECIEVE_ANSWER;
		Bundle bundle = new Bundle();
		bundle.putString("answer", answer);
		bundle.putInt("order", order);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public void onHandleRunAway() {
		// The timer is stopped here so a timeout cannot fire before the run-away dialog is shown.
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		mHandler.sendEmptyMessage(RECIEVE_RUNAWAY);
	}

	public void onHandleGameOver(int passCount, int rightCount, int totalScore,
			double speed, int score) {
		// Holds the opponent's figures under "his" keys and the player's current ones under "my"
		// keys; the result animation's listener writes the "my" keys again.
		mIntent = new Intent(this, PkResultActivity.class);
		mIntent.putExtra("passCount", passCount);
		mIntent.putExtra("hisscore", score);
		mIntent.putExtra("histotal", totalScore);
		mIntent.putExtra("hisright", rightCount);
		mIntent.putExtra("hisspeed", speed);
		mIntent.putExtra("myscore", mRightCountMyself);
		mIntent.putExtra("myright", mRightCountMyself);
		mIntent.putExtra("myspeed", mTotalTimeMyself / ((mRightCountMyself + mWrongCountMyself) * 1f));
		mIntent.putExtra("success", mSuccess);
		mIntentGot = true;
		// When the local game is already over the result screen opens now; otherwise mIntentGot
		// stays set and the result animation's end opens it.
		if (mGameOver) {
			PkActivity.this.finish();
			PkManager.getInstance().setMessagePkListener(null);
			startActivity(mIntent);
			mIntentGot = false;
		}
	}

	public void onHandleItem(String itemId, String content) {
		// The opponent's item use only plays its sound here; the answer that a free answer sends
		// arrives through onHandleAnswer.
		if ("Mian".equals(itemId)) {
			if (mSoundPool != null) {
				mSoundPool.play(mSoundMian, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
		if ("Qu".equals(itemId)) {
			if (mSoundPool != null) {
				mSoundPool.play(mSoundQu, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		} else if ("Msg".equals(itemId)) {
			Message msg = new Message();
			msg.what = RECIEVE_MSG;
			msg.obj = content;
			mHandler.sendMessage(msg);
		}
	}
	
	public void onHandleTimeout() {
	}

	public void onHandleMoreQuestion(int[] ids) {
		// Appends to the list, which raises the bound checked in goToNextQuestion.
		mQuestionList.addAll(QuestionsDbManager.getInstance().getQuestionList(ids));
	}
	
	/**
	 * Feeds the chat popup: one row per preset message, plus a last row that opens free text
	 * entry.
	 */
	private class MsgAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With 4 preset messages there are 5 rows, and position 4 is the entry row.
			return mMsgs.length + 1;
		}

		@Override
		public Object getItem(int pos) {
			return mMsgs[pos];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup arg2) {
			// A recycled row gets its text and click listener set again below, so it always acts
			// for its current position.
			if (v == null) {
				v = View.inflate(PkActivity.this, R.layout.pk_msg_list, null);
			}
			TextView text = (TextView) v.findViewById(R.id.pk_msg_text);
			if (pos == mMsgs.length) {
				text.setText("点此手动输入");
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMsgWindow.dismiss();
						new PkMsgInputDialog(PkActivity.this, R.style.myDialogTheme).show();
					}
				});
			} else {
				text.setText(mMsgs[pos]);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The player's own message is shown at the top left under the header, then
						// sent to the opponent.
						mMsgWindow.dismiss();
						Toast toast = new Toast(getApplicationContext());
						View view = View.inflate(PkActivity.this, R.layout.pk_msg_list, null);
						TextView tv = (TextView) view.findViewById(R.id.pk_msg_text);
						tv.setText(mMsgs[pos]);
						toast.setGravity(Gravity.LEFT | Gravity.TOP, 10, mChallengerLayout.getHeight());
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(view);
						toast.show();
						PkManager.getInstance().useItemMsg(mMsgs[pos]);
					}
				});
			}
			return v;
		}
	}
	
	/**
	 * Free text entry for a chat message, opened from the last row of the chat popup.
	 */
	private class PkMsgInputDialog extends Dialog {
		public PkMsgInputDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.pk_msg_input);
			setCanceledOnTouchOutside(true);
			final EditText msg = (EditText) findViewById(R.id.pk_msg_input);
			Button cancel = (Button) findViewById(R.id.pk_msg_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			Button submit = (Button) findViewById(R.id.pk_msg_submit);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = msg.getText().toString();
					// The dialog is closed before the text is checked, so an empty entry closes it
					// and only shows a hint.
					dismiss();
					// 发送消息
					if (s.length() > 0) {
						Toast toast = new Toast(getApplicationContext());
						View view = View.inflate(PkActivity.this, R.layout.pk_msg_list, null);
						TextView tv = (TextView) view.findViewById(R.id.pk_msg_text);
						tv.setText(s);
						toast.setGravity(Gravity.LEFT | Gravity.TOP, 10, mChallengerLayout.getHeight());
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(view);
						toast.show();
						PkManager.getInstance().useItemMsg(s);
					} else {
						Toast.makeText(PkActivity.this, "消息不能为空哦~", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
