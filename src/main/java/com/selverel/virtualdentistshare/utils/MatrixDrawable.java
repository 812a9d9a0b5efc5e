/*
 * Draws a base drawable, and optionally an overlay on top of it, through an affine matrix whose
 * origin sits at a chosen center point. The constructor sizes both layers to a rectangle centered
 * on (0,0) and translates the matrix to that center. preAffineTransform then stacks further
 * transforms in that local frame. At draw time the tint flags and alpha are pushed into the child
 * drawables, the canvas is concatenated with the matrix, both layers are drawn, and the inverse is
 * concatenated back.
 */
package com.selverel.virtualdentistshare.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// matrix drawable 分三部分：base image, overlayer color, overlayer image. 
// 默认base image与overlayer image 可见, 设置overlayer color 带颜色的overlayer 默认也可见，设置hideOverLayer 两个overlyer 显示都由hide来控制
public class MatrixDrawable extends Drawable {

	//member
	private static final String TAG = "MatrixDrawable";
	public Drawable drawable = null;
	public Drawable overlayer = null;
	public Matrix matrix = new Matrix();
	/**
	 * Scratch inverse of matrix, recomputed on every draw to undo the canvas transform.
	 */
	public Matrix invertMatrix = new Matrix();
	/**
	 * Layer rectangle in local coordinates, centered on the origin; the matrix moves it to the
	 * screen.
	 */
	public Rect bounds = new Rect();
	public int alpha = 0xff;
	public int overlayercolor = 0;
	public boolean useOverlayerColor = false;
	public int baseimagecolor = 0;
	public boolean useBaseImageColor = false;
	public boolean hideOverLayer = false; //只 overlayer invisible
	public int W;
	public int H;
	public int centerX = 0;
	public int centerY = 0;

	//constructor

	public MatrixDrawable( Drawable baseDrawable,  Drawable overlayer, int center_x, int center_y) {	
		// With no base drawable every field keeps its initializer and draw returns at once.
		if (baseDrawable == null) {
			return;
		}
		
		reset();

		drawable = baseDrawable;
		W = baseDrawable.getIntrinsicWidth();
		H = baseDrawable.getIntrinsicHeight();
		if (overlayer != null) {
			this.overlayer = overlayer;
			hideOverLayer = false;
		}
		else {
			hideOverLayer = true;
		}

		// Example: a 100x60 image at center (200,150) gives the rect (150,120,250,180). An odd
		// width such as 101 loses a pixel to integer halving.
		setBounds(center_x - W/2, center_y - H/2, center_x + W/2, center_y + H/2);
	}
	
	public void setOverlayerColor(int color) {	
		useOverlayerColor = true;
		overlayercolor = color;
	}
	
	public void setBaseImageColor(int color) {	
		useBaseImageColor = true;
		baseimagecolor = color;
	}
	
	
	public void reset() {
		drawable = null;
		overlayer = null;
		matrix.reset();
		invertMatrix.reset();
		W = 0;
		H = 0;
		centerX = 0;
		centerY = 0;
		alpha = 0xff;
		bounds.setEmpty();
		overlayercolor = 0;
		useOverlayerColor = false;
		baseimagecolor = 0;
		useBaseImageColor = false;
		hideOverLayer = false; //只 overlayer invisible
		
		setBounds(bounds);	
	}

	/**
	 * Maps (x,y) to (a*x + c*y + tx, b*x + d*y + ty). preConcat applies it before the existing
	 * matrix, so it acts in the layer's center-origin frame ahead of the translation to the
	 * center; a rotation, for instance, turns the layer about its center.
	 */
	public void preAffineTransform(float a, float b, float c, float d, float tx, float ty) {
		Matrix m = new Matrix();  
		m.setValues(new float[] {a, c, tx,
								 b, d, ty,   
								 0, 0, 1f});
		matrix.preConcat(m);
	}

	/**
	 * Filters passed in are ignored; tinting goes only through setBaseImageColor and
	 * setOverlayerColor.
	 */
	public void setColorFilter(ColorFilter colorFilter) {

	}
	
	public void setBounds(Rect r) {
		// Keeps only the size of r, recentered on the origin, and adds r's center to the matrix
		// with postTranslate, on top of any translation already there. With width 100 and left
		// 150, bounds spans -50..50 and centerX is 200.
		bounds.set(-r.width()/2, -r.height()/2, r.width()/2, r.height()/2);
		centerX = r.left + r.width() / 2;
		centerY = r.top + r.height() / 2;
		matrix.postTranslate(centerX, centerY);
	}
	public void setBounds(int left, int top, int right, int bottom) {
		setBounds(new Rect(left, top, right, bottom));
	}

	public void setOverlayerVisilibity(boolean visible)
	{
		hideOverLayer = !visible;
		// Asks the host to redraw so the visibility change shows.
		this.invalidateSelf();
	}
	
	public void draw(Canvas c) {
		if (drawable == null)
			return;
	
		// Filters are cleared on every draw so the applied filter always follows the current
		// flags; MULTIPLY scales each channel of the image by the tint color.
		drawable.clearColorFilter();
		if (useBaseImageColor) {
			drawable.setColorFilter(baseimagecolor, PorterDuff.Mode.MULTIPLY);
		}
		drawable.setBounds(bounds);
		drawable.setAlpha(alpha);
	
		if (overlayer != null && !hideOverLayer) {
			overlayer.clearColorFilter();
			if (useOverlayerColor) {
				overlayer.setColorFilter(overlayercolor, PorterDuff.Mode.MULTIPLY);
			}
			overlayer.setBounds(bounds);
			overlayer.setAlpha(alpha);
		}

		// The inverse is concatenated after drawing to take the canvas back to its earlier
		// transform, in place of save and restore.
		matrix.invert(invertMatrix);
		c.concat(matrix);
	
		drawable.draw(c);
		if (overlayer != null && !hideOverLayer)
			overlayer.draw(c);
		c.concat(invertMatrix);


	}

	@Override
	public int getIntrinsicHeight() {
		return H;
	}

	@Override
	public int getIntrinsicWidth() {
		return W;
	}

	@Override
	public int getOpacity() {
		// Always translucent, whatever alpha is set.
		return PixelFormat.TRANSLUCENT;
	}
	public void setAlpha(int alpha) {
		// Stored only; applied to both layers on the next draw.
		this.alpha = alpha;
	}

}
