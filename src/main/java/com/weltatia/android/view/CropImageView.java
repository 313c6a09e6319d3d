/*
 * Draws a bitmap fitted to the view's width and lets the user place a square selection box over
 * it, then cuts the selected area out of the bitmap as a 96 by 96 image. onDraw lays the image out
 * into show_rect, places an initial box on the first draw that has a bitmap, and draws the box
 * with markers at its top-left and bottom-right corners. onTouchEvent decides on touch-down which
 * part of the box was hit, then moves the box or resizes it from one of those two corners while
 * keeping it inside show_rect. A background thread started on attach requests a redraw every 100
 * ms until detach. cropBitmap maps the box from view coordinates back to bitmap pixels through
 * show_rect.
 */
package com.weltatia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View implements Runnable {
	/**
	 * Hit-test results are stored in flag; FLAG_INIT means the box has not been placed yet.
	 */
	private static final int FLAG_OUT = 0;
	private static final int FLAG_IN = 1;
	private static final int FLAG_LEFT_TOP = 2;
	private static final int FLAG_RIGHT_TOP = 3;
	private static final int FLAG_LEFT_BOTTOM = 4;
	private static final int FLAG_RIGHT_BOTTOM = 5;
	private static final int FLAG_INIT = 6;

	/**
	 * Both values are in pixels: corner and interior hit zones lie 3 px inside the box edges, and
	 * touches more than 100 px outside the box count as misses.
	 */
	private static final float HALF_TOUCH_LENGTH = 3;
	private static final float LONG_TOUCH_LENGTH = 100;

	/**
	 * Half the side of each square corner marker, so a marker is 20 px wide and centred on its
	 * corner.
	 */
	private static final int HALF_CORNER_LENGTH = 10;
	
	/**
	 * Last touch position, used to turn each move event into a delta from the previous event.
	 */
	private float f_x;
	private float f_y;
	private int flag;
	private Rect select_rect = new Rect();
	/**
	 * Area of the view the bitmap is drawn into; it also bounds the selection box and is the
	 * reference for mapping the box back in cropBitmap.
	 */
	private Rect show_rect = new Rect();
	private Paint select_paint = new Paint();
	private Paint select_corner_paint;
	private Bitmap bm;
	private Thread thread;

	@Override
	public void run() {
		// Asks for a redraw every 100 ms while the view is attached; onDetachedFromWindow interrupts
		// the thread. Re-setting the interrupt flag in the catch is what ends the loop.
		// postInvalidate is needed because this runs off the UI thread.
		while(!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			postInvalidate();
		}
	}
	private void drawBitmap(Canvas canvas) {
		if(bm != null) {
			canvas.save();
			int img_width = bm.getWidth();
			int img_height = bm.getHeight();
			int view_width = this.getWidth();
			int view_height = this.getHeight();
			int temp_height;
			
			Rect part_rect = new Rect();
			// The image height that would exactly fill the view if the image were scaled to the
			// view's width.
			int trick_value = new Float( ((float)view_height*(float)img_width)/(float)view_width).intValue();

			// The image is shorter than the view's shape, so the whole image is scaled to the view
			// width and centred vertically. Example: a 400x800 view and a 200x300 image give
			// trick_value 400 > 300, temp_height 600, and a show_rect with top 100 and bottom 699.
			if(trick_value > img_height) {
				part_rect.top = 0;
				part_rect.left = 0;
				part_rect.right = img_width-1;
				part_rect.bottom = img_height-1;
				
				temp_height = new Float( ((float)view_width*(float)img_height)/(float)img_width).intValue();
				show_rect.top = (view_height-temp_height)/2;
				show_rect.bottom = show_rect.top+temp_height-1;
				show_rect.left = 0;
				show_rect.right = view_width;
			} else {
				// The image is taller, so only its top trick_value rows are drawn, stretched over
				// the whole view. Example: a 400x800 view and a 200x500 image give source rows 0
				// to 399 filling the view, and the rest of the image is not shown.
				part_rect.top = 0;
				part_rect.left = 0;
				part_rect.right = img_width-1;
				part_rect.bottom = trick_value-1;

				show_rect.top = 0;
				show_rect.left = 0;
				show_rect.right = view_width;
				show_rect.bottom = view_height;
			}
			
			canvas.drawBitmap(bm, part_rect, show_rect, null);
			canvas.restore();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(bm != null) {
			drawBitmap(canvas);
			canvas.save();
			
			// The first draw with a bitmap places a square box whose side is a quarter of the
			// shorter side of show_rect. Example: a show_rect 400 wide and 600 high gives length
			// 100 and a box from (100, top+100) to (200, top+200). Setting FLAG_OUT afterwards
			// unlocks touch handling.
			if(flag == FLAG_INIT) {
				int temp_height = (show_rect.bottom-show_rect.top);
				int temp_width = (show_rect.right-show_rect.left);
				int length;
				if(temp_height < temp_width) {
					length = temp_height/4;
				} else {
					length = temp_width/4;
				}
				this.select_rect.left = length;
				this.select_rect.top = show_rect.top + length;
				this.select_rect.right = this.select_rect.left + length;
				this.select_rect.bottom = this.select_rect.top + length;
				flag = FLAG_OUT;
			}
			
			// Markers are drawn only on the top-left and bottom-right corners, the two corners
			// that resize the box.
			canvas.drawRect(select_rect, select_paint);
			Rect corner_rect = new Rect();
			
			corner_rect.top = select_rect.top - HALF_CORNER_LENGTH;
			corner_rect.left = select_rect.left - HALF_CORNER_LENGTH;
			corner_rect.right = select_rect.left + HALF_CORNER_LENGTH;
			corner_rect.bottom = select_rect.top + HALF_CORNER_LENGTH;
			canvas.drawRect(corner_rect, select_corner_paint);
			
			corner_rect.top = select_rect.bottom - HALF_CORNER_LENGTH;
			corner_rect.left = select_rect.right - HALF_CORNER_LENGTH;
			corner_rect.right = select_rect.right + HALF_CORNER_LENGTH;
			corner_rect.bottom = select_rect.bottom + HALF_CORNER_LENGTH;
			canvas.drawRect(corner_rect, select_corner_paint);
			
			canvas.restore();
		}
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		select_paint.setAntiAlias(true);
		select_paint.setStrokeWidth(4);
		select_paint.setColor(Color.WHITE);
		select_paint.setStyle(Paint.Style.STROKE);
		
		select_corner_paint = new Paint();
		select_corner_paint.setAntiAlias(true);
		select_corner_paint.setColor(Color.WHITE);
		select_corner_paint.setStyle(Paint.Style.STROKE);
		select_corner_paint.setStrokeWidth(4);
		
		flag = FLAG_INIT;
	}

	/**
	 * A new thread is started on every attach, because the previous one ended when detach
	 * interrupted it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		thread.interrupt();
		super.onDetachedFromWindow();
	}

	/**
	 * Does not redraw by itself; while the view is attached, the polling thread's next
	 * invalidation shows the new bitmap.
	 */
	public void setBitmap(Bitmap bitmap) {
		bm = bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float event_x = event.getX();
		float event_y = event.getY();
		Rect rect = this.select_rect;

		// Until the first draw with a bitmap has placed the box, touches are ignored so that
		// FLAG_INIT is kept.
		if (flag == FLAG_INIT) {
			return true;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			// The hit zone is fixed at touch-down and kept for the whole gesture until ACTION_UP
			// resets it.
			flag = getFlag(event_x, event_y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (flag == FLAG_IN) {
				// Moves the box by the delta since the previous event. If any edge would leave
				// show_rect the whole move is dropped, so the box stops at the border instead of
				// sliding along it.
				int left = (int) (rect.left + event_x - f_x);
				int right = (int) (rect.right + event_x - f_x);
				int top = (int) (rect.top + event_y - f_y);
				int bottom = (int) (rect.bottom + event_y - f_y);
				
				if (left >= show_rect.left && right <= show_rect.right && top >= show_rect.top && bottom <= show_rect.bottom) {
					rect.left = left;
					rect.right = right;
					rect.top = top;
					rect.bottom = bottom;
				}
			} else if (flag == FLAG_LEFT_TOP) {
				// Resizes only on diagonal drags: both deltas positive give a positive step equal
				// to the drag length, both negative give a negative step, and mixed signs give 0.
				// Example: dx 3 and dy 4 give step 5, so left and top each move by 5, shrinking
				// the box while it stays square.
				float step = 0;
				
				if((event_x-f_x) > 0 && (event_y-f_y) > 0) {
					step = step + new Double(Math.sqrt((event_x-f_x)*(event_x-f_x) + (event_y-f_y)*(event_y-f_y))).floatValue();
				} else if((event_x-f_x) < 0 && (event_y-f_y) < 0) {
					step = step - new Double(Math.sqrt((event_x-f_x)*(event_x-f_x) + (event_y-f_y)*(event_y-f_y))).floatValue();
				}
				
				// The new corner must stay inside show_rect and leave both sides at least 40 px
				// long; otherwise this move event is ignored.
				int left = (int)(rect.left + step);
				int top = (int)(rect.top + step);
				if (left >= show_rect.left && top >= show_rect.top) {
					if (checkSelectRectSize(left, rect.right, top, rect.bottom)) {
						rect.left = left;
						rect.top = top;
					}
				}
			} else if (flag == FLAG_LEFT_BOTTOM) {
				// this corner does not resize the selection
			} else if (flag == FLAG_RIGHT_TOP) {
				// this corner does not resize the selection
			} else if (flag == FLAG_RIGHT_BOTTOM) {
				// Uses the same diagonal step as the top-left corner but applies it to right and
				// bottom, so a drag down-right enlarges the box and a drag up-left shrinks it.
				float step = 0;
				
				if((event_x-f_x) > 0 && (event_y-f_y) > 0) {
					step = step + new Double(Math.sqrt((event_x-f_x)*(event_x-f_x) + (event_y-f_y)*(event_y-f_y))).floatValue();
				} else if((event_x-f_x) < 0 && (event_y-f_y) < 0) {
					step = step - new Double(Math.sqrt((event_x-f_x)*(event_x-f_x) + (event_y-f_y)*(event_y-f_y))).floatValue();
				}
				
				int right = (int)(rect.right + step);
				int bottom = (int)(rect.bottom + step);
				if (right <= show_rect.right && bottom <= show_rect.bottom) {
					if (checkSelectRectSize(rect.left, right, rect.top, bottom)) {
						rect.right = right;
						rect.bottom = bottom;
					}
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			flag = FLAG_OUT;
		}

		// Stored for every event, including touch-down, so the first move is measured from the
		// touch-down point.
		f_x = event_x;
		f_y = event_y;
		invalidate();
		return true;
	}

	/**
	 * Classifies a touch against the box. Anything more than 100 px outside it is FLAG_OUT. Within
	 * that band, a point within 3 px of, or beyond, both edges of a corner selects that corner,
	 * and a point at least 3 px inside all four edges is FLAG_IN. Points near a single edge but
	 * away from the corners, for example x below left+3 with y halfway down, fall through to
	 * FLAG_OUT.
	 */
	private int getFlag(float x, float y) {
		Rect rect = this.select_rect;
		if (x > (rect.left-LONG_TOUCH_LENGTH) && x < (rect.right+LONG_TOUCH_LENGTH) && y > (rect.top-LONG_TOUCH_LENGTH) && y < (rect.bottom+LONG_TOUCH_LENGTH)) {
			if (x < (rect.left+HALF_TOUCH_LENGTH)) {
				if (y < (rect.top+HALF_TOUCH_LENGTH)) {
					return FLAG_LEFT_TOP;
				} else if (y > (rect.bottom-HALF_TOUCH_LENGTH)) {
					return FLAG_LEFT_BOTTOM;
				}
			} else if (x > (rect.right-HALF_TOUCH_LENGTH)) {
				if (y < (rect.top+HALF_TOUCH_LENGTH)) {
					return FLAG_RIGHT_TOP;
				} else if (y > (rect.bottom-HALF_TOUCH_LENGTH)) {
					return FLAG_RIGHT_BOTTOM;
				}
			} else if (!(y<(rect.top+HALF_TOUCH_LENGTH)) && !(y>(rect.bottom-HALF_TOUCH_LENGTH))) {
				return FLAG_IN;
			}
		}
		return FLAG_OUT;
	}

	/**
	 * Both width and height must be at least 40 px.
	 */
	private boolean checkSelectRectSize(int left, int right, int top, int bottom) {
		if(bottom - top < 40) {
			return false;
		}
		
		if(right - left < 40) {
			return false;
		}
		
		return true;
	}

	public Bitmap cropBitmap() {
		if (bm == null)
			return null;
		Bitmap newbitmap = null;

		// Bitmap pixels per pixel of show_rect. One factor serves both axes because drawBitmap
		// keeps the image's aspect ratio. Example: a bitmap 200 wide in a show_rect 400 wide gives
		// 0.5.
		float step = (float)bm.getWidth() / new Float(show_rect.right-show_rect.left);
		
		
		Rect select_rect2 = new Rect();
		
		// Box coordinates are taken relative to show_rect before scaling. Continuing the example
		// with show_rect.top 100, a box from (100,200) to (200,300) becomes bitmap pixels (50,50)
		// to (100,100), a 50x50 region.
		select_rect2.top = new Float((float)(select_rect.top - show_rect.top)*step).intValue();
		select_rect2.left = new Float((float)(select_rect.left - show_rect.left)*step).intValue();
		select_rect2.right = new Float((float)(select_rect.right - show_rect.left)*step).intValue();
		select_rect2.bottom = new Float((float)(select_rect.bottom - show_rect.top)*step).intValue();
		
		int x = select_rect2.left, y = select_rect2.top;
		int w = (select_rect2.right - select_rect2.left), h = (select_rect2.bottom - select_rect2.top);

		Bitmap myNewBitmap = Bitmap.createBitmap(bm, x, y, w, h);
		// The cut region is scaled to a fixed 96x96 output whatever its size.
		newbitmap = Bitmap.createScaledBitmap(myNewBitmap, 96, 96, true);
		
		return newbitmap;
	}
}
