/*
 * Base for result screens: it loads the home music and a single-stream click sound only when the
 * matching MusicManager flags are on. mSoundPool otherwise stays null, which subclasses check
 * before playing.
 */
package com.syvitra.fkdt;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.widget.ImageView;

import com.syvitra.fkdt.tools.MusicManager;

import java.io.File;

public class MyResultActivity extends MyActivity {

	protected ImageView again;

	protected static final int GET_BITMAP = 101;

	protected File f = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MusicManager.getInstance().isMusicOn()) {
			mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.home);
		}

		if (MusicManager.getInstance().isSoundOn()) {
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
			mSoundClick = mSoundPool.load(this, R.raw.click, 0);
		}
	}
}
