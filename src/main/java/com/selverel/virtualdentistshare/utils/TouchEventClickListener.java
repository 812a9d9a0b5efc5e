/*
 * Recognises a tap from TouchEvents. ACTION_DOWN records the first pointer's position and time,
 * and ACTION_MOVE disarms once that pointer drifts past clickThreshold. ACTION_UP reports the
 * release point to the ClickListener if the tap is still armed and close enough, and, when useTime
 * is set, quick enough.
 */
package com.selverel.virtualdentistshare.utils;

import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;
import com.selverel.widgets.ScrollZoomView;

public class TouchEventClickListener{
	public static final String TAG = "TouchEventClick";
	private ScrollZoomView curView;
	ClickListener touchEventClick;
	public boolean useTime = false;
	public long timeThreshold = 250; // 250 ms
	/**
	 * Distance limit in the same units as the event coordinates: half of DeviceInfo.ppc().
	 */
	public double clickThreshold = DeviceInfo.ppc()*0.5;
	private Vector2D startPt = new Vector2D();
	private Vector2D curPt = new Vector2D();
	private Vector2D endPt = new Vector2D();
	
	private boolean isStartTouch = false;
	
	private long timeStart = 0;
	private long timeEnd = 0;
	
	public void setListener( ClickListener l )
	{
		touchEventClick = l;
	}
	
	public boolean onTouchEventClick(TouchEvent event) 
	{
		long timeDelay = 0;
		switch (event.getLastAction()) {
			case MotionEvent.ACTION_UP: // all fingers up
				if (isStartTouch){
					//move check
					curPt.set(event.getX(0), event.getY(0));
					double dis = Math.sqrt(curPt.dis2(startPt));
					timeEnd =  System.currentTimeMillis();
					timeDelay = timeEnd - timeStart;
					Log.d(TAG, "time delay:" + timeDelay);
					
					// The distance test is inclusive. With a threshold of 20, start (100,100) and
					// release (112,116) give sqrt(144+256) = 20, which still counts as a click.
					if (dis > clickThreshold || (useTime && timeDelay > timeThreshold)){
						isStartTouch = false;
					}else{
						if (touchEventClick != null){
							touchEventClick.onTouchEventClick(curPt);//click
						}
					}
				}
				break;
			
			case MotionEvent.ACTION_DOWN: // first finger down only
				startPt.set(event.getX(0), event.getY(0));
				timeStart = System.currentTimeMillis(); 
				isStartTouch = true;
				break;
			
			case MotionEvent.ACTION_MOVE: // a pointer was moved
				
				if (isStartTouch){
					curPt.set(event.getX(0), event.getY(0));
					double dis = Math.sqrt(curPt.dis2(startPt));
					if (dis > clickThreshold){
						isStartTouch = false;
					}
				}
				
				break;
		}
		// Every event is reported as consumed, whatever the action.
		return true;
	}
	public interface ClickListener {
		void onTouchEventClick(Vector2D pt);
	}
}
