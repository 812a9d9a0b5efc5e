/*
 * Maps both ways between value and thumb position. onDraw turns the clamped fraction into an x on
 * the track, and trackTouch turns a touch x back into a value. The track is inset by the thumb
 * radius on each side so the whole circle stays inside the padding. onSeekChanged always gets
 * updateUiOnly false here.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.utils.R;

/**
 * Horizontal slider over [min, max] (attributes min, max and value; 0, 1 and 0.5 by default).
 * The delegate hears every change while the thumb is dragged.
 */
public class SeekBarEx extends View {
	public interface OnSeekBarExChangeListener {
		void onStartTrackingTouch(SeekBarEx seekBar);
		void onStopTrackingTouch(SeekBarEx seekBar);
		void onSeekChanged(SeekBarEx seekBar, double value, boolean updateUiOnly);
	}

	double min = 0;
	double max = 1;
	/**
	 * Not clamped to [min, max]; only getFraction clamps, and only for drawing.
	 */
	double value = 0.5;
	OnSeekBarExChangeListener delegate = null;
	boolean tracking = false;

	float density;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF trackRect = new RectF();

	public SeekBarEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarEx);
		min = a.getFloat(R.styleable.SeekBarEx_min, 0f);
		max = a.getFloat(R.styleable.SeekBarEx_max, 1f);
		value = a.getFloat(R.styleable.SeekBarEx_value, 0.5f);
		a.recycle();
		density = getResources().getDisplayMetrics().density;
	}

	public void setDelegate(OnSeekBarExChangeListener listener) {
		delegate = listener;
	}

	float getThumbRadius() {
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Half of the content height or of 24 dp, whichever is less, and at least 1 px. At density
		// 2 with 64 px of content it gives 24.
		return Math.max(1f, Math.min(h, 24 * density) / 2f);
	}

	float getTrackLeft() {
		return getPaddingLeft() + getThumbRadius();
	}

	float getTrackRight() {
		return getWidth() - getPaddingRight() - getThumbRadius();
	}

	double getFraction() {
		// Equal bounds return 0 instead of dividing by zero. Out-of-range values clamp, so 12.5 on
		// [0, 10] draws at the right end.
		if (max == min) return 0;
		double f = (value - min) / (max - min);
		if (f < 0) f = 0;
		if (f > 1) f = 1;
		return f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = Math.round(200 * density) + getPaddingLeft() + getPaddingRight();
		int h = Math.round(32 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = getThumbRadius();
		float left = getTrackLeft();
		float right = getTrackRight();
		float cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
		// The track's half-thickness is a fifth of the radius, but never under 1 dp.
		float half = Math.max(density, r / 5f);

		paint.setColor(0xFF606060);
		trackRect.set(left, cy - half, right, cy + half);
		canvas.drawRoundRect(trackRect, half, half, paint);

		float x = left + (float)getFraction() * (right - left);
		paint.setColor(isPressed() ? 0xFFB0C4F0 : 0xFFF0F0F0);
		canvas.drawCircle(x, cy, r, paint);
	}

	void trackTouch(float x) {
		float left = getTrackLeft();
		float right = getTrackRight();
		// Example: a track from 24 to 424 and x 124 give 0.25, so value = min + 0.25 * (max -
		// min). A collapsed track always gives min.
		double f = right > left ? (x - left) / (right - left) : 0;
		if (f < 0) f = 0;
		if (f > 1) f = 1;
		double v = min + f * (max - min);
		// An unchanged value sends no callback.
		if (v != value) {
			value = v;
			invalidate();
			if (delegate != null) delegate.onSeekChanged(this, value, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while disabled lets the touch go to other views.
		if (!isEnabled()) return false;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			setPressed(true);
			// Stops scrolling parents from taking the drag; the start callback comes before the
			// first value change.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			if (delegate != null) delegate.onStartTrackingTouch(this);
			trackTouch(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			if (tracking) trackTouch(event.getX());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (tracking) {
				tracking = false;
				setPressed(false);
				if (delegate != null) delegate.onStopTrackingTouch(this);
			}
			break;
		}
		// Returning true keeps the rest of the stream coming to this view.
		return true;
	}
}
