/*
 * Holds the music and sound-effect switches in one shared instance. init loads them from default
 * preferences, with both on when the keys are absent; the setters change only memory, and
 * serializeIsMusicOn writes the flags back. getMediaPlayer builds a looping player for a raw
 * resource.
 */
package com.syvitra.fkdt.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

public class MusicManager {
	
	private static MusicManager mMusicManager = null;
	private boolean isMusicOn;
	private boolean isSoundOn;
	
	public static MusicManager getInstance() {
		if (mMusicManager == null) {
			mMusicManager = new MusicManager();
		}
		return mMusicManager;
	}
	
	private MusicManager(){}

	public void init(Context context) {
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context);
		isMusicOn = s.getBoolean("music", true);
		isSoundOn = s.getBoolean("sound", true);
	}
	
	public MediaPlayer getMediaPlayer(Context context, int rawId) {
		MediaPlayer mediaPlayer = MediaPlayer.create(context, rawId);
		mediaPlayer.setLooping(true); // 设置循环
		return mediaPlayer;
	}
	
	public void setIsMusicOn(boolean isOn) {
		this.isMusicOn = isOn;
	}
	
	public boolean isMusicOn() {
		return isMusicOn;
	}
	
	public void setIsSoundOn(boolean isOn) {
		isSoundOn = isOn;
	}
	
	public boolean isSoundOn() {
		return isSoundOn;
	}

	/**
	 * 持久化MusicOn的状态
	 * @param context
	 */
	public void serializeIsMusicOn(Context context) {
		// Stores both flags despite the method's name. The current music-stream volume is saved
		// under vol only while music is on, so turning music off keeps the last saved volume.
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context);
		s.edit().putBoolean("music", isMusicOn).commit();
		if (isMusicOn) {
			//保存当前的音乐音量
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			s.edit().putInt("vol", vol).commit();
		}
		
		s.edit().putBoolean("sound", isSoundOn).commit();
	}
}
