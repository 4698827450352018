/*
 * Shows a two-level date picker: months from the programmelist table are paged six per screen in
 * sliding grids, and tapping an unlocked month opens a folder animation that reveals that month's
 * days, eight per screen. initAdapter groups the rows by the first six characters of their date
 * into mMonthMap and mMonthInfoList, which MonthAdapter slices into pages; the day grids are built
 * from mDayList when a month opens. Opening splits the scaled background bitmap into two
 * FolderCoverView strips that slide apart to uncover mDayView; closing slides them back, and a
 * delayed handler message removes them. isShow decides which indicator row onScreenChange updates
 * and whether Back closes the folder.
 */
package com.syvitra.fkdt;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitra.fkdt.question.XqmDatabase;
import com.syvitra.fkdt.question.XqmTableDefine;
import com.syvitra.fkdt.tools.FolderCoverView;
import com.syvitra.fkdt.tools.ImageUtil;
import com.syvitra.fkdt.tools.MusicManager;
import com.syvitra.fkdt.tools.SlidableScreen;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseDateActivity extends MyActivity implements SlidableScreen.ScreenChangeListener {

	private static final String LOGTAG = "choosedate";
	
	/**
	 * Message codes for mHandler: SETUP_UI builds the screen, and CLOSE_FOLDER tears down the
	 * covers after the closing slide has started.
	 */
	private static final int SETUP_UI = 101;
	private static final int CLOSE_FOLDER = 102;
	
	private FrameLayout mViewLayer;
	private RelativeLayout mDayView;
	private LinearLayout mMonthContent;
	private LinearLayout mMonthPosition;
	private LinearLayout mDayPosition;
	private LinearLayout mDayContent;
	
	/**
	 * Month key to that month's day rows. initAdapter gives a month a fresh list the first time it
	 * sees that key, and refreshDayAdapter replaces the open month's list.
	 */
	private HashMap<String, ArrayList<DayInfo>> mMonthMap = new HashMap<String, ArrayList<DayInfo>>();
	private ArrayList<String> mMonthList;
	private ArrayList<MonthInfo> mMonthInfoList;
	private ArrayList<MonthAdapter> mMonthAdapter;
	private ArrayList<DayInfo> mDayList = new ArrayList<DayInfo>();
	private ArrayList<DayAdapter> mDayAdapter;
	
	/**
	 * True while a month's day panel is open.
	 */
	private boolean isShow = false;
	private SlidableScreen mMonthSlidable, mDaySlidable;
	private int mMonthScreens;//month page
	private int mDayScreens;//day page
	
	private FolderCoverView upCover;
	private FolderCoverView downCover;
	private ArrayList<FolderCoverView> mFolderCovers;
	private Bitmap mCurrentPageBitmap;
	private Bitmap mCurrentFolderBitmap;
	private String mMonthShown;

	/**
	 * Lets the up cover close the folder only once per opening; createFoldercoverView sets it back
	 * to true.
	 */
	private boolean mUpCoverTouch =  true;
	
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SETUP_UI:
				// Order matters here: initUI sizes the month screens from mMonthList, which
				// initAdapter fills, and loadCurrentPageBitmap needs mViewLayer, which initUI
				// finds after setContentView.
				removeMessages(SETUP_UI);
				initAdapter();
				initUI();
				loadCurrentPageBitmap();
				break;
			// Runs 400 ms after closeFolderCoverView starts the 700 ms slide, so the covers are
			// removed and the month grid shown before that slide's full duration has elapsed.
			case CLOSE_FOLDER:
				removeCoverView();
				mDayView.setVisibility(View.INVISIBLE);
				mMonthContent.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		if(MusicManager.getInstance().isMusicOn()){
			Log.v(LOGTAG, "onCreate");
			mMediaPlayerBg = MusicManager.getInstance().getMediaPlayer(this, R.raw.home);
		}
		
		if(MusicManager.getInstance().isSoundOn()){
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
			mSoundClick = mSoundPool.load(this, R.raw.click, 0);
		}
		
		// Builds the UI through the handler, so the work runs in a later message rather than
		// inside onCreate.
		mHandler.sendEmptyMessage(SETUP_UI);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// isShow and mMonthShown are set only once an unlocked month has been opened, so both
		// levels are re-read from the database only when returning with a day panel open, for
		// example from ChoosePersonActivity.
		if(isShow && mMonthShown != null){ //从提问中回到选日期
			refreshMonthAdapter();
			refreshDayAdapter();
		}
	}

	@Override
	public void onBackPressed() {
		
		// Back first closes an open day panel; only with no panel open does it leave the activity.
		if(isShow){
			closeFolderCoverView();
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public void onScreenChange(int lastScreen, int curScreen) {

		// Indicator images use level 1 for the current screen and 0 for the others. This swaps the
		// two children at the old and new screen indices in whichever row is active.
		if(isShow){
			((ImageView)mDayPosition.getChildAt(curScreen)).setImageLevel(1);
			((ImageView)mDayPosition.getChildAt(lastScreen)).setImageLevel(0);
		}else{
			((ImageView)mMonthPosition.getChildAt(curScreen)).setImageLevel(1);
			((ImageView)mMonthPosition.getChildAt(lastScreen)).setImageLevel(0);
		}
	}

	@Override
	public void afterScreenChanged() {
	}

	/**
	 * Reads every row in ascending date order. Because mMonthList is recreated here, each month
	 * gets a new day list on its first row, so repeated calls replace the map entries instead of
	 * appending to them.
	 */
	private void initAdapter(){
		
		SQLiteDatabase db = XqmDatabase.getInstance().getDb();
		Cursor cursor = db.query("programmelist",
				XqmTableDefine.PROGRAMME_LIST_PROJECTION, null, null, null, null,
				"date asc");
		String dateMonth;
		DayInfo dayInfo;
		mMonthList = new ArrayList<String>();
		mMonthInfoList = new ArrayList<MonthInfo>();
		
		if (cursor.moveToFirst()) {
			do {
				dayInfo = new DayInfo();
				dayInfo.date  = cursor.getString(cursor.getColumnIndex("date"));
				dayInfo.state = cursor.getInt(cursor.getColumnIndex("state"));
				dayInfo.progress = cursor.getInt(cursor.getColumnIndex("progress"));
				// The month key is the first six characters, so a date such as "20130415" falls
				// under "201304"; each date needs at least six characters.
				dateMonth = dayInfo.date.substring(0, 6);
				if(!mMonthList.contains(dateMonth)){
					mMonthList.add(dateMonth);
					MonthInfo monthInfo = new MonthInfo();
					monthInfo.date = dateMonth;
					// A month takes its lock state from its earliest day row, since rows arrive
					// sorted by date.
					monthInfo.state = dayInfo.state;
					mMonthInfoList.add(monthInfo);
					
					mMonthMap.put(dateMonth, new ArrayList<DayInfo>());
				}
				
				mMonthMap.get(dateMonth).add(dayInfo);
			
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	private void initUI(){
		
		setContentView(R.layout.choosedate);
		
		mViewLayer = (FrameLayout)findViewById(R.id.view_layer);
		mDayView = (RelativeLayout)mViewLayer.findViewById(R.id.day_view);
		mDayContent = (LinearLayout)mViewLayer.findViewById(R.id.day_content);
		mDayPosition = (LinearLayout)mViewLayer.findViewById(R.id.day_position);
		mMonthContent = (LinearLayout)mViewLayer.findViewById(R.id.month_content);
		mMonthPosition = (LinearLayout)mViewLayer.findViewById(R.id.month_position);
		// Six months fit on each screen, so 13 months give ceil(13 / 6.0) = 3 screens.
		mMonthScreens = (int) Math.ceil(mMonthList.size()/6.0);
		MonthAdapter monthAdapter;
		
		mMonthSlidable = new SlidableScreen(this);
	
		mMonthAdapter = new ArrayList<ChooseDateActivity.MonthAdapter>();
		
		for(int i = 0; i < mMonthScreens; i++){//每页固定包含6个对象
			GridView gridView = new GridView(this); 
			
			gridView.setNumColumns(3);
			gridView.setColumnWidth((int) getResources().getDimension(R.dimen.month_gridview_item_width));
			gridView.setVerticalSpacing((int) getResources().getDimension(R.dimen.month_gridview_v_space));
			gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM); 
			
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));  
			
			/*按下月份的item，只有tag的用途。
			 * view.getTag()有两种：lock，date
			 */
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The tag is either the month key or "lock", as set by MonthAdapter.getView.
					mMonthShown = (String)view.getTag();
					
					if("lock".equals(mMonthShown)){
						Toast.makeText(ChooseDateActivity.this, "亲，上一季通关后，才能解锁哦~", Toast.LENGTH_SHORT).show();
					}else{
						
						if(mSoundPool != null){
							mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
						}
						isShow = true;
						mMonthContent.setVisibility(View.INVISIBLE);//为后续缝合一体
						// mDayList must be set before loadData, because each DayAdapter
						// constructor slices it. The new mDayAdapter list means refreshDayAdapter
						// touches only this month's adapters.
						mDayList = mMonthMap.get(mMonthShown);
						mDayAdapter = new ArrayList<ChooseDateActivity.DayAdapter>();
						loadData();
						mDayView.setVisibility(View.VISIBLE);
						createFoldercoverView(view);//layout只有顶部和底部
						slideFolder(view);
					}
				}
			});
			
			monthAdapter = new MonthAdapter(i);
			mMonthAdapter.add(monthAdapter);
			gridView.setAdapter(monthAdapter);
			mMonthSlidable.addScreenView(gridView);
			
			// Position indicators are added only when there is more than one screen.
			if(mMonthScreens > 1){
				ImageView posImg = new ImageView(this);
				posImg.setImageResource(R.drawable.screen_position_indicator);
				if(i == 0){
					posImg.setImageLevel(1);
				}else{
					posImg.setImageLevel(0);
				}
				mMonthPosition.addView(posImg);
			}
		}
		mMonthSlidable.setScreenChangeListener(this);
		mMonthContent.addView(mMonthSlidable);
		
	}
	
	/**
	 * Re-reads all months, then re-slices each existing page adapter in place; the number of month
	 * screens stays as initUI built it.
	 */
	private void refreshMonthAdapter(){
		
		initAdapter();
		
		for(int i=0; i<mMonthAdapter.size(); i++){
			mMonthAdapter.get(i).set(i);
			mMonthAdapter.get(i).notifyDataSetChanged();
		}
	}
	
	private void refreshDayAdapter(){
	
		SQLiteDatabase db = XqmDatabase.getInstance().getDb();
		// The LIKE prefix match selects one month's days, e.g. "201304%" for April.
		Cursor cursor = db.query("programmelist",
				XqmTableDefine.PROGRAMME_LIST_PROJECTION,
				" date like ?", new String[]{mMonthShown + "%"}, null, null,
				"date asc");
		
		DayInfo dayInfo;
		mDayList = new ArrayList<ChooseDateActivity.DayInfo>();
		
		if (cursor.moveToFirst()) {
			do {
				dayInfo = new DayInfo();
				dayInfo.date  = cursor.getString(cursor.getColumnIndex("date"));
				dayInfo.state = cursor.getInt(cursor.getColumnIndex("state"));
				dayInfo.progress = cursor.getInt(cursor.getColumnIndex("progress"));
				
				mDayList.add(dayInfo);
				
			} while (cursor.moveToNext());
			
			// The map entry is replaced only when at least one row matched; otherwise the old list
			// stays.
			mMonthMap.put(mMonthShown, mDayList);
		}
		cursor.close();
		
		// Re-slices the existing day pages from the fresh mDayList; the page count is not
		// recomputed.
		for(int i=0; i<mDayAdapter.size(); i++){
			
			mDayAdapter.get(i).set(i);
			mDayAdapter.get(i).notifyDataSetChanged();
		}
	}
	
	//制造顶部月历+底部透明层
	private void createFoldercoverView(View view){
		
		// The cut line sits 30 px below the tapped item. With month content top 100 and item
		// bottom 200, the up cover is 330 px tall and carries a snapshot of the item at (content
		// left + item left, 300). The down cover starts at 330 and is page height minus 330 tall,
		// e.g. 950 on a 1280 px page. It needs mCurrentPageBitmap, which loadCurrentPageBitmap
		// loads during SETUP_UI.
		mFolderCovers = new ArrayList<FolderCoverView>();
		
		mCurrentFolderBitmap = ImageUtil.view2Bitmap(view);
		
		//create two foldercover views
		int upCoverWidth  = mCurrentPageBitmap.getWidth();//背景图宽度
		
		int upCoverHeight = mMonthContent.getTop() + view.getBottom() + 30;
		
		int upCoverFolderLeft = mMonthContent.getLeft() + view.getLeft();
		int upCoverFolderTop  = mMonthContent.getTop() + view.getTop();
		
		upCover = new FolderCoverView(
				this, mCurrentPageBitmap, 0, 
				upCoverWidth, upCoverHeight, 
				mCurrentFolderBitmap, upCoverFolderLeft, upCoverFolderTop, 
				0);
		mFolderCovers.add(upCover);
		
		mUpCoverTouch = true;
		
		upCover.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean consumed = false;
				
				int touchy = (int) event.getY();
				
				if(mUpCoverTouch){
					// 点击日期面板以上的区域时关闭
					if (touchy < (mCurrentPageBitmap.getHeight() - mDayView.getHeight())) {
						closeFolderCoverView();
						mUpCoverTouch = false;
						consumed = true;
					}
				}
				
				return consumed;
			}
		});
		
		FrameLayout.LayoutParams upFlp =
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		mViewLayer.addView(upCover, upFlp);
	
		
		Bitmap downCoverBitmap = mCurrentPageBitmap;
		int downCoverLeft = 0;
		int downCoverTop = mMonthContent.getTop() + view.getBottom() + 30;
		int downCoverWidth = mCurrentPageBitmap.getWidth();
		int downCoverHeight = mCurrentPageBitmap.getHeight() - mMonthContent.getTop() - view.getBottom() - 30;
		downCover = new FolderCoverView(
				this, downCoverBitmap, downCoverTop, 
				downCoverWidth, downCoverHeight, 
				null, downCoverLeft, 0, 
				0);
		mFolderCovers.add(downCover);
		FrameLayout.LayoutParams downFlp =
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		
		mViewLayer.addView(downCover, downFlp);
		
	}
	
	/**
	 * The down cover is moved by minus the day panel height, and the up cover by the panel height
	 * minus the down cover height. With a 600 px panel and a 950 px down cover, the values are
	 * -600 and -350, both over 700 ms.
	 */
	public void slideFolder(View view){

		upCover.slideBy(0, 
						0, 
						0, 
						mDayView.getHeight() - (mCurrentPageBitmap.getHeight() - mMonthContent.getTop() - view.getBottom() - 30),
						700);
		downCover.slideBy(0, 0, 0, -mDayView.getHeight(), 700);
	}
	
	private void loadData(){
		//loading day adapter
		DayAdapter dayAdapter;
		
		mDaySlidable = new SlidableScreen(this);
		// Eight days fit on each screen, so 31 days give ceil(31 / 8.0) = 4 screens.
		mDayScreens = (int) Math.ceil(mDayList.size()/8.0);
	
		// Clears the previous month's indicators; mDayContent is cleared the same way before the
		// new slidable is added.
		mDayPosition.removeAllViews();
		
		for(int i = 0; i < mDayScreens; i++){
			GridView gridView = new GridView(this); 
			gridView.setNumColumns(4);
			gridView.setColumnWidth((int) getResources().getDimension(R.dimen.day_gridview_item_width));
		
			gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM); 
			
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));  
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					if(mSoundPool != null){
						mSoundPool.play(mSoundClick, 1, 1, 0, 0, 1);
					}
					DayInfo dayInfo = (DayInfo)view.getTag();
					
					// Only unlocked days open ChoosePersonActivity, passing the day's date string;
					// taps on any other state do nothing beyond the click sound.
					switch(dayInfo.state){
					case XqmTableDefine.PROGRAMME_LIST_STATE_UNLOCK: //chooseable
						Intent chooseIntent = new Intent(ChooseDateActivity.this, ChoosePersonActivity.class);
						chooseIntent.putExtra("date", dayInfo.date);
						ChooseDateActivity.this.startActivity(chooseIntent);
						break;
					default:
						break;
					}
				}
			});
			
			dayAdapter = new DayAdapter(i);
			gridView.setAdapter(dayAdapter);
			mDayAdapter.add(dayAdapter);
			mDaySlidable.addScreenView(gridView);
			
			if(mDayScreens > 1){
				ImageView posImg = new ImageView(this);
				posImg.setImageResource(R.drawable.screen_position_indicator);
				if(i == 0){
					posImg.setImageLevel(1);
				}else{
					posImg.setImageLevel(0);
				}
				mDayPosition.addView(posImg);
			}
		}
		mDaySlidable.setScreenChangeListener(this);
		mDaySlidable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mDayContent.removeAllViews();
		mDayContent.addView(mDaySlidable);
		
	}
	/**
	 * Scales month_bg to the window's visible display frame and uses it as the layer background.
	 * The same bitmap is the source that both folder covers are cut from, so their geometry is in
	 * screen pixels.
	 */
	private void loadCurrentPageBitmap(){
		
		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		
		mCurrentPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.month_bg);
		mCurrentPageBitmap = Bitmap.createScaledBitmap(
				mCurrentPageBitmap, rect.width(),
				rect.height(), false); 
		BitmapDrawable bd = new BitmapDrawable(getResources(), mCurrentPageBitmap);
		mViewLayer.setBackgroundDrawable(bd);
	}
	
	/**
	 * Clears isShow at once, then slides each cover back by the opposite of the offset it reports
	 * through getDeltay.
	 */
	public void closeFolderCoverView(){
		
		isShow = false;
		for(FolderCoverView cover : mFolderCovers){
			cover.slideBy(0, cover.getDeltay(), 0, -cover.getDeltay(), 700);
		}
		mHandler.sendEmptyMessageDelayed(CLOSE_FOLDER, 400);
	}
	
	public void removeCoverView(){
		for(FolderCoverView cover : mFolderCovers)
			mViewLayer.removeView(cover);
	}
	

	
	/**
	 * One programmelist row: its date string, its lock state compared with
	 * PROGRAMME_LIST_STATE_UNLOCK, and its progress count.
	 */
	private class DayInfo{
		String date;
		int state;//show 1; otherwise locked
		int progress;
	}
	
	private class MonthInfo{
		String date;
		int state;
	}
	
	/**
	 * Serves one six-month page of mMonthInfoList; set(page) must be called again after that list
	 * is rebuilt.
	 */
	private class MonthAdapter extends BaseAdapter{

		private ArrayList<MonthInfo> monthList;
		private int curPage;
		
		public MonthAdapter(int page){
			curPage = page;
			set(page);
		}
		
		public void set(int page){
			
			monthList = new ArrayList<ChooseDateActivity.MonthInfo>();

			// Page p takes indices 6p to 6p+5, so page 1 shows months 6 to 11, and the last page
			// may hold fewer.
			for(int i = page*6; i < mMonthList.size() && i <  page*6+6; i++){
				monthList.add(mMonthInfoList.get(i));
			}
		}
		
		@Override
		public int getCount() {
			return monthList.size();
		}

		@Override
		public Object getItem(int position) {
			return monthList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new item is inflated on every call; convertView is not reused.
			View item = RelativeLayout.inflate(ChooseDateActivity.this, R.layout.month_item, null);
			
			ImageView month_img = (ImageView)item.findViewById(R.id.month_item_month);
	        TextView year_tv = (TextView)item.findViewById(R.id.month_item_year);
	        // The image level is the month's absolute index across all pages, so the month picture
	        // follows list position rather than the date.
	        month_img.setImageLevel(curPage*6+position);//图片的数量写死了的
	        year_tv.setText(monthList.get(position).date.substring(0,4));
	        
	        // Unlocked months are tagged with their key for the click handler; any other state
	        // gets the lock background and the "lock" tag.
	        if(monthList.get(position).state == XqmTableDefine.PROGRAMME_LIST_STATE_UNLOCK){
	        	item.setTag(monthList.get(position).date);
	        }else{
	        	item.setBackgroundResource(R.drawable.month_item_lock);
	        	item.setTag("lock");
	        }
	        
	        return item;
		}

	}

	/**
	 * Serves one eight-day page of mDayList for the open month.
	 */
	private class DayAdapter extends BaseAdapter{
		
		private ArrayList<DayInfo> dayList;//记录当前页面的日期列表
		private int curPage;
		
		public DayAdapter(int page){
			curPage = page;
			set(page);
		}
		
		public void set(int page){
			dayList = new ArrayList<ChooseDateActivity.DayInfo>();
			// Page p takes indices 8p to 8p+7, so page 2 shows days 16 to 23.
			for(int i = page*8; i < mDayList.size() && i <  page*8+8; i++){
				dayList.add(mDayList.get(i));
			}
		}
		
		@Override
		public int getCount() {
			return dayList.size();
		}

		@Override
		public Object getItem(int position) {
			return dayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View item;
			
			if(dayList.get(position).state == XqmTableDefine.PROGRAMME_LIST_STATE_UNLOCK){
				item = LinearLayout.inflate(ChooseDateActivity.this, R.layout.day_item, null);
				((TextView)item.findViewById(R.id.day_item_tv)).setText(((curPage*8+position+1)+""));
				((TextView)item.findViewById(R.id.day_item_progress)).setText("已挑战" + dayList.get(position).progress + "人");
				
				LinearLayout foot = (LinearLayout)item.findViewById(R.id.day_foot);
				ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1);
				// Five foot icons are drawn, with progress / 2 of them full by integer division:
				// progress 7 gives 3 full and 2 empty, and 10 or more fills all five.
				for(int i=0;i<5;i++){
					if(i < dayList.get(position).progress/2){
						ImageView img = new ImageView(getApplicationContext());
						img.setImageResource(R.drawable.foot_full);
						img.setLayoutParams(layoutParams);
						foot.addView(img);
					}
					else{
						ImageView img = new ImageView(getApplicationContext());
						img.setImageResource(R.drawable.foot_empty);
						img.setLayoutParams(layoutParams);
						foot.addView(img);
					}
				}
			}else{
				//lock
				item = LinearLayout.inflate(ChooseDateActivity.this, R.layout.day_item_lock, null);
			}
		
			item.setTag(dayList.get(position));//存了date和state以及progress
	
			return item;
		}

	}
}
