/*
 * Custom button that acts as a row of touch targets, shown by a highlight circle. set lays out
 * button centres in 0..1 coordinates. onTouchEvent hit-tests each touch through getButton and
 * fires menuCallback when a press ends on the button it began on. A CountDownTimer started on each
 * press keeps calling invalidate, so onDraw paints the circle at full opacity while held and fades
 * it after release. The circle bitmap and its alpha are static, so all instances share them.
 */
package com.selverel.virtualdentistshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.selverel.math.Vectord2D;
import com.selverel.virtualdentist.R;

public class BottomMenuView extends Button{
	private static final String TAG = "BottomMenuView";
	private Context ctx;
	private int num;
	private int buttonType;
	private int buttonTypeLast;
	private int buttonTypeStart;
	private static final int T_NOTHING = -1;
	private int W;
	private int H;
	/**
	 * H divided by W. It scales vertical distances in getButton and sets the measured height in
	 * onMeasure.
	 */
	private double ratio;
	private boolean isButtonUp;
	private Vectord2D[] buttonPos;
	
	private static float circleRadii = 0.14f;
	
	private static Bitmap imgCircle = null;

	/**
	 * Compared against a squared distance in width-normalised units, so 0.02 reaches about 0.14 of
	 * the width from a centre.
	 */
	public float touchRange;
	private CountDownTimer timer;
	private static final long SLIDE_TIME_INTERVAL = 13;
	private static final long SLIDE_TIME = 100;
	
	private static final int ALPHA_STEP = 40;
	private static int circle_alpha = 0;
	
	public BottomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		initBottomMenuView();
	}
	
	//set more simply
	public void set(int button_num,int menuW,int menuH)
	{
		
		// Negative input leaves the previous layout untouched.
		if(button_num<0 || menuW<0 || menuH<0)
			return;
		
		this.setHeight(menuH);
		this.setWidth(menuW);
		
		num = button_num;
		W = menuW;
		H = menuH;
		// With 4 buttons over W=400, dis is 100, so the centres land at x 0.125, 0.375, 0.625 and
		// 0.875, all at y 0.5.
		ratio = ((double)H)/W;
		buttonPos = new Vectord2D[num];

		double dis =  ((double)W)/num;
		for(int i=0; i<num; i++)
		{
			buttonPos[i] = new Vectord2D((float) ((i*dis + dis/2)/W), 0.5);   //0~1 coordinates
		}
			
	}
	//button pos specified
	public void set(Vectord2D[] pos,int menuW,int menuH)
	{
		
		if(pos == null || pos.length==0 || menuW<0 || menuH<0)
			return;
		
		this.setHeight(menuH);
		this.setWidth(menuW);
		
		num = pos.length;
		W = menuW;
		H = menuH;
		ratio = ((double)H)/W;
		buttonPos = new Vectord2D[num];

		for(int i=0; i<pos.length; i++)
		{
			buttonPos[i] = new Vectord2D(pos[i]);   //0~1 coordinates
		}	
	}
	
	
	
	
	
	
	interface OnMenuClick
	{
		void onmenuclick(int btn);
	}
	public OnMenuClick menuCallback;
	
	private void initBottomMenuView()
	{
		W = getWidth();
		H = getHeight();
		num =0;
		buttonType = T_NOTHING;
		buttonTypeStart = T_NOTHING;
		buttonTypeLast = T_NOTHING;		
		isButtonUp = true;
		touchRange = 0.02f;
		
		// Runs 2100 ms and ticks every 13 ms, so the view redraws often enough for the fade in
		// drawCircle to play out.
		timer = new CountDownTimer(SLIDE_TIME*21,SLIDE_TIME_INTERVAL){

			@Override
			public void onFinish() {}

			@Override
			public void onTick(long arg0) {
				invalidate();
			}
			
		};
	
		
		
	}
	
	
	
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Log.d(TAG,"x,y:" + event.getX()+","+event.getY());
	    float x = (float)(((double) event.getX() )/ W);
	    float y = (float)(((double) event.getY() )/ H);
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			buttonType = getButton(new Vectord2D(x,y),touchRange);
			buttonTypeStart = buttonType;
			isButtonUp = false;
			timer.start();
		}
		// A tap that starts and ends away from every button also matches, and passes -1 to the
		// callback. menuCallback must be assigned before the first touch ends.
		if(event.getAction() == MotionEvent.ACTION_UP) 
		{   
			isButtonUp = true;
			buttonType = getButton(new Vectord2D(x,y),touchRange);
			if(buttonType == buttonTypeStart){
				menuCallback.onmenuclick(buttonType);
			}
		
			buttonTypeStart = T_NOTHING;
			buttonType = T_NOTHING;
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE)
		{
			buttonType = getButton(new Vectord2D(x,y),touchRange);
			// Sliding back onto the starting button restarts the redraw timer.
			if(buttonType == buttonTypeStart)
				timer.start();
			isButtonUp = false;
		}
		return true;
	}
	
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		this.drawCircle(canvas);

	}
	
	@Override
	public void onMeasure(int w,int h)
	{
		int width = MeasureSpec.getSize(w);
		// Height is forced to ratio times the offered width: 400 wide at ratio 0.25 gives 100.
		// Before set runs, ratio is 0, so the height is 0.
		width = MeasureSpec.makeMeasureSpec((int)(ratio*width), MeasureSpec.EXACTLY);
		super.onMeasure(w, width);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		W = w;
		H = h;
		super.onSizeChanged(w, h, oldw, oldh);
				
		// The circle is a square of side circleRadii*W, so W=400 gives 56 px.
		imgCircle =  getImage(R.drawable.circle,(int)(circleRadii * W),(int)(circleRadii * W));
	  
	}
	
	
	
	private void drawCircle(Canvas canvas)
	{
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		if(imgCircle!=null && buttonType!=T_NOTHING){
			buttonTypeLast = buttonType;
			circle_alpha = 255;
			paint.setAlpha(circle_alpha);
			// Both offsets subtract half the bitmap side (circleRadii*W/2), which centres the
			// circle on the button.
			canvas.drawBitmap(imgCircle, (float)(buttonPos[buttonType].x*W - circleRadii* W/2) , (float)(buttonPos[buttonType].y*H - circleRadii* W/2), paint);
			// Clearing the button after the release frame makes later frames take the fade branch.
			if(isButtonUp)
				buttonType = T_NOTHING;
		}
		else if(buttonType == T_NOTHING)
		{
			// Alpha runs 255, 215, 175, 135, 95, 55, 15 and stops drawing once it reaches zero or
			// below, which gives six faded frames.
			circle_alpha -= ALPHA_STEP;
			if(circle_alpha > 0)
			{
				paint.setAlpha(circle_alpha);
				canvas.drawBitmap(imgCircle, (float)(buttonPos[buttonTypeLast].x*W - circleRadii* W/2) , (float)(buttonPos[buttonTypeLast].y*H - circleRadii* W/2), paint);
			}	
		}	                         
		else {
			// Reached only while a button is active but no bitmap exists yet, so the bitmap is
			// built here from the current W.
			imgCircle =  getImage(R.drawable.circle,(int)(circleRadii * W),(int)(circleRadii * W));
		}
	}
	
	
	
	//closest button whose squared distance to the point is below range, or T_NOTHING
	private int getButton(Vectord2D point,float range)
	{
		int i;
		int ret = T_NOTHING;
		double mindis = 10000;
		for( i=0; i<buttonPos.length; i++)
		{
			float disx= Math.abs((float)(point.x - buttonPos[i].x));
			// Scaling dy by H/W puts both axes in width units, so the hit area is circular on
			// screen. A touch at x 0.2 against a centre at 0.125 on the same row gives 0.075² ≈
			// 0.0056, which is under 0.02.
			float disy= (float) (Math.abs((point.y - buttonPos[i].y))*ratio);
			
			double dis = disx*disx + disy*disy;
			if(dis < range && dis < mindis)
			{
				ret = i;
				mindis = dis;
			}
				
		}
		return ret;
	}

	  private Bitmap getImage(int id,int width,int height) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
			Bitmap img = Bitmap.createScaledBitmap(bmp, width, height, true); 
			// The unscaled decode is released right away and only the scaled copy is kept.
			bmp.recycle();
		    return img;
	  }
	
	
	
	
}
