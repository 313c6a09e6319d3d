/*
 * Rounds avatar corners by drawing on a Canvas, with a fixed corner size.
 */
package com.weltatia.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for the avatars and previews.
 */
public class BitmapUtils {

	/**
	 * A radius in pixels, the same for every bitmap size, so small bitmaps look rounder than large
	 * ones.
	 */
	private static final float CORNER_RADIUS = 8f;

	/**
	 * Returns a copy of the bitmap with rounded corners, transparent outside them.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), CORNER_RADIUS, CORNER_RADIUS, paint);
		// The rounded rectangle is drawn first; SRC_IN then keeps the source bitmap only where
		// that shape left alpha, so the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

}
