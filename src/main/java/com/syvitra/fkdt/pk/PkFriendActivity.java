/*
 * Runs an eight-question timed quiz against a friend. It either opens a new match with freshly
 * drawn question numbers or accepts one whose numbers arrive in the intent. onCreate loads the
 * questions and calls goToNextQuestion, which shows one question, starts a fresh 20-second
 * AdvancedCountdownTimer and advances mQuestionPosition. Answer taps, the mian button, the
 * ANSWER_WRONG handler message and timer expiry each lead back into goToNextQuestion after
 * recording an entry in mAnswers and, except for a mian tap, a digit in mResultString. Once the
 * questions run out, end() reports the match through QqManager and plays an animation whose end
 * returns the score to the caller.
 */
package com.syvitra.fkdt.pk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.AnswerActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.ShopActivity;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.AdvancedCountdownTimer;
import com.syvitra.fkdt.tools.CustomDialog;

public class PkFriendActivity extends AnswerActivity {

	/**
	 * True only until the first goToNextQuestion call in onCreate returns; initTime reads it to
	 * skip cancelling a timer on the first question.
	 */
	private boolean isFirstOne = true;
	/**
	 * Set by the ANSWER_WRONG handler and reset by goToNextQuestion and initTime; noMianOrQu reads
	 * it to decide whether dismissing its dialog ends the game.
	 */
	private boolean mAnswerWrong = false;
	/**
	 * Guards onFinish so a timeout is recorded at most once per timer; initTime clears it for
	 * every new question.
	 */
	private boolean mTimerFinished = false;

	private String mType;
	/**
	 * targetId is read only for a "start" match and matchId only for an "accept" match; end()
	 * picks which one to send by mType.
	 */
	private String targetId, matchId;

	private int[] mNumbers = new int[8]; // 题目号码
	/**
	 * One digit per question: 1 for a right answer or a mian use, 0 for a wrong answer or a
	 * timeout; for example right, timeout, right gives "101".
	 */
	private String mResultString = ""; // 挑战结果
	/**
	 * Indexed by mQuestionPosition - 1 and holds "a" to "d", "mian" or "timeout", or null for a
	 * question never reached.
	 */
	private String[] mAnswers = new String[8];

	/**
	 * Rises for right answers and mian uses only, so it always equals the number of 1s in
	 * mResultString.
	 */
	private int mScore = 0; // 分数

	private TextView scoreText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time);

		initUI();

		// mType picks the branch below and later whether end() calls startGame or acceptGame; any
		// other value leaves mNumbers as its initial eight-element array.
		mType = getIntent().getStringExtra("type");

		if ("start".equals(mType)) {
			// These numbers are later joined into the id list that end() passes to startGame.
			mNumbers = QuestionsDbManager.getInstance().getIntList(8);

			targetId = getIntent().getStringExtra("targetId");
		} else if ("accept".equals(mType)) {
			// An accepted match reuses the question numbers carried in the intent extra
			// "question".
			mNumbers = getIntent().getIntArrayExtra("question");

			matchId = getIntent().getStringExtra("matchId");
			Log.v("jinwei", "mamama:" + matchId);
		}

		mQuestionList = QuestionsDbManager.getInstance().getQuestionList(
				mNumbers);

		// Runs while isFirstOne is still true, so initTime starts the first timer without
		// cancelling one.
		goToNextQuestion();
		isFirstOne = false;
		// mResultAnim, which end() plays, is loaded only here, after the first question is already
		// on screen.
		initAnimations();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the countdown while the screen is hidden; onResume resumes it, and onResume also
		// runs right after onCreate.
		mCountdownTimer.pause();

		MobclickAgent.onPause(this);

		if (mMediaPlayerBg != null) {
			mMediaPlayerBg.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		if (mMediaPlayerBg != null) {
			mMediaPlayerBg.start();
		}

		mCountdownTimer.resume();

		// Counts are re-read on every resume, picking up changes made while another screen, such
		// as the shop opened from noMianOrQu, was in front.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + sp.getInt("mian", 3));
		quText.setText("x " + sp.getInt("qu", 3));
	}

	@Override
	protected void initUI() {
		ImageView mChanllengerHeadImg = (ImageView) findViewById(R.id.time_head);

		// Falls back to a bundled default image when the account has no avatar, and to the label
		// "我" when it has no name.
		if (AccountManager.getInstance().getAvatar() != null) {
			mChanllengerHeadImg.setImageBitmap(AccountManager.getInstance()
					.getAvatar());
		} else {
			mChanllengerHeadImg.setImageResource(R.drawable.default_head_man);
		}

		TextView chanllengerName = (TextView) findViewById(R.id.time_name);
		if (AccountManager.getInstance().getName() != null) {
			chanllengerName.setText(AccountManager.getInstance().getName());
		} else {
			chanllengerName.setText("我");
		}

		mTimeTextView = (TextView) findViewById(R.id.time_time);

		questionTextView = (TextView) findViewById(R.id.time_question);
		aTextView = (TextView) findViewById(R.id.time_answer_a);
		bTextView = (TextView) findViewById(R.id.time_answer_b);
		cTextView = (TextView) findViewById(R.id.time_answer_c);
		dTextView = (TextView) findViewById(R.id.time_answer_d);
		scoreText = (TextView) findViewById(R.id.time_score);

		mResult = (ImageView) findViewById(R.id.time_result);
		mResult.setVisibility(View.INVISIBLE);

		// Each of the four option listeners does the same steps: pause the timer, block further
		// taps, record its letter, then either score and advance at once or mark the wrong and
		// right options and wait for ANSWER_WRONG.
		aTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mCountdownTimer.pause();

				disableTextViews();
				mianLayout.setEnabled(false);
				// mQuestionPosition was already incremented when this question was shown, so the
				// current question's slot is mQuestionPosition - 1.
				mAnswers[mQuestionPosition - 1] = "a";
				if ("a".equals(mRightAnswer)) {
					// Appending the int 1 to a String adds the character "1".
					mResultString += 1;
					aTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					mScore++;
					scoreText.setText("" + mScore);
					goToNextQuestion();
				} else {
					mResultString += 0;
					aTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					// A wrong answer holds on screen for 500 ms so the player can see the right
					// option highlighted. ANSWER_WRONG then advances to the next question.
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		bTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mCountdownTimer.pause();

				disableTextViews();
				mianLayout.setEnabled(false);
				mAnswers[mQuestionPosition - 1] = "b";
				if ("b".equals(mRightAnswer)) {
					mResultString += 1;
					bTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					mScore++;
					scoreText.setText("" + mScore);
					goToNextQuestion();
				} else {
					mResultString += 0;
					bTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		cTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mCountdownTimer.pause();

				disableTextViews();
				mianLayout.setEnabled(false);
				mAnswers[mQuestionPosition - 1] = "c";
				if ("c".equals(mRightAnswer)) {
					mResultString += 1;
					cTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					mScore++;
					scoreText.setText("" + mScore);
					goToNextQuestion();
				} else {
					mResultString += 0;
					cTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		dTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mCountdownTimer.pause();

				disableTextViews();
				mianLayout.setEnabled(false);
				mAnswers[mQuestionPosition - 1] = "d";
				if ("d".equals(mRightAnswer)) {
					mResultString += 1;
					dTextView.setBackgroundResource(R.drawable.test_right);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					mScore++;
					scoreText.setText("" + mScore);
					goToNextQuestion();
				} else {
					mResultString += 0;
					dTextView.setBackgroundResource(R.drawable.test_wrong);
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});

		mianLayout = (LinearLayout) findViewById(R.id.time_mian);
		mianText = (TextView) findViewById(R.id.time_mian_text);
		mianLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MobclickAgent.onEvent(PkFriendActivity.this,
						"item_mian_friends");

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// Falls back to 3 when the key has never been written, the same starting count
				// used in initUI and onResume.
				int count = sp.getInt("mian", 3);
				// At zero or below the stored count is left unchanged and a dialog offers the shop
				// instead.
				if (count <= 0) {
					noMianOrQu("哎呀，免答权用完了~");
				} else {
					mCountdownTimer.pause();

					// A mian use counts the question as answered correctly: the right option is
					// highlighted and score and result advance just as for a right tap, but no
					// letter is recorded.
					rightTextView.setBackgroundResource(R.drawable.test_right);

					mAnswers[mQuestionPosition - 1] = "mian";
					mResultString += 1;
					mScore++;
					scoreText.setText("" + mScore);

					if (mSoundPool != null) {
						mSoundPool.play(mSoundMian, 1, 1, 0, 0, 1);
					}

					count--;
					mianText.setText("x " + count);
					sp.edit().putInt("mian", count).commit();

					// goToNextQuestion, called next, enables this button again unless the quiz
					// ends.
					mianLayout.setEnabled(false);

					goToNextQuestion();

					// "mianused" keeps a running total of uses, separate from the remaining count
					// under "mian".
					int times = sp.getInt("mianused", 0);
					times++;
					sp.edit().putInt("mianused", times).commit();
				}
			}
		});
		quLayout = (LinearLayout) findViewById(R.id.time_qu);
		quText = (TextView) findViewById(R.id.time_qu_text);
		quLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MobclickAgent.onEvent(PkFriendActivity.this, "item_qu_friends");

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				int count = sp.getInt("qu", 3);
				if (count <= 0) {
					noMianOrQu("哎呀，去错权用完了~");
				} else {

					if (mSoundPool != null) {
						mSoundPool.play(mSoundQu, 1, 1, 0, 0, 1);
					}

					// Unlike a mian use, this neither pauses the timer nor advances the question.
					removeTwoAnswers();
					count--;
					quText.setText("x " + count);
					sp.edit().putInt("qu", count).commit();

					// Stays disabled for the rest of this question; goToNextQuestion enables it
					// again.
					quLayout.setEnabled(false);

					int times = sp.getInt("quused", 0);
					times++;
					sp.edit().putInt("quused", times).commit();
				}
			}
		});

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + sp.getInt("mian", 3));
		quText.setText("x " + sp.getInt("qu", 3));
	}

	@Override
	protected void showBackDialog() {

		// The countdown stays frozen while the dialog is up; choosing to stay resumes it.
		mCountdownTimer.pause();

		new CustomDialog.Builder(this)
				.setTitle("贴心小提示")
				.setMessage("亲，真的要离开答题吗？")
				.setNegativeButton("留下来",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								mCountdownTimer.resume();

							}
						})
				.setPositiveButton("离开", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Removing a pending ANSWER_WRONG keeps the handler from calling
						// goToNextQuestion after the activity has finished.
						mHandler.removeMessages(ANSWER_WRONG);
						setResult(RESULT_CANCELED);
						finish();
					}
				}).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						} else {
							return false;
						}
					}
				}).create().show();
	}

	/**
	 * Shows the out-of-count dialog for either the mian or the qu button, with the message passed
	 * in.
	 */
	private void noMianOrQu(String string) {

		mCountdownTimer.pause();

		new CustomDialog.Builder(this)
				.setTitle("贴心小提示")
				.setMessage(string)
				.setPositiveButton("不要", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						mCountdownTimer.resume();

						// Dismissing ends the game if this question's timer had already run out or
						// a wrong answer had been flagged; otherwise play continues on the resumed
						// timer.
						if (mTimerFinished) {
							end();
						} else {
							if (mAnswerWrong) {
								end();
							}
						}
					}
				})
				.setNegativeButton("免费获取", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The timer stays paused until onResume resumes it on return from the
						// shop.
						startActivity(new Intent(PkFriendActivity.this,
								ShopActivity.class));
					}
				}).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						} else {
							return false;
						}
					}
				}).create().show();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case ANSWER_WRONG:
				// Clears any queued ANSWER_WRONG messages, so two messages arriving close together advance
				// the question only once.
				removeMessages(ANSWER_WRONG);

				mAnswerWrong = true;

				goToNextQuestion();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Stops input and the timer, blanks the question, plays the end animation and reports the
	 * match; the listener set in initAnimations returns the score once the animation ends.
	 */
	protected void end() {
		disableTextViews();
		mianLayout.setEnabled(false);
		mCountdownTimer.cancel();

		// Builds a comma-separated list such as "12,5,31,..."; the loop bound is mAnswers.length,
		// so mNumbers must hold at least eight entries.
		String questionIds = "" + mNumbers[0];
		for (int i = 1; i < mAnswers.length; i++) {
			Log.v("jinwei", "" + mNumbers[i]);
			Log.v("jinwei", "" + mAnswers[i]);
			questionIds += "," + mNumbers[i];
		}

		Log.v("jinwei", "" + mScore);

		questionTextView.setText("");
		aTextView.setText("");
		bTextView.setText("");
		cTextView.setText("");
		dTextView.setText("");

		mResult.setImageResource(R.drawable.end);
		mResult.setVisibility(View.VISIBLE);
		mResult.startAnimation(mResultAnim);

		// A new match sends the target, the question ids and the results; an accepted match sends
		// only its match id and the results.
		if ("start".equals(mType)) {
			QqManager.getInstance()
					.startGame(targetId, questionIds, mResultString);
		} else {
			QqManager.getInstance().acceptGame(matchId, mResultString);
		}
	}

	/**
	 * Shared step for answer taps, the mian button, the ANSWER_WRONG handler and timer expiry;
	 * synchronized so these calls run one at a time on this activity.
	 */
	private synchronized void goToNextQuestion() {
		Log.v("jinwei", "next:" + mQuestionPosition);
		mAnswerWrong = false;

		// mQuestionPosition counts the questions shown so far, so with eight questions the ninth
		// call goes to end() instead.
		if (mQuestionPosition < mQuestionList.size()) {
			initTime();

			aTextView.clearAnimation();
			bTextView.clearAnimation();
			cTextView.clearAnimation();
			dTextView.clearAnimation();

			aTextView.setClickable(true);
			bTextView.setClickable(true);
			cTextView.setClickable(true);
			dTextView.setClickable(true);

			aTextView
					.setBackgroundResource(R.drawable.selector_answer_bg);
			bTextView
					.setBackgroundResource(R.drawable.selector_answer_bg);
			cTextView
					.setBackgroundResource(R.drawable.selector_answer_bg);
			dTextView
					.setBackgroundResource(R.drawable.selector_answer_bg);

			questionTextView.setText(mQuestionList.get(mQuestionPosition).question);
			aTextView.setText(mQuestionList.get(mQuestionPosition).answerA);
			bTextView.setText(mQuestionList.get(mQuestionPosition).answerB);
			cTextView.setText(mQuestionList.get(mQuestionPosition).answerC);
			dTextView.setText(mQuestionList.get(mQuestionPosition).answerD);

			mRightAnswer = mQuestionList.get(mQuestionPosition).right;
			// Any value other than "a", "b" or "c" maps to option d.
			if ("a".equals(mRightAnswer)) {
				rightTextView = aTextView;
			} else if ("b".equals(mRightAnswer)) {
				rightTextView = bTextView;
			} else if ("c".equals(mRightAnswer)) {
				rightTextView = cTextView;
			} else {
				rightTextView = dTextView;
			}
			Log.v("jinwei", mQuestionList.get(mQuestionPosition).question);

			mQuestionPosition++;

			mianLayout.setEnabled(true);
			quLayout.setEnabled(true);
		} else {
			end();
		}
	}

	/**
	 * Replaces the countdown for each question; cancelling the previous timer keeps its onFinish
	 * from firing against the new question.
	 */
	private void initTime() {

		mTimerFinished = false;
		mAnswerWrong = false;

		if (!isFirstOne) {
			mCountdownTimer.cancel();
		}

		// Runs 20 seconds with a tick every 100 ms; onTick shows seconds and hundredths, so 12345
		// ms left gives 12 and 345 / 10 = 34, displayed as "12:34".
		mCountdownTimer = new AdvancedCountdownTimer(20000, 100) {
			@Override
			public void onTick(long millisUntilFinished, int percent) {
				mTimeTextView.setText(String.format("%02d:%02d",
						millisUntilFinished / 1000, millisUntilFinished % 1000
								/ 10));
			}

			@Override
			public void onFinish() {
				if (!mTimerFinished) {
					mTimerFinished = true;
					// Records the timeout against the question on screen, then advances like a
					// wrong answer but without the 500 ms pause.
					mAnswers[mQuestionPosition - 1] = "timeout";
					mResultString += 0;
					goToNextQuestion();
				}
			}
		};

		mCountdownTimer.start();
	}

	private void initAnimations() {
		mResultAnim = AnimationUtils
				.loadAnimation(this, R.anim.challenge_result);
		mResultAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The activity returns RESULT_OK with mType and mScore and closes only after the end
			// animation finishes.
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent i = new Intent();
				i.putExtra("type", mType);
				i.putExtra("score", mScore);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
}
