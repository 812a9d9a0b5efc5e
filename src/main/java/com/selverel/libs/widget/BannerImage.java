/*
 * Keeps one drawable, measures from its intrinsic size and draws it scaled to the view's bounds.
 * invalidateDrawable compares against the cached size, so a drawable whose size changes after
 * loading triggers a new layout.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Shows one drawable stretched over the whole view. A fixed side is matched by the other so the
 * view keeps the drawable's aspect.
 */
public class BannerImage extends View {
	Drawable drawable = null;
	int drawableW = -1;
	int drawableH = -1;

	public BannerImage(Context context) {
		super(context);
	}

	public void setImageDrawable(Drawable d) {
		// The old drawable's callback is dropped so it can no longer invalidate this view; the new
		// one's size is cached for invalidateDrawable to compare.
		if (drawable != d) {
			if (drawable != null) {
				drawable.setCallback(null);
				unscheduleDrawable(drawable);
			}
			drawable = d;
			if (drawable != null) {
				drawable.setCallback(this);
				drawableW = drawable.getIntrinsicWidth();
				drawableH = drawable.getIntrinsicHeight();
			}
			requestLayout();
		}
		invalidate();
	}

	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Needed so the view accepts invalidation and scheduling from its own drawable.
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		if (who == drawable) {
			// a finished load may change the size
			int w = who.getIntrinsicWidth();
			int h = who.getIntrinsicHeight();
			if (w != drawableW || h != drawableH) {
				drawableW = w;
				drawableH = h;
				requestLayout();
			}
			invalidate();
		}
		else super.invalidateDrawable(who);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iw = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int ih = drawable != null ? drawable.getIntrinsicHeight() : 0;
		// An unknown intrinsic size (-1) falls back to a square aspect.
		float aspect = (iw > 0 && ih > 0) ? (float)iw / ih : 1f;

		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int w, h;
		// Take a 400x100 drawable. Width EXACTLY 800 with height not exact gives 800 / 4 = 200,
		// still clamped by an AT_MOST limit. With both sides exact, or neither, each side resolves
		// its intrinsic size alone.
		if (hMode == MeasureSpec.EXACTLY && wMode != MeasureSpec.EXACTLY) {
			h = MeasureSpec.getSize(heightMeasureSpec);
			w = resolveSize(Math.round(h * aspect), widthMeasureSpec);
		}
		else if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
			w = MeasureSpec.getSize(widthMeasureSpec);
			h = resolveSize(Math.round(w / aspect), heightMeasureSpec);
		}
		else {
			w = resolveSize(Math.max(iw, 0), widthMeasureSpec);
			h = resolveSize(Math.max(ih, 0), heightMeasureSpec);
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable != null) {
			// Bounds are reset on every draw, which stretches the drawable to the current size.
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);
		}
	}
}
