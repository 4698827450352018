/*
 * Shop screen with two actions: share a random question and invite, both through QqManager, each
 * logged as a MobclickAgent event. It extends MyActivity directly, so it sets up its own home
 * music and click sound in onCreate the way MyResultActivity does. Activity results are passed on
 * to the Tencent object that QqManager returns.
 */
package com.syvitra.fkdt;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.question.QuestionInfo;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.tools.MusicManager;

import java.util.ArrayList;

public class ShopActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		if (MusicManager.getInstance().isMusicOn()) {
			mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.home);
		}
		// mSoundPool stays null when sound is off, which each click handler checks before playing.
		if (MusicManager.getInstance().isSoundOn()) {
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
			mSoundClick = mSoundPool.load(this, R.raw.click, 0);
		}
		ImageView share = (ImageView) findViewById(R.id.shop_share);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// Asks for one random question and uses the first; if the returned list is empty,
				// get(0) throws IndexOutOfBoundsException.
				ArrayList<QuestionInfo> list = QuestionsDbManager.getInstance().getRandomQuestionList(1);
				// Passes true as the second argument, where both result screens pass false.
				QqManager.getInstance().share(ShopActivity.this, true, "考考大家，问:" + list.get(0).question,
						QqManager.getInstance().getRandomFriendIds(null));
				MobclickAgent.onEvent(ShopActivity.this, "shop_share");
			}
		});

		ImageView invite = (ImageView) findViewById(R.id.shop_invite);
		invite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				// The invite is logged right after the call returns, whatever the outcome of the
				// invite itself.
				QqManager.getInstance().invite(ShopActivity.this);
				MobclickAgent.onEvent(ShopActivity.this, "shop_invite");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// hand the result of the QQ share/invite screens back to the Tencent SDK
		QqManager.getInstance().getTencent().onActivityResult(requestCode, resultCode, data);

	}

}
