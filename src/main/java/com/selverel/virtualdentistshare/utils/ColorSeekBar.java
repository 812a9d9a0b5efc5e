/*
 * Replaces the seek bar's own drawing with a rectangle that shades from colorstart to colorend,
 * plus a rounded-rect thumb. getCurColor gives the color at the current progress. onSizeChanged
 * derives the margins and bounds from the ratio fields, and onDraw uses them to place the bar and
 * the thumb.
 */
package com.selverel.virtualdentistshare.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ColorSeekBar extends SeekBar 
{
	public static final String TAG = "ColorSeekBar";
	public ColorSeekBar(Context ctx) 
	{
		super(ctx);
	}

	public ColorSeekBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	
	public int colorstart = Color.WHITE;
	public int colorend = Color.BLACK;
	/**
	 * Fractions of the width and height. Horizontally, the margin sets both the bar inset and the
	 * thumb's half-width.
	 */
	public float marginRatioW = 0.038f, marginRatioH = 0.15f; 
	public int thumbColorMain = Color.argb(255, 85, 85, 85);
	public int thumbColorBound = Color.WHITE;
	public float thumbBoundSize = 1.5f;
	
	private int W,H;
	private int margin_w,margin_h;
	private RectF boundColor = new RectF(), boundThumb = new RectF();

	public void setColor(int colorStart, int colorEnd)
	{
		this.colorstart = colorStart;
		this.colorend = colorEnd;
	}
	public int getCurColor()
	{
		float a0,r0,g0,b0;
		float a1,r1,g1,b1;
		a0 = Color.alpha(colorstart); r0 = Color.red(colorstart); g0 = Color.green(colorstart); b0 = Color.blue(colorstart);
		a1 = Color.alpha(colorend); r1 = Color.red(colorend); g1 = Color.green(colorend); b1 = Color.blue(colorend);
		// Interpolates each ARGB channel linearly by progress/max. For white to black at 25 of
		// 100, red is 0.75*255 = 191.
		float x =(float)getProgress()/getMax();
		return Color.argb((int)(a1*x + (1-x)*a0), (int)(r1*x + (1-x)*r0), (int)(g1*x + (1-x)*g0), (int)(b1*x + (1-x)*b0));
	}
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
	}
	@Override
	public void onDraw(Canvas canvas)
	{		
		Paint paint = new Paint();
		// Does not call super.onDraw, so only this gradient and the custom thumb appear.
		paint.setShader(new LinearGradient(0, 0, W, 0, colorstart, colorend, Shader.TileMode.MIRROR));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(boundColor, paint);  
		drawThumb(canvas);
	}
	
	private void drawThumb(Canvas canvas)
	{
		updateThumbPos();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
        paint.setColor(thumbColorMain);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRoundRect(boundThumb, 5, 5, paint);
        paint.setColor(thumbColorBound);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thumbBoundSize);
        canvas.drawRoundRect(boundThumb, 5, 5, paint);
	}
	
	private void updateThumbPos()
	{
		int cur = getProgress();
		int max = getMax();
		// Integer math maps progress into the inset range. With W=500, margin_w=19, and progress
		// 50 of 100, shift is 462*50/100+19 = 250, so the thumb spans 231 to 269.
		int shift = (W-margin_w*2) * cur/max + margin_w;
		boundThumb.set(shift-margin_w, 0, shift+margin_w, H);
	}
	@Override
	 protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(h, w, oldh, oldw);
		W = w;
		H = h;

		margin_w = (int) (marginRatioW*W);
		margin_h = (int) (marginRatioH*H);
		boundColor.set(margin_w,margin_h,W-margin_w,H-margin_h);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with the width and height specs exchanged, then reports the result exchanged
		// back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
}
