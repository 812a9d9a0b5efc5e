/*
 * Paints a rounded or square fill whose color blends from baseColor toward toColor while the
 * drawable is pressed or checked, and layerOnTop can stack it over another drawable. Each draw
 * runs drawBegin, defaultDraw, then drawEnd: drawBegin measures the frame step, defaultDraw paints
 * using pressedAlpha, and drawEnd moves pressedAlpha toward its target and invalidates again until
 * it settles. onStateChange and setChecked set the pressed and checked flags that drive this loop.
 */
package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.selverel.utils.Timer;

/**
 * Draws a dynamically-colored button, overlayable on top of another drawable. colors change as the view is touched.
 */
public class ButtonDrawable extends Drawable {
	private static final String TAG = "BarDrawable";
	
	public boolean bPressed = false;
	protected boolean bChecked = false;
	
	protected boolean drawDefault;
	
	public boolean animating = false;
	Timer dtTimer = new Timer();
	public double draw_dt;
	
	RectF boundRect = new RectF();
	Paint paint = new Paint();
	
	double pressedAlpha = 0;
	public int baseColor = 0;
	public int toColor = 0x7094A5EB;
	public int borderRadius = -1;
	
	/**
	 * Blends each byte with weight a out of 256, so a=0 gives c1 and a=256 gives c2; for example,
	 * bytes 0 and 255 at a=128 give (0*128+255*128)/256 = 127.
	 */
	public static int mix(int c1, int c2, int a) {
		int ai = 256-a;
		int r = ((c1 & 0xFF)*ai + (c2 & 0xFF)*a)/256;
		int g = (((c1>>>8) & 0xFF)*ai + ((c2>>>8) & 0xFF)*a)/256;
		int b = (((c1>>>16) & 0xFF)*ai + ((c2>>>16) & 0xFF)*a)/256;
		int aa = (((c1>>>24) & 0xFF)*ai + ((c2>>>24) & 0xFF)*a)/256;
		
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		if (aa > 255) aa = 255;
		if (aa < 0) aa = 0;
		
		return r | (g<<8) | (b<<16) | (aa<<24); 
	}
	
	/**
	 * While animating, the frame step is the time read from dtTimer; otherwise it is a nominal
	 * 1/60. The step is capped at 1/24 so a long pause cannot jump the fade, and restarting the
	 * timer makes the next call measure from this point.
	 */
	public double drawBegin() {
		double dt;
		if (animating) {
			dt = dtTimer.seconds();
		} else {
			dt = 1.0/60;
		}
		if (dt > 1.0/24) dt = 1.0/24;
		
		draw_dt = dt;
		dtTimer.start();
		return dt;
	}
	
	/**
	 * Raises pressedAlpha by 8 per second while pressed or checked and lowers it by 4 per second
	 * otherwise, clamped to 0..1, so a release fades from 1 to 0 in a quarter second. Any change
	 * forces another invalidate, and animating stays true until a frame changes nothing.
	 */
	public void drawEnd(boolean needsUpdate) {
		double newPressedAlpha = pressedAlpha;
		
		if (bPressed || bChecked) {
			newPressedAlpha += draw_dt*8;
		}
		else newPressedAlpha -= draw_dt*4;
		
		if (newPressedAlpha > 1) newPressedAlpha = 1;		
		if (newPressedAlpha < 0) newPressedAlpha = 0;
		
		if (newPressedAlpha != pressedAlpha) {
			needsUpdate = true;
			pressedAlpha = newPressedAlpha;
		}
		
		if (needsUpdate) {
			animating = true;
			invalidateSelf();
		}
		else {
			animating = false;
		}		
	}
	
	public int getBorderRadius() {
		int rad;
		// A negative radius means automatic: a tenth of the bound height, but at least 3, so a
		// height of 48 gives 4 and a height of 20 gives 3.
		if (borderRadius < 0) {
			rad = getBounds().height()/10;
			if (rad < 3) rad = 3;
		}
		else rad = borderRadius;
		return rad;
	}
	public void setBorderRadius(int rad) {
		borderRadius = rad;
	}
		
	public RectF getBoundsF() {
		boundRect.set(getBounds());
		return boundRect;
	}

	public int makeRGBA(int r, int g, int b, int a) {
		return b | (g<<8) | (r<<16) | (a<<24); 
	}
	
	public int getDrawColor() {
		int color = 0;
		// Below 0.1 the blend is skipped, and baseColor is used only if its alpha byte is nonzero,
		// else 0; a pressedAlpha of 0.5 maps to weight 128.
		if (pressedAlpha >= 0.1) {
			color = mix(baseColor, toColor, (int)Math.round(pressedAlpha*256));
		}
		else {
			if ((baseColor & 0xFF000000) != 0) {
				color = baseColor;
			}
		}
		
		return color;
	}
	
	public void defaultDraw(Canvas canvas) {
		int rad = getBorderRadius();
		boundRect.set(getBounds());

		if (pressedAlpha >= 0.1) {
			paint.setColor(mix(baseColor, toColor, (int)Math.round(pressedAlpha*256)));
			if (rad > 0) {
				canvas.drawRoundRect(boundRect, rad, rad, paint);
			}
			else {
				canvas.drawRect(boundRect, paint);
			}
		}
		else {
			if ((baseColor & 0xFF000000) != 0) {
				paint.setColor(baseColor);
				if (rad > 0) {
					canvas.drawRoundRect(boundRect, rad, rad, paint);
				}
				else {
					canvas.drawRect(boundRect, paint);
				}
			}
		}		
	}
	
	@Override
	public void draw(Canvas canvas) {
		drawBegin();
		defaultDraw(canvas);
		drawEnd(false);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
    public boolean isStateful() {
		return true;
	}
	@Override
	public boolean onStateChange(int[] stateset) {
		// Only state_pressed is read. Pressing jumps pressedAlpha straight to 1, while a release
		// leaves drawEnd to fade it down.
		boolean pressed = false;
		for (int state : stateset) {
			if (state == android.R.attr.state_pressed) pressed = true;
		}
		
		boolean invalidate = false;
		if (pressed != bPressed) {
			bPressed = pressed;
			if (bPressed) {
				if (pressedAlpha < 1) pressedAlpha = 1;
			}
			invalidate = true;
		}

		if (invalidate) invalidateSelf();
		return invalidate;
	}
	
	@Override
	public void setAlpha(int alpha) {

	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {

	}
	
	public void setChecked(boolean checked) {
		if (bChecked != checked) {
			bChecked = checked;
			invalidateSelf();
		}
	}
	
	public boolean getChecked() {
		return bChecked;
	}
	
	/**
	 * The button is the second layer, so it paints above baseDrawable.
	 */
	public static LayerDrawable layerOnTop(Drawable baseDrawable) {
		Drawable[] layers = { baseDrawable , new ButtonDrawable()};
		return new LayerDrawable(layers);
	}
	
}
