/*
 * Drives a pausable countdown by posting mTick to a Handler. run() fixes the end time from the
 * remaining milliseconds and posts the first tick at once. Each tick reports the time left and
 * reposts itself on an interval grid. pause and cancel save the remaining time and remove the
 * pending tick. mRun is the generation counter a tick compares before it reschedules.
 */
package com.syvitra.fkdt.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 可暂停的倒计时。回调都在创建它的线程（通常是 UI 线程）上执行。
 * onTick 的 percent 是已用时间占总时长的百分比（0..100）。
 */
public abstract class AdvancedCountdownTimer {
	private static final int IDLE = 0, RUNNING = 1, PAUSED = 2, STOPPED = 3;

	private final long mMillisInFuture;
	private final long mInterval;
	private final Handler mHandler;
	private int mState = IDLE;
	private long mStopTime;		// 运行中：结束时刻（elapsedRealtime）
	private long mRemaining;	// 未运行时：剩余毫秒
	private long mNextTick;
	private int mRun;			// 每次开始、继续、暂停、取消都加一，用来识别过期的 tick

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mState != RUNNING) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			long left = mStopTime - now;
			if (left <= 0) {
				mRemaining = 0;
				mState = STOPPED;
				onFinish();
				return;
			}
			int run = mRun;
			onTick(left, percent(left));
			// onTick 里可能已 cancel / pause / resume，此时不再由这里排下一次
			if (run != mRun) {
				return;
			}
			now = SystemClock.elapsedRealtime();
			// Skips grid points already passed: with interval 1000 from t=0, an onTick ending at
			// 2500 moves mNextTick to 3000 and posts 500 ms later. With the end at 2800, the delay
			// is capped at 300 so onFinish fires on time.
			do {
				mNextTick += mInterval;
			} while (mNextTick <= now);
			mHandler.postDelayed(this, Math.min(mNextTick, mStopTime) - now);
		}
	};

	public AdvancedCountdownTimer(long millisInFuture, long interval) {
		mMillisInFuture = millisInFuture;
		// A non-positive interval becomes 1 ms so the loop in mTick always advances.
		mInterval = interval > 0 ? interval : 1;
		mRemaining = millisInFuture;
		Looper looper = Looper.myLooper();
		// Threads without a looper fall back to the main looper.
		mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	// 从头开始计时
	public void start() {
		mHandler.removeCallbacks(mTick);
		mRemaining = mMillisInFuture;
		run();
	}

	public void cancel() {
		if (mState == RUNNING) {
			mRemaining = Math.max(0, mStopTime - SystemClock.elapsedRealtime());
		}
		mState = STOPPED;
		mRun++;
		mHandler.removeCallbacks(mTick);
	}

	// 暂停并保留剩余时间；只对运行中的计时器有效
	public void pause() {
		if (mState != RUNNING) {
			return;
		}
		mRemaining = Math.max(0, mStopTime - SystemClock.elapsedRealtime());
		mState = PAUSED;
		mRun++;
		mHandler.removeCallbacks(mTick);
	}

	// 从暂停处继续；运行中、已取消或已结束时什么也不做
	public void resume() {
		if (mState != PAUSED) {
			return;
		}
		run();
	}

	// 已用的毫秒数（暂停、取消或结束后仍然有效）
	public long getUsedTime() {
		long left = mState == RUNNING ? Math.max(0, mStopTime - SystemClock.elapsedRealtime()) : mRemaining;
		return mMillisInFuture - left;
	}

	public abstract void onTick(long millisUntilFinished, int percent);

	public abstract void onFinish();

	private void run() {
		long now = SystemClock.elapsedRealtime();
		mStopTime = now + mRemaining;
		mNextTick = now;
		mState = RUNNING;
		mRun++;
		mHandler.post(mTick);
	}

	private int percent(long left) {
		if (mMillisInFuture <= 0) {
			return 100;
		}
		// Example: a total of 10000 ms with 2500 left gives 7500 * 100 / 10000 = 75.
		long p = (mMillisInFuture - left) * 100 / mMillisInFuture;
		return (int) Math.max(0, Math.min(100, p));
	}
}
