/*
 * Draws a button with an optional drawable centered in the left third, scaled to 70% of the
 * button's height while keeping its aspect ratio. setH fixes a height that onSizeChanged then
 * applies to the RelativeLayout params, sizing the text to one sixth of that height. The image is
 * loaded by setImg and dropped by clear, and it is drawn only while it is set.
 */
package com.selverel.virtualdentistshare.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;

public class ImgButton extends Button{
	private static String TAG = "ImgButton";
    private Drawable img ;
    
    private Context ctx;
    
    public ImgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		this.setWillNotCacheDrawing(true);	
		this.setDrawingCacheEnabled(false);
	}
	
	public void clear()
	{
		img = null;
		System.gc();
	}
	
	
	private int newH = 0;
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(newH != 0)
		{
			// This cast assumes the button sits in a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
			lp.height = newH;
			setLayoutParams(lp);
			
			// Text size in pixels is one sixth of the forced height. For example, a height of 120
			// gives 20 px.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newH/6);
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		if(img != null)
		{
			int H = this.getHeight();
			int W = this.getWidth()/3; // 1/3
			int h = img.getIntrinsicHeight(), w = img.getIntrinsicWidth();
			// Worked example: a 300x120 button with a 50x100 image gives W=100, h=84 and w=42, so
			// the bounds are (29, 18, 71, 102).
			float ratio = (float)w/h;
			
			//calculate img size
			h = (int) (H*0.7f);
			w = (int) (h*ratio);
			img.setBounds((W-w)/2, (H-h)/2, W-(W-w)/2, H-(H-h)/2);
			img.draw(canvas);
		}
	}
	
	public void setImg(int resid)
	{
		// Only stores the image. It appears on the next onDraw.
		img = ctx.getResources().getDrawable(resid);
	}
	
	public void setH(int newH)
	{
		this.setHeight(newH);
		// The stored height takes effect on the next onSizeChanged.
		this.newH = newH;
	}
}
