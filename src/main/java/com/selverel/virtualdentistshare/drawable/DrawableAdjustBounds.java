/*
 * Lets the user shape a closed region by dragging eight control points stored in relative 0–1
 * coordinates. A single-pointer touch selects the nearest point on down, moves it by the pixel
 * delta on move and releases it on up. drawAdjustRegion turns the eight points into a curved
 * outline. That outline is shown as a translucent green fill with point markers, or is drawn as an
 * opaque fill into an ALPHA_8 mask bitmap.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;

import java.util.List;

public class DrawableAdjustBounds extends DrawablePoints {
	private static final String TAG="DrawableAdjustBounds";
	private static final float POINT_RADII_W = 0.006f;
	private static final int NUM_PTS=8;
	private Path boundPath=new Path();
	private Paint maskPaint =new Paint();
	private Vector2D targetPoint=null;
	private Vector2D touchPoint=new Vector2D();
	

	public DrawableAdjustBounds(int W, int H)
	{
		super(W,H);
		init();
	}
	
	@Override
	public boolean loadPts(int index) {
		super.loadPts(index);
		// Reports success only if exactly eight points were loaded, the count the outline builder
		// requires.
		return points.size() == NUM_PTS;
	}
	
	public Bitmap getMask()
	{
		// ALPHA_8 keeps only coverage, so the black fill from maskPaint becomes fully opaque
		// inside the outline and transparent outside it.
		Bitmap ret =Bitmap.createBitmap(W, H, Bitmap.Config.ALPHA_8); 
		ret.eraseColor(Color.TRANSPARENT);
		Canvas canvas=new Canvas(ret);
		boundPath=drawAdjustRegion(canvas, points);
		if (boundPath!=null)canvas.drawPath(boundPath, maskPaint);
		return ret;
	}
	
	public Path getMaskPath()
	{
		
		boundPath=drawAdjustRegion(null, points);
		return new Path(boundPath);
	}

	@Override
	public void draw(Canvas canvas) {
		boundPath=drawAdjustRegion(canvas, points);
		drawPoints(canvas, points, W, H, POINT_RADII_W);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public boolean onTouchDrawable(TouchEvent event) {
		boolean ret=false;
		// Any touch with more or fewer than one active pointer drops the selected point, so a
		// second finger stops a drag.
		if(event.getActivePointerCount() == 1)
		{
			setTouchEvent(event.getX(0), event.getY(0), event.getLastAction());
			ret = true;
		}
		else
			cancelTouchEvent();
		invalidateSelf();
		return ret;
	}

	@Override
	public void onSizeChangeDrawable() {
		
	}
    @Override
	public void reset() {
		super.reset();	
		invalidateSelf();
	}
    private void init()
	{
		Log.d(TAG, "wxh: "+W+","+H);
		maskPaint.setColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		maskPaint.setStyle(Paint.Style.FILL); 
		maskPaint.setAntiAlias(true);
		invalidateSelf();
	}
    
    @Override
    public void drawPoints(
    		Canvas canvas, 
    		List<Vector2D> points, 
    		int W, int H, 
    		float radii_w)
    {
		Paint paint = new Paint(); 	
	
		paint.setColor(Color.BLACK); 
		paint.setStyle(Paint.Style.STROKE); 
		// The same circles are drawn twice, as a black stroke and then a red fill; with
		// POINT_RADII_W at 0.006 and W 1000 the radius is 6 px.
		for (int i=0; i<points.size();i++)canvas.drawCircle(points.get(i).x*W, points.get(i).y*H, radii_w*W, paint);
		
		
		paint.setColor(Color.RED); 
		paint.setStyle(Paint.Style.FILL); 
		for (int i=0; i<points.size();i++)canvas.drawCircle(points.get(i).x*W, points.get(i).y*H, radii_w*W, paint);
	
		for(int i=0;i<points.size();i++)
			Log.d(TAG, String.format("points[%d] = new Vector2D(%ff,%ff);",i,points.get(i).x,points.get(i).y));
		
		// The drag markers below appear only while a point is selected: a red dot at the finger, a
		// magenta dot at the point and a faint yellow line between them.
		if(targetPoint==null || touchPoint==null)return;
		
		canvas.drawCircle(touchPoint.x, touchPoint.y, radii_w*W, paint);
		paint.setColor(Color.MAGENTA);
		canvas.drawCircle(targetPoint.x*W, targetPoint.y*H, radii_w*W, paint);
		paint.setColor(Color.YELLOW);
		paint.setAlpha(30);
		paint.setStrokeWidth(radii_w*W*2);
		canvas.drawLine(targetPoint.x*W, targetPoint.y*H, touchPoint.x, touchPoint.y, paint);
    }
    
    private void setTouchEvent(float x, float y, int actionType)
	{
		if(actionType == MotionEvent.ACTION_DOWN)
			fingerDown(x, y);
		else if(actionType == MotionEvent.ACTION_MOVE)
			fingerMove(x, y);
		else if(actionType == MotionEvent.ACTION_UP) 
			fingerUp(x, y);
		invalidateSelf();
	}
    private void cancelTouchEvent()
    {
    	targetPoint=null;
    }
    
    // Picks the control point closest to the touch position
    private void fingerDown(float x, float y)
	{
		float dis=-1;
		Vector2D tmp = new Vector2D();
		// touchPoint stays in pixels, while the stored points are scaled by W and H for
		// comparison.
		touchPoint.set(x,y);
		targetPoint = null;
		for (int i=0;i<points.size();i++)
		{
			if (points.get(i)==null)continue;
			tmp.set(points.get(i).x*W,points.get(i).y*H);
			float cur_dis=touchPoint.dis2(tmp);
			// The first entry seeds the best distance; later points replace it only when their
			// dis2 value is strictly smaller, so ties keep the earlier point.
			if (i==0){
				dis=cur_dis;
				targetPoint=points.get(0);
			}else if (cur_dis<dis){
				dis=cur_dis;
				targetPoint=points.get(i);
			}
		}
		invalidateSelf();
	}
    private void fingerMove(float x,float y)
	{
		if(targetPoint==null)return;
		// The pixel delta is converted to relative units; for example, moving 40 px on W 400 adds
		// 0.1 to x.
		Vector2D dis=new Vector2D((x-touchPoint.x)/W,(y-touchPoint.y)/H);
		// targetPoint is the same object held in points, so the control point is moved in place.
		targetPoint.add(dis);
		touchPoint.set(x,y);
		invalidateSelf();	
	}
    private void fingerUp(float x, float y) 
	{
    	targetPoint=null;
    	invalidateSelf();
	}
    
    // Builds the closed outline through the eight control points
    private Path drawAdjustRegion(Canvas canvas, List<Vector2D> points_origin)
	{
    	Vector2D[] points=pointsToRealScale(points_origin);
		
		if(points==null)return null;	
	        Path path = new Path();
	        // Points 0 to 4 are joined by quadratic curves whose control point takes the x
	        // midpoint of the segment and the y of one endpoint. For (0,100) to (100,0) the
	        // control point is (50,0).
	        path.moveTo(points[0].x, points[0].y);
		    path.quadTo((points[0].x+points[1].x)/2, points[1].y, points[1].x, points[1].y);
		    path.quadTo((points[1].x+points[2].x)/2, points[1].y, points[2].x, points[2].y);
		    path.quadTo((points[2].x+points[3].x)/2, points[3].y, points[3].x, points[3].y);
		    path.quadTo((points[3].x+points[4].x)/2, points[3].y, points[4].x, points[4].y);
		    Vector2D controlPt1 = new Vector2D();
		    Vector2D controlPt2 = new Vector2D();
		    Vector2D[] pts={points[6],points[4],points[5]};
		    // The three points are rotated by minus the direction angle of the chord from
		    // points[6] to points[4], which makes that chord horizontal. Control points are then
		    // set at the x midpoints and at points[5]'s height in that frame, and rotated back.
		    float angle=(float)Math.atan2(pts[1].y-pts[0].y, pts[1].x-pts[0].x);
		    {
		    	pts[0]=rotatePt(pts[0],-angle);
		    	pts[1]=rotatePt(pts[1],-angle);
		    	pts[2]=rotatePt(pts[2],-angle);
		    	
			    controlPt1.x=(pts[0].x+pts[2].x)/2;
			    controlPt1.y=pts[2].y;
			    controlPt2.x=(pts[2].x+pts[1].x)/2;
			    controlPt2.y=pts[2].y;
			    
			    controlPt1=rotatePt(controlPt1, angle);
			    controlPt2=rotatePt(controlPt2, angle);
		    }
		    path.quadTo(controlPt2.x, controlPt2.y, points[5].x, points[5].y);
		    
		    // The second control point lies 20% of the way from points[6] toward points[5] at
		    // points[6].y, so the curve arrives at points[6] horizontally.
		    path.cubicTo(controlPt1.x, controlPt1.y, points[6].x+0.2f*(points[5].x-points[6].x), points[6].y, points[6].x, points[6].y);

		    pts[0]=points[0];
		    pts[1]=points[6];
		    pts[2]=points[7];
		    // The same construction is repeated for the chord from points[0] to points[6], bulging
		    // toward points[7], to close the outline back at points[0].
		    angle=(float)Math.atan2(pts[1].y-pts[0].y, pts[1].x-pts[0].x);
		    {
		    	pts[0]=rotatePt(pts[0],-angle);
		    	pts[1]=rotatePt(pts[1],-angle);
		    	pts[2]=rotatePt(pts[2],-angle);
		    	
			    controlPt1.x=(pts[0].x+pts[2].x)/2;
			    controlPt1.y=pts[2].y;
			    controlPt2.x=(pts[2].x+pts[1].x)/2;
			    controlPt2.y=pts[2].y;
			    
			    controlPt1=rotatePt(controlPt1, angle);
			    controlPt2=rotatePt(controlPt2, angle);
		    }
		   path.cubicTo(points[6].x-0.2f*(points[6].x-points[7].x), points[6].y, controlPt2.x, controlPt2.y, points[7].x, points[7].y);
		    path.quadTo(controlPt1.x, controlPt1.y, points[0].x, points[0].y);
	     
		// A null canvas is passed by getMaskPath, which only wants the path without drawing it.
		if(canvas!=null){
				
				// Create a new paint object 
				Paint paint = new Paint(); 	
				paint.setColor(Color.argb(100,0,255,0)); 
				paint.setStyle(Paint.Style.FILL_AND_STROKE); 
				canvas.drawPath(path, paint); 
			}
	    return path;
	}
    
    private Vector2D[]  pointsToRealScale( List<Vector2D> points)
	{
		Vector2D[] ret=new Vector2D[NUM_PTS];
		// Any count other than eight returns null, and drawAdjustRegion then returns null without
		// building a path.
		if (points.size()!=ret.length)
		{
			Log.d(TAG,"size error: "+points.size());
			return null;
		}
		for (int i=0;i<points.size();i++)
		{
			float x=points.get(i).x;
			x*=W;
			float y=points.get(i).y;
			y*=H;
			ret[i]=new Vector2D(x,y);
		}
		return ret;
	}
    private Vector2D rotatePt(Vector2D pt, double angle)
	{
		// This is a standard rotation about the origin (0,0), not about any of the points;
		// rotating by the same angle with the opposite sign restores the original frame.
		return new Vector2D(
			(float)(Math.cos(angle)*pt.x-Math.sin(angle)*pt.y),
			(float)(Math.sin(angle)*pt.x+Math.cos(angle)*pt.y));
	}
}
