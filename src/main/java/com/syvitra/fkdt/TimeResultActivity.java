/*
 * Shows the result of a timed-mode round. The score and right/wrong counts arrive as intent
 * extras, and initUI compares each with a best kept in default shared preferences, stores any new
 * best and fills the now/best views. Its buttons replay the round, share the score through
 * QqManager or open the shop. The replay button is the inherited again field, which initUI assigns
 * and the delayed animation in onCreate then starts.
 */
package com.syvitra.fkdt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.AccountManager;

public class TimeResultActivity extends MyResultActivity{
	
	private int rightCounts, wrongCounts, mScores;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.time_result);
		
		rightCounts = getIntent().getIntExtra("right", 0);
		wrongCounts = getIntent().getIntExtra("wrong", 0);
		mScores = getIntent().getIntExtra("score", 0);
		
		// Must run before the posted Runnable, since it assigns again, which the Runnable
		// animates.
		initUI();
		
		Handler handler = new Handler();
		// The 50 ms delay queues the animation on the main thread, so it starts after onCreate has
		// returned.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(TimeResultActivity.this, R.anim.anim_home_start);
				again.startAnimation(anim);
			}
		}, 50);
	}
	
	private void initUI() {
		
		SharedPreferences mSP = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		ImageView head = (ImageView)findViewById(R.id.time_result_head);
		if (AccountManager.getInstance().getAvatar() != null) {
			head.setImageBitmap(AccountManager.getInstance().getAvatar());
		} else {
			head.setImageResource(R.drawable.default_head_man);
		}
		
		ImageView newRecord = (ImageView) findViewById(R.id.time_result_new_record);
		int scoreB = mSP.getInt("time_score", 0);
		// Only a strictly higher score counts as a record; tying the best leaves the badge hidden.
		if (mScores > scoreB) {
			mSP.edit().putInt("time_score", mScores).commit();
			scoreB = mScores;
			newRecord.setVisibility(View.VISIBLE);
		} else {
			newRecord.setVisibility(View.INVISIBLE);
		}
		TextView scroeNow = (TextView) findViewById(R.id.time_result_score_now);
		scroeNow.setText(""+mScores);
		TextView scroeBest = (TextView) findViewById(R.id.time_result_score_best);
		scroeBest.setText(scoreB+"");

		// Right and wrong bests both keep the highest count seen, so a round with more wrong
		// answers raises the stored wrong best.
		int rightB = mSP.getInt("time_right", 0);
		if (rightCounts > rightB) {
			mSP.edit().putInt("time_right", rightCounts).commit();
			rightB = rightCounts;
		}
		TextView rightNow = (TextView) findViewById(R.id.time_result_right_now);
		rightNow.setText(""+rightCounts);
		TextView rightBest = (TextView) findViewById(R.id.time_result_right_best);
		rightBest.setText(rightB + "");
		
		int wrongB = mSP.getInt("time_wrong", 0);
		if (wrongCounts > wrongB) {
			mSP.edit().putInt("time_wrong", wrongCounts).commit();
			wrongB = wrongCounts;
		}
		TextView wrongNow = (TextView) findViewById(R.id.time_result_wrong_now);
		wrongNow.setText(""+wrongCounts);
		TextView wrongBest = (TextView) findViewById(R.id.time_result_wrong_best);
		wrongBest.setText(wrongB + "");
		
		float speedN;
		// Seconds per answer is 100 divided by the answers given, so 20 answers gives 5.0; with no
		// answers the 100 fallback avoids dividing by zero.
		if (rightCounts + wrongCounts > 0) {
			speedN = 100 / ((rightCounts + wrongCounts) * 1.0f);
		} else {
			speedN = 100;
		}
		// Lower is better here. The stored best starts at 100, and the test is strictly less, so a
		// round with no answers (100) never replaces it.
		float speedB = mSP.getFloat("time_speed", 100);
		if (speedN > 0 && speedN < speedB) {
			mSP.edit().putFloat("time_speed", speedN).commit();
			speedB = speedN;
		}
		TextView speedNow = (TextView) findViewById(R.id.time_result_speed_now);
		// Rounds to two decimals: 100/3 = 33.333 becomes round(3333.3) = 3333, shown as 33.33.
		speedNow.setText(Math.round(100*speedN)/100.0f+"秒/题");
		TextView speedBest = (TextView) findViewById(R.id.time_result_speed_best);
		speedBest.setText(Math.round(100*speedB)/100.0f+"秒/题");
		
		again = (ImageView) findViewById(R.id.time_result_again);
		again.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSoundPool != null)
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				MobclickAgent.onEvent(TimeResultActivity.this, "again_time_result");
				// Finishing first keeps this result screen off the back stack, so going back from
				// the new round does not return here.
				finish();
				startActivity(new Intent(TimeResultActivity.this, TimeActivity.class));
			}
		});
		
		ImageView btn_xy = (ImageView)findViewById(R.id.time_result_xy);
		btn_xy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSoundPool != null)
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				// The message carries this round's score, not the stored best.
				String msg = "我刚刚在“疯狂答题”计时模式中以取得了"+mScores+"分的优异成绩，哈哈，你们敢来挑战我吗?";
				QqManager.getInstance().share(TimeResultActivity.this, false, msg, QqManager.getInstance().getRandomFriendIds(null));
			}
		});
		
		ImageView btn_item = (ImageView)findViewById(R.id.time_result_item);
		btn_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSoundPool != null)
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				startActivity(new Intent(TimeResultActivity.this, ShopActivity.class));
				MobclickAgent.onEvent(TimeResultActivity.this, "shop_time");
			}
		});
	}
}
