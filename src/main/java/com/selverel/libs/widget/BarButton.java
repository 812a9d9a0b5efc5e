/*
 * Reserves iconSpace above the text by adding it to the compound top padding. onMeasure finds that
 * space from the height left once the text is measured, and onDraw fits the icon, centred, into
 * it.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A label with an icon above it. The icon is scaled, keeping its aspect, into the box given by
 * setImageSize (its own size until then), shrunk further if the button is too small for both.
 */
public class BarButton extends TextView {
	/**
	 * Nothing in this class reads it.
	 */
	public Object id;

	Drawable image = null;
	int boxW = -1;
	int boxH = -1;
	// height reserved above the text for the icon, set by onMeasure
	int iconSpace = 0;

	public BarButton(Context ctx) {
		super(ctx);
		// Bottom gravity keeps the text at the bottom, under the icon space.
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		setClickable(true);
	}

	public void setImageResource(int resid) {
		setImageDrawable(resid != 0 ? getContext().getDrawable(resid) : null);
	}

	public void setImageBitmap(Bitmap bmp) {
		setImageDrawable(bmp != null ? new BitmapDrawable(getResources(), bmp) : null);
	}

	public void setImageDrawable(Drawable drawable) {
		if (image != drawable) {
			if (image != null) {
				image.setCallback(null);
				unscheduleDrawable(image);
			}
			image = drawable;
			if (image != null) {
				image.setCallback(this);
				// Brought to the current state at once, so a pressed look shows without waiting
				// for the next state change.
				if (image.isStateful()) image.setState(getDrawableState());
			}
			requestLayout();
		}
		invalidate();
	}

	public int getImageWidth() {
		// An intrinsic size of -1, for drawables with no size, counts as 0.
		return image != null ? Math.max(0, image.getIntrinsicWidth()) : 0;
	}

	public int getImageHeight() {
		return image != null ? Math.max(0, image.getIntrinsicHeight()) : 0;
	}

	/**
	 * A non-positive side falls back to the icon's own size for that side.
	 */
	public void setImageSize(int w, int h) {
		boxW = w;
		boxH = h;
		requestLayout();
		invalidate();
	}

	int getBoxWidth() {
		return boxW > 0 ? boxW : getImageWidth();
	}

	int getBoxHeight() {
		return boxH > 0 ? boxH : getImageHeight();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == image || super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (image != null && image.isStateful() && image.setState(getDrawableState())) {
			invalidate();
		}
	}

	@Override
	public int getCompoundPaddingTop() {
		return super.getCompoundPaddingTop() + iconSpace;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return Math.max(super.getSuggestedMinimumWidth(), getBoxWidth() + getPaddingLeft() + getPaddingRight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the text alone first, then the icon gets what the height allows
		iconSpace = 0;
		// Example: text 40 px high, box 64, height AT_MOST 80. resolveSize(104) gives 80 and
		// iconSpace 40. The second pass measures at exactly 80, so the text lays out under the new
		// top padding.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int textH = getMeasuredHeight();
		int h = resolveSize(textH + getBoxHeight(), heightMeasureSpec);
		iconSpace = Math.max(0, h - textH);
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image == null || iconSpace <= 0) return;

		int availW = getWidth() - getPaddingLeft() - getPaddingRight();
		int bw = Math.min(getBoxWidth(), availW);
		int bh = Math.min(getBoxHeight(), iconSpace);
		if (bw <= 0 || bh <= 0) return;

		int iw = image.getIntrinsicWidth();
		int ih = image.getIntrinsicHeight();
		int dw = bw;
		int dh = bh;
		if (iw > 0 && ih > 0) {
			// Keeps the aspect: a 128x64 icon in a 64x40 box gives scale min(0.5, 0.625) = 0.5, so
			// 64x32. An icon with no intrinsic size fills the box.
			float scale = Math.min((float)bw / iw, (float)bh / ih);
			dw = Math.round(iw * scale);
			dh = Math.round(ih * scale);
		}
		// Adding the scroll offsets keeps the icon in place when the text is scrolled.
		int left = getScrollX() + getPaddingLeft() + (availW - dw) / 2;
		int top = getScrollY() + getPaddingTop() + (iconSpace - dh) / 2;
		image.setBounds(left, top, left + dw, top + dh);
		image.draw(canvas);
	}
}
