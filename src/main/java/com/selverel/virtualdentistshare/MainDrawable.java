/*
 * Displays an image as a drawable sized to that image and, in adjust mode, overlays eight
 * draggable control points and a translucent green region drawn through them. Points are kept as
 * fractions of the image width and height, and each use multiplies them by W and H to get pixels.
 * Touches enter through setTouchEvent, which sends down, move and up events to the finger handlers
 * for the current mode and then requests a redraw. setImg must come first: it sets the size,
 * creates the points and places them at their starting positions.
 */
package com.selverel.virtualdentistshare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.math.Vector2D;
import com.selverel.utils.Timer;

public class MainDrawable extends Drawable{
	private Drawable origImg;
	private Rect imgBound;
		
	/**
	 * Pixel size of the image, read in init; both stay 0 until setImg is called.
	 */
	private int W,H;
	
	private int mode = M_NONE;
	
	/**
	 * Control points as fractions of W and H, so 0.5 on x means the middle column of the image.
	 */
	private Vector2D[] points = new Vector2D[8];
	private Path boundPath = new Path();
	
	
	private boolean isFreeDrawStart = false;	
	private Path mFreeDrawPath = new Path();	
	private float brushSize = 4;
	private float fillSize = 3;
	private static final float POINT_RADII_W = 0.004f;
	
	
	/**
	 * Refers to one element of points, not a copy, so moving it moves that control point directly.
	 */
	private Vector2D targetPoint = null;
	private Vector2D touchPoint = new Vector2D();
	int drawnPoints = 0;
	Timer lastTouchTime = new Timer();
	
	private static final int M_NONE = 0;
	private static final int M_FREE_DRAW = 1;
	private static final int M_ADJUST = 2;	
	private static final int M_COMPARE = 3;	
	public MainDrawable(Context c) {
		ctx = c;
	}
	
	private static final float TOUCH_TOLERANCE = 2;
	private static final String TAG = "MainDrawable";
	private Context ctx = null;
	public void clear() {
		
	}
	
	/**
	 * Replaces the image and resets every control point to its starting position.
	 */
	public void setImg(Drawable img){
		origImg = img;
		init();
	}
	public void toAdjust(boolean b) {
		if (b)
		mode = M_ADJUST;
		else
			mode = M_NONE;
		this.invalidateSelf();
	}
	/**
	 * Returns the image's own size, so a host that uses intrinsic size shows the image one
	 * drawable pixel per image pixel.
	 */
	public int getIntrinsicHeight() {
		return H;
	}

	public int getIntrinsicWidth() {
		return W;
	}
	
	
	public boolean hasImg() {
		return (origImg != null);
	}
	
	/**
	 * xy holds the touch in drawable pixels, the same space as points scaled by W and H. Other
	 * action types only trigger a redraw.
	 */
	public void setTouchEvent(float[] xy, int type)
	{		
		if (type == MotionEvent.ACTION_DOWN)
			
			fingerDown(xy[0],xy[1]);		
		else if (type == MotionEvent.ACTION_MOVE)
			fingerMove(xy[0],xy[1]);
		else if (type == MotionEvent.ACTION_UP)
			fingerUp(xy[0],xy[1]);
		
		
		this.invalidateSelf();
	}

	/**
	 * Copies values into the existing point objects, so it needs init to have created them. An
	 * array that is null or not exactly eight long is ignored.
	 */
	public void setBoundsPoints(Vector2D[] pointsNew) {
		if (pointsNew == null || pointsNew.length != points.length)
			return;
		for (int i=0;i<pointsNew.length;i++)
		{
			points[i].set(pointsNew[i]);
		}
	}
	
	/**
	 * Returns the live array, so changes made by the caller show up in the next draw.
	 */
	public Vector2D[] getBoundsPoints() {
		return points; 
	}
	
	private void init() {
		W = origImg.getIntrinsicWidth();
		H = origImg.getIntrinsicHeight();
		
		Log.d(TAG, "wxh: "+W+","+H);		
		imgBound = new Rect(0,0,W,H);
		
		origImg.setBounds(imgBound);
		resetPoints();
		this.invalidateSelf();
	}
	
	/**
	 * Any mode other than M_NONE or M_ADJUST draws nothing, not even the image.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (origImg == null)
			return;
		switch (mode)
		{
		case M_NONE:						
			origImg.draw(canvas);			
			
			break;
		case M_ADJUST:
			// Bounds are set again here so the image fills the W by H area under the overlay.
			origImg.setBounds(0,0,W,H);
			origImg.draw(canvas);;
			drawAdjustRegion(canvas, points);
			drawPoints(canvas,points,W,H,POINT_RADII_W);
			boundPath = drawAdjustRegion(canvas, points,W,H);
			
			break;		
		
		}
		
	}

	@Override
	public int getOpacity() {		
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		if (origImg != null)
			origImg.setAlpha(alpha);
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (origImg != null)
			origImg.setColorFilter(cf);
		
	}

	
	///////////////////////////////////////////////
	//Adjust points parameters
	/////////////////////////////////////////////
	
	
	/**
	 * draw the adjustment points and the current drag target            
	 * @param canvas
	 */	
	private void drawPoints(Canvas canvas, Vector2D[] points,int W, int H, float radii_w) {		
	
		Paint pencil = new Paint();
		Path path = new Path();
		pencil.setColor(Color.BLACK);
		pencil.setStyle(Paint.Style.STROKE);
		
		for (int i=0;i<points.length;i++) {		
			canvas.drawCircle(points[i].x*W,points[i].y*H, W*radii_w, pencil);
		}				
			
		pencil.setColor(Color.RED);
		pencil.setStyle(Paint.Style.FILL);
		for (int i=0;i<points.length;i++) {		
			canvas.drawCircle(points[i].x*W,points[i].y*H, W*radii_w, pencil);
		}
		
		
		for (int i=0;i<points.length;i++) {
			Log.d(TAG, String.format("points[%d] = new Vector2D(%ff,%ff);", i,points[i].x,points[i].y));
		}
		if (targetPoint != null && touchPoint != null) {
			
			canvas.drawCircle(touchPoint.x, touchPoint.y, W*radii_w, pencil);
			pencil.setColor(Color.MAGENTA);
			canvas.drawCircle(targetPoint.x*W,targetPoint.y*H, W*radii_w, pencil);
			
			pencil.setColor(Color.YELLOW);
			pencil.setAlpha(30);
			pencil.setStrokeWidth(W*radii_w*2);
			canvas.drawLine(targetPoint.x*W, targetPoint.y*H, touchPoint.x, touchPoint.y, pencil);
		}
			
	}
	
	private Path drawAdjustRegion(Canvas canvas, Vector2D[] points, int W, int H) {
		return null;
	}
	
	
	/**
	 * Picks the control point closest to the touch, comparing by dis2 in pixel space. Point 0 sets
	 * the first value to beat, and a later point wins only if it is strictly closer.
	 */
	public void fingerDown(float x, float y) {
		if (mode == M_ADJUST)
		{
			float dis = -1, cur_dis;
			Vector2D tmp = new Vector2D();
			touchPoint.set(x, y);
			targetPoint = null;
			
			for (int i=0;i<points.length;i++) {
				if (points[i] == null)
					continue;
				tmp.set(points[i].x*W,points[i].y*H);
				cur_dis = touchPoint.dis2(tmp);
				
				if (i == 0)
				{
					dis = cur_dis;
					targetPoint = points[0];
					continue;				
				}
				
				if (cur_dis < dis)
				{
					dis = cur_dis;
					targetPoint = points[i];
				}
			}
			this.invalidateSelf();
			return;
		}	
		else if (mode == M_FREE_DRAW) {
			freeDrawStart(x,y);
			isFreeDrawStart = true;
		}
		
		
	}
	/**
	 * Converts the finger step into fractions. For example, with W=1000 and H=500, a 30 px by 10
	 * px step gives (0.03, 0.02). Steps whose length is over 0.08 are dropped, and touchPoint is
	 * not moved for them.
	 */
	public void fingerMove(float x, float y) {
		
		if (mode == M_ADJUST)
		{
			if (targetPoint != null)
			{
				Vector2D dis = new Vector2D((x-touchPoint.x)/W,(y-touchPoint.y)/H);
				if (Math.sqrt(dis.dis2()) > 0.08)
					return;
				targetPoint.add(dis);
					
				touchPoint.set(x,y);
				this.invalidateSelf();				
			}			
		}		
		else if (mode == M_FREE_DRAW)
		{
			freeDrawMove(x, y);
		}
	}
	
	/**
	 * Releasing the finger ends the drag. The next touch picks a target again.
	 */
	public void fingerUp(float x, float y) {
		
		if (mode == M_ADJUST)
		{
			targetPoint = null;
			this.invalidateSelf();			
		}
		else if (mode == M_FREE_DRAW)
		{
			freeDrawUp();
		}
				
	}
	
	
	
	
	/******************************************************************************************************************/
	//FREE DRAW functions
	/******************************************************************************************************************/
	
	float mX, mY;
	private void freeDrawStart(float x, float y) {
		
		mX = x;
		mY = y;
		
	}
	/**
	 * Adds one segment only when the finger has moved at least TOUCH_TOLERANCE pixels on some axis
	 * since the last accepted point.
	 */
	private void freeDrawMove(float x, float y) {
		float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
        {
        	// Limits segments to 30 per second. If lastTouchTime.seconds() is 0.01, the sleep is
        	// ceil((0.0333-0.01)*1000) = 24 ms, and the method then returns without adding that
        	// move.
        	double hz = 30;
        	double dt = 1/hz; 	
        	if (lastTouchTime.seconds() < dt)
        	{
        		long sleep = (long)Math.ceil((dt-lastTouchTime.seconds())*1000);
        		try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		
        		return;
        	}
        	// The path is appended under its own lock, so any code that reads it while holding the
        	// same lock sees whole segments.
        	synchronized (mFreeDrawPath) {
	        	mFreeDrawPath.moveTo(mX, mY);
	        	mFreeDrawPath.lineTo(x, y);
			}
        	int top =  (int) (Math.min(mY, y)-brushSize);
        	int bottom =  (int) (Math.max(mY, y)+brushSize);
        	int left =  (int) (Math.min(mX, x)-brushSize);
        	int right =  (int) (Math.max(mX, x)+brushSize);
        	
        	// Each segment starts where the last accepted one ended, which keeps the stroke
        	// continuous.
        	mX = x;
            mY = y;
        }
		
        
        
	}
	private void freeDrawUp() {
	}
	
	
	///////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////
	private void resetPoints() {
		// Starting positions as fractions of width and height: points 0 to 4 run from right to
		// left near the top, and points 5 to 7 lie lower down.
		points[0] = new Vector2D(0.942088f,0.253313f); 
		points[1] = new Vector2D(0.780667f,0.206626f);
		points[2] = new Vector2D(0.462309f,0.237750f);
		points[3] = new Vector2D(0.215694f,0.191063f);
		points[4] = new Vector2D(0.018401f,0.218297f);
		points[5] = new Vector2D(0.197758f,0.603467f);
		points[6] = new Vector2D(0.457825f,0.743529f);
		points[7] = new Vector2D(0.785151f,0.619030f);
				
	}
	
	/**
	 * Draws one closed curve. Points 0 to 4 are joined by quadratic curves whose control x is the
	 * midpoint of each pair. The lower part runs through 5, 6 and 7 back to 0. The path is filled
	 * in translucent green (alpha 100 of 255) and returned.
	 */
	private Path drawAdjustRegion(Canvas canvas, Vector2D[] points_origin) {
		Vector2D[] points = pointsToRealScale(points_origin);
		Path path = new Path();
		
		
		path.moveTo(points[0].x, points[0].y);
		path.quadTo((points[0].x+points[1].x)/2.0f,points[1].y,points[1].x, points[1].y);
		path.quadTo((points[1].x+points[2].x)/2.0f,points[1].y,points[2].x, points[2].y);
		path.quadTo((points[2].x+points[3].x)/2.0f,points[3].y,points[3].x, points[3].y);
		path.quadTo((points[3].x+points[4].x)/2.0f,points[3].y,points[4].x, points[4].y);
		
		Vector2D controlPt1=new Vector2D(), controlPt2=new Vector2D();;
		
		Vector2D[] pts = new Vector2D[3]; //rotated points of each bezier
		float rotAngle; 
		
		pts[0] = points[6];
		pts[1] = points[4];
		pts[2] = points[5];
		
		//rotate each for control points
		rotAngle = (float) Math.atan2(pts[1].y-pts[0].y,pts[1].x-pts[0].x);
		// Rotating by minus the angle of the line from point 6 to point 4 makes that line
		// horizontal, so point 5's height can be used directly as the control height.
		pts[0] = rotatePt(pts[0],-rotAngle);
		pts[1] = rotatePt(pts[1],-rotAngle);
		pts[2] = rotatePt(pts[2],-rotAngle);
		//calculate control pt		
		controlPt1.x = (pts[0].x+pts[2].x)/2.0f;
		controlPt1.y = pts[2].y;
		controlPt2.x = (pts[2].x+pts[1].x)/2.0f;
		controlPt2.y = pts[2].y;
		//rotate back
		controlPt1 = rotatePt(controlPt1,rotAngle);
		controlPt2 = rotatePt(controlPt2,rotAngle);
		
		// The curve to point 5 uses the control on point 4's side. The cubic then uses the control
		// on point 6's side, plus a control level with point 6 and 20% of the way toward point 5
		// in x.
		path.quadTo(controlPt2.x, controlPt2.y,points[5].x, points[5].y);
		path.cubicTo(
				controlPt1.x,
				controlPt1.y,   
				points[6].x+0.20f*(points[5].x-points[6].x), points[6].y, 
				points[6].x, points[6].y);
				
		
		pts[0] = points[0];
		pts[1] = points[6];
		pts[2] = points[7];
		
		
		// Repeats the rotation trick for points 6, 7 and 0, so the region closes smoothly back at
		// point 0.
		rotAngle = (float) Math.atan2(pts[1].y-pts[0].y,pts[1].x-pts[0].x);
		pts[0] = rotatePt(pts[0],-rotAngle);
		pts[1] = rotatePt(pts[1],-rotAngle);
		pts[2] = rotatePt(pts[2],-rotAngle);
		//calculate control pt		
		controlPt1.x = (pts[0].x+pts[2].x)/2.0f;
		controlPt1.y = pts[2].y;
		controlPt2.x = (pts[2].x+pts[1].x)/2.0f;
		controlPt2.y = pts[2].y;
		//rotate back
		controlPt1 = rotatePt(controlPt1,rotAngle);
		controlPt2 = rotatePt(controlPt2,rotAngle);
		
		path.cubicTo(
				points[6].x-0.20f*(points[6].x-points[7].x), points[6].y, 
				controlPt2.x, controlPt2.y,   
				points[7].x, points[7].y);
		path.quadTo(controlPt1.x, controlPt1.y,points[0].x, points[0].y);
				

		Paint p = new Paint();
		
		p.setColor(Color.argb(100, 0, 255, 0));
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, p);
		
		
		return path;
	}

	
	/**
	 * Returns new pixel vectors and leaves the fractional inputs unchanged. The input must hold no
	 * more than eight points.
	 */
	private Vector2D[] pointsToRealScale(Vector2D[] points) {
		Vector2D[] ret = new Vector2D[8];
		
		
		for (int i=0;i<points.length;i++) {
			ret[i] = new Vector2D(points[i].x*W,points[i].y*H); 
		}
		
		return ret;
	}
	
	
	/**
	 * Rotates the point about the origin (0,0) by angle radians, using the standard 2D rotation
	 * formula.
	 */
	private Vector2D rotatePt(Vector2D pt, double angle){
		return new Vector2D((float)(pt.x*Math.cos(angle)-pt.y*Math.sin(angle)), (float)(pt.x*Math.sin(angle)+pt.y*Math.cos(angle)));
	}
	
}//end of class
