/*
 * Shows the outcome of an endless-mode round. It reads the number of right answers from the
 * launching intent and compares it with the best score saved in default shared preferences. When
 * the round beats that best, it saves the new best and flags a new record. Buttons replay the
 * mode, share the score through QqManager or open the shop. The replay button field comes from
 * MyResultActivity and gets a start animation 50 ms after creation, and click sounds use the sound
 * pool set up there.
 */
package com.syvitra.fkdt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.AccountManager;

public class InfiniteResultActivity extends MyResultActivity {

	/**
	 * Right answers from the "right" extra, 0 when the extra is absent; shown as the current score
	 * and compared with the stored best.
	 */
	private int rightCounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infinite_result);
		rightCounts = getIntent().getIntExtra("right", 0);
		initUI();
		// Posted to run 50 ms later on the main thread, after initUI has assigned again; starting
		// the animation before that assignment would hit a null field.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(InfiniteResultActivity.this, R.anim.anim_home_start);
				again.startAnimation(anim);

			}
		}, 50);
	}

	private void initUI() {

		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
		ImageView head = (ImageView) findViewById(R.id.infinite_result_head);
		if (AccountManager.getInstance().getAvatar() != null) {
			head.setImageBitmap(AccountManager.getInstance().getAvatar());
		} else {
			head.setImageResource(R.drawable.default_head_man);
		}
		ImageView newRecord = (ImageView) findViewById(R.id.infinite_result_new_record);
		int scoreB = s.getInt("infinite_score", 0);
		// Strictly greater, so equalling the best is not a record: best 12 and round 12 hides the
		// record image and leaves storage unchanged, while round 13 stores 13 and shows it as
		// best.
		if (rightCounts > scoreB) {
			// commit writes synchronously, so the new best is on disk before the screens that
			// follow read it.
			s.edit().putInt("infinite_score", rightCounts).commit();
			scoreB = rightCounts;
			newRecord.setVisibility(View.VISIBLE);
		} else {
			newRecord.setVisibility(View.INVISIBLE);
		}
		TextView scroeNow = (TextView) findViewById(R.id.infinite_result_score_now);
		scroeNow.setText(rightCounts + "");
		TextView scroeBest = (TextView) findViewById(R.id.infinite_result_score_best);
		scroeBest.setText(scoreB + "");

		again = (ImageView) findViewById(R.id.infinite_result_again);
		again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// Finishing this screen before starting a fresh round keeps it out of the back
				// stack.
				finish();
				startActivity(new Intent(InfiniteResultActivity.this, InfiniteActivity.class));
			}
		});

		ImageView btn_xy = (ImageView) findViewById(R.id.infinite_result_xy);
		btn_xy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// The shared text carries this round's count, not the stored best.
				String msg = "我刚刚在“疯狂答题”无尽模式中以取得了" + rightCounts + "分的优异成绩，哈哈，你们敢来挑战我吗?";
				QqManager.getInstance().share(InfiniteResultActivity.this, false, msg,
						QqManager.getInstance().getRandomFriendIds(null));

			}
		});

		ImageView btn_item = (ImageView) findViewById(R.id.infinite_result_item);
		btn_item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// The shop opens without finishing this screen, so going back returns here.
				startActivity(new Intent(InfiniteResultActivity.this, ShopActivity.class));
				MobclickAgent.onEvent(InfiniteResultActivity.this, "shop_infinite");
			}
		});

	}

}
