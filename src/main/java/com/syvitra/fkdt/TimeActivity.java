/*
 * Runs a timed quiz round: a 100-second countdown starts in onCreate, and questions from
 * mQuestionList are shown one at a time. Each tap on one of four options is judged against the
 * stored right-answer letter. A correct pick raises score and streak and advances at once; a wrong
 * pick lowers the score and advances later through a delayed handler message. Two limited helpers,
 * skip and remove-two, keep their remaining counts in default shared preferences. When the
 * countdown finishes, end() runs, and the result animation's end listener opens TimeResultActivity
 * with the totals.
 */
package com.syvitra.fkdt;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.AdvancedCountdownTimer;
import com.syvitra.fkdt.tools.CustomDialog;

public class TimeActivity extends AnswerSingleActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initTime and goToNextQuestion write to mTimeTextView and the option views, which initUI
		// binds, so those fields must already be set here.
		initTime();
		goToNextQuestion();
		initAnimations();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(mMediaPlayerBg!=null){
			mMediaPlayerBg.start();
		}
		// Restarts the countdown paused by showBackDialog or noMianOrQu. The dialog's shop button
		// does not resume the timer itself, so coming back to this screen is what restarts it.
		mCountdownTimer.resume();
		// Counts are re-read on every resume so the labels match preferences after another screen,
		// such as the one opened from noMianOrQu, has been in front.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mianText.setText("x " + s.getInt("mian", 3));
		quText.setText("x " + s.getInt("qu", 3));
	}
	
	@Override
	protected void showBackDialog() {
		// The timer stays paused while the dialog is up. The dialog cannot be cancelled and the
		// search key is consumed, so it closes only through a button, which either resumes the
		// timer or finishes the activity.
		mCountdownTimer.pause();
		new CustomDialog.Builder(this)
		.setTitle("贴心小提示")
		.setMessage("亲，真的要离开答题吗？")
		.setNegativeButton("留下来", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCountdownTimer.resume();
			}
		})
		.setPositiveButton("离开", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_SEARCH){
					return true;
				}else{
					return false;
				}
			}
		})
		.create().show();
	}
	
	@Override
	protected void initUI() {
		// Falls back to a default avatar and a default name when the account has none.
		ImageView mChanllengerHeadImg = (ImageView) findViewById(R.id.time_head);
		if(AccountManager.getInstance().getAvatar()!=null){
			mChanllengerHeadImg.setImageBitmap(AccountManager.getInstance().getAvatar());
		}else{
			mChanllengerHeadImg.setImageResource(R.drawable.default_head_man);
		}
		
		TextView chanllengerName = (TextView) findViewById(R.id.time_name);
		if(AccountManager.getInstance().getName()!=null){
			chanllengerName.setText(AccountManager.getInstance().getName());
		}else{
			chanllengerName.setText("我");
		}
		
		mTimeTextView = (TextView) findViewById(R.id.time_time);
		questionTextView = (TextView) findViewById(R.id.time_question);
		aTextView = (TextView) findViewById(R.id.time_answer_a);
		bTextView = (TextView) findViewById(R.id.time_answer_b);
		cTextView = (TextView) findViewById(R.id.time_answer_c);
		dTextView = (TextView) findViewById(R.id.time_answer_d);
		
		mResult = (ImageView) findViewById(R.id.time_result);
		mResult.setVisibility(View.INVISIBLE);
		mScoreLayout = (LinearLayout) findViewById(R.id.time_score_layout);
		scoreText = (TextView) findViewById(R.id.time_score);
		
		// Options are locked before judging. A match plays the right sound, scores, and advances
		// immediately. A miss takes the delayed ANSWER_WRONG path instead.
		aTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				disableTextViews();
				if("a".equals(mRightAnswer)){
					aTextView.setBackgroundResource(R.drawable.test_right);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					goToNextQuestion();
				}else{
					aTextView.setBackgroundResource(R.drawable.test_wrong);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					// On a wrong pick the correct option is highlighted too. ANSWER_WRONG waits 500
					// ms before advancing so both colours stay visible.
					rightTextView.setBackgroundResource(R.drawable.test_right);
					handleWrongCount();
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		
		// Same flow as option a, for letter b.
		bTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				disableTextViews();
				if("b".equals(mRightAnswer)){
					bTextView.setBackgroundResource(R.drawable.test_right);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					goToNextQuestion();
				}else{
					bTextView.setBackgroundResource(R.drawable.test_wrong);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					handleWrongCount();
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		
		// Same flow as option a, for letter c.
		cTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				disableTextViews();
				if("c".equals(mRightAnswer)){
					cTextView.setBackgroundResource(R.drawable.test_right);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					goToNextQuestion();
				}else{
					cTextView.setBackgroundResource(R.drawable.test_wrong);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					handleWrongCount();
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		
		// Same flow as option a, for letter d.
		dTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				disableTextViews();
				if("d".equals(mRightAnswer)){
					dTextView.setBackgroundResource(R.drawable.test_right);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
					}
					handleRightCount();
					goToNextQuestion();
				}else{
					dTextView.setBackgroundResource(R.drawable.test_wrong);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
					}
					rightTextView.setBackgroundResource(R.drawable.test_right);
					handleWrongCount();
					mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500);
				}
			}
		});
		
		
		mianLayout = (LinearLayout) findViewById(R.id.time_mian);
		mianText = (TextView) findViewById(R.id.time_mian_text);
		mianLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TimeActivity.this, "item_mian_time");
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());
				// Defaults to 3 when the key was never written, so a first run starts with three
				// skips; at zero the shop prompt is shown instead.
				int count = s.getInt("mian", 3);
				if(count<=0){
					noMianOrQu("哎呀，免答权用完了~");
				}else{
					// A skip counts as a correct answer. It adds score and extends the streak, not
					// just moving on.
					// A wrong pick's pending advance is dropped, or a question would go by unseen.
					mHandler.removeMessages(ANSWER_WRONG);
					rightTextView.setBackgroundResource(R.drawable.test_right);
					if(mSoundPool!=null){
						mSoundPool.play(mSoundMian, 1, 1, 0, 0, 1);
					}
					count--;
					mianText.setText("x "+ count + "");
					s.edit().putInt("mian", count).commit();
					mianLayout.setEnabled(false);
					handleRightCount();
					goToNextQuestion();
					
					// "mianused" is a separate running total of skips ever used and is never
					// decremented, unlike "mian".
					int mianUsed = s.getInt("mianused", 0);
					mianUsed++;
					s.edit().putInt("mianused", mianUsed).commit();
				}
			}
		});
		
		quLayout = (LinearLayout) findViewById(R.id.time_qu);
		quText = (TextView) findViewById(R.id.time_qu_text);
		quLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TimeActivity.this, "item_qu_time");
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext());
				int count = s.getInt("qu", 3);
				if(count<=0){
					noMianOrQu("哎呀，去错权用完了~");
				}else{
					if(mSoundPool!=null){
						mSoundPool.play(mSoundQu, 1, 1, 0, 0, 1);
					}
					// Spends one remove-two and stores the lowered count right away, so the limit
					// holds across screens and runs.
					removeTwoAnswers();
					count--;
					quText.setText("x "+ count + "");
					s.edit().putInt("qu", count).commit();
					// Stays disabled until goToNextQuestion enables it again, so remove-two can be
					// used at most once per question.
					quLayout.setEnabled(false);
					
					// Running total of remove-two uses, kept apart from the remaining count in
					// "qu".
					int quUsed = s.getInt("quused", 0);
					quUsed++;
					s.edit().putInt("quused", quUsed).commit();
				}
			}
		});
		
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		// Sets the starting labels from preferences, using the same default of 3 as the click
		// handlers.
		mianText.setText("x "+ s.getInt("mian", 3) + "");
		quText.setText("x "+ s.getInt("qu", 3) + "");
		
	}
	
	private void initTime() {
		mTimeTextView.setText("100:00");
		// Counts down 100000 ms with a tick every 100 ms; onTick receives the remaining
		// milliseconds.
		mCountdownTimer = new AdvancedCountdownTimer(100000, 100) {
			@SuppressLint("DefaultLocale")
			@Override
			public void onTick(long millisUntilFinished, int percent) {
				// Shows seconds and hundredths. For example, 65432 ms gives 65432/1000 = 65 and
				// (65432%1000)/10 = 43, so the label reads "65:43".
				mTimeTextView.setText(String.format("%02d:%02d", 
						millisUntilFinished / 1000,
						(millisUntilFinished % 1000) / 10));
			}

			@Override
			public void onFinish() {
				// Time running out ends the round; answers are not checked again here.
				end();
			}
		};
		mCountdownTimer.start();
	}

	private void initAnimations() {
		mResultAnim = AnimationUtils.loadAnimation(this,
				  R.anim.challenge_result);
		mResultAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Hands the round's right count, wrong count and score to the result screen, then
				// closes this one so back does not return to a finished round.
				Intent intent = new Intent(TimeActivity.this, TimeResultActivity.class);
				intent.putExtra("right", rightCounts);
				intent.putExtra("wrong", wrongCounts);
				intent.putExtra("score", mScores);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Shows the question at mQuestionPosition and resets all four options to clickable with the
	 * neutral background. When the list is used up, it appends a random batch of 50 from the
	 * database and calls itself to show the first new one. It is synchronized because both tap
	 * handlers and the delayed ANSWER_WRONG message call it.
	 */
	private synchronized void goToNextQuestion() {
		Log.v("jinwei", "next:" + mQuestionPosition);
		if(mQuestionPosition < mQuestionList.size()){
			aTextView.clearAnimation();
			bTextView.clearAnimation();
			cTextView.clearAnimation();
			dTextView.clearAnimation();

			aTextView.setClickable(true);
			bTextView.setClickable(true);
			cTextView.setClickable(true);
			dTextView.setClickable(true);

			aTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			bTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			cTextView.setBackgroundResource(R.drawable.selector_answer_bg);
			dTextView.setBackgroundResource(R.drawable.selector_answer_bg);

			questionTextView.setText(mQuestionList.get(mQuestionPosition).question);
			aTextView.setText(mQuestionList.get(mQuestionPosition).answerA);
			bTextView.setText(mQuestionList.get(mQuestionPosition).answerB);
			cTextView.setText(mQuestionList.get(mQuestionPosition).answerC);
			dTextView.setText(mQuestionList.get(mQuestionPosition).answerD);
			mRightAnswer = mQuestionList.get(mQuestionPosition).right;
			// Maps the answer letter to its view for highlighting. Any value other than "a", "b"
			// or "c" falls through to option d.
			if("a".equals(mRightAnswer)){
				rightTextView = aTextView;
			}else if("b".equals(mRightAnswer)){
				rightTextView = bTextView;
			}else if ("c".equals(mRightAnswer)) {
				rightTextView = cTextView;
			}else {
				rightTextView = dTextView;
			}
			Log.v("jinwei", mQuestionList.get(mQuestionPosition).question);
			// After this, the position points at the next question still to be shown, not the one
			// on screen.
			mQuestionPosition++;
			// Helpers are enabled again for each new question, undoing the disable done when they
			// were used.
			mianLayout.setEnabled(true);
			quLayout.setEnabled(true);
		}else{
			// Out of questions: load another batch and continue
			mQuestionList.addAll(QuestionsDbManager.getInstance().getRandomQuestionList(50));
			goToNextQuestion();
		}
	}
	
	/**
	 * Runs on the thread that created the activity, so goToNextQuestion here touches views on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANSWER_WRONG:
				// Any other queued ANSWER_WRONG is dropped, so a burst of wrong answers advances only once.
				removeMessages(ANSWER_WRONG);
				goToNextQuestion();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Pauses the timer and offers a choice: decline, which resumes the timer, or open
	 * ShopActivity, which leaves the timer paused until onResume. The dialog cannot be cancelled,
	 * and the search key is consumed.
	 */
	private void noMianOrQu(String s) {
		mCountdownTimer.pause();
		new CustomDialog.Builder(this)
		.setTitle("贴心小提示")
		.setMessage(s)
		.setPositiveButton("不要", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCountdownTimer.resume();
			}
		})
		.setNegativeButton("免费获取", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(TimeActivity.this, ShopActivity.class));
			}
		})
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_SEARCH){
					return true;
				}else{
					return false;
				}
			}
		})
		.create().show();
	}
	
	/**
	 * Adds one right answer and extends the streak. A streak of exactly 3 or 5 plays a sound and
	 * shows an image toast. Each right answer is worth 5 plus a streak bonus.
	 */
	private void handleRightCount() {
		rightCounts++;
		mContinueRight++;
		int plus=0;
		switch (mContinueRight) {
		case 3:
			if(mSoundPool!=null){
				mSoundPool.play(mSound3, 1, 1, 0, 0, 1);
			}
			ImageView img3 = new ImageView(this);
			img3.setImageResource(R.drawable.sanlian);
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(img3);
			toast.show();
			break;
		case 5:
			if(mSoundPool!=null){
				mSoundPool.play(mSound5, 1, 1, 0, 0, 1);
			}
			ImageView img5 = new ImageView(this);
			img5.setImageResource(R.drawable.liulian);
			Toast toast2 = new Toast(getApplicationContext());
			toast2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast2.setDuration(Toast.LENGTH_SHORT);
			toast2.setView(img5);
			toast2.show();
			break;
		default:
			break;
		}
		// Bonus is 3 points for every answer past the second in a row. For example, streak 4 gives
		// (4-2)*3 = 6, so that answer scores 6+5 = 11; streaks 1 and 2 score just 5.
		if(mContinueRight>2){
			// Streak bonus shown next to the score
			plus=(mContinueRight-2)*3;
			View view = View.inflate(this, R.layout.time_toast, null);
			TextView text= (TextView) view.findViewById(R.id.time_toast_text);
			text.setText(""+plus);
			Toast toast = new Toast(getApplicationContext());
			// Places the bonus toast at the top right, just below the score layout, using the
			// dimen margins and the layout's current height.
			toast.setGravity(Gravity.TOP | Gravity.RIGHT, 
					(int)getResources().getDimension(R.dimen.time_score_margin_right), 
					mScoreLayout.getHeight() + 
					(int)getResources().getDimension(R.dimen.time_score_margin_top) 
					- 5);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.show();
		}
		
		mScores+= plus+5;
		scoreText.setText(""+mScores);
		if(mScores>50){
			
		}
		if(mScores>100){
			
		}
	}
	
	/**
	 * Costs 4 points and resets the streak to zero, so the next right answer is worth only 5.
	 * Nothing stops the score from going below zero.
	 */
	private void handleWrongCount() {
		wrongCounts++;
		mContinueRight=0;
		mScores-=4;
		scoreText.setText(""+mScores);
	}
	
	/**
	 * Running score for this round. It is shown in scoreText and passed to the result screen.
	 */
	private int mScores = 0;
	/**
	 * Its measured height offsets the streak-bonus toast vertically.
	 */
	private LinearLayout mScoreLayout;
}
