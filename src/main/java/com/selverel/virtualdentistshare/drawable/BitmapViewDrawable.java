/*
 * An abstract Drawable that keeps a pixel size W×H, reports it as its intrinsic size and converts
 * points between pixels and 0–1 relative coordinates. Subclasses supply reset, touch handling and
 * a hook that setSize runs after storing the new size.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;

public abstract class BitmapViewDrawable extends  Drawable { 
	@SuppressWarnings("unused")
	public static final String TAG = "BitmapViewDrawable";
	public int W, H;
	public abstract void reset();
	public abstract void onSizeChangeDrawable();
	public void setSize(int W, int H)
	{
		this.W = W;
		this.H = H;
		onSizeChangeDrawable();
	}
	@Override
	public int getIntrinsicHeight(){	return H;}
	@Override
	public int getIntrinsicWidth(){	return W;}
	
	public BitmapViewDrawable(int W, int H)
	{
		this.W = W;
		this.H = H;
	}
	
	public abstract boolean onTouchDrawable(TouchEvent e);
	public Vector2D real2relative(Vector2D pt)
	{
		// For example, (200, 150) on a 400×300 drawable becomes (0.5, 0.5); relative2real reverses
		// it.
		return new Vector2D(pt.x/W, pt.y/H);
	}
	public Vector2D relative2real(Vector2D pt)
	{
		return new Vector2D(pt.x*W, pt.y*H);
	}
	
	// Maps a screen point back through the inverse of the current matrix
	public final float[] getPointerCoords(Matrix curMatrix,float x, float y)
	{
		float [] coords={x,y};
		Matrix matrix=new Matrix();
		// The screen coordinates are mapped through the inverse, so they come out in the
		// drawable's own space before the matrix was applied.
		curMatrix.invert(matrix);
		matrix.mapPoints(coords);
		 
		return coords;
	}
	
	
   
	
	
}
