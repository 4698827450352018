/*
 * Offers one static helper that snapshots a view into a new bitmap; a zero width or height makes
 * Bitmap.createBitmap throw.
 */
package com.syvitra.fkdt.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ImageUtil {

	// 把已完成布局的 View 按其当前大小画成一张 ARGB_8888 位图
	public static Bitmap view2Bitmap(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
