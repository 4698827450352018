/*
 * Shows the outcome of a level-mode round. Round data comes from the intent. A per-date best count
 * and best score are kept in default shared preferences under keys that prefix the date, next to a
 * running "score_normal" total. It picks a random remark by how far the player got, updates the
 * stored bests and total, and wires buttons to share the total, open the shop, or replay via
 * ChoosePersonActivity with the same date.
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

import java.util.Random;

public class NormalResultActivity extends MyResultActivity {

	/**
	 * From the "count" extra; it selects the remark list and is compared with the stored "person"
	 * best for this date.
	 */
	private int mCount;
	private int mRightCounts;

	/**
	 * Prefix of the per-date preference keys: a date of "L3" reads and writes "L3person" and
	 * "L3score".
	 */
	private String mDate;

	/**
	 * Running total loaded from "score_normal"; it grows only when this round beats the date's
	 * stored score, and it is the number put in the share text.
	 */
	private int mTotal;

	private String[] mBadComments = { "这位同学估计是来打酱油的吧", "这位同学估计是幼儿园上了5年才毕业！", "经测试这位同学的语文是体育老师教的，鉴定完毕！", "同学，还要继续努力哦！",
			"亲，这个成绩不行哟，还是再练练吧", "你的智商离家出走了么......", "系统猜刚才玩游戏的是一只猴子......", "系统表示已经被您的智商雷到了..%#$@!*&" };

	private String[] mGoodComments = {
			"这位同学你的智商已经超过爱因斯坦了！等着诺贝尔奖组委会打电话吧。",
			"恭喜这位同学，你是中国区唯一一个能进入全球最高智商 “门萨俱乐部”的同学！",
			"哎呦，不错，非常屌哦！",
			"亲，以你的智商，肯定会为人类做出巨大的贡献！",
			"亲，你已经具备了击败历届战神的实力，别再深藏不漏了，赶紧出山冲击大奖吧！",
			"您真是一本活百科全书，系统表示对您非常膜拜......",
			"你就是幽默而不做作，温柔而不咸湿，相貌没有多端庄，但随便一考，便能勇往直前一战到底的人",
			"美貌与智慧并重，英雄与侠义的化身", "你简直就是人称一枝梨花压海棠，风流倜傥赛潘安的小淫周伯通" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_normal);
		mCount = getIntent().getIntExtra("count", 0);
		mRightCounts = getIntent().getIntExtra("rightCounts", 0);
		mDate = getIntent().getStringExtra("date");
		initUI();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(NormalResultActivity.this, R.anim.anim_home_start);
				again.startAnimation(anim);

			}
		}, 50);
	}

	private void initUI() {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ImageView head = (ImageView) findViewById(R.id.result_normal_head);
		if (AccountManager.getInstance().getAvatar() != null) {
			head.setImageBitmap(AccountManager.getInstance().getAvatar());
		} else {
			head.setImageResource(R.drawable.default_head_man);
		}
		TextView name = (TextView) findViewById(R.id.result_normal_name);
		if (AccountManager.getInstance().getName() != null) {
			name.setText(AccountManager.getInstance().getName());
		} else {
			name.setText("我");
		}

		TextView comment = (TextView) findViewById(R.id.result_normal_comment);
		Random random = new Random();
		// A count of 5 or more draws from the good remarks and 4 or less from the bad ones, with a
		// random index in the range 0 to length minus 1.
		if (mCount > 4) {
			comment.setText("评语: " + mGoodComments[random.nextInt(mGoodComments.length)]);
		} else {
			comment.setText("评语: " + mBadComments[random.nextInt(mBadComments.length)]);
		}
		TextView personNow = (TextView) findViewById(R.id.result_normal_person_now);
		personNow.setText(mCount + "");
		TextView personBest = (TextView) findViewById(R.id.result_normal_person_best);
		// The best count shown is the stored value read before the update below, so a new high is
		// saved but this screen still shows the old one.
		personBest.setText(s.getInt(mDate + "person", 0) + "");
		if (mCount > s.getInt(mDate + "person", 0)) {
			s.edit().putInt(mDate + "person", mCount).commit();
		}

		// Read once before any write, so both "best" fields on this screen show the value from
		// before this round.
		int historyScore = s.getInt(mDate + "score", 0);

		TextView rightNow = (TextView) findViewById(R.id.result_normal_right_now);
		rightNow.setText(mRightCounts + "");
		TextView rightBest = (TextView) findViewById(R.id.result_normal_right_best);
		rightBest.setText(historyScore + "");

		TextView scoreNow = (TextView) findViewById(R.id.result_normal_score_now);
		TextView totalNow = (TextView) findViewById(R.id.result_normal_total_now);

		TextView totalBest = (TextView) findViewById(R.id.result_normal_total_best);
		mTotal = s.getInt("score_normal", 0);
		totalBest.setText(mTotal + "");
		// Only a round beating the date's best adds to the total, and it adds the full right
		// count: stored best 3, total 20 and round 5 give a best of 5 and a total of 25, with 5
		// shown as scored; a round of 3 saves nothing and shows 0 as scored.
		if (mRightCounts > historyScore) {
			s.edit().putInt(mDate + "score", mRightCounts).commit();
			mTotal = mTotal + mRightCounts;
			s.edit().putInt("score_normal", mTotal).commit();
			scoreNow.setText(mRightCounts + "");
			totalNow.setText(mTotal + "");
		} else {
			scoreNow.setText(0 + "");
			totalNow.setText(mTotal + "");
		}
		TextView scoreBest = (TextView) findViewById(R.id.result_normal_score_best);
		scoreBest.setText(historyScore + "");

		ImageView btn_xy = (ImageView) findViewById(R.id.result_normal_xy);
		btn_xy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// Uses mTotal, which already includes this round if it beat the date's best.
				String msg = "我刚刚在“疯狂答题”闯关模式中以取得了" + mTotal + "分的优异成绩，哈哈，你们敢来挑战我吗?";
				QqManager.getInstance().share(NormalResultActivity.this, false, msg,
						QqManager.getInstance().getRandomFriendIds(null));

			}
		});

		ImageView btn_item = (ImageView) findViewById(R.id.result_normal_shop);
		btn_item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				startActivity(new Intent(NormalResultActivity.this, ShopActivity.class));
				MobclickAgent.onEvent(NormalResultActivity.this, "shop_normal");
			}
		});

		again = (ImageView) findViewById(R.id.result_normal_again);
		again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// Replays the same date by passing it on; finish after starting removes this
				// result screen from the back stack.
				Intent intent = new Intent(NormalResultActivity.this, ChoosePersonActivity.class);
				intent.putExtra("date", mDate);
				startActivity(intent);
				finish();

			}
		});

	}
}
