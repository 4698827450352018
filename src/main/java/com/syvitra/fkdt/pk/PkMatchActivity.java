/*
 * Shows the waiting screen while a PK opponent is found. It registers itself as the manager's
 * match listener, starts the manager's connection shortly after creation, and finishes when the
 * manager reports a start or the user confirms a network-error dialog. Two timers run side by
 * side: the manager's 15-second countdown requests a robot, and this screen's own 20-second timer
 * shows a retry dialog if no start has arrived. Leaving through the back dialog or the retry
 * dialog stops the robot timer, cancels queueing and disconnects.
 */
package com.syvitra.fkdt.pk;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitra.fkdt.MyActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.AdvancedCountdownTimer;
import com.syvitra.fkdt.tools.CustomDialog;
import com.syvitra.fkdt.tools.MusicManager;

import java.util.Random;

public class PkMatchActivity extends MyActivity implements PkManager.MessageMatchListener{
	private ImageView meImg;
	private TextView tip_text;
	private AnimationDrawable mAnimLoad;
	/**
	 * The what code the handler answers; onDestroy removes it if it is still pending.
	 */
	private static final int BEGIN_CONNECT = 101;
	private AdvancedCountdownTimer mTimer;
	
	/**
	 * Handles the delayed BEGIN_CONNECT post from onCreate. This is where the manager is
	 * initialised, Connect is sent (the client holds it until the connection is up) and the robot
	 * countdown is started.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
			case BEGIN_CONNECT:
				removeMessages(BEGIN_CONNECT);
				PkManager.getInstance().init(PkMatchActivity.this);
				PkManager.getInstance().connect();
				PkManager.getInstance().countTime();
				break;		
			}
		}
    }; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pk_match);
		if(MusicManager.getInstance().isMusicOn()){
			// mMediaPlayerBg stays null when music is off, which is why the lifecycle methods
			// check it before use.
			mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.tiaozhan);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		initUI();
		// Registered before the connect is posted, so the manager can report a start or a net
		// error back to this screen.
		PkManager.getInstance().setMessageMatchListener(this);
	    // Init, connect and the robot countdown run from the handler 100 ms later, after onCreate
	    // has returned.
	    mHandler.sendEmptyMessageDelayed(BEGIN_CONNECT, 100);
	    initTimer();
	}
	 
	private void initTimer(){
    	// At 20 s this timer ends 5 s after the manager's 15 s robot request, leaving that long
    	// for a reply before the retry dialog appears.
    	mTimer = new AdvancedCountdownTimer(20000, 1000) {
			@Override
			public void onFinish() {
				new CustomDialog.Builder(PkMatchActivity.this)
	            .setTitle("温馨小提示")
	            .setMessage("亲，没有匹配成功，点击确定重试")
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	PkManager.getInstance().cancelTime();
	                	PkManager.getInstance().cancelQueue();
	                	PkManager.getInstance().disconnect();
	                	PkMatchActivity.this.finish();
	                }
	            })
	            .setCancelable(false)
	            .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                @Override
	                public boolean onKey(DialogInterface dialog, int keyCode,
	                        KeyEvent event) {
	                    // Consumes the search key while the non-cancelable dialog is shown; all
	                    // other keys fall through.
	                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
	                        return true;
	                    } else {
	                        return false;
	                    }
	                }
	            }).create()
	            .show();
			}

			@Override
			public void onTick(long millisUntilFinished, int percent) {
			}
    	};
    	mTimer.start();
    }
	
	private void initUI(){
		meImg = (ImageView) findViewById(R.id.pk_match_me);
		if(AccountManager.getInstance().getAvatar() != null){
			meImg.setImageBitmap(AccountManager.getInstance().getAvatar());
    	}
		
		ImageView loadImg = (ImageView) findViewById(R.id.pk_match_load);
		loadImg.setBackgroundResource(R.anim.pk_match_load);
		mAnimLoad = (AnimationDrawable) loadImg.getBackground();
		// Started from the pre-draw callback, when the view is attached. The callback runs before
		// every frame, and returning true lets each draw go ahead.
		loadImg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			@Override
			public boolean onPreDraw() {
				mAnimLoad.start();
				return true;
			}
		});
		tip_text=(TextView)findViewById(R.id.pk_match_tips);
		String tips[]={"邀请好友/空间分享就可以免费获得道具哦",
				"首页的设置中可以开启/关闭音乐和音效哦",
				"对手不够多？赶快邀请你的好友来一起玩吧",
				"每局获胜将获得2个免答，失败会失去2个免答，还可以押注，加油哦",
				"网络不稳定时，请耐心等待",
				"有什么建议欢迎反馈给我们，首页的设置中就可反馈",
				"道具数量为0时再点击道具，可以免费领取哦",
				"好友对战中可以异步挑战你的qq好友，来试试吧",
				"和你的好友同时点击进入快速对战，就很有可能匹配成功哦",
				"遇到难题，别忘了可以使用免答和去错哦",
				"一局内最多只能使用3次免答和3次去错",
				"逃跑会扣除2个免答权哦",
				"对战中点击头像可以进行聊天哦~",
				"想自定义聊天消息，去首页的设置中修改吧~"};
		Random random=new Random();
		// nextInt(tips.length) picks an index from 0 to 13 among the 14 tips.
		tip_text.setText("友情提示:"+tips[random.nextInt(tips.length)]);
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if(mMediaPlayerBg != null){
        	mMediaPlayerBg.start();
        }
        
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(mMediaPlayerBg != null){
        	mMediaPlayerBg.pause();
        }
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mMediaPlayerBg != null){
        	mMediaPlayerBg.release();
        }
        // Clears the listener so the manager stops calling back into this finished screen.
        PkManager.getInstance().setMessageMatchListener(null);
        if(mTimer != null){
        	mTimer.cancel();
        }
        // Removes a BEGIN_CONNECT still pending if the screen closes within the first 100 ms, so
        // connect is not sent afterwards.
        mHandler.removeMessages(BEGIN_CONNECT);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isStop = false;
		// Back is consumed and replaced by a confirmation dialog; other keys get the default
		// handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showBackDialog();
			isStop = true;
		} else {
			isStop = super.onKeyDown(keyCode, event);
		}
		return isStop;
	}
    
	private void showBackDialog(){
		new CustomDialog.Builder(this)
        .setTitle("贴心小提示")
        .setMessage("亲，正在为您匹配，真的要离开吗？")
        .setNegativeButton("留下来", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Staying only closes the dialog, and matching continues.
            	return;
            }
        })
        .setPositiveButton("离开", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	PkManager.getInstance().cancelTime();
            	PkManager.getInstance().cancelQueue();
            	PkManager.getInstance().disconnect();
            	if(mTimer != null){
            		mTimer.cancel();
            	}
            	finish();
            }
        })
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                } else {
                    return false;
                }
            }
        }).create()
        .show();
	}

	@Override
	public void onHandleStart() {
		if(mTimer != null){
    		mTimer.cancel();
    	}
		finish();
	}

	@Override
	public void onHandleNetError() {
		// Confirming only cancels the retry timer and finishes; unlike the leave path, it sends
		// neither CancelQueue nor Disconnect.
		new CustomDialog.Builder(PkMatchActivity.this)
        .setTitle("贴心小提示")
        .setMessage("亲，断网了，悲剧")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if(mTimer != null){
            		mTimer.cancel();
            	}
            	finish();
            }
        })
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                } else {
                    return false;
                }
            }
        }).create()
        .show();
	}
}
