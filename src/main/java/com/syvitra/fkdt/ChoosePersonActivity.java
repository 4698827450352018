/*
 * Runs a ten-round challenge: ten portraits are laid out in a random order, and tapping one hides
 * it and opens ChallengeActivity for a result. Each result adds its right-answer count, updates
 * stored progress for the date, and after the tenth round, or on a lost round, opens
 * NormalResultActivity and finishes. The round counter, portrait order, tapped slots and score are
 * saved and restored so recreation keeps the game where it was.
 */
package com.syvitra.fkdt;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.XqmUtils;

public class ChoosePersonActivity extends MyActivity {

  private String mDate;
  /**
   * Number of rounds started so far; it rises at the tap, before the challenge result comes back.
   */
  private int mCount = 0;
  /**
   * Values are used as indexes into mPeoplePngArray, so each must lie between 0 and 9.
   */
  private int[] mRandomArray = null;
  private ImageView plsSelect;
  
  private int[] mPeoplePngArray = new int[]{
      R.drawable.person_1,
      R.drawable.person_2,
      R.drawable.person_3,
      R.drawable.person_4,
      R.drawable.person_5,
      R.drawable.person_6,
      R.drawable.person_7,
      R.drawable.person_8,
      R.drawable.person_9,
      R.drawable.person_10};
  
  private ImageView[] mPeopleImg = new ImageView[10];
  /**
   * One flag per slot: 1 means the portrait can still be tapped, 0 means it has already been
   * chosen.
   */
  private int[] mPeopleList = new int[]{1,1,1,1,1,1,1,1,1,1};
  private int mRightCounts = 0;
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mRandomArray = XqmUtils.getSequence(10);
    for (int i = 0; i < 10; i++) {
      Log.v("jinwei", "onCreate" + mRandomArray[i]);
    }
    initUI();
    
    if (MusicManager.getInstance().isMusicOn()) {
      mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.tiaozhan);
    }
    if (MusicManager.getInstance().isSoundOn()) {
      mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
      mSoundClick = mSoundPool.load(this, R.raw.click, 0); 
    }
    
    mDate = getIntent().getStringExtra("date");
    Handler handler = new Handler();
    // The 50 ms delay starts the prompt animation after layout; plsSelect is already set by
    // initUI.
    handler.postDelayed(new Runnable() {
      
      @Override
      public void run() {
        Animation anim = AnimationUtils.loadAnimation(ChoosePersonActivity.this, R.anim.anim_home_start);
        plsSelect.startAnimation(anim);
      }
    }, 50);
  }
  
  /**
   * 保存当前Activity状态
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("mcount", mCount);
    outState.putIntArray("marray", mRandomArray);
    outState.putIntArray("mpersonlist", mPeopleList);
    outState.putInt("rightCounts", mRightCounts);
    super.onSaveInstanceState(outState);
  }
  
  /**
   * 还原当前Activity状态
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    mCount = savedInstanceState.getInt("mcount");
    mRandomArray = savedInstanceState.getIntArray("marray");
    mPeopleList = savedInstanceState.getIntArray("mpersonlist");
    mRightCounts = savedInstanceState.getInt("rightCounts");
    // mPeopleImg was built in onCreate from a fresh random order, so visible slots are redrawn
    // from the restored order and tapped slots are hidden again.
    for (int i = 0; i < 10; i++) {
      if (mPeopleList[i] == 0)
        mPeopleImg[i].setVisibility(View.INVISIBLE);
      else {
        mPeopleImg[i].setImageResource(mPeoplePngArray[mRandomArray[i]]);
      }
    }
  }
  
  /**
   * ChallengeActivity返回回调
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    XqmUtils.jinweiLog("onActivityResult:mCount:" + mCount);
    // Added before the switch, so the score from a lost round still counts on the result screen.
    mRightCounts += data.getIntExtra("rightCount", 0);
    switch(resultCode) {
    case RESULT_OK:
      QuestionsDbManager.getInstance().updateProgress(mDate, mCount);
      // mCount was incremented at the tap, so it equals 10 once the tenth challenge returns OK.
      if(mCount == 10){
        Intent in = new Intent(this,NormalResultActivity.class);
        in.putExtra("rightCounts", mRightCounts);
        in.putExtra("count", mCount);
        in.putExtra("date", mDate);
        startActivity(in);
        finish();
      }
      break;
    case RESULT_CANCELED:
      Intent i = new Intent(this, NormalResultActivity.class);
      i.putExtra("rightCounts", mRightCounts);
      // The failed round was already counted at the tap, so one is subtracted; losing the third
      // round sends 2 completed rounds.
      i.putExtra("count", mCount - 1);
      i.putExtra("date", mDate);
      startActivity(i);
      QuestionsDbManager.getInstance().updateProgress(mDate, mCount - 1);
      finish();
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /** 
   * 处理退出程序时的事件   
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (KeyEvent.KEYCODE_BACK == keyCode) {
      // With no round started the activity just closes; otherwise the result screen gets the
      // rounds started so far.
      if (mCount != 0) {
        Intent i = new Intent(this, NormalResultActivity.class);
        i.putExtra("rightCounts", mRightCounts);
        i.putExtra("count", mCount);
        i.putExtra("date", mDate);
        startActivity(i);
      }
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }
  
  private void initUI(){
    setContentView(LayoutInflater.from(this).inflate(R.layout.choose_person, null));
    

    // Slot order runs person1 to person5 and then person10 down to person6, so slot 5 is the
    // person10 view.
    final int[] personId = {R.id.person1,R.id.person2,R.id.person3,R.id.person4,R.id.person5,
            R.id.person10,R.id.person9,R.id.person8,R.id.person7,R.id.person6};
    
    for(int i = 0; i < 10; i++){
      final int tempI = i;
      mPeopleImg[i] = (ImageView) findViewById(personId[i]);
      mPeopleImg[i].setImageResource(mPeoplePngArray[mRandomArray[i]]);
      mPeopleImg[i].setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          if (null != mSoundPool) {
            mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
          }
          mPeopleImg[tempI].setVisibility(View.INVISIBLE);
          mPeopleList[tempI] = 0;
          Intent i = new Intent(ChoosePersonActivity.this, ChallengeActivity.class);
          i.putExtra("date", mDate);
          i.putExtra("count", mCount);
          // The owner comes from the round number, not from the tapped slot; on the first tap it
          // is mRandomArray[0], and mCount then becomes 1, while "count" above was still 0.
          i.putExtra("owner", mRandomArray[mCount++]);
          i.putExtra("personNum", mRandomArray[tempI]);
          startActivityForResult(i, 1);
          
        }
      });
    }
    // 指向选一个
    plsSelect = (ImageView) findViewById(R.id.pls_select);
  }
}
