/*
 * Runs a turn-based quiz duel between the player and a computer opponent, using questions loaded
 * from the local SQLite "question" table for one date and owner. onCreate loads the questions,
 * builds a display order, wires the views and shows the first question. goToNextQuestion then
 * alternates turns, giving the player the even question indexes and the computer the odd ones, and
 * starts a fresh 20-second countdown each time. A right pick or the 免答 item starts a chain of
 * timer animations (compress, slide across, stretch), and the end of that chain calls
 * goToNextQuestion again; a wrong pick or a timeout offers a rescue dialog before fail(). The 免答
 * and 去错 counts live in default SharedPreferences, which the shop screen also uses, and the result
 * animation reports rightCount back to the caller.
 */
package com.syvitra.fkdt;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.question.QuestionInfo;
import com.syvitra.fkdt.question.XqmDatabase;
import com.syvitra.fkdt.question.XqmTableDefine;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.AdvancedCountdownTimer;
import com.syvitra.fkdt.tools.CustomDialog;
import com.syvitra.fkdt.tools.XqmUtils;

/**
 * Reuses the question list, position, countdown timer, sound pool and answer views inherited from
 * AnswerActivity. The flags below coordinate timer callbacks, delayed messages, dialogs and
 * animation listeners, which read and set each other's state between calls.
 */
public class ChallengeActivity extends AnswerActivity {

	/**
	 * True only while onCreate shows the first question, so initTime skips cancelling a timer that
	 * this class has not yet created.
	 */
	private boolean isFirstOne = true;
	/**
	 * Set once goToNextQuestion has shown the final question; on that question the computer's turn
	 * marks a wrong option and the round ends in success.
	 */
	private boolean mLastQuestion = false;
	/**
	 * Whose turn the current question is: true when the question index before the increment in
	 * goToNextQuestion is even, so index 0 always belongs to the player.
	 */
	private boolean mIsYourTurn = true;
	/**
	 * Set by success() or fail() and read when the result animation ends, to pick the result code.
	 */
	private boolean mSuccess;
	/**
	 * Phase of the timer hand-over: true while the time text compresses before sliding across,
	 * false while it stretches on the other side. The shared side-animation listeners read it to
	 * decide which image to offset.
	 */
	private boolean mCompressOrStretch = true;
	/**
	 * Makes the computer's answer sound play once per question, even though onTick keeps running
	 * that branch on later ticks.
	 */
	private boolean mComputerAnswered;
	private String mDate;
	/**
	 * Index of the computer opponent into mHeadArray and mNameArray, so it must be 0 to 9 because
	 * both arrays have 10 entries; it is also forwarded to FallActivity.
	 */
	private int mPersonNum;
	/**
	 * Passed through from the intent; after a win, a value below 9 also starts FallActivity with
	 * it.
	 */
	private int mCount;
	private int mScreenWidth;
	
	private Animation mTextCompressAnim;
	private Animation mTextStretchAnim;
	private Animation mSideLeftAnim;
	private Animation mSideRightAnim;
	private Animation mMoveLeftAnim;
	private Animation mMoveRightAnim;
	
	/**
	 * Opponent avatars, paired by index with mNameArray.
	 */
	private int[] mHeadArray = new int[]{R.drawable.person1_head, R.drawable.person2_head, R.drawable.person3_head, R.drawable.person4_head, R.drawable.person5_head,
			R.drawable.person6_head, R.drawable.person7_head, R.drawable.person8_head, R.drawable.person9_head, R.drawable.person10_head};
	private String[] mNameArray = new String[]{"石猛", "嫣然", "若楠老师", "梁萧", "瑶瑶", "云飞", "百灵", "凌瑄", "小兰", "林帅"};
	
	/**
	 * Set when the player's countdown runs out; together with mAnswerWrong it tells onResume and
	 * the no-items dialog that a failure is still pending.
	 */
	private boolean mTimerFinished = false;
	/**
	 * Set once the delayed ANSWER_WRONG message is handled, so a failure interrupted by a trip to
	 * the shop is raised again in onResume.
	 */
	private boolean mAnswerWrong = false;
	/**
	 * True while one of this screen's dialogs is open; onResume then leaves the timer paused and
	 * does not re-raise a pending failure.
	 */
	private boolean mDialogShown = false;
	/**
	 * Set by tapping the player's avatar and cleared in onResume; nothing else here reads it.
	 */
	private boolean mChangeHead = false;
	
	// Right & Wrong Count
	private int mRightCount = 0;
	private int mWrongCount = 0;
	
	/**
	 * Display order: position p shows mQuestionList.get(mRandomArray[p]), so the array needs a
	 * valid list index for every position.
	 */
	private int[] mRandomArray = null;
	
	/**
	 * The player's timer widget; mTimeLayout2 with its text and images belongs to the computer.
	 * Only one of the two is visible at a time.
	 */
	private LinearLayout mTimeLayout;
	private TextView mTimeTextView2;
	private LinearLayout mTimeLayout2;
	private ImageView mTimeLeftImg;
	private ImageView mTimeRightImg;
	private ImageView mTimeLeftImg2;
	private ImageView mTimeRightImg2;
	
	/**
	 * Receives ANSWER_WRONG 500 ms after a wrong pick, so the wrong and right highlights stay on
	 * screen before the rescue dialog appears.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case ANSWER_WRONG: // Wrong answer shown, ask before failing
				// Drops any other ANSWER_WRONG still queued, so only one rescue dialog follows.
				removeMessages(ANSWER_WRONG);
				
				mAnswerWrong = true;
				beforeFail("哎呀，答错了");
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Order matters: questions must be loaded before initUI and goToNextQuestion read mPersonNum
	 * and mRandomArray. isFirstOne is cleared only after the first question, so the first initTime
	 * skips its cancel. initAnimations runs before any click can start the animations it builds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.challenge);
		
		initQuestions();
		initUI();
		goToNextQuestion();
		isFirstOne = false;
		
		initAnimations();
	}
	
	/**
	 * Pauses the countdown and the background music while the screen is hidden, for example while
	 * the shop is open; onResume undoes both.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mCountdownTimer.pause();
		
		MobclickAgent.onPause(this);
		
		// Stop music
		if (mMediaPlayerBg != null) {
			mMediaPlayerBg.pause();
		}
	}
	
	/**
	 * Undoes onPause. When no dialog is open, it also re-checks a wrong answer or timeout left
	 * pending while another screen was in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		// Resume music
		if (mMediaPlayerBg != null) {
			mMediaPlayerBg.start();
		}
		
		// With a dialog open the timer stays paused; that dialog's buttons resume it or end the
		// round.
		if (!mDialogShown) {
			mCountdownTimer.resume();
			
			// The counts are reread because the shop screen may have changed them.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			mianText.setText("x " + settings.getInt("mian", 3));
			quText.setText("x " + settings.getInt("qu", 3));
			
			// A wrong answer or timeout is still pending after returning. With at least 2 免答 left
			// the rescue is offered again, otherwise the round fails: 3 left shows the dialog, 1
			// left goes straight to fail().
			if (mAnswerWrong) {
				int mianCount = settings.getInt("mian", 3);
				if (mianCount > 1) {
					// The timer was resumed just above; pausing it again keeps it from running
					// under the dialog.
					mCountdownTimer.pause();
					beforeFail("哎呀，答错了");
				}
				else {
					fail();
				}
			}
			else if (mTimerFinished) {
				int mianCount = settings.getInt("mian", 3);
				if (mianCount > 1) {
					beforeFail("哎呀，时间到了");
				}
				else {
					fail();
				}
			}
		}
		
		if (mChangeHead) {
			mChangeHead = false;
		}
	}
	
	/**
	 * Reads date, personNum, count and owner from the starting intent and loads every matching row
	 * into mQuestionList in cursor order; the display order comes from mRandomArray instead. With
	 * no matching rows the list stays empty, and the first goToNextQuestion calls success()
	 * directly.
	 */
	private void initQuestions() {
		Intent intent = getIntent();
		mDate = intent.getStringExtra("date");
		mPersonNum = intent.getIntExtra("personNum", 0);
		mCount = intent.getIntExtra("count", 0);
		int owner = intent.getIntExtra("owner", 0);
		
		SQLiteDatabase db = XqmDatabase.getInstance().getDb();
		Cursor cursor = db.query("question", XqmTableDefine.QUESTION_PROJECTION, 
        		" date= ? and owner=" + owner, new String[] { mDate }, null, null, null);
        
        if (cursor.moveToFirst()) {
        	
        	do {
        		QuestionInfo question = new QuestionInfo();
        		question.question = cursor.getString(cursor.getColumnIndex("question"));
        		question.answerA = cursor.getString(cursor.getColumnIndex("a"));
        		question.answerB = cursor.getString(cursor.getColumnIndex("b"));
        		question.answerC = cursor.getString(cursor.getColumnIndex("c"));
        		question.answerD = cursor.getString(cursor.getColumnIndex("d"));
        		question.right = cursor.getString(cursor.getColumnIndex("right"));
        		
        		mQuestionList.add(question);
        	} while(cursor.moveToNext());
        }
        
        cursor.close();
        
        mRandomArray = XqmUtils.getSequence(mQuestionList.size());
	}
	
	/**
	 * Binds the player's and opponent's identity, the answer and timer views, and the click
	 * handlers for the four answers and the two items. It must run before goToNextQuestion, which
	 * fills these views.
	 */
	@Override
	protected void initUI() {
		// Init chanllenger head image
		ImageView chanllengerHeadImg = (ImageView) findViewById(R.id.chanllenger_head);
		if (AccountManager.getInstance().getAvatar() != null) {
			chanllengerHeadImg.setImageBitmap(AccountManager.getInstance().getAvatar());
		}
		else {
			chanllengerHeadImg.setImageResource(R.drawable.default_head_man);
		}
		chanllengerHeadImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mChangeHead = true;
			}
		});
		
		// Init chanllenger name
		TextView chanllengerName = (TextView) findViewById(R.id.chanllenger_name);
		if (AccountManager.getInstance().getName() != null) {
			chanllengerName.setText(AccountManager.getInstance().getName());
		}
		else {
			chanllengerName.setText("我");
		}
		
		// Init computer head image
		ImageView computerHeadImg = (ImageView) findViewById(R.id.computer_head);
		computerHeadImg.setImageResource(mHeadArray[mPersonNum]);
		
		// Init computer name
		TextView computerName = (TextView) findViewById(R.id.computer_name);
		computerName.setText(mNameArray[mPersonNum]);
		
		// Init fields
        questionTextView = (TextView) findViewById(R.id.question);
        aTextView = (TextView) findViewById(R.id.answer_a);
        bTextView = (TextView) findViewById(R.id.answer_b);
		cTextView = (TextView) findViewById(R.id.answer_c);
		dTextView = (TextView) findViewById(R.id.answer_d);
		mAnswerLayout = (FrameLayout) findViewById(R.id.answer_layout);
		
		// Player time
		mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
		mTimeTextView = (TextView) findViewById(R.id.time);
		mTimeLeftImg = (ImageView) findViewById(R.id.time_left);
		mTimeLeftImg2 = (ImageView) findViewById(R.id.time_left2);
		mTimeRightImg = (ImageView) findViewById(R.id.time_right);
		
		// Computer time
		mTimeLayout2 = (LinearLayout) findViewById(R.id.time_layout2);
		mTimeTextView2 = (TextView) findViewById(R.id.time2);
		mTimeRightImg2 = (ImageView) findViewById(R.id.time_right2);
		
		// Only the player's timer shows at the start, since question index 0 is the player's.
		mTimeLayout2.setVisibility(View.INVISIBLE);
		
		mResult = (ImageView) findViewById(R.id.result);
		mResult.setVisibility(View.INVISIBLE);
		
		// The four answer handlers are identical except for their letter. Each pauses the timer
		// and disables the answers first, so a second tap cannot change the result. A right pick
		// hands the turn over through the animation chain; a wrong one shows both highlights and
		// defers the failure handling by 500 ms.
		aTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCountdownTimer.pause();
				
				disableTextViews();
				
				// mRightAnswer holds the letter from the question's right column, set in
				// goToNextQuestion.
				if ("a".equals(mRightAnswer)) {
					aTextView.setBackgroundResource(R.drawable.test_right);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Continuous right count
					handleRightCount();
					
					userShowNext();
				}
				else {
					aTextView.setBackgroundResource(R.drawable.test_wrong);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Show right answer
					rightTextView.setBackgroundResource(R.drawable.test_right);
					
					// Continue to handle wrong action
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
				}
			}
		});
		
		bTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCountdownTimer.pause();
				
				disableTextViews();
				
				if ("b".equals(mRightAnswer)) {
					bTextView.setBackgroundResource(R.drawable.test_right);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Continuous right count
					handleRightCount();
					
					userShowNext();
				}
				else {
					bTextView.setBackgroundResource(R.drawable.test_wrong);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Show right answer
					rightTextView.setBackgroundResource(R.drawable.test_right);
					
					// Continue to handle wrong action
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
				}
			}
		});
		
		cTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCountdownTimer.pause();
				
				disableTextViews();
				
				if ("c".equals(mRightAnswer)) {
					cTextView.setBackgroundResource(R.drawable.test_right);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Continuous right count
					handleRightCount();
					
					userShowNext();
				}
				else {
					cTextView.setBackgroundResource(R.drawable.test_wrong);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Show right answer
					rightTextView.setBackgroundResource(R.drawable.test_right);
					
					// Continue to handle wrong action
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
				}
			}
		});
		
		dTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCountdownTimer.pause();
				
				disableTextViews();
				
				if ("d".equals(mRightAnswer)) {
					dTextView.setBackgroundResource(R.drawable.test_right);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Continuous right count
					handleRightCount();
					
					userShowNext();
				}
				else {
					dTextView.setBackgroundResource(R.drawable.test_wrong);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					// Show right answer
					rightTextView.setBackgroundResource(R.drawable.test_right);
					
					// Continue to handle wrong action
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
				}
			}
		});
		
		// Item MIAN
        mianLayout = (LinearLayout) findViewById(R.id.mian);
        mianText = (TextView) findViewById(R.id.mian_text);
        // Reads the stored count (default 3) on every tap, so changes made in the shop apply
        // without reloading this screen. With none left, the no-items dialog pauses the timer and
        // offers the shop.
        mianLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ChallengeActivity.this, "item_mian_normal");
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int left = settings.getInt("mian", 3);
				if (left <= 0) {
					noMianOrQu("哎呀，免答权用完了~");
				}
				else {
					// Using 免答 counts as a correct answer, including for the streak count, and
					// hands the turn over. A wrong pick still waiting to be judged is dropped.
					mCountdownTimer.pause();
					mHandler.removeMessages(ANSWER_WRONG);
					
					rightTextView.setBackgroundResource(R.drawable.test_right);
					
					if (mSoundPool != null) {
						mSoundPool.play(mSoundMian, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					handleRightCount();
					
					userShowNext();
					
					mianText.setText("x " + (--left));
					// commit() writes the count to storage before returning, so onResume and the
					// shop read the decremented value.
					settings.edit().putInt("mian", left).commit();
					
					// At most one use per question. goToNextQuestion re-enables it on your turn.
					mianLayout.setEnabled(false);
					
					// mianused tallies uses of the item across rounds in the same preferences.
					int mianUsed = settings.getInt("mianused", 0);
					mianUsed++;
					switch(mianUsed) {
					case 1:
						break;
						
					case 3:
						break;
						
					case 10:
						break;
					}
					
					settings.edit().putInt("mianused", mianUsed).commit();
				}
			}
		});
        
        // Item QU
		quLayout = (LinearLayout) findViewById(R.id.qu);
        quText = (TextView) findViewById(R.id.qu_text);
        // Unlike 免答, 去错 leaves the timer running and the turn unchanged; after removeTwoAnswers
        // the player still has to pick an answer before time runs out.
        quLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ChallengeActivity.this, "item_qu_normal");
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int left = settings.getInt("qu", 3);
				if (left <= 0) {
					noMianOrQu("哎呀，去错权用完了~");
				}
				else {
					if (mSoundPool != null) {
						mSoundPool.play(mSoundQu, 1.0f, 1.0f, 0, 0, 1.0f);
					}
					
					removeTwoAnswers();
					
					quText.setText("x " + (--left));
					settings.edit().putInt("qu", left).commit();
					
					// At most one use per question. goToNextQuestion re-enables it on your turn.
					quLayout.setEnabled(false);
					
					// quused tallies uses the same way mianused does.
					int quUsed = settings.getInt("quused", 0);
					quUsed++;
					switch(quUsed) {
					case 1:
						break;
						
					case 3:
						break;
						
					case 10:
						break;
					}
					
					settings.edit().putInt("quused", quUsed).commit();
				}
			}
		});
        
        // Initial counts; onResume refreshes them after the player returns from the shop.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mianText.setText("x " + settings.getInt("mian", 3));
        quText.setText("x " + settings.getInt("qu", 3));
	}
	
	/**
	 * Builds the result animation and the compress and stretch halves of the timer hand-over. The
	 * chain is: compress the time text while its side images slide inward, slide the active timer
	 * layout across the screen, stretch the text on arrival, then call goToNextQuestion. The move
	 * animations are built on first use, because their distance depends on laid-out view
	 * positions.
	 */
	private void initAnimations() {
		// Screen width in pixels, used by the mirror-position math below.
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		mResultAnim = AnimationUtils.loadAnimation(this, R.anim.challenge_result);
		mResultAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent();
				// Each completed pair of turns counts once: a loss on the question at index 6
				// leaves the position at 7, giving 3 for the player's questions at 0, 2 and 4.
				intent.putExtra("rightCount", mQuestionPosition / 2);
				if (mSuccess) {
					// A win also starts FallActivity when count is below 9; the result is set in
					// either case before finish().
					if (mCount < 9) {
						// Start fall
						Intent intentFall = new Intent(ChallengeActivity.this, FallActivity.class);
				    	intentFall.putExtra("personNum", mPersonNum);
				    	intentFall.putExtra("count", mCount);
				    	startActivity(intentFall);
					}
					setResult(RESULT_OK, intent);
				}
				else {
					setResult(RESULT_CANCELED, intent);
				}
				
				finish();
			}
		});
		
		mTextCompressAnim = AnimationUtils.loadAnimation(this, R.anim.time_text_compress);
		// setFillAfter keeps the compressed look until the stretch animation replaces it.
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
				
				// Move to the other side
				if (mIsYourTurn) {
					// mIsYourTurn still describes the question just answered, because
					// goToNextQuestion runs only when the stretch ends. The move animation is
					// built once and reused.
					if (mMoveRightAnim == null) {
						// Moves the layout to the mirror of its current spot. With a 720 px
						// screen, a left of 40 and a width of 200, the shift is 720 - 80 - 200 =
						// 440, which puts the right edge 40 px from the right side. The distance
						// is fixed when this animation is first built.
						mMoveRightAnim = new TranslateAnimation(0.0f, mScreenWidth - mTimeLayout.getLeft() * 2 - mTimeLayout.getWidth(), 0.0f, 0.0f);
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
								
								// Switch to stretch status
								mCompressOrStretch = false;
								
								// A TranslateAnimation only moves the drawing, so the layout is
								// cleared and then offset by the same distance, which makes it
								// really sit where the animation left it.
								mTimeLayout.clearAnimation();
								mTimeLayout.offsetLeftAndRight(mScreenWidth - mTimeLayout.getLeft() * 2 - mTimeLayout.getWidth());
								
								mTimeTextView.startAnimation(mTextStretchAnim);
								mTimeRightImg.startAnimation(mSideRightAnim);
								mTimeLeftImg.startAnimation(mSideLeftAnim);
							}
						});
					}
			        
					mTimeLayout.startAnimation(mMoveRightAnim);
				}
				else {
					if (mMoveLeftAnim == null) {
						// Same mirror formula for the computer's layout; a layout on the right
						// half gives a negative shift, so it moves left.
						mMoveLeftAnim = new TranslateAnimation(0.0f, mScreenWidth - mTimeLayout2.getLeft() * 2 - mTimeLayout2.getWidth(), 0.0f, 0.0f);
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

								// Switch to stretch status
								mCompressOrStretch = false;
								
								// Commits the animated position the same way as for the player's
								// layout.
								mTimeLayout2.clearAnimation();
								mTimeLayout2.offsetLeftAndRight(mScreenWidth - mTimeLayout2.getLeft() * 2 - mTimeLayout2.getWidth());
								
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
		mTextStretchAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// Shows the other side's timer, then goToNextQuestion flips mIsYourTurn for the next
			// question.
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Begin next question
				if (mIsYourTurn) {
					mTimeLayout.setVisibility(View.INVISIBLE);
					mTimeLayout2.setVisibility(View.VISIBLE);
				}
				else {
					mTimeLayout.setVisibility(View.VISIBLE);
					mTimeLayout2.setVisibility(View.INVISIBLE);
				}
				goToNextQuestion();
			}
		});
	}

	/**
	 * Resets the per-question flags and replaces the countdown with a fresh 20-second timer that
	 * ticks every 100 ms. On the player's turn onFinish raises the timeout. On the computer's turn
	 * onTick plays the computer's answer once the percent value passes 20, then cancels the timer
	 * and hands over once it passes 23.
	 */
	private void initTime() {
		mTimerFinished = false;
		mAnswerWrong = false;
		mComputerAnswered = false;
		
		if (!isFirstOne) {
			mCountdownTimer.cancel();
		}
		
		mCountdownTimer = new AdvancedCountdownTimer(20000L, 100L) {
			
			@Override
			public void onTick(long millisUntilFinished, int percent) {
				if (mIsYourTurn) {
					// Shows seconds and hundredths: 12345 ms left gives 12 and 345 / 10 = 34, so
					// "12:34".
					mTimeTextView.setText(String.format("%02d:%02d", millisUntilFinished / 1000, (millisUntilFinished % 1000) / 10));
				}
				else {
					mTimeTextView2.setText(String.format("%02d:%02d", millisUntilFinished / 1000, (millisUntilFinished % 1000) / 10));
				}
				
				// Computer's turn: reveal the answer after a short delay
				if (percent > 20 && mQuestionPosition % 2 == 0) {
					// Runs only on the computer's turn: after goToNextQuestion's increment, an
					// even position means the shown question has an odd index. The flag limits the
					// sound to the first tick past 20.
					if (!mComputerAnswered) {
						mComputerAnswered = true;
						// On the final question the computer misses, and the first option from a
						// to d that is not the right one is marked wrong; on any other question it
						// is shown answering correctly.
						if (mLastQuestion) {
							if (!"a".equals(mRightAnswer)) {
								aTextView.setBackgroundResource(R.drawable.test_wrong);
							}
							else if (!"b".equals(mRightAnswer)) {
								bTextView.setBackgroundResource(R.drawable.test_wrong);
							}
							else if (!"c".equals(mRightAnswer)) {
								cTextView.setBackgroundResource(R.drawable.test_wrong);
							}
							else if (!"d".equals(mRightAnswer)) {
								dTextView.setBackgroundResource(R.drawable.test_wrong);
							}
							
							if (mSoundPool != null) {
								mSoundPool.play(mSoundWrong, 1.0f, 1.0f, 0, 0, 1.0f);
							}
						}
						else {
							if (mSoundPool != null) {
								mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1.0f);
							}
						}
					}
					
					// Runs on every tick past the threshold, not only the first.
					rightTextView.setBackgroundResource(R.drawable.test_right);
					
					// On the final question goToNextQuestion is called directly; it finds the
					// position equal to the list size and calls success(). Any other question goes
					// through the computer's hand-over animation.
					if (percent > 23) {
						mCountdownTimer.cancel();
						
						if (mLastQuestion) {
							goToNextQuestion();
						}
						else {
							computerShowNext();
						}
					}
				}
			}
			
			@Override
			public void onFinish() {
				// Only the player's turn can time out, and mTimerFinished keeps this from firing
				// twice.
				if (!mTimerFinished && mQuestionPosition % 2 == 1) {
					mTimerFinished = true;
					
					beforeFail("哎呀，时间到了");
				}
			}
		};
		
		mCountdownTimer.start();
	}
	
	/**
	 * Shows the question at the current position and advances it, or calls success() once all have
	 * been shown. It is reached from onCreate, from the end of the stretch animation and from the
	 * computer's final-question tick. With 4 questions, indexes 0 and 2 are the player's and 1 and
	 * 3 the computer's. Showing index 3 sets the position to 4 and mLastQuestion; the computer's
	 * miss then returns here with position 4, so success() runs.
	 */
	private synchronized void goToNextQuestion() {
		
		Log.v("xtrace", "next:" + mQuestionPosition);
		// Check whether it's need to transition to success dialog
		if (mQuestionPosition >= mQuestionList.size()) {
			success();
		}
		else {
			if ((mQuestionPosition % 2) == 1) {
				mIsYourTurn = false;
			}
			else {
				mIsYourTurn = true;
			}
			
			// Restarted before the views change, so each question starts with a full 20 seconds
			// and cleared flags.
			initTime();

			// Cancel animations
			aTextView.clearAnimation();
			bTextView.clearAnimation();
			cTextView.clearAnimation();
			dTextView.clearAnimation();
			
			// Enable text views
			aTextView.setClickable(true);
			bTextView.setClickable(true);
			cTextView.setClickable(true);
			dTextView.setClickable(true);

			// Reset textviews background
			aTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			bTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			cTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			dTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			
			// Set question
			questionTextView.setText(mQuestionList.get(mRandomArray[mQuestionPosition]).question);
			aTextView.setText(mQuestionList.get(mRandomArray[mQuestionPosition]).answerA);
			bTextView.setText(mQuestionList.get(mRandomArray[mQuestionPosition]).answerB);
			cTextView.setText(mQuestionList.get(mRandomArray[mQuestionPosition]).answerC);
			dTextView.setText(mQuestionList.get(mRandomArray[mQuestionPosition]).answerD);

			// Check right one
			mRightAnswer = mQuestionList.get(mRandomArray[mQuestionPosition]).right;
			// Any value other than a, b or c is treated as d.
			if ("a".equals(mRightAnswer)) {
				rightTextView = aTextView;
			}
			else if ("b".equals(mRightAnswer)) {
				rightTextView = bTextView;
			}
			else if ("c".equals(mRightAnswer)) {
				rightTextView = cTextView;
			}
			else {
				rightTextView = dTextView;
			}
			
			Log.v("xtrace", mQuestionList.get(mRandomArray[mQuestionPosition]).question);
			
			// From here on, the position is one past the shown question's index; the parity checks
			// in onTick, onFinish and handleCoverImg rely on this.
			mQuestionPosition++;
			
			if (mQuestionPosition == mQuestionList.size()) {
				mLastQuestion = true;
			}
			
			handleCoverImg();
			
			// The items are usable only on the player's turn.
			mianLayout.setEnabled(mIsYourTurn);
			quLayout.setEnabled(mIsYourTurn);
		}
	}

	/**
	 * Ends the round as a win; the result animation's end listener sets RESULT_OK and finishes.
	 */
	private void success() {
		mSuccess = true;
		mCountdownTimer.cancel();
		
		questionTextView.setText("");
		mResult.setImageResource(R.drawable.success);
		mResult.setVisibility(View.VISIBLE);
		
		mResult.startAnimation(mResultAnim);
	}
	
	/**
	 * Ends the round as a loss; the result animation's end listener reports RESULT_CANCELED with
	 * rightCount.
	 */
	private void fail() {
		mSuccess = false;
		mCountdownTimer.cancel();
		// No pick or 免答 lands during the end animation, so a lost round stays lost.
		disableTextViews();
		mianLayout.setEnabled(false);
		
		questionTextView.setText("");
		mResult.setImageResource(R.drawable.fail);
		mResult.setVisibility(View.VISIBLE);
		
		mResult.startAnimation(mResultAnim);
	}
	
	/**
	 * Lays a dimmed overlay with a lock image over the answers during the computer's turn and
	 * swallows clicks on it, so the player cannot pick for the computer. Position 1, the first
	 * question, is skipped, so the overlay is built later, once mAnswerLayout has been laid out
	 * and its width and height are real.
	 */
	private void handleCoverImg() {
		// Switch cover image
		if (mQuestionPosition != 1) {
			if (mCoverImg == null) {
				mCoverImg = new FrameLayout(this);
				ImageView dimImg = new ImageView(this);
				dimImg.setImageDrawable(new ColorDrawable(Color.BLACK));
				// Alpha 0x78 is 120 of 255, a little under half opaque.
				dimImg.setAlpha(0x78);
				dimImg.setLayoutParams(new ViewGroup.LayoutParams(mAnswerLayout.getWidth(), mAnswerLayout.getHeight()));
				mCoverImg.addView(dimImg);
				
				ImageView lockImg = new ImageView(this);
				lockImg.setImageResource(R.drawable.cover_lock);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				mCoverImg.addView(lockImg, params);
				mCoverImg.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Swallow clicks so the covered answers can't be picked
					}
				});
				
				mAnswerLayout.addView(mCoverImg);
			}
			
			// An even position means the computer's question is showing; see goToNextQuestion.
			if ((mQuestionPosition % 2) == 0) {
				mCoverImg.setVisibility(View.VISIBLE);
			}
			else {
				mCoverImg.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Offers to spend 2 免答 to survive a wrong answer or timeout. Refusing calls fail(). Accepting
	 * with at most 1 left opens the no-items dialog instead, where refusing fails the round
	 * because mAnswerWrong or mTimerFinished is still set. A successful rescue counts as a wrong
	 * answer for the streaks and hands the turn over.
	 */
	private void beforeFail(String title) {
		mDialogShown = true;
		
		new CustomDialog.Builder(this).setTitle(title)
			.setMessage("使用2个免答权来救救我吧？")
			.setPositiveButton("不要", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDialogShown = false;
					fail();
				}
			})
			.setNegativeButton("救救我", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MobclickAgent.onEvent(ChallengeActivity.this, "item_save_normal");
					
					mDialogShown = false;
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int left = settings.getInt("mian", 3);
					// Needs at least 2; with 3 left, the rescue leaves 1.
					if (left <= 1) {
						noMianOrQu("哎呀，免答不够用了~");
					}
					else {
						rightTextView.setBackgroundResource(R.drawable.test_right);
						
						if (mSoundPool != null) {
							mSoundPool.play(mSoundRight, 1.0f, 1.0f, 0, 0, 1.0f);
						}
						
						// A rescue breaks the right-answer streak.
						handleWrongCount();
						
						// Count item usage
						int saveUsed = settings.getInt("saveused", 0);
						saveUsed++;
						switch(saveUsed) {
						case 1:
							break;
							
						case 3:
							break;
							
						case 10:
							break;
						}
						
						settings.edit().putInt("saveused", saveUsed).commit();
						
						userShowNext();
						
						// left -= 2 both stores and displays the new count, so 3 becomes 1.
						mianText.setText("x " + (left -= 2));
						settings.edit().putInt("mian", left).commit();
					}
				}
			})
			.setCancelable(false)
			.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Disable search button to prevent the dialog from dismissing
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			})
			.create()
			.show();
	}
	
	/**
	 * Tells the player an item has run out and pauses the timer. "不要" resumes the timer and fails
	 * the round if a wrong answer or timeout was pending. "免费获取" opens ShopActivity with the timer
	 * still paused, and onResume handles any pending state when the player returns.
	 */
	private void noMianOrQu(String message) {
		mDialogShown = true;
		mCountdownTimer.pause();
		
		new CustomDialog.Builder(this)
			.setTitle("贴心小提示")
			.setMessage(message)
			.setPositiveButton("不要", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDialogShown = false;
					mCountdownTimer.resume();
					if (mTimerFinished) {
						fail();
					}
					else if (mAnswerWrong){
						fail();
					}
				}
			})
			.setNegativeButton("免费获取", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDialogShown = false;
					startActivity(new Intent(ChallengeActivity.this, ShopActivity.class));
				}
			})
			.setCancelable(false)
			.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Disable search button to prevent the dialog from dismissing
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			})
			.create()
			.show();
	}

	/**
	 * Overrides the parent's back confirmation: staying resumes the timer, and leaving reports
	 * RESULT_CANCELED with rightCount computed as in the result animation.
	 */
	@Override
	protected void showBackDialog() {
		mDialogShown = true;
		mCountdownTimer.pause();
		
		new CustomDialog.Builder(this)
			.setTitle("贴心小提示")
			.setMessage("亲，真的要离开答题吗？")
			.setNegativeButton("留下来", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDialogShown = false;
					mCountdownTimer.resume();
				}
			})
			.setPositiveButton("离开", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDialogShown = false;
					Intent intent = new Intent();
					intent.putExtra("rightCount", mQuestionPosition / 2);
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			})
			.setCancelable(false)
			.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Disable search button to prevent the dialog from dismissing
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			})
			.create()
			.show();
	}

	/**
	 * Starts the player's half of the hand-over: the time text compresses and the two side images
	 * slide inward by half the text width each, and mTextCompressAnim's listener continues the
	 * chain. The side animations are built here on first use from the player's text width, then
	 * shared with computerShowNext and the stretch phase.
	 */
	private void userShowNext() {
		// The player's question is over: no pick or 免答 lands during the hand-over.
		disableTextViews();
		mianLayout.setEnabled(false);
		
		// Compress phase: the side listeners offset the images inward.
		mCompressOrStretch = true;
		
		if (mSideLeftAnim == null) {
			mSideLeftAnim = new TranslateAnimation(0.0f, -mTimeTextView.getWidth() / 2, 0.0f, 0.0f);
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
					// One instance serves both timers and both phases, so the listener picks the
					// image from mIsYourTurn and mCompressOrStretch. Compressing moves the right
					// image in, and stretching moves the left image out.
					if (mIsYourTurn) {
						if (mCompressOrStretch) {
							mTimeRightImg.clearAnimation();
							mTimeRightImg.offsetLeftAndRight(-mTimeTextView.getWidth() / 2);
						}
						else {
							mTimeLeftImg.clearAnimation();
							mTimeLeftImg.offsetLeftAndRight(-mTimeTextView.getWidth() / 2);
						}
					}
					else {
						if (mCompressOrStretch) {
							mTimeRightImg2.clearAnimation();
							mTimeRightImg2.offsetLeftAndRight(-mTimeTextView2.getWidth() / 2);
						}
						else {
							mTimeLeftImg2.clearAnimation();
							mTimeLeftImg2.offsetLeftAndRight(-mTimeTextView2.getWidth() / 2);
						}
					}
				}
			});
		}
		
		if (mSideRightAnim == null) {
			mSideRightAnim = new TranslateAnimation(0.0f, mTimeTextView.getWidth() / 2, 0.0f, 0.0f);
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
					// Mirror of the listener above: compressing moves the left image in, and
					// stretching moves the right image out.
					if (mIsYourTurn) {
						if (mCompressOrStretch) {
							mTimeLeftImg.clearAnimation();
							mTimeLeftImg.offsetLeftAndRight(mTimeTextView.getWidth() / 2);
						}
						else {
							mTimeRightImg.clearAnimation();
							mTimeRightImg.offsetLeftAndRight(mTimeTextView.getWidth() / 2);
						}
					}
					else {
						if (mCompressOrStretch) {
							mTimeLeftImg2.clearAnimation();
							mTimeLeftImg2.offsetLeftAndRight(mTimeTextView2.getWidth() / 2);
						}
						else {
							mTimeRightImg2.clearAnimation();
							mTimeRightImg2.offsetLeftAndRight(mTimeTextView2.getWidth() / 2);
						}
					}
				}
			});
		}
		
		mTimeTextView.startAnimation(mTextCompressAnim);
		mTimeRightImg.startAnimation(mSideLeftAnim);
		mTimeLeftImg.startAnimation(mSideRightAnim);
	}
	
	/**
	 * Starts the computer's half of the hand-over with the same shared animations. It relies on
	 * userShowNext having built mSideLeftAnim and mSideRightAnim, which holds because question 0
	 * is the player's and every path from it to the computer's turn passes through userShowNext.
	 */
	private void computerShowNext() {
		mCompressOrStretch = true;
		
		mTimeTextView2.startAnimation(mTextCompressAnim);
		mTimeRightImg2.startAnimation(mSideLeftAnim);
		mTimeLeftImg2.startAnimation(mSideRightAnim);
	}
	
	/**
	 * Extends the right-answer streak and resets the wrong one. Only streaks of exactly 3 and 5
	 * play a sound and show an image toast at the top; 4, 6 and longer show nothing.
	 */
	private void handleRightCount() {
		mRightCount++;
		mWrongCount = 0;
		
		switch(mRightCount) {
		case 3:
			if (mSoundPool != null) {
				mSoundPool.play(mSound3, 1.0f, 1.0f, 0, 0, 1.0f);
			}
			// The toast uses an ImageView as its whole view, so it shows only the picture.
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.sanlian);
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(img);
			toast.show();
			break;
			
		case 5:
			if (mSoundPool != null) {
				mSoundPool.play(mSound5, 1.0f, 1.0f, 0, 0, 1.0f);
			}
			ImageView img2 = new ImageView(this);
			img2.setImageResource(R.drawable.liulian);
			Toast toast2 = new Toast(getApplicationContext());
			toast2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast2.setDuration(Toast.LENGTH_LONG);
			toast2.setView(img2);
			toast2.show();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Extends the wrong streak and resets the right one; here it is called only from the rescue in
	 * beforeFail.
	 */
	private void handleWrongCount() {
		mWrongCount++;
		mRightCount = 0;
		
		switch(mWrongCount) {
		case 3:
			break;
			
		case 5:
			break;

		default:
			break;
		}
	}
}
