package com.syvitra.fkdt;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitra.fkdt.question.QuestionInfo;
import com.syvitra.fkdt.tools.AdvancedCountdownTimer;
import com.syvitra.fkdt.tools.MusicManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * 功能：答题页面基类 </BR>
 * </P>
 */
public abstract class AnswerActivity extends Activity {
    // 倒计时控件
    protected TextView mTimeTextView;

    protected FrameLayout mAnswerLayout;
    protected TextView questionTextView, aTextView, bTextView, cTextView,
            dTextView;
    protected TextView rightTextView;

    // 题目列表
    protected ArrayList<QuestionInfo> mQuestionList = new ArrayList<QuestionInfo>();

    // 当前题目号
    protected int mQuestionPosition = 0;

    // 当前正确答案 a b c d
    protected String mRightAnswer;

    protected MediaPlayer mMediaPlayerBg;

    // 音效
    protected SoundPool mSoundPool;
    protected int mSoundRight;
    protected int mSoundWrong;
    protected int mSound3;
    protected int mSound5;
    protected int mSoundMian;
    protected int mSoundQu;

    // 正确
    protected Animation mResultAnim;
    protected ImageView mResult;

    // 倒计时
    protected AdvancedCountdownTimer mCountdownTimer;

    protected static final int ANSWER_WRONG = 102;

    protected LinearLayout mianLayout;
    protected TextView mianText;

    protected LinearLayout quLayout;
    protected TextView quText;

    protected FrameLayout mCoverImg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MusicManager.getInstance().isMusicOn()) {
            mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this,
                    R.raw.dati);
        }

        // When sound is off, mSoundPool stays null and every sound id stays 0, so callers must
        // check mSoundPool before playing.
        if (MusicManager.getInstance().isSoundOn()) {
            // Set up the SoundPool
            mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 5);
            mSoundRight = mSoundPool.load(this, R.raw.right, 0);
            mSoundWrong = mSoundPool.load(this, R.raw.wrong, 0);
            mSound3 = mSoundPool.load(this, R.raw.sanlian, 0);
            mSound5 = mSoundPool.load(this, R.raw.liulian, 0);
            mSoundMian = mSoundPool.load(this, R.raw.mian, 0);
            mSoundQu = mSoundPool.load(this, R.raw.qu, 0);
            // Makes the hardware volume keys change the same music stream the sounds play on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    protected abstract void initUI();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only what onCreate actually created, because both players are optional.
        if (null != mMediaPlayerBg)
            mMediaPlayerBg.release();
        if (null != mSoundPool)
            mSoundPool.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnFlag = false;
        switch (keyCode) {
            // Back is always consumed here, so leaving the screen depends on what showBackDialog
            // does.
            case KeyEvent.KEYCODE_BACK:
                showBackDialog();
                returnFlag = true;
                break;
            default:
                returnFlag = super.onKeyDown(keyCode, event);
                break;
        }
        return returnFlag;
    }

    protected abstract void showBackDialog();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops further answers on the current question. The option text stays on screen.
     */
    protected void disableTextViews() {
        aTextView.setClickable(false);
        bTextView.setClickable(false);
        cTextView.setClickable(false);
        dTextView.setClickable(false);
    }

    protected Animation mQuAnimation;

    protected void removeTwoAnswers() {
        // The animation is loaded once and reused. Fill-after keeps the removed options in their
        // faded end state instead of snapping back.
        if (mQuAnimation == null) {
            mQuAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.wrong_gone);
            mQuAnimation.setFillAfter(true);
        }
        // 随机选择3个消失中的一个
        int keepIndex = new Random().nextInt(3);

        int pos = 0;
        // The three wrong options are numbered 0, 1, 2 in a-to-d order, and keepIndex picks the
        // one to keep. The other two fade out and stop taking clicks, so exactly one wrong answer
        // stays beside the right one. For example, with right answer "b" and keepIndex = 1, "c"
        // stays while "a" and "d" are removed.
        if (!"a".equals(mRightAnswer)) {
            if (keepIndex != pos) {
                aTextView.startAnimation(mQuAnimation);
                aTextView.setClickable(false);
            }
            pos++;
        }
        if (!"b".equals(mRightAnswer)) {
            if (keepIndex != pos) {
                bTextView.startAnimation(mQuAnimation);
                bTextView.setClickable(false);
            }
            pos++;
        }
        if (!"c".equals(mRightAnswer)) {
            if (keepIndex != pos) {
                cTextView.startAnimation(mQuAnimation);
                cTextView.setClickable(false);
            }
            pos++;
        }
        // No pos++ is needed after d because it is the last option. If mRightAnswer matches none
        // of a to d, d gets pos 3, which keepIndex never equals, so three options are removed.
        if (!"d".equals(mRightAnswer)) {
            if (keepIndex != pos) {
                dTextView.startAnimation(mQuAnimation);
                dTextView.setClickable(false);
            }
        }

    }

}
