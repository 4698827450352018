/*
 * Shows the end-of-match screen for a two-player quiz round. It fills both players' avatars,
 * names, round scores, correct counts and per-question speeds from Intent extras, and updates the
 * stored running total and stake count once per fresh creation. It also offers rematch, share and
 * shop buttons. In onCreate the activity registers itself with the PkManager singleton as both
 * result and match listener, and onDestroy clears both. A robot opponent (a "robot" extra of 0 or
 * more) only leads to a delayed runaway dialog on rematch. Against a person, the stake dialog
 * sends again(n), and the reply arrives through onHandleAgain, onHandleDismiss or onHandleStart.
 */
package com.syvitra.fkdt.pk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.MyResultActivity;
import com.syvitra.fkdt.R;
import com.syvitra.fkdt.ShopActivity;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.AccountManager;
import com.syvitra.fkdt.tools.CustomDialog;
import com.syvitra.fkdt.tools.XqmUtils;

public class PkResultActivity extends MyResultActivity implements PkManager.MessageResultListenr, PkManager.MessageMatchListener {
	/**
	 * Message codes for mHandler; RECIEVE_DISMISS and ROBOT_RUNAWAY both end in the same runaway
	 * dialog.
	 */
	private static final int RECIEVE_AGAIN = 201;
	private static final int RECIEVE_DISMISS = 202;
	private static final int ROBOT_RUNAWAY = 203;
	private ImageView again;
	/**
	 * Opponent's stake count, taken once from the "passCount" extra; my own count is re-read from
	 * the "mian" preference on every resume, so it picks up changes made while another screen was
	 * in front.
	 */
	private int mOppoMianCount = 0;
	private int mMyMianCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pk_result);
		mOppoMianCount = getIntent().getIntExtra("passCount", 0);
		initUI(savedInstanceState);
		handleScores();
		PkManager.getInstance().setMessageResultListener(this);
		PkManager.getInstance().setMessageMatchListener(this);
		PkManager.getInstance().cleanQueue();
		Handler handler = new Handler();
		// Relies on again having been assigned by initUI above; the animation starts 50 ms after
		// onCreate posts it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(PkResultActivity.this, R.anim.anim_home_start);
				again.startAnimation(anim);
			}
		}, 50);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyMianCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("mian", 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PkManager.getInstance().setMessageResultListener(null);
		PkManager.getInstance().setMessageMatchListener(null);
		// Drops a pending robot-runaway message so that dialog is not built for a destroyed
		// activity.
		mHandler.removeMessages(ROBOT_RUNAWAY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ends the match with "Normal" and disconnects before the default back handling runs.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			PkManager.getInstance().end("Normal");
			PkManager.getInstance().disconnect();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initUI(Bundle savedInstanceState) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
		// 我的头像
		ImageView head = (ImageView) findViewById(R.id.pk_result_head);
		if (AccountManager.getInstance().getAvatar() != null) {
			head.setImageBitmap(AccountManager.getInstance().getAvatar());
		} else {
			head.setImageResource(R.drawable.default_head_man);
		}
		// 对方的头像
		ImageView headOppo = (ImageView) findViewById(R.id.pk_result_head_oppo);
		// A "robot" extra of -1 (the default) means a real opponent; 1 picks the male default head
		// and any other non-negative value the female one. A real opponent without an avatar keeps
		// the layout's image.
		if (getIntent().getIntExtra("robot", -1) > -1) {
			if (1 == getIntent().getIntExtra("robot", -1)) {
				headOppo.setImageResource(R.drawable.default_head_man);
			} else {
				headOppo.setImageResource(R.drawable.default_head_woman);
			}
		} else {
			if (PkManager.getInstance().getOpponentAvatar() != null) {
				headOppo.setImageBitmap(PkManager.getInstance().getOpponentAvatar());
			}
		}

		//我得名字
		TextView myName = (TextView) findViewById(R.id.pk_result_myname);
		if (AccountManager.getInstance().getName() != null) {
			myName.setText(AccountManager.getInstance().getName());
		} else {
			myName.setText("我");
		}
		//对方的名字
		TextView hisName = (TextView) findViewById(R.id.pk_result_hisname);
		// A robot's name comes only from the "hisname" extra; a real opponent's comes from
		// PkManager.
		if (getIntent().getIntExtra("robot", -1) > -1) {
			hisName.setText(getIntent().getStringExtra("hisname"));
		} else {
			hisName.setText(PkManager.getInstance().getOpponentName());
		}

		//本局得分
		TextView myScore = (TextView) findViewById(R.id.pk_result_myscore);
		myScore.setText(getIntent().getIntExtra("myscore", 0) + "");
		TextView hisScore = (TextView) findViewById(R.id.pk_result_hisscore);
		hisScore.setText(getIntent().getIntExtra("hisscore", 0) + "");

		//总得分
		int total = s.getInt("pk_score", 0);
		// A recreated screen shows the total that its first creation already saved.
		if (savedInstanceState == null) {
			// Example: a stored total of 120 and myscore 30 save and show 150.
			total += getIntent().getIntExtra("myscore", 0);
			s.edit().putInt("pk_score",total).commit();
		}
		
		TextView myTotal = (TextView) findViewById(R.id.pk_result_mytotal);
		myTotal.setText(total+"");
		TextView hisTotal = (TextView) findViewById(R.id.pk_result_histotal);
		// The opponent's total is displayed from the extra and never stored locally.
		hisTotal.setText(getIntent().getIntExtra("histotal", 0) + "");

		//正确数
		TextView myRight = (TextView) findViewById(R.id.pk_result_myright);
		myRight.setText(getIntent().getIntExtra("myright", 0) + "");
		TextView hisRight = (TextView) findViewById(R.id.pk_result_hisright);
		hisRight.setText(getIntent().getIntExtra("hisright", 0) + "");

		//答题速度
		TextView mySpeed = (TextView) findViewById(R.id.pk_result_myspeed);
		Double speedF = getIntent().getDoubleExtra("myspeed", 0);
		// Rounds to two decimals: 3.456 becomes round(345.6) = 346, then 3.46.
		mySpeed.setText(Math.round(speedF * 100) / 100d + "秒/题");
		TextView hisSpeed = (TextView) findViewById(R.id.pk_result_hisspeed);
		speedF = getIntent().getDoubleExtra("hisspeed", 0);
		Log.v("jinwei", "speedF:" + speedF);
		hisSpeed.setText(Math.round(speedF * 100) / 100d + "秒/题");

		//再来一局
		again = (ImageView) findViewById(R.id.pk_result_again);
		again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSoundPool != null)
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				// Against a robot no request is sent; after 1000 ms the runaway dialog appears
				// instead.
				if (getIntent().getIntExtra("robot", -1) > -1) {//机器人
					mHandler.sendEmptyMessageDelayed(ROBOT_RUNAWAY, 1000);
				} else {
					showMultipleDialog();
				}
			}
		});
		//分享
		ImageView btn_xy = (ImageView) findViewById(R.id.pk_result_xy);
		btn_xy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSoundPool != null)
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				String name;
				// Picks the opponent name the same way as the header, and the "success" extra
				// chooses the boasting or the losing text.
				if (getIntent().getIntExtra("robot", -1) > -1) {
					name = getIntent().getStringExtra("hisname");
				} else {
					name = PkManager.getInstance().getOpponentName();
				}
				String msg;
				if (getIntent().getBooleanExtra("success", false)) {
					msg = "我在“疯狂答题”中轻轻松松战胜了" + name + "，聪明就是没办法，哈哈，你敢来挑战我吗?";
				} else {
					msg = "我在“疯狂答题”中失手输给了" + name + "，运气问题，你也来一起玩吧~";
				}
				QqManager.getInstance().share(PkResultActivity.this, false, msg,QqManager.getInstance().getRandomFriendIds(null));
			}
		});
		//道具按钮
		ImageView btn_item = (ImageView) findViewById(R.id.pk_result_item);
		btn_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSoundPool != null)
					mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
				startActivity(new Intent(PkResultActivity.this, ShopActivity.class));
				MobclickAgent.onEvent(PkResultActivity.this, "shop_pk");
			}
		});
		//加棉花上的
		FrameLayout frameL = (FrameLayout) findViewById(R.id.pk_result_tip);
		TextView mianText = (TextView) findViewById(R.id.pk_result_text);

		// The current multiple is the stake. A win adds it to the stored count and a loss
		// subtracts the same amount, once: a recreated screen only shows it.
		int add = PkManager.getInstance().getMultiple();
		Log.v("jinwei", "add multiple:" + add);
		if (getIntent().getBooleanExtra("success", false)) {
			if (savedInstanceState == null)
				XqmUtils.addMian(this, add);
			mianText.setText("+" + add);
			frameL.setBackgroundResource(R.drawable.pk_result_tip_win);
		} else {
			if (savedInstanceState == null)
				XqmUtils.addMian(this, -add);
			mianText.setText("-" + add);
			frameL.setBackgroundResource(R.drawable.pk_result_tip_fail);
		}
	}

	private void handleScores() {

	}

	/**
	 * 第一步：点击再来一次弹框
	 */
	private void showMultipleDialog() {
		// Two or fewer on my side blocks the rematch: the dialog only offers dismissal or the
		// shop.
		if (mMyMianCount<=2) {
			new CustomDialog.Builder(this).setTitle("温馨小提示").setMessage("免答数少于最小赌注2个，你已经破产了，亲，无法押注再战一局了").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton("免费获取", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(PkResultActivity.this, ShopActivity.class));
				}
			}).create().show();
		} else if(mOppoMianCount<=2){
			Toast.makeText(PkResultActivity.this, "由于你太牛逼，对手已经破产了，无法押注再战一局了", Toast.LENGTH_SHORT).show();
		} else {
			int min;
			// min is the smaller of the two counts, the most either side can lose; both are above
			// 2 here.
			if(mMyMianCount > mOppoMianCount){
				min = mOppoMianCount;
			}else{
				min = mMyMianCount;
			}
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle("赌注选择");
			builder.setMessage("来，少年，选择多少个免答权作为下一局的赌注吧");
			builder.setPositiveButton("两个", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					PkManager.getInstance().again(2);
					PkManager.getInstance().setMultiple(2);
					Toast.makeText(PkResultActivity.this, "再战一局请求已经发出~", Toast.LENGTH_LONG).show();
				}
			});
			// "Two" is always offered, "five" when min is at least 5, and "ten" only inside that
			// branch when min is at least 10. Example: min 7 gives two, five and a last button for
			// 7.
			if (min >= 5) {
				builder.setNeutralButton("五个", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PkManager.getInstance().again(5);
						PkManager.getInstance().setMultiple(5);
						Toast.makeText(PkResultActivity.this, "再战一局请求已经发出~", Toast.LENGTH_LONG).show();
					}
				});

				if (min >= 10) {
					builder.setNegativeButton("十个", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PkManager.getInstance().again(10);
							PkManager.getInstance().setMultiple(10);
							Toast.makeText(PkResultActivity.this, "再战一局请求已经发出~", Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			// Captured as final so the click listeners below can use it.
			final int m = min;
			// The extra button appears only when min is not already one of the fixed choices; min
			// 10 adds nothing, min 3 adds a button for 3.
			if (m != 2 && m != 5 && m != 10) {
				if(m==mMyMianCount){
					builder.setLastButton("全押"+m+"个", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        PkManager.getInstance().again(m);
	                        // again(n) sends the request, and setMultiple(n) stores the stake that
	                        // initUI reads as the win or loss amount on the next result screen.
	                        PkManager.getInstance().setMultiple(m);
	                        Toast.makeText(PkResultActivity.this, "再战一局请求已经发出~", Toast.LENGTH_LONG).show();
	                    }
	                });
				}else{
					builder.setLastButton("最大" + m + "个", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PkManager.getInstance().again(m);
                        PkManager.getInstance().setMultiple(m);
                        Toast.makeText(PkResultActivity.this, "再战一局请求已经发出~", Toast.LENGTH_LONG).show();
                    	}
                	});
				}
				
			}
			// Not cancelable, so the player must pick one of the stake buttons.
			builder.setCancelable(false).create().show();
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ROBOT_RUNAWAY:
				showRunAwayDial();
				break;
			case RECIEVE_DISMISS:
				showRunAwayDial();
				break;
			case RECIEVE_AGAIN:
				// arg1 carries the stake the opponent proposed, set by onHandleAgain.
				final int multiple = msg.arg1;
				Log.v("jinwei", "jieshou:" + multiple);
				new CustomDialog.Builder(PkResultActivity.this).setTitle("再战一局").setMessage("对手表示相当不服，押注" + multiple + "个免答权，提出再战一局，你敢接受吗？").setPositiveButton("接受", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting adopts the opponent's stake before answering with
						// ready("Again"); refusing answers with end("AgainRefuse").
						PkManager.getInstance().setMultiple(multiple);
						PkManager.getInstance().ready("Again");
					}
				}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PkManager.getInstance().end("AgainRefuse");
					}
				}).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes only the search key; back is not consumed, but
						// setCancelable(false) keeps the dialog open.
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				}).create().show();
				break;
			}
		};
	};

	// 再战一局
	@Override
	public void onHandleAgain(int multiple) {
		Log.v("jinwei", "onHandleAgain:" + multiple);
		// The callback builds a message instead of showing the dialog itself, so the dialog is
		// created in mHandler.handleMessage.
		android.os.Message msg = new android.os.Message();
		msg.what = RECIEVE_AGAIN;
		msg.arg1 = multiple;
		mHandler.sendMessage(msg);
	}

	// 友尽
	@Override
	public void onHandleDismiss() {
		// Sends no arguments; RECIEVE_DISMISS reuses the runaway dialog.
		mHandler.sendEmptyMessage(RECIEVE_DISMISS);
	}

	private void showRunAwayDial() {
		new CustomDialog.Builder(this).setTitle("对手逃跑").setMessage("对手怕你，逃跑了").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	//开始游戏
	@Override
	public void onHandleStart() {
		// The next match has started elsewhere, so this result screen closes.
		finish();
	}
	//断网
	@Override
	public void onHandleNetError() {
		// This is shown directly, not via mHandler. Confirming closes the screen.
		new CustomDialog.Builder(this).setTitle("贴心小提示").setMessage("亲，断网了，悲剧").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming is the only way out, since the dialog is not cancelable and its key
				// listener consumes only the search key.
				finish();
			}
		}).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		}).create().show();
	}
	
}
