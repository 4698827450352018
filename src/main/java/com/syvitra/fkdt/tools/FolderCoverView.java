/*
 * Draws an overlay for the folder-open effect. The constructor fixes the page strip, the optional
 * folder bitmap and the arrow bounds. onMeasure sizes the view down to the arrow's bottom, and
 * onDraw paints the strip, the folder and the arrow. slideBy starts a Scroller, and computeScroll
 * moves the whole view content a step per frame until the scroll ends.
 */
package com.syvitra.fkdt.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Scroller;

import com.syvitra.fkdt.R;

/**
 * 文件夹展开效果的遮盖层：画出背景图 page 中 [top, top+height) 这几行（画在 y = top 处），
 * 以及被点击的文件夹 folder（可为空）。有文件夹时，在这几行下方画一个指向文件夹的箭头。
 * slideBy 用 Scroller 平滑滚动整个画面，用来打开/合上文件夹。
 */
public class FolderCoverView extends View {

	private Bitmap mPage;
	private int mTop;
	private int mWidth;
	private int mHeight;
	private Bitmap mFolder;
	private int mFolderLeft;
	private int mFolderTop;

	private Drawable mArrow;
	private int mArrowWidth;
	private int mArrowHeight;

	private Rect mPageRect;
	private Scroller mScroller;
	private int mDeltay;

	public FolderCoverView(Context context, Bitmap page, int top, int width, int height,
			Bitmap folder, int folderLeft, int folderTop, int arrowOffset) {
		super(context);
		mPage = page;
		mTop = top;
		mWidth = width;
		mHeight = height;
		mFolder = folder;
		mFolderLeft = folderLeft;
		mFolderTop = folderTop;

		// Source and destination are the same rect, so the strip is copied unscaled at its own y.
		mPageRect = new Rect(0, top, width, top + height);
		mScroller = new Scroller(context);

		// Without a folder the arrow is never loaded and mArrowHeight stays 0, so the measured
		// height ends at the strip's bottom.
		if (folder != null) {
			Resources res = context.getResources();
			mArrow = res.getDrawable(R.drawable.saf_folder_indicator);
			mArrowWidth = res.getDimensionPixelSize(R.dimen.saf_folder_cover_arrow_width);
			mArrowHeight = res.getDimensionPixelSize(R.dimen.saf_folder_cover_arrow_height);
			// arrowOffset 是箭头相对文件夹水平中心的偏移
			int arrowLeft = folderLeft + folder.getWidth() / 2 + arrowOffset - mArrowWidth / 2;
			mArrow.setBounds(arrowLeft, top + height, arrowLeft + mArrowWidth, top + height + mArrowHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec),
				resolveSize(mTop + mHeight + mArrowHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mPage, mPageRect, mPageRect, null);
		if (mFolder != null) {
			canvas.drawBitmap(mFolder, mFolderLeft, mFolderTop, null);
			mArrow.draw(canvas);
		}
	}

	/**
	 * 从 (startX, startY) 开始，在 duration 毫秒内滚动 (dx, dy)
	 */
	public void slideBy(int startX, int startY, int dx, int dy, int duration) {
		mDeltay = dy;
		// Aborting first drops the old animation; the new one starts from the given point, not
		// from where the old one stopped.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mScroller.startScroll(startX, startY, dx, dy, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * 最近一次 slideBy 的 dy
	 */
	public int getDeltay() {
		return mDeltay;
	}
}
