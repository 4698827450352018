/*
 * Shows a break image chosen by the completed-round count from the intent, and returns to the
 * caller when continue is tapped.
 */
package com.syvitra.fkdt;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syvitra.fkdt.tools.MusicManager;

/**
 * Break screen shown after a won round, before the next; the message image depends on how many
 * rounds were completed.
 */
public class FallActivity extends MyResultActivity{
  
  private int mCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fall);
    mCount = getIntent().getIntExtra("count", 0);
    if (MusicManager.getInstance().isMusicOn()) {
      mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.home);
    }
    ImageView textImg = (ImageView) findViewById(R.id.break_text);
    // Counts 0 to 2 select level 0, 3 to 5 level 1, and 6 or more level 2; a missing extra counts
    // as 0.
    if (mCount < 3) {
      textImg.setImageLevel(0);
    } else if (mCount < 6) {
      textImg.setImageLevel(1);
    } else {
      textImg.setImageLevel(2);
    }
    ImageView continueImg = (ImageView) findViewById(R.id.break_continue);
    continueImg.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Finishing returns control to the activity that launched this screen.
        finish();
      }
    });
  }
}
