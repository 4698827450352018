/*
 * Runs a turn-based quiz duel against a simulated opponent: the two sides take alternate
 * questions, and each wrong answer or timeout costs that side one of three lives. onCreate decides
 * who starts, builds the views and animations, and posts a delayed message so that
 * goToNextQuestion shows the first question. initTime gives each turn a fresh 20-second countdown.
 * The user answers by tapping an option, while the robot answers from inside onTick. When a turn
 * ends, userShowNext or computerShowNext starts a chain of animations (compress, slide across,
 * stretch) whose last step swaps the timer bars and calls goToNextQuestion, which flips the turn.
 * Losing the third life calls success or fail, and their result animation opens PkResultActivity
 * with the match totals.
 */
package com.syvitra.fkdt.pk;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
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
import com.syvitra.fkdt.tools.XqmUtils;

import java.util.Random;

/**
 * Fills and drives fields that this class uses but does not declare, such as the question list and
 * position, the countdown timer, the answer views, the sounds and the media player. These come
 * from AnswerActivity.
 */
public class PkRobotActivity extends AnswerActivity {
	/**
	 * Message code that mHandler handles exactly once, to show the first question after onCreate
	 * has returned.
	 */
	private static final int FIRST_UI = 103;// 第一次展示UI
	private LinearLayout mTimeLayout, mTimeLayout2;// 时间布局
	private TextView mTimeTextView2;// 电脑答题时的时间文本
	private ImageView mTimeLeftImg, mTimeLeftImg2, mTimeRightImg, mTimeRightImg2;// 时间的图标和侧边
	private Animation mMoveLeftAnim, mMoveRightAnim, mTextCompressAnim, mTextStretchAnim, mSideLeftAnim, mSideRightAnim;// 所需动画
	private boolean mIsYourTurn;// 是否该自己答题
	private boolean isFirstOne = true;// 是否第一次出题
	/**
	 * Set to true by prepareAnimations while the time bar collapses, and to false once the bar has
	 * slid across. The side-image animation listeners read it to know which image just moved.
	 */
	private boolean mCompressOrStretch = true; // 标记是压缩动画还是拉伸动画
	/**
	 * Reset for each question in initTime and set on the first tick past the robot's threshold, so
	 * the robot's answer is scored only once.
	 */
	private boolean mComputerAnswered;
	/**
	 * Guards onFinish so that a timeout on the user's turn is scored only once.
	 */
	private boolean mTimerFinished = false;// 时间走到0标记
	private int mRandomPercent;// 电脑的随机答题进度
	private ImageView blood1, blood2, blood3, blood4, blood5, blood6;// 血量
	/**
	 * Right counts go to the result screen as both score and right count.
	 */
	private int mRightCountMyself = 0, mRightCountOpponent = 0;// 自己和对手的正确数
	private double mTotalTimeMyself = 0;// 自己的总答题时间
	private double mTotalTimeOpponent = 0;// 对手的总答题时间
	/**
	 * Streak of correct answers by the user. Only handleWrongCount(true) resets it, and a Mian
	 * answer extends it because it goes through handleRightCount.
	 */
	private int mRightCountContinue = 0;// 连续答对计算
	/**
	 * Each side has three lives. The wrong count picks which blood image animates, and a count of
	 * 3 ends the match.
	 */
	private int mWrongCountMyself = 0, mWrongCountOpponent = 0;// 答错的数目
	private FrameLayout mChallengerLayout;
	private TextView computerName, mCounter;
	private AnimationDrawable bloodAnimDrawable = null;
	private Random mRandom = null;
	private PopupWindow mMsgWindow;
	private boolean mGameOver = false;// 游戏结束
	private boolean mSuccess = false;// 挑战成功标记
	private int mScreenWidth;// 屏幕宽度
	/**
	 * Per-match caps of 3 uses each. These are separate from the stock kept in SharedPreferences
	 * under "mian" and "qu".
	 */
	private int mMianUsed = 0, mQuUsed = 0;// 使用免答和去错的次数
	private int mRobotGender;// 机器人性别 0表示女性，1表示男性

	private String[] mMsgs = { "来，与我大战三百回合！", "这题都答错，你太笨了！", "你不是我的对手，哈哈！", "看我如何绝处逢生，反败为胜！", "壮士，待会再战一局！" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pk);

		// Starts with 50 random questions. goToNextQuestion appends another 50 when they run out.
		mQuestionList = QuestionsDbManager.getInstance().getRandomQuestionList(50);
		mRandom = new Random();

		// 一半的概率先出题
		if (1 == mRandom.nextInt(2)) {
			mIsYourTurn = true;
		} else {
			mIsYourTurn = false;
		}
		// initUI reads mRandom and mIsYourTurn, so both must be set before this call.
		initUI();
		initAnimations();
		// Shows the first question from the handler rather than directly. handleCoverImg and the
		// time-bar animations read view sizes, which are zero before layout.
		mHandler.sendEmptyMessageDelayed(FIRST_UI, 50);// 开始展示第一次界面

		PkManager.getInstance().setMultiple(2);// 竞技加倍
		// Built after initUI. The challenger click listener and onKeyDown only use mMsgWindow when
		// they fire, later on.
		initMsgWindow();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);

		if (null != mMediaPlayerBg) {
			mMediaPlayerBg.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		if (null != mMediaPlayerBg) {
			mMediaPlayerBg.start();
		}

		// Rereads the stored item counts on every resume, so the labels match the stored values
		// after returning from another screen, such as the shop opened by noMianOrQu.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + s.getInt("mian", 3));
		quText.setText("x " + s.getInt("qu", 3));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the message popup, and consumes the key by returning true. Otherwise
		// the base class handles it.
		if (KeyEvent.KEYCODE_BACK == keyCode && mMsgWindow.isShowing()) {// 当返回键按下，并且留言窗正在显示的时候，收缩留言窗
			mMsgWindow.dismiss();
		} else {
			return (super.onKeyDown(keyCode, event));
		}
		return true;
	}

	@Override
	protected void initUI() {
		mChallengerLayout = (FrameLayout) findViewById(R.id.pk_chanllenger);
		mChallengerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMsgWindow.isShowing()) {
					mMsgWindow.dismiss();
				} else {
					// Toggles the canned-message popup just below the player's panel, offset 10 px
					// right and down.
					mMsgWindow.showAsDropDown(mChallengerLayout, 10, 10);
				}
			}
		});
		ImageView mChanllengerHeadImg = (ImageView) findViewById(R.id.pk_chanllenger_head);
		if (null != AccountManager.getInstance().getAvatar()) {
			mChanllengerHeadImg.setImageBitmap(AccountManager.getInstance().getAvatar());
		} else {
			mChanllengerHeadImg.setImageResource(R.drawable.default_head_man);
		}
		TextView chanllengerName = (TextView) findViewById(R.id.pk_chanllenger_name);
		if (null != AccountManager.getInstance().getName()) {
			chanllengerName.setText(AccountManager.getInstance().getName());
		} else {
			chanllengerName.setText("我");
		}
		ImageView computerHeadImg = (ImageView) findViewById(R.id.pk_computer_head);
		// 设置随机头像
		if (1 == mRandom.nextInt(2)) {
			computerHeadImg.setImageResource(R.drawable.default_head_woman);
			mRobotGender = 0;
		} else {
			computerHeadImg.setImageResource(R.drawable.default_head_man);
			mRobotGender = 1;
		}
		computerName = (TextView) findViewById(R.id.pk_computer_name);
		// 生成电脑的随机名称
		computerName.setText("Q友" + mRandom.nextInt(10) + mRandom.nextInt(10) + mRandom.nextInt(10) + mRandom.nextInt(10) + mRandom.nextInt(10));
		mCounter = (TextView) findViewById(R.id.pk_counter);
		questionTextView = (TextView) findViewById(R.id.pk_question);
		aTextView = (TextView) findViewById(R.id.pk_answer_a);
		bTextView = (TextView) findViewById(R.id.pk_answer_b);
		cTextView = (TextView) findViewById(R.id.pk_answer_c);
		dTextView = (TextView) findViewById(R.id.pk_answer_d);
		mAnswerLayout = (FrameLayout) findViewById(R.id.pk_answer_layout);
		mTimeLayout = (LinearLayout) findViewById(R.id.pk_time_layout);
		mTimeTextView = (TextView) findViewById(R.id.pk_time);
		mTimeLeftImg = (ImageView) findViewById(R.id.pk_time_left);
		mTimeLeftImg2 = (ImageView) findViewById(R.id.pk_time_left2);
		mTimeRightImg = (ImageView) findViewById(R.id.pk_time_right);
		mTimeLayout2 = (LinearLayout) findViewById(R.id.pk_time_layout2);
		mTimeTextView2 = (TextView) findViewById(R.id.pk_time2);
		mTimeRightImg2 = (ImageView) findViewById(R.id.pk_time_right2);
		// Only one timer bar shows at a time: mTimeLayout on the user's turn and mTimeLayout2 on
		// the robot's.
		if (mIsYourTurn) {
			mTimeLayout2.setVisibility(View.INVISIBLE);
		} else {
			mTimeLayout.setVisibility(View.INVISIBLE);
		}
		mResult = (ImageView) findViewById(R.id.pk_result);
		mResult.setVisibility(View.INVISIBLE);
		blood1 = (ImageView) findViewById(R.id.pk_you_blood_1);
		blood2 = (ImageView) findViewById(R.id.pk_you_blood_2);
		blood3 = (ImageView) findViewById(R.id.pk_you_blood_3);
		blood4 = (ImageView) findViewById(R.id.pk_opponent_blood_1);
		blood5 = (ImageView) findViewById(R.id.pk_opponent_blood_2);
		blood6 = (ImageView) findViewById(R.id.pk_opponent_blood_3);
		// The handlers for all four options share one flow. Each pauses the timer, locks the
		// options and checks the tapped letter against mRightAnswer. A right answer is scored and
		// the next turn starts at once. Either way the result is reported to PkManager with the
		// current position.
		aTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				if ("a".equals(mRightAnswer)) {
					aTextView.setBackgroundResource(R.drawable.test_right);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					userShowNext();
					PkManager.getInstance().answer("a", "true", mQuestionPosition);
				} else {
					aTextView.setBackgroundResource(R.drawable.test_wrong);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					// A wrong answer leaves the red and green highlights for 500 ms. The
					// ANSWER_WRONG message then removes a life and moves on.
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					PkManager.getInstance().answer("a", "false", mQuestionPosition);
				}
			}
		});
		bTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				if ("b".equals(mRightAnswer)) {
					bTextView.setBackgroundResource(R.drawable.test_right);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					userShowNext();
					PkManager.getInstance().answer("b", "true", mQuestionPosition);
				} else {
					bTextView.setBackgroundResource(R.drawable.test_wrong);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					PkManager.getInstance().answer("b", "false", mQuestionPosition);
				}
			}
		});
		cTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				if ("c".equals(mRightAnswer)) {
					cTextView.setBackgroundResource(R.drawable.test_right);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					userShowNext();
					PkManager.getInstance().answer("c", "true", mQuestionPosition);
				} else {
					cTextView.setBackgroundResource(R.drawable.test_wrong);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					PkManager.getInstance().answer("c", "false", mQuestionPosition);
				}
			}
		});
		dTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCountdownTimer.pause();
				disableTextViews();
				mianLayout.setEnabled(false);
				if ("d".equals(mRightAnswer)) {
					dTextView.setBackgroundResource(R.drawable.test_right);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					userShowNext();
					PkManager.getInstance().answer("d", "true", mQuestionPosition);
				} else {
					dTextView.setBackgroundResource(R.drawable.test_wrong);
					if (null != mSoundPool) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
					PkManager.getInstance().answer("d", "false", mQuestionPosition);
				}
			}
		});
		// The listeners above use mianLayout only when they fire, after it has been assigned here.
		mianLayout = (LinearLayout) findViewById(R.id.pk_mian);
		mianText = (TextView) findViewById(R.id.pk_mian_text);
		mianLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The per-match cap is checked before the stored stock.
				if (mMianUsed >= 3) {
					Toast.makeText(PkRobotActivity.this, "一局内最多只能使用3次免答哦~", Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int count = s.getInt("mian", 3);
					// mMianUsed below still increments when the stock is empty, so each tap that
					// passes the cap check counts toward the cap.
					if (count <= 0) {
						noMianOrQu("哎呀，免答权用完了~");
					} else {
						// Mian treats the question as answered right: it highlights the right
						// option, extends the streak, reports a "mian" answer and ends the turn.
						mCountdownTimer.pause();
						disableTextViews();
						rightTextView.setBackgroundResource(R.drawable.test_right);
						if (null != mSoundPool) {
							mSoundPool.play(mSoundMian, 1, 1, 0, 0, 1);
						}
						handleRightCount();
						PkManager.getInstance().useItem("Mian");
						PkManager.getInstance().answer("mian", "true", mQuestionPosition);
						userShowNext();
						count--;
						mianText.setText("x " + count);
						s.edit().putInt("mian", count).commit();
						// Disabled for the rest of this turn. goToNextQuestion enables it again on
						// the user's next turn.
						mianLayout.setEnabled(false);
						// 增加免答的次数
						int mianUsed = s.getInt("mianused", 0);
						mianUsed++;
						s.edit().putInt("mianused", mianUsed).commit();
					}
					mMianUsed++;
				}
			}
		});
		quLayout = (LinearLayout) findViewById(R.id.pk_qu);
		quText = (TextView) findViewById(R.id.pk_qu_text);
		quLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mQuUsed >= 3) {
					Toast.makeText(PkRobotActivity.this, "一局内最多只能使用3次去错哦~", Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int count = s.getInt("qu", 3);
					if (count <= 0) {
						noMianOrQu("哎呀，去错权用完了~");
					} else {
						if (null != mSoundPool) {
							mSoundPool.play(mSoundQu, 1, 1, 0, 0, 1);
						}
						PkManager.getInstance().useItem("Qu");
						// The countdown keeps running. Disabling the button below allows one use
						// per question.
						removeTwoAnswers();
						count--;
						quText.setText("x " + count);
						s.edit().putInt("qu", count).commit();
						quLayout.setEnabled(false);
						// 增加去错的次数
						int quUsed = s.getInt("quused", 0);
						quUsed++;
						s.edit().putInt("quused", quUsed).commit();
					}
					mQuUsed++;
				}
			}
		});

		// Sets the initial labels, with a default of 3 when a key has never been stored.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + s.getInt("mian", 3));
		quText.setText("x " + s.getInt("qu", 3));
	}

	private void initAnimations() {
		// The screen width gives the distance that mirrors a timer bar to the other side in the
		// compress listener.
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕宽度
		mResultAnim = AnimationUtils.loadAnimation(this, R.anim.challenge_result);// 显示挑战结果的动画
		mResultAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs when the win or lose animation ends, and hands the match totals to the
				// result screen.
				Intent i = new Intent(PkRobotActivity.this, PkResultActivity.class);
				i.putExtra("myscore", mRightCountMyself);// 我的得分
				i.putExtra("hisscore", mRightCountOpponent);// 对手得分
				i.putExtra("myright", mRightCountMyself);// 我的正确数
				i.putExtra("hisright", mRightCountOpponent);// 对手正确数
				// Random value from 0 to 199. The match does not produce it.
				i.putExtra("histotal", new Random().nextInt(200));// 对手总得分
				i.putExtra("hisname", computerName.getText());// 对手名字
				// Average seconds per answered question. For example, 30 s over 4 right and 2
				// wrong answers gives 30 / 6 = 5.0.
				i.putExtra("myspeed", mTotalTimeMyself / ((mRightCountMyself + mWrongCountMyself) * 1.0f));// 我的时速
				i.putExtra("hisspeed", mTotalTimeOpponent / ((mRightCountOpponent + mWrongCountOpponent) * 1.0f));// 对手时速
				i.putExtra("robot", mRobotGender);// 机器人性别
				i.putExtra("success", mSuccess);
				startActivity(i);
				finish();
			}
		});
		mTextCompressAnim = AnimationUtils.loadAnimation(this, R.anim.time_text_compress);// 文本压缩动画
		// Fill-after keeps the text compressed until the bar has moved and the stretch animation
		// replaces this state.
		mTextCompressAnim.setFillAfter(true);
		mTextCompressAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mIsYourTurn) {
					/* 时间条由中间移到右边 */
					if (null == mMoveRightAnim) {
						// Mirrors the bar's position across the screen. With width 720, left 40
						// and bar width 200, dx = 720 − 80 − 200 = 440, so the bar ends at left
						// 480 with the same 40 px margin on the right.
						mMoveRightAnim = new TranslateAnimation(0, mScreenWidth - mTimeLayout.getLeft() * 2 - mTimeLayout.getWidth(), 0, 0);// 时间布局移动的动画（从中间到靠右边）
						mMoveRightAnim.setDuration(400);
						mMoveRightAnim.setFillAfter(true);
						mMoveRightAnim.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator));
						mMoveRightAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mCompressOrStretch = false;
								// 移动到右边之后，停止移动，恢复原状，用左右偏离代替移动
								mTimeLayout.clearAnimation();
								mTimeLayout.offsetLeftAndRight(mScreenWidth - mTimeLayout.getLeft() * 2 - mTimeLayout.getWidth());
								/* 时间条向右移后, 文本、两侧图标执行拉伸动画，转变为新的时间条 */
								mTimeTextView.startAnimation(mTextStretchAnim);
								mTimeRightImg.startAnimation(mSideRightAnim);
								mTimeLeftImg.startAnimation(mSideLeftAnim);
							}
						});
					}
					mTimeLayout.startAnimation(mMoveRightAnim);
				} else {
					/* 时间条由中间移到左边 */
					if (null == mMoveLeftAnim) {
						// Uses the same mirror formula. For the robot's bar on the right (left
						// 480, width 200, screen 720), dx = 720 − 960 − 200 = −440, so the bar
						// moves left.
						mMoveLeftAnim = new TranslateAnimation(0, mScreenWidth - mTimeLayout2.getLeft() * 2 - mTimeLayout2.getWidth(), 0, 0);// 时间布局移动的动画（从中间到靠左边）
						mMoveLeftAnim.setDuration(400);
						mMoveLeftAnim.setFillAfter(true);
						mMoveLeftAnim.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator));
						mMoveLeftAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mCompressOrStretch = false;
								// 移动到左边之后，停止移动，恢复原状，用左右偏离代替移动
								mTimeLayout2.clearAnimation();
								mTimeLayout2.offsetLeftAndRight(mScreenWidth - mTimeLayout2.getLeft() * 2 - mTimeLayout2.getWidth());
								/* 时间条向左移后, 文本、两侧图标执行拉伸动画，转变为新的时间条 */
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
		mTextStretchAnim = AnimationUtils.loadAnimation(this, R.anim.time_text_stretch);// 文本拉伸动画
		mTextStretchAnim.setFillAfter(true);
		mTextStretchAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 切换时间布局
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
		// Called once for each question from goToNextQuestion.
		mTimerFinished = false;
		mComputerAnswered = false;
		if (!isFirstOne) {
			// Cancels the previous question's timer. On the first question no timer exists yet.
			mCountdownTimer.cancel();
		} else {
			isFirstOne = false;
		}
		// nextInt(21) gives 0 to 20 inclusive.
		mRandomPercent = mRandom.nextInt(21);
		// Counts down 20000 ms with a tick every 100 ms.
		mCountdownTimer = new AdvancedCountdownTimer(20000, 100) {
			@SuppressLint("DefaultLocale")
			@Override
			public void onTick(long millisUntilFinished, int percent) {
				if (mIsYourTurn) {
					// Shows seconds and hundredths. For example, 12345 ms gives 12 and 345 / 10 =
					// 34, shown as "12:34".
					mTimeTextView.setText(String.format("%02d:%02d", millisUntilFinished / 1000, millisUntilFinished % 1000 / 10));
				} else {
					mTimeTextView2.setText(String.format("%02d:%02d", millisUntilFinished / 1000, millisUntilFinished % 1000 / 10));
				}
				// mRandomPercent is 0..20, so the robot answers once percent passes somewhere
				// between 20 and 40. That differs every question. The mComputerAnswered flag makes
				// sure it answers only once, although this branch runs on every 100 ms tick after that.
				if (percent > 20 + mRandomPercent && !mIsYourTurn) {// 电脑超过预测的随机进度，选择答案
					if (!mComputerAnswered) {
						mComputerAnswered = true;
						// nextInt(10) gives 0–9. Only 7, 8 and 9 pass, so 3 in 10 answers are
						// wrong.
						if (mRandom.nextInt(10) > 6) { // 30%概率答错
							if (null != mSoundPool) {
								mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
							}
							// Marks the first option in the order c, b, d, a that is not right. If
							// c is right, b is marked.
							if (!"c".equals(mRightAnswer)) {
								cTextView.setBackgroundResource(R.drawable.test_wrong);
							} else if (!"b".equals(mRightAnswer)) {
								bTextView.setBackgroundResource(R.drawable.test_wrong);
							} else if (!"d".equals(mRightAnswer)) {
								dTextView.setBackgroundResource(R.drawable.test_wrong);
							} else if (!"a".equals(mRightAnswer)) {
								aTextView.setBackgroundResource(R.drawable.test_wrong);
							}
							// Can end the match through success(), which cancels this timer and
							// sets mGameOver.
							handleWrongCount(false);
						} else { // 70%概率答对
							if (null != mSoundPool) {
								mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
							}
							mRightCountOpponent++;
						}
					}
					// Runs on every tick past the threshold, whichever answer the robot gave.
					rightTextView.setBackgroundResource(R.drawable.test_right);
					// With mRandomPercent 5, the robot answers when percent first exceeds 25 and
					// moves on once it exceeds 28, so the highlights stay briefly.
					if (percent > 23 + mRandomPercent) { // 电脑停止计时，出下一题
						mCountdownTimer.cancel();
						computerShowNext();
					}
				}
			}

			@Override
			public void onFinish() {
				// A timeout counts as a wrong answer only on the user's turn. On the robot's turn
				// only the label changes.
				if (mIsYourTurn) {
					mTimeTextView.setText("00:00");
					if (!mTimerFinished) {
						mTimerFinished = true;
						PkManager.getInstance().answer("TimeOut", "false", mQuestionPosition);
						handleWrongCount(true);
						userShowNext();
					}
				} else {
					mTimeTextView2.setText("00:00");
				}
			}
		};
		mCountdownTimer.start();
	}

	private void initMsgWindow() {
		ListView listView = new ListView(this);
		MsgAdapter adapter = new MsgAdapter();

		listView.setDividerHeight(0);
		listView.setScrollingCacheEnabled(false);// 重新布局以后避免背景出现黑屏
		listView.setAdapter(adapter);
		mMsgWindow = new PopupWindow(listView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Sets a background drawable so the outside-touch setting can dismiss the popup.
		mMsgWindow.setBackgroundDrawable(new BitmapDrawable());
		mMsgWindow.setOutsideTouchable(true);// 点击窗口外部时关闭
	}

	private synchronized void goToNextQuestion() {
		// mQuestionPosition is the index of the next question to show, and it moves forward at the
		// end of this block.
		if (mQuestionPosition < mQuestionList.size()) {
			mCounter.setText("" + (mQuestionPosition + 1));// 显示题目的序号
			// The first question keeps the starting turn from onCreate. Every later call
			// alternates it.
			if (mQuestionPosition > 0) {
				mIsYourTurn = !mIsYourTurn;
			}
			// 显示时间
			initTime();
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
			// Any value other than "a", "b" or "c" selects option d as rightTextView.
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
			mQuestionPosition++;
			// Must follow the turn flip, because the overlay's visibility depends on mIsYourTurn.
			handleCoverImg();// 轮到对手答题时加遮罩，避免答题干扰
			if (mIsYourTurn) {
				mianLayout.setEnabled(true);
				quLayout.setEnabled(true);
			} else {
				mianLayout.setEnabled(false);
				quLayout.setEnabled(false);
			}
		} else {
			// Appends 50 fresh questions. The retry then finds the position within the list.
			mQuestionList.addAll(QuestionsDbManager.getInstance().getRandomQuestionList(50));
			goToNextQuestion();
		}
	}

	/**
	 * Called when the robot loses its third life. The result animation's end listener opens the
	 * result screen and finishes this one.
	 */
	private void success() {
		mGameOver = true;
		mSuccess = true;
		mCountdownTimer.cancel();
		questionTextView.setText("");
		mResult.setImageResource(R.drawable.success);
		mResult.setVisibility(View.VISIBLE);
		mResult.startAnimation(mResultAnim);
	}

	/**
	 * Called when the user loses their third life, and also locks Mian so it cannot be used after
	 * the match ends.
	 */
	private void fail() {
		mGameOver = true;
		mSuccess = false;
		mCountdownTimer.cancel();
		mianLayout.setEnabled(false);
		questionTextView.setText("");
		mResult.setImageResource(R.drawable.fail);
		mResult.setVisibility(View.VISIBLE);
		mResult.startAnimation(mResultAnim);
	}

	private void handleCoverImg() {
		// Builds the overlay once, sized to the answer area at the first call. This is why the
		// first question waits for layout.
		if (null == mCoverImg) {
			mCoverImg = new FrameLayout(this);
			ImageView img = new ImageView(this);
			img.setImageDrawable(new ColorDrawable(Color.BLACK));
			// Alpha 120 of 255 makes the black layer just under half opaque.
			img.setAlpha(120);
			img.setLayoutParams(new ViewGroup.LayoutParams(mAnswerLayout.getWidth(), mAnswerLayout.getHeight()));
			mCoverImg.addView(img);
			ImageView lockImg = new ImageView(this);
			lockImg.setImageResource(R.drawable.cover_lock);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			mCoverImg.addView(lockImg, lp);
			// The empty listener consumes taps, so they never reach the options beneath the
			// overlay.
			mCoverImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 拦截点击，遮罩下的答案不可选
				}
			});
			mAnswerLayout.addView(mCoverImg);
		}
		if (mIsYourTurn) {
			mCoverImg.setVisibility(View.INVISIBLE);
		} else {
			mCoverImg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param message
	 *            提醒语句
	 */
	private void noMianOrQu(String message) {
		// Shown when the stored stock is 0. The negative button opens ShopActivity, and the
		// positive one only closes the dialog.
		new CustomDialog.Builder(this).setTitle("贴心小提示").setMessage(message).setPositiveButton("不要", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		}).setNegativeButton("免费获取", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(PkRobotActivity.this, ShopActivity.class));
			}
		}).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		}).create().show();
	}

	@Override
	protected void showBackDialog() {
		// Leaving costs 2 Mian through XqmUtils.addMian(this, −2), reports "RunAway", disconnects
		// and finishes.
		new CustomDialog.Builder(this).setTitle("贴心小提示").setMessage("亲，逃跑会扣除2个免答权哦").setNegativeButton("留下来", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		}).setPositiveButton("离开", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Drops a pending wrong-answer message, so it does not score or animate after the
				// screen is gone.
				mHandler.removeMessages(ANSWER_WRONG);
				XqmUtils.addMian(PkRobotActivity.this, -2);
				PkManager.getInstance().end("RunAway");
				PkManager.getInstance().disconnect();
				finish();
			}
		}).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		}).create().show();
	}

	/**
	 * 用户操作完毕，播放动画等准备下个界面
	 */
	private void userShowNext() {
		// Skipped once the match is over, so the final answer starts no turn animation.
		if (!mGameOver) {
			// Adds this turn's elapsed seconds to the user's total, which feeds the speed on the
			// result screen.
			mTotalTimeMyself += mCountdownTimer.getUsedTime() / 1000f;
			Log.v("jinwei", "mTotalTimeMyself:" + mTotalTimeMyself);
			// Must run first: it creates the side animations on the first call, and it sets the
			// compress-phase flag that their listeners read.
			prepareAnimations();
			mTimeTextView.startAnimation(mTextCompressAnim);
			// The right image moves left and the left image moves right, so both close in on the
			// shrinking text.
			mTimeRightImg.startAnimation(mSideLeftAnim);
			mTimeLeftImg.startAnimation(mSideRightAnim);
		}
	}

	/**
	 * 电脑操作完毕，播放动画等准备下个界面
	 */
	private void computerShowNext() {
		// Mirrors userShowNext for the robot's bar. Its total time feeds the robot's speed.
		if (!mGameOver) {
			mTotalTimeOpponent += mCountdownTimer.getUsedTime() / 1000f;
			Log.v("jinwei", "mTotalTimeOpponent:" + mTotalTimeOpponent);
			prepareAnimations();
			mTimeTextView2.startAnimation(mTextCompressAnim);
			mTimeRightImg2.startAnimation(mSideLeftAnim);
			mTimeLeftImg2.startAnimation(mSideRightAnim);
		}
	}

	/**
	 * 累计自己答对题目数
	 */
	private void handleRightCount() {
		mRightCountMyself++;
		mRightCountContinue++;
		// Only streaks of exactly 3 and 5 show a badge. Streaks of 4, 6 and more show nothing.
		switch (mRightCountContinue) {
		case 3:
			if (null != mSoundPool) {
				mSoundPool.play(mSound3, 1, 1, 0, 0, 1);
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
			if (null != mSoundPool) {
				mSoundPool.play(mSound5, 1, 1, 0, 0, 1);
			}
			ImageView img5 = new ImageView(this);
			img5.setImageResource(R.drawable.liulian);
			Toast toast2 = new Toast(getApplicationContext());
			toast2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
			toast2.setDuration(Toast.LENGTH_LONG);
			toast2.setView(img5);
			toast2.show();
			break;
		}
	}

	/**
	 * 累计答错题目数
	 * 
	 * @param yourself
	 *            是否为自己答题
	 */
	private void handleWrongCount(boolean yourself) {
		// The user's lives fall from blood3 to blood1. The third loss adds the turn time here,
		// because userShowNext returns early once fail() sets mGameOver.
		if (yourself) {
			mWrongCountMyself++;
			mRightCountContinue = 0;
			switch (mWrongCountMyself) {
			case 1:
				blood3.setBackgroundResource(R.anim.pk_blood);
				bloodAnimDrawable = (AnimationDrawable) blood3.getBackground();// 设置层叠动画集
				bloodAnimDrawable.start();// 执行层叠动画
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
				mTotalTimeMyself += mCountdownTimer.getUsedTime() / 1000f;
				fail();
				break;
			}
		} else {
			// The robot's lives fall from blood4 to blood6. The third loss ends the match with
			// success().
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
				mTotalTimeOpponent += mCountdownTimer.getUsedTime() / 1000f;
				success();
				break;
			}
		}
	}

	private void prepareAnimations() {
		// Marks the compress phase. The slide's end listener sets it to false before the stretch
		// begins.
		mCompressOrStretch = true;
		// 时间条中间向两侧移动的动画
		if (null == mSideLeftAnim) {
			// The distance is half the text width, fixed when the animation is built on the first
			// call.
			mSideLeftAnim = new TranslateAnimation(0, -mTimeTextView.getWidth() / 2, 0, 0);
			mSideLeftAnim.setDuration(200);
			mSideLeftAnim.setFillAfter(true);
			mSideLeftAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// 停止移动，恢复原状，用左右偏离代替移动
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
		if (null == mSideRightAnim) {
			mSideRightAnim = new TranslateAnimation(0, mTimeTextView.getWidth() / 2, 0, 0);
			mSideRightAnim.setDuration(200);
			mSideRightAnim.setFillAfter(true);
			mSideRightAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// 停止移动，恢复原状，用左右偏离代替移动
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
	 * Feeds the canned messages to the popup list. Each row sends its message when tapped.
	 */
	private class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMsgs.length;
		}

		@Override
		public Object getItem(int pos) {
			return mMsgs[pos];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			// Reuses a recycled row view when the list passes one in.
			if (null == view) {
				view = View.inflate(PkRobotActivity.this, R.layout.pk_msg_list, null);
			}
			TextView tv = (TextView) view.findViewById(R.id.pk_msg_text);
			tv.setText(mMsgs[pos]);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the popup, shows the message as a toast below the player's panel and
					// sends the text through PkManager.useItem.
					mMsgWindow.dismiss();
					Toast toast = new Toast(getApplicationContext());
					View view = View.inflate(PkRobotActivity.this, R.layout.pk_msg_list, null);
					TextView tv = (TextView) view.findViewById(R.id.pk_msg_text);
					tv.setText(mMsgs[pos]);
					// Places the toast at x = 10 and at a y equal to the player panel's height,
					// just under it.
					toast.setGravity(Gravity.LEFT | Gravity.TOP, 10, mChallengerLayout.getHeight());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(view);
					toast.show();
					PkManager.getInstance().useItem(mMsgs[pos]);
				}
			});
			return view;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANSWER_WRONG:
				// Clears any duplicate message of this code that is still queued, so its work runs
				// once.
				removeMessages(ANSWER_WRONG);
				handleWrongCount(true);
				userShowNext();
				break;
			case FIRST_UI:
				removeMessages(FIRST_UI);
				goToNextQuestion();
				break;
			}
		}
	};

}
