/*
 * Draws a grey track, a blue span between two round thumbs, and lets a touch move either thumb
 * among 50 tick positions. Thumb positions are kept as tick indices and turned into pixels by xOf,
 * which keeps each thumb one radius inside the view at both ends. A gesture picks its thumb on
 * ACTION_DOWN and keeps moving that thumb until the next down. Every change goes through
 * setThumbIndices, which redraws and notifies the listener.
 */
package com.dalvirel.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb slider over 50 ticks (indices 0 to 49). The listener hears every change of the thumb
 * indices, from a drag or from setThumbIndices.
 */
public class RangeBar extends View {
	private static final int TICK_COUNT = 50;
	private int leftIndex = 0;
	private int rightIndex = TICK_COUNT - 1;
	private boolean draggingLeft;
	private float radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeBarChangeListener listener;

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The thumb radius is 12 dp. The track is a third of that thick, and the preferred height
		// is three radii.
		radius = 12 * getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(radius / 3);
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener _listener) {
		listener = _listener;
	}

	/**
	 * Callers must keep 0 <= left <= right <= 49, since the values are stored as given. The
	 * listener fires even when nothing changed.
	 */
	public void setThumbIndices(int left, int right) {
		leftIndex = left;
		rightIndex = right;
		invalidate();
		if (listener != null) {
			listener.onIndexChangeListener(this, leftIndex, rightIndex);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width follows the parent's spec. The height asks for three radii but gives way to an
		// exact or smaller limit.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (radius * 3), heightMeasureSpec));
	}

	private float xOf(int index) {
		// Spreads the ticks evenly from radius to width minus radius. On a 400 px view with a
		// radius of 24, tick 0 sits at 24, tick 49 at 376, and ticks are about 7.2 px apart.
		return radius + index * (getWidth() - 2 * radius) / (TICK_COUNT - 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(xOf(0), y, xOf(TICK_COUNT - 1), y, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
		canvas.drawCircle(xOf(leftIndex), y, radius, paint);
		canvas.drawCircle(xOf(rightIndex), y, radius, paint);
	}

	/**
	 * A touch takes the nearer thumb and moves it to the nearest tick; the thumbs do not cross.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The inverse of xOf, rounded to the nearest tick and then clamped, so a touch beyond
		// either end lands on 0 or 49.
		int index = Math.round((event.getX() - radius) * (TICK_COUNT - 1)
				/ (getWidth() - 2 * radius));
		index = Math.max(0, Math.min(TICK_COUNT - 1, index));
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The left thumb is taken when it is strictly nearer or the touch lies left of it. A
			// tie goes to the right thumb: with thumbs at 10 and 20, a touch at 15 moves the right
			// one to 15.
			draggingLeft = Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
					|| index < leftIndex;
			// Keeps a scrolling parent from taking over the gesture while a thumb is dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Clamping against the other thumb keeps left <= right. A move that lands on the same
		// ticks skips setThumbIndices and so the listener.
		int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
		int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
		if (left != leftIndex || right != rightIndex) {
			setThumbIndices(left, right);
		}
		return true;
	}

	public interface OnRangeBarChangeListener {
		void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}
}
