/*
 * Runs an endless quiz round in which each question gets a fresh 20-second countdown. A correct
 * pick or a skip moves on at once, while a wrong pick or a timeout opens a dialog that offers to
 * spend two skip tokens to continue. The skip ("mian") and remove-two ("qu") balances live in
 * default SharedPreferences and are re-read on every resume, so a balance changed while this
 * screen was paused is shown on return. Questions are taken from mQuestionList in order, and 50
 * more random ones are appended whenever the list runs out. The flags mAnswerWrong, mTimerFinished
 * and mDialogShown are shared by the click listeners, the delayed handler message, the timer
 * callbacks and onResume, which uses them to reopen the revive offer or call end() after coming
 * back from another screen.
 */
package com.syvitra.fkdt;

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

public class InfiniteActivity extends AnswerSingleActivity {

    /**
     * Set once the delayed ANSWER_WRONG message is handled, and cleared again by goToNextQuestion
     * and initTime. onResume and the "不要" button of noMianOrQu read it to learn that the current
     * question is already lost.
     */
    private boolean mAnswerWrong = false;
    /**
     * True while one of this screen's dialogs is up, so onResume neither resumes the timer nor
     * repeats the fail handling underneath it. The shop button clears it before leaving, so the
     * checks in onResume run when the user returns.
     */
    private boolean mDialogShown = false;
    /**
     * Set by the timer's onFinish and reset for each question by initTime. It also stops onFinish
     * from opening the fail dialog twice.
     */
    private boolean mTimerFinished = false;
    /**
     * Lets initTime skip cancelling a previous timer on the very first question, when initTime has
     * not yet created one.
     */
    private boolean isFirstOne = true;

    /**
     * Created on the thread that constructs the activity, so handleMessage runs there and can
     * touch the views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ANSWER_WRONG:
                    // Drops any duplicate ANSWER_WRONG still queued, so a single wrong pick opens
                    // only one fail dialog.
                    removeMessages(ANSWER_WRONG);
                    mAnswerWrong = true;
                    beforeFail("哎呀，答错了");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the first question and starts its timer while isFirstOne is still true. The flag
        // is cleared right after, so every later initTime call cancels the timer it replaces.
        goToNextQuestion();
        isFirstOne = false;
        initAnimations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (mMediaPlayerBg != null) {
            mMediaPlayerBg.start();
        }
        SharedPreferences s = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Both balances default to 3 when nothing has been stored yet.
        mianText.setText("x " + s.getInt("mian", 3));
        quText.setText("x " + s.getInt("qu", 3));

        // While a dialog is shown, the timer stays paused and the dialog keeps control of what
        // happens next.
        if (!mDialogShown) {
            mCountdownTimer.resume();
            if (mAnswerWrong) {
                // A revive costs two skips, so it is only offered with more than one left. For
                // example, a balance of 2 reopens the offer, while 1 or 0 ends the round.
                if (s.getInt("mian", 3)>1) {
                    // The timer was just resumed above, so it is paused again while the revive
                    // dialog is open.
                    mCountdownTimer.pause();
                    beforeFail("哎呀，答错了");
                }else {
                    end();
                }
            } else if (mTimerFinished) {
                if (s.getInt("mian", 3)>1) {
                    beforeFail("哎呀，时间到了");
                }else {
                    end();
                }
            }
        }
    }

    @Override
    protected void showBackDialog() {
        // The timer stays paused while the user decides, and "留下来" resumes it from where it
        // stopped.
        mDialogShown = true;
        mCountdownTimer.pause();
        new CustomDialog.Builder(this).setTitle("贴心小提示")
                .setMessage("亲，真的要离开答题吗？")
                .setNegativeButton("留下来", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mDialogShown = false;
                        mCountdownTimer.resume();
                    }
                }).setPositiveButton("离开", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mDialogShown = false;
                        // Leaving still reports the score so far to the result screen, then closes
                        // this activity so it is not left on the back stack.
                        Intent intent = new Intent(InfiniteActivity.this, InfiniteResultActivity.class);
                        intent.putExtra("right", rightCounts);
                        startActivity(intent);
                        InfiniteActivity.this.finish();
                    }
                }).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    // Swallows the search key so it cannot bypass the dialog; setCancelable(false)
                    // already blocks the back key.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                }).create().show();
    }

    @Override
    protected void initUI() {
        // Binds the player's avatar and name, falling back to a default head image and "我". It
        // also binds the four answer views and the two token buttons.
        ImageView mChanllengerHeadImg = (ImageView) findViewById(R.id.time_head);
        if (AccountManager.getInstance().getAvatar() != null) {
            mChanllengerHeadImg.setImageBitmap(AccountManager.getInstance().getAvatar());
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

        mResult = (ImageView) findViewById(R.id.time_result);
        mResult.setVisibility(View.INVISIBLE);
        scoreText = (TextView) findViewById(R.id.time_score);

        // The four answer listeners differ only in their letter. Each one pauses the timer and
        // locks the options first, so a second tap or a timeout cannot overlap the judgement.
        aTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                mCountdownTimer.pause();
                disableTextViews();
                if ("a".equals(mRightAnswer)) {
                    aTextView.setBackgroundResource(R.drawable.test_right);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
                    handleRightCount();
                    goToNextQuestion();
                } else {
                    aTextView.setBackgroundResource(R.drawable.test_wrong);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
                    rightTextView.setBackgroundResource(R.drawable.test_right);
                    // The wrong pick and the correct option stay highlighted for 500 ms before the
                    // handler opens the fail dialog.
                    mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
                }
            }
        });

        bTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                mCountdownTimer.pause();
                disableTextViews();
                if ("b".equals(mRightAnswer)) {
                    bTextView.setBackgroundResource(R.drawable.test_right);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
                    handleRightCount();
                    goToNextQuestion();
                } else {
                    bTextView.setBackgroundResource(R.drawable.test_wrong);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
                    rightTextView.setBackgroundResource(R.drawable.test_right);
                    mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
                }
            }
        });

        cTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                mCountdownTimer.pause();
                disableTextViews();
                if ("c".equals(mRightAnswer)) {
                    cTextView.setBackgroundResource(R.drawable.test_right);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
                    handleRightCount();
                    goToNextQuestion();
                } else {
                    cTextView.setBackgroundResource(R.drawable.test_wrong);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
                    rightTextView.setBackgroundResource(R.drawable.test_right);
                    mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
                }
            }
        });

        dTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                mCountdownTimer.pause();
                disableTextViews();
                if ("d".equals(mRightAnswer)) {
                    dTextView.setBackgroundResource(R.drawable.test_right);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
                    handleRightCount();
                    goToNextQuestion();
                } else {
                    dTextView.setBackgroundResource(R.drawable.test_wrong);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundWrong, 1, 1, 0, 0, 1);
                    rightTextView.setBackgroundResource(R.drawable.test_right);
                    mHandler.sendEmptyMessageDelayed(ANSWER_WRONG, 500L);
                }
            }
        });

        mianLayout = (LinearLayout) findViewById(R.id.time_mian);
        mianText = (TextView) findViewById(R.id.time_mian_text);
        // A skip counts as a correct answer: it advances the streak and the score, then loads the
        // next question.
        mianLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MobclickAgent.onEvent(InfiniteActivity.this, "item_mian_infinite");
                SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int count = s.getInt("mian", 3);
                if (count <= 0) {
                    noMianOrQu("哎呀，免答权用完了~");
                } else {
                    mCountdownTimer.pause();
                    // A wrong pick still waiting to be judged is dropped: the skip passes it.
                    mHandler.removeMessages(ANSWER_WRONG);
                    rightTextView.setBackgroundResource(R.drawable.test_right);
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundMian, 1, 1, 0, 0, 1);
                    // The balance is checked above to be at least 1, so it never goes below zero
                    // here.
                    count--;
                    mianText.setText("x " + count);
                    s.edit().putInt("mian", count).commit();
                    // goToNextQuestion, called just below, sets this button enabled again for the
                    // new question.
                    mianLayout.setEnabled(false);
                    handleRightCount();
                    goToNextQuestion();

                    // "mianused" counts every skip spent, starting from 0.
                    int mianUsed = s.getInt("mianused",0);
                    mianUsed++;
                    s.edit().putInt("mianused",mianUsed).commit();
                }
            }
        });

        quLayout = (LinearLayout) findViewById(R.id.time_qu);
        quText = (TextView) findViewById(R.id.time_qu_text);
        // Removes two wrong options from the current question and leaves the timer running.
        quLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MobclickAgent.onEvent(InfiniteActivity.this, "item_qu_infinite");
                SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int count = s.getInt("qu", 3);
                if (count <= 0) {
                    noMianOrQu("哎呀，去错权用完了~");
                } else {
                    if (mSoundPool != null)
                        mSoundPool.play(mSoundQu, 1, 1, 0, 0, 1);
                    removeTwoAnswers();
                    count--;
                    quText.setText("x " + count);
                    s.edit().putInt("qu", count).commit();
                    // The button stays disabled until goToNextQuestion enables it again, so the
                    // remove-two token can be spent at most once per question.
                    quLayout.setEnabled(false);

                    int quUsed = s.getInt("quused",0);
                    quUsed++;
                    s.edit().putInt("quused",quUsed).commit();
                }
            }
        });

        // Fills both token counters before the first onResume runs.
        SharedPreferences s = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        mianText.setText("x " + s.getInt("mian", 3));
        quText.setText("x " + s.getInt("qu", 3));
    }

    /**
     * When mResultAnim finishes playing, it opens the result screen with rightCounts and closes
     * this activity.
     */
    private void initAnimations() {
        mResultAnim = AnimationUtils.loadAnimation(this, R.anim.challenge_result);
        mResultAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation arg0) {

            }

            public void onAnimationRepeat(Animation arg0) {

            }

            public void onAnimationEnd(Animation arg0) {
                Intent intent = new Intent(InfiniteActivity.this, InfiniteResultActivity.class);
                intent.putExtra("right", rightCounts);
                startActivity(intent);
                InfiniteActivity.this.finish();
            }
        });
    }

    /**
     * Restarts the timer, resets the four options and takes the question at mQuestionPosition. It
     * then advances the position and enables both token buttons again.
     */
    private synchronized void goToNextQuestion() {
        Log.v("jinwei", "next:" + mQuestionPosition);
        mAnswerWrong = false;
        // mQuestionPosition always points at the next unshown question, so equality means the list
        // is used up.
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
            // Any value other than "a", "b" or "c" is treated as "d". rightTextView is the view
            // that the fail, skip and revive paths light up as the correct one.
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
            // The position is moved past the question now on screen.
            mQuestionPosition++;
            mianLayout.setEnabled(true);
            quLayout.setEnabled(true);
        } else {
            // Out of questions: load another batch and retry
            mQuestionList.addAll(QuestionsDbManager.getInstance().getRandomQuestionList(50));
            goToNextQuestion();
        }
    }

    /**
     * Shows a message when a token balance is too low, pausing the timer while it is up. "不要"
     * resumes the timer, but ends the round if the question is already lost through a timeout or a
     * wrong pick. "免费获取" opens ShopActivity, and onResume decides what happens on return.
     */
    private void noMianOrQu(String s) {
        mDialogShown = true;
        mCountdownTimer.pause();
        new CustomDialog.Builder(this).setTitle("贴心小提示").setMessage(s)
                .setPositiveButton("不要", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogShown = false;
                        mCountdownTimer.resume();
                        // Reached from the revive dialog, this means the loss still stands once
                        // the user declines to get more skips.
                        if (mTimerFinished) {
                            end();
                        } else if (mAnswerWrong) {
                            end();
                        }
                    }
                }).setNegativeButton("免费获取", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mDialogShown = false;
                        Intent intent = new Intent(InfiniteActivity.this, ShopActivity.class);
                        startActivity(intent);
                    }
                }).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                }).create().show();
    }

    /**
     * Adds one to the score and to the current streak and resets wrongCounts. It plays a sound and
     * shows an image toast only at streaks of exactly 3 and 5: a run of 7 correct answers shows
     * toasts after answers 3 and 5 and none after 6 or 7.
     */
    private void handleRightCount() {
        rightCounts++;
        mContinueRight++;
        wrongCounts = 0;
        switch (mContinueRight) {
            case 3:
                if (mSoundPool != null)
                    mSoundPool.play(mSound3, 1, 1, 0, 0, 1);
                ImageView img3 = new ImageView(this);
                img3.setImageResource(R.drawable.sanlian);
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(img3);
                toast.show();
                break;
            case 5:
                if (mSoundPool != null)
                    mSoundPool.play(mSound5, 1, 1, 0, 0, 1);
                ImageView img5 = new ImageView(this);
                img5.setImageResource(R.drawable.liulian);
                Toast toast5 = new Toast(getApplicationContext());
                toast5.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast5.setDuration(Toast.LENGTH_LONG);
                toast5.setView(img5);
                toast5.show();
                break;
            default:
                break;
        }
        scoreText.setText(rightCounts + "");
    }

    /**
     * Used after a paid revive: the streak is broken, but rightCounts still goes up, so the
     * revived question counts toward the score.
     */
    private void handleWrongCount() {
        wrongCounts++;
        mContinueRight = 0;
        rightCounts++;
        scoreText.setText(rightCounts + "");
    }

    /**
     * Asks whether to spend two skips to survive a wrong pick or a timeout. The timer is not
     * paused here because it has already stopped or been paused by the caller.
     */
    private void beforeFail(String s) {

        mDialogShown = true;

        new CustomDialog.Builder(this).setTitle(s).setMessage("使用2个免答权来救救我吧？")
                .setPositiveButton("不要", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mDialogShown = false;
                        end();
                    }
                }).setNegativeButton("救救我", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(InfiniteActivity.this, "item_save_infinite");
                        mDialogShown = false;
                        SharedPreferences s = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        int count = s.getInt("mian", 3);
                        // Two skips are needed, so a balance of 1 or 0 shows the shortage dialog
                        // instead. With 3, for example, the revive goes through and leaves 1.
                        if (count <= 1) {
                            noMianOrQu("哎呀，免答不够用了~");
                        } else {
                            rightTextView.setBackgroundResource(R.drawable.test_right);
                            if (mSoundPool != null)
                                mSoundPool.play(mSoundRight, 1, 1, 0, 0, 1);
                            // The correct option is shown and the question is scored before moving
                            // on.
                            handleWrongCount();

                            int saveUsed = s.getInt("saveused",0);
                            saveUsed++;
                            s.edit().putInt("saveused",saveUsed).commit();
                            goToNextQuestion();
                            // The balance is written only after the next question is loaded, and
                            // it drops by two: for example, 4 becomes 2.
                            count -= 2;
                            mianText.setText("x " + count);
                            s.edit().putInt("mian", count).commit();
                        }
                    }
                }).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                }).create().show();
    }

    /**
     * Replaces the countdown with a new 20-second timer ticking every 100 ms and clears both loss
     * flags for the new question.
     */
    private void initTime() {
        mTimerFinished = false;
        mAnswerWrong = false;
        if (!isFirstOne)
            mCountdownTimer.cancel();
        // The previous timer, if any, was cancelled above, so only one countdown drives
        // mTimeTextView and onFinish at a time.
        mCountdownTimer = new AdvancedCountdownTimer(20 * 1000, 100) {

            @Override
            public void onTick(long millisUntilFinished, int percent) {
                // Shows seconds and hundredths. For example, 12345 ms left gives 12 and 345/10 =
                // 34, shown as "12:34", and a full timer shows "20:00".
                mTimeTextView.setText(String.format("%02d:%02d", millisUntilFinished / 1000,
                        (millisUntilFinished % 1000) / 10));
            }

            @Override
            public void onFinish() {
                // The flag keeps a second onFinish from opening another fail dialog for the same
                // question.
                if (!mTimerFinished) {
                    mTimerFinished = true;
                    beforeFail("哎呀，时间到了");
                }
            }

        };
        mCountdownTimer.start();
    }
}
