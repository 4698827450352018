/*
 * Base for the app's screens. On creation it calls the application's init and points the volume
 * keys at the music stream. It reports pause and resume to MobclickAgent and pauses, restarts and
 * releases the background MediaPlayer and SoundPool that subclasses create after calling super.
 */
package com.syvitra.fkdt;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.tools.MusicManager;

public class MyActivity extends Activity {

	protected MediaPlayer mMediaPlayerBg;

	protected SoundPool mSoundPool;

	/**
	 * Sample ID returned by SoundPool.load; meaningful only while mSoundPool is non-null.
	 */
	protected int mSoundClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XqmApplication xqm = (XqmApplication) getApplication();
		xqm.init();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// The music flag is read again at every lifecycle step, so the player is touched only
		// while music is on and a player exists.
		if (MusicManager.getInstance().isMusicOn() && mMediaPlayerBg != null) {
			mMediaPlayerBg.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (MusicManager.getInstance().isMusicOn() && mMediaPlayerBg != null) {
			mMediaPlayerBg.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (MusicManager.getInstance().isMusicOn() && mMediaPlayerBg != null) {
			mMediaPlayerBg.release();
		}
		if (mSoundPool != null) {
			mSoundPool.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void notifyBack() {
	}
}
