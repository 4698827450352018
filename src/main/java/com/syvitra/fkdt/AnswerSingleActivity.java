/*
 * Runs a single-player quiz round on top of the answer base class. onCreate lets the base class
 * set up the background music and sound effects, sets the layout, loads 50 random questions and
 * then calls initUI. onPause pauses the countdown, analytics and music, and end() locks the
 * options, clears the texts and plays the end image.
 */
package com.syvitra.fkdt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.question.QuestionsDbManager;

public class AnswerSingleActivity extends AnswerActivity {
    protected int rightCounts = 0;
    protected int wrongCounts = 0;
    protected int mContinueRight = 0;
    protected TextView scoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class only creates the media player and sound pool when music or sound is on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time);
        // 加载题目
        mQuestionList = QuestionsDbManager.getInstance().getRandomQuestionList(
                50);
        initUI();
    }

    @Override
    protected void initUI() {
    }

    @Override
    protected void showBackDialog() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCountdownTimer.pause();
        MobclickAgent.onPause(this);

        // The media player is null when music was off at creation, so it is checked before
        // pausing.
        if (null != mMediaPlayerBg)
            mMediaPlayerBg.pause();
    }


    protected void end() {
        // Blocks answers and 免答 before the timer is cancelled and the options are cleared, so no
        // click lands during the end animation.
        disableTextViews();
        mianLayout.setEnabled(false);
        mCountdownTimer.cancel();
        questionTextView.setText("");
        aTextView.setText("");
        bTextView.setText("");
        cTextView.setText("");
        dTextView.setText("");
        mResult.setImageResource(R.drawable.end);
        mResult.setVisibility(View.VISIBLE);
        mResult.startAnimation(mResultAnim);
    }
}
