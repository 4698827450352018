/*
 * Lets the player choose local play, a quick PK match, friend play or the shop, and marks the
 * friends button when the friend match list seems to have changed. onCreate sets up optional music
 * and click sound, creates the progress dialog, builds the buttons in initUI, and only then calls
 * initFriends. That order matters because initFriends starts CheckFriendListTask, whose
 * onPostExecute uses mFriendsNew, and mFriendsNew is assigned in initUI. The progress dialog is
 * shown while PK user info is fetched, and notifyBack or onDestroy dismisses it.
 */
package com.syvitra.fkdt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.pk.FriendsActivity;
import com.syvitra.fkdt.pk.PkManager;
import com.syvitra.fkdt.pk.PkMatchActivity;
import com.syvitra.fkdt.qq.QqManager;
import com.syvitra.fkdt.tools.ModeDialog;
import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.XqmUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseModeActivity extends MyActivity {

  /**
   * Created in onCreate before any click or callback can reach it, so notifyBack and onDestroy
   * call it without a null check.
   */
  private Dialog mProgressDialog = null;
  private ImageView mFriendsNew;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.choosemode);
    if (MusicManager.getInstance().isMusicOn()) {
      mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.home);
    }
    if (MusicManager.getInstance().isSoundOn()) {
      // mSoundPool stays null when sound is off, which is why every click handler checks it before
      // playing.
      mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
      mSoundClick = mSoundPool.load(this, R.raw.click, 0);
    }
    mProgressDialog = new ProgressDialog(this);
    initUI();
    initFriends();
  }
  
  /**
   * Rebuilds QqManager's friend id set from the friend JSON cached under "friends" plus the
   * current openId, then starts the background comparison; with no cached entry neither step runs.
   */
  private void initFriends() {
    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    String friendsStr = myPrefs.getString("friends" + QqManager.getInstance().getOpenId(), null);
    try {
      if (friendsStr != null) {
        QqManager.getInstance().initFriendIds();
        // Expects an object whose "items" array holds objects with an "openid" string; a missing
        // key throws JSONException, which skips the task but keeps any ids already added.
        JSONArray jFriendsArray = new JSONObject(friendsStr).getJSONArray("items");
        for(int i = 0; i < jFriendsArray.length(); i++){
          String openId = jFriendsArray.getJSONObject(i).getString("openid");
          // 若QQ好友列表包含自己，则不执行操作
          if (!openId.equals(QqManager.getInstance().getOpenId())) {
            QqManager.getInstance().addFriendIds(openId);
          }
        }
        // Runs only after the friend ids are loaded, so the badge check is never attempted for a
        // user with no cached friends.
        new CheckFriendListTask().execute((String[]) null);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    mProgressDialog.dismiss();
  }
  
  private void initUI() {
    ImageView mode_local = (ImageView) findViewById(R.id.mode_local);
    mode_local.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != mSoundPool) {
          mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
        }
        Dialog dialog = new ModeDialog(ChooseModeActivity.this, R.style.myDialogTheme);
        dialog.show();
        MobclickAgent.onEvent(ChooseModeActivity.this, "mode_local");
      }
    });
    ImageView mode_pk = (ImageView) findViewById(R.id.mode_pk);
    mode_pk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != mSoundPool) {
          mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
        }
        // Login state is resolved in steps: no openId starts a QQ login, an openId without a PK
        // uid fetches user info behind the progress dialog, and only when both exist does the
        // match screen open.
        if (XqmUtils.isNetWorkAvailable(ChooseModeActivity.this)) {
          Log.v("jinwei", "openId:" + QqManager.getInstance().getOpenId() + " uid:" + PkManager.getInstance().getUid());
          if (QqManager.getInstance().getOpenId() == null) {
            QqManager.getInstance().login(ChooseModeActivity.this);
          } else if (PkManager.getInstance().getUid() == null) {
            mProgressDialog.show();
            QqManager.getInstance().getUserInfo(ChooseModeActivity.this);
          } else {
            // 跳转至PK匹配界面
            startActivity(new Intent(ChooseModeActivity.this, PkMatchActivity.class));
          }
        } else {
          Toast.makeText(ChooseModeActivity.this, "您处于断网状态，亲", Toast.LENGTH_SHORT).show();
        }
        // Recorded on every tap, whether or not the network check passed.
        MobclickAgent.onEvent(ChooseModeActivity.this, "mode_quick");
      }
      
    });
    ImageView mode_friends = (ImageView) findViewById(R.id.mode_friends);
    mode_friends.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != mSoundPool) {
          mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
        }
        if (XqmUtils.isNetWorkAvailable(ChooseModeActivity.this)) {
          startActivity(new Intent(ChooseModeActivity.this, FriendsActivity.class));
          // Opening the friends screen clears the new-match badge that CheckFriendListTask may
          // have shown.
          if (mFriendsNew.isShown()) mFriendsNew.setVisibility(View.INVISIBLE);
        } else {
          Toast.makeText(ChooseModeActivity.this, "您处于断网状态，亲", Toast.LENGTH_SHORT).show();
        }
        MobclickAgent.onEvent(ChooseModeActivity.this, "mode_friends");
      }
    });
    mFriendsNew = (ImageView) findViewById(R.id.mode_friends_new);
    ImageView shop = (ImageView) findViewById(R.id.choosemode_shop);
    shop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != mSoundPool) {
          mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
        }
        startActivity(new Intent(ChooseModeActivity.this, ShopActivity.class));
        MobclickAgent.onEvent(ChooseModeActivity.this, "shop_modepage");
      }
    });
  }

  /**
   * Closes the progress dialog shown while fetching user info; the isShowing check makes repeated
   * calls harmless.
   */
  @Override
  public void notifyBack() {
    if(mProgressDialog.isShowing()){
      mProgressDialog.dismiss();
    }
  }
  
  /**
   * Compares the stored match list with a freshly fetched one off the UI thread and reports
   * whether they differ.
   */
  private class CheckFriendListTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
      SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      String oldFriendsList = myPrefs.getString("friends_matchs" + QqManager.getInstance().getOpenId(), null);
      if (oldFriendsList != null) {
        String newFriendsList = QqManager.getInstance().getGameList();
        // Returns true only when an old list exists, the new list is non-empty and the two strings
        // differ, so a first run with nothing stored never shows the badge.
        if (newFriendsList != null && !"".equals(newFriendsList)) {
          if(newFriendsList.compareTo(oldFriendsList) != 0) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // Only ever shows the badge; hiding it is left to the friends button.
      if (result) {
        mFriendsNew.setVisibility(View.VISIBLE);
      }
    }
  }
}
