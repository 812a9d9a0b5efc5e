/*
 * Draws imgNormal stretched to its own bounds; setSelected stores bSelected and requests a redraw,
 * but draw paints imgNormal whatever bSelected holds.
 */
package com.selverel.virtualdentistshare.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BarDrawable2 extends Drawable
{
	private static final String	TAG	= "BarDrawable2";
	private Drawable					imgNormal;
	private Drawable					imgSelected;
	public boolean						bSelected	= false;
	
	
	/**
	 * Keeps both drawables by reference.
	 */
	public BarDrawable2(Drawable normal,  Drawable selected )
	{
		imgNormal = normal;
		imgSelected = selected;
	}
	
	public void setSelected(boolean b)
	{
		bSelected = b ;
		invalidateSelf();
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		Rect bound = getBounds();
		imgNormal.setBounds(bound);
		imgNormal.draw(canvas);
	}
	
	@Override
	public void setAlpha(int alpha)
	{

	}
	
	@Override
	public void setColorFilter(ColorFilter cf)
	{

	}
	
	@Override
	public int getOpacity()
	{
		// TRANSLUCENT tells the framework that parts of it may show through.
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public boolean isStateful()
	{
		return true;
	}
	
}
