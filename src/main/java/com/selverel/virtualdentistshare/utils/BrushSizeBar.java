package com.selverel.virtualdentistshare.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * This class is used to display brush sizes and allow for brush size selection.
 */

public class BrushSizeBar extends Button
{
	public final static String	TAG		= "BrushSizeBar";
	
	// circle ratio
	public float						r1ratio	= 0.7f, r0ratio = 0.4f;
	/** normal and pressed colors for brush size bar **/
	public int							color_normal = Color.GRAY, color_pressed = Color.WHITE;
	
	/** brush size that corresponds with each section */
	public int							curSize	= 0;
	public float						curRealSize = 1;
	
	// width and height of button
	private int							W, H;
	// circle height
	int									circleH;
	private Paint						circlePaint;
	// circle radii
	float									r2, r1, r0;
	public OnBrushSizeChange	callbackBrushSizeChange;
	
	public interface OnBrushSizeChange
	{
		public void onBrushSizeChange(float brushSize);
	}
	
	/**
	 * This function makes the background transparent and calls function to set the paint
	 */
	private void init()
	{
		circlePaint = new Paint();
		setBackgroundColor(Color.TRANSPARENT);
		setPaint();
	}
	
	/**
	 * This function resets the circle paint and sets it to the normal color
	 */
	private void setPaint()
	{
		circlePaint.reset();
		circlePaint.setColor(color_normal);
	}
	
	/**
	 * This function invokes the appropriate callback function when one of the brush sizes represneted by its corresponding circle is selected.
	 * @param size
	 */
	private void onSizeSelect(int size)
	{
		// Before the first layout W and H are 0 and the radii are unset, so touches are ignored.
		if(W <= 0 || H <= 0)
		{
			return;
		}
		
		curSize = size;
		if(callbackBrushSizeChange != null)
		{
			// curRealSize is the circle's diameter in pixels. It is only updated when a callback
			// is set, while curSize always is.
			if(size == 2)
			{
				curRealSize = 2*r2;
			}
			else if(size == 1)
			{
				curRealSize = 2*r1;
			}
			else if(size == 0)
			{
				curRealSize = 2*r0;
			}
			
			callbackBrushSizeChange.onBrushSizeChange(curRealSize);
		}
		
		this.invalidate();
	}
	
	/**
	 * This function takes as input the hosting activity and the attribute set and sets the brush size bar to initiate
	 * @param context This is the hosting context activity
	 * @param attrs This is the System-defined attribute set
	 */
	public BrushSizeBar( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		init();
	}
	
	/**
	 * This function overides the onTouchEvent of the button class. On a touch down
	 * it calls the onSizeSelect function with the third of the bar that was touched.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean consumed = false;
		// Only ACTION_DOWN is consumed. Every other event returns false.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				float y = event.getY();
				
				// Splits the bar into thirds. With H 300: y below 100 selects 0, y from 100 to
				// below 200 selects 1, and 200 and above selects 2.
				if(y < (H / 3))
				{
					onSizeSelect(0);
				}
				else if(H / 3 <= y && y < H * 2 / 3)
				{
					onSizeSelect(1);
				}
				else
				{
					onSizeSelect(2);
				}
				
				consumed = true;
				break;
		}
		return consumed;
	};
	
	public BrushSizeBar( Context context )
	{
		super(context);
		
		init();
	}
	
	/**
	 * This function draws the brush size circles and fills them with the appropriate colors to indicate selection
	 */
	@Override
	public void onDraw( Canvas canvas )
	{
		if(W <= 0 || H <= 0)
		{
			return;
		}
		
		circlePaint.setColor(color_normal);
		// One circle is centered in each third, smallest at the top.
		canvas.drawCircle(W / 2, circleH / 2, r0, circlePaint);
		canvas.drawCircle(W / 2, circleH + circleH / 2, r1, circlePaint);
		canvas.drawCircle(W / 2, circleH * 2 + circleH / 2, r2, circlePaint);
		
		// The selected circle is drawn again on top in the pressed color.
		circlePaint.setColor(color_pressed);
		switch(curSize)
		{
			case 0:
			{
				canvas.drawCircle(W / 2, circleH / 2, r0, circlePaint);
			}
			break;
			case 1:
			{
				canvas.drawCircle(W / 2, circleH + circleH / 2, r1, circlePaint);
			}
			break;
			case 2:
			{
				canvas.drawCircle(W / 2, circleH * 2 + circleH / 2, r2, circlePaint);
			}
			break;
		}
		
	}
	
	/**
	 * This function is implicity called when the brush sizebar has changed size for the purpose of storing the width and height and
	 * calculating where the limits of the various buttons representing brush sizes are.
	 */
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.W = w;
		this.H = h;
		
		circleH = H / 3;
		// Integer division. With w 60 and h 300: circleH is 100, r2 is 30, r1 is 21 and r0 is 12.
		r2 = Math.min(circleH, W) / 2;
		r1 = ( r2 ) * r1ratio;
		r0 = ( r2 ) * r0ratio;
		
		// the selected brush size is kept at the new scale; a bar with none selected (-1)
		// reports nothing
		curRealSize = 2*(curSize == 2 ? r2 : curSize == 1 ? r1 : r0);
		if(callbackBrushSizeChange != null && curSize >= 0)
		{
			callbackBrushSizeChange.onBrushSizeChange(curRealSize);
		}
	}
}
