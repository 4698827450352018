/*
 * Lays each child out as a full-width page side by side and shows one page through the horizontal
 * scroll offset. onInterceptTouchEvent watches for a mainly horizontal drag past the touch slop,
 * and onTouchEvent then moves the offset with the finger. On release, a fast fling or the nearest
 * page picks the target for snapToScreen. snapToScreen animates with the Scroller and calls
 * onScreenChange at once when the page differs; computeScroll calls afterScreenChanged when that
 * animation settles. mTouchState is shared by both touch paths and by onLayout and computeScroll.
 */
package com.syvitra.fkdt.tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 可左右滑动翻页的容器，每个子 View 占一整页，横向依次排列。
 * 拖动超过 touch slop 才拦截事件，所以点击仍然交给页面里的 GridView。
 */
public class SlidableScreen extends ViewGroup {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/** 快速滑动翻页的最小速度，单位 dip/s */
	private static final int SNAP_VELOCITY_DIP = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	/**
	 * Index of the page the last snap aimed at; it changes when the snap starts, not when the
	 * scroll ends.
	 */
	private int mCurScreen = 0;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private int mSnapVelocity;

	private float mLastMotionX;
	private float mLastMotionY;

	/** 翻页滚动结束后需要回调 afterScreenChanged */
	private boolean mPendingAfterChanged = false;

	private ScreenChangeListener mScreenChangeListener;

	/**
	 * onScreenChange fires only when a snap changes page; afterScreenChanged fires after every
	 * snap, even one back to the same page.
	 */
	public interface ScreenChangeListener {
		void onScreenChange(int lastScreen, int curScreen);

		void afterScreenChanged();
	}

	public SlidableScreen(Context context) {
		super(context);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Converts dip/s to px/s: at density 2.0 the threshold is 1200 px/s.
		mSnapVelocity = (int) (SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density);
	}

	public void addScreenView(View view) {
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setScreenChangeListener(ScreenChangeListener listener) {
		mScreenChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();

		int width;
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			// 没有给定宽度时取最宽的页面
			width = 0;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
				width = Math.max(width, child.getMeasuredWidth());
			}
		} else {
			// 每页占满给定的宽度
			width = widthSize;
		}

		// Every page gets exactly the chosen width, for example 720 px from an EXACTLY spec, while
		// its height follows the parent's spec.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}

		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Page i starts at i * width: with three pages 720 px wide, the lefts are 0, 720 and
			// 1440.
			int left = i * width;
			child.layout(left, 0, left + width, child.getMeasuredHeight());
		}
		// Skipped mid-animation or mid-drag so a relayout does not pull the pages away from the
		// finger or from the running snap.
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
			// 尺寸变化后保持停在当前页
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mPendingAfterChanged && mTouchState == TOUCH_STATE_REST) {
			// 拖动中打断的滚动不算结束，等松手后的滚动停下再回调
			mPendingAfterChanged = false;
			if (mScreenChangeListener != null) {
				mScreenChangeListener.afterScreenChanged();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}

		float x = ev.getX();
		float y = ev.getY();
		// Tracking starts in the intercept path so the velocity tracker already holds the early
		// samples when this view takes over.
		addMovement(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// 正在滚动时按下，由自己接管；静止时不拦截，点击交给子 View
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(x - mLastMotionX);
			int yDiff = (int) Math.abs(y - mLastMotionY);
			// With a slop of 16 px, a move of 20 px across and 5 down starts a drag; 20 across and
			// 30 down does not, which leaves vertical gestures to the child.
			if (xDiff > mTouchSlop && xDiff > yDiff) {
				startDrag(x);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		default:
			break;
		}

		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		addMovement(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(x - mLastMotionX) > mTouchSlop) {
				startDrag(x);
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				// Clamped to the first and last page: three pages 720 px wide allow 0..1440, so
				// 1400 plus a 100 px delta stops at 1440.
				int newScrollX = Math.max(0, Math.min(maxScrollX, getScrollX() + deltaX));
				scrollTo(newScrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Velocity is in px/s, capped at the system fling maximum; a positive value means
				// the finger moved right.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				if (velocityX > mSnapVelocity && mCurScreen > 0) {
					// 向右快速滑动，回到上一页
					snapToScreen(mCurScreen - 1);
				} else if (velocityX < -mSnapVelocity && mCurScreen < getChildCount() - 1) {
					// 向左快速滑动，到下一页
					snapToScreen(mCurScreen + 1);
				} else {
					snapToDestination();
				}
			}
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		default:
			break;
		}
		return true;
	}

	private void startDrag(float x) {
		mTouchState = TOUCH_STATE_SCROLLING;
		mLastMotionX = x;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void addMovement(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * 松手后停到离当前位置最近的一页
	 */
	private void snapToDestination() {
		int screenWidth = getWidth();
		if (screenWidth == 0) {
			return;
		}
		// Adding half a page rounds to the nearest page: at width 720, scrollX 1000 gives 1360 /
		// 720 = 1, and scrollX 1100 gives 1460 / 720 = 2.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	private void snapToScreen(int whichScreen) {
		// With no children the upper bound is -1, and the max makes it 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int lastScreen = mCurScreen;
		mCurScreen = whichScreen;

		int delta = whichScreen * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, so a 360 px snap takes 720 ms. A zero distance still sets
		// the pending flag, and afterScreenChanged follows once the Scroller reports finished.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mPendingAfterChanged = true;
		invalidate();

		if (lastScreen != whichScreen && mScreenChangeListener != null) {
			mScreenChangeListener.onScreenChange(lastScreen, whichScreen);
		}
	}
}
