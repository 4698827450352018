/*
 * Shows the local game-mode picker, a dialog with three image buttons for infinite, level-select
 * and timed play. The click sound pool is created only when MusicManager reports sound on at
 * onCreate, so each button checks it for null. Each click plays that sound, starts its activity
 * from the context given to the constructor, cancels the dialog and records an analytics event
 * under a fixed name.
 */
package com.syvitra.fkdt.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.ChooseDateActivity;
import com.syvitra.fkdt.InfiniteActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.TimeActivity;

public class ModeDialog extends Dialog {
	
	private Context mContext;
	
	private SoundPool mSoundPool;
	private int mSoundClick;
	
	public ModeDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_mode);
		setCanceledOnTouchOutside(true);
		// The sound setting is read once, here; changing it later has no effect until the dialog
		// is created again. The pool plays at most one stream at a time on the music stream, and
		// the volume keys then adjust that stream.
		if (MusicManager.getInstance().isSoundOn()) {
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
			mSoundClick = mSoundPool.load(mContext, R.raw.click, 0);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		
		ImageView mode_infinite = (ImageView)findViewById(R.id.mode_infinite);
		mode_infinite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				mContext.startActivity(new Intent(mContext, InfiniteActivity.class));
				cancel();
				MobclickAgent.onEvent(mContext, "mode_infinit");
			}
		});
		
		ImageView mode_normal = (ImageView)findViewById(R.id.mode_normal);
		mode_normal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				mContext.startActivity(new Intent(mContext, ChooseDateActivity.class));
				cancel();
				MobclickAgent.onEvent(mContext, "mode_chuangguan");
			}
		});
		
		ImageView mode_time = (ImageView)findViewById(R.id.mode_time);
		mode_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSoundPool != null) {
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				}
				mContext.startActivity(new Intent(mContext, TimeActivity.class));
				cancel();
				MobclickAgent.onEvent(mContext, "mode_timing");
			}
		});
	}

}
