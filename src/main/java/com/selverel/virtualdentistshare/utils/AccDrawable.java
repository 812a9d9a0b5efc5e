/*
 * Holds an image as a movable, pinch-zoomable and rotatable drawable. The constructors centre it
 * on a start point and set its bounds. The two onTouch methods turn one- or two-finger gestures
 * into small translate, scale and rotate steps on matrix. draw applies that matrix to the canvas,
 * then paints the image, an optional multiply tint and, in edit mode, a close button at the
 * image's bottom-right corner. Gesture state (mode, start, mid, oldDist, oldpoint1/oldpoint2,
 * totScale) carries over between calls, so events must arrive in order, starting with ACTION_DOWN.
 */
package com.selverel.virtualdentistshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;

public class AccDrawable extends Drawable
{
	/**Log tag */
	public static String		TAG					 = "AccDrawable";
	/**
	 * Largest rotation step in degrees accepted from one move event; rotation reports a larger
	 * step as 0.
	 */
	private static double		THRESHOLD_ANGLE	= 30;
	/**
	 * Distance in pixels a finger may move in one event and still serve as a rotation pivot; if
	 * both fingers move farther, no rotation is applied.
	 */
	private static double		THRESHOLD_DIS		= 10;
	/**
	 * Lower bound of totScale; the upper bound 4 is written inline in both onTouch methods.
	 */
	private static float		THRESHOLD_SCALE	= .2f;
	/**
	 * Minimum finger spacing in pixels before a two-finger gesture enters ZOOM or scales; it also
	 * keeps oldDist, the divisor of the scale ratio, above 10.
	 */
	private static final float	ZOOM_THRESHOLD		= 10f;
	private Drawable			drawable;
	private Drawable			closeBt;
	/**
	 * Current layout rect in the drawable's untransformed space; setBounds copies into it rather
	 * than replacing it.
	 */
	public Rect					bounds				= new Rect();
	
	//rect for close button, placed at the bottom right corner of the drawable
	//taking its coordinate from the drawable bounds (right, bottom)
	public Rect					closeBtBounds		= new Rect();
	
	/**
	 * Accumulated gesture transform, applied on top of bounds in draw; inverseMatrix is recomputed
	 * from it after each touch event and each draw.
	 */
	public Matrix				matrix				= new Matrix();
	public Matrix				inverseMatrix		= new Matrix();
	/** flag indicating in edit mode**/
	public boolean				isEdit				= false;
	
	/**
	 * Stays -1 until setItemId is called.
	 */
	public long					itemId				= -1;
	
	/** Original drawable size */
	public int					original_bmpW, original_bmpH;
	
	/** auto fit methods */
	public static final int	AUTO_FIT_WIDTH		= 1;
	public static final int	AUTO_FIT_HEIGHT	= 2;
	public static final int	AUTO_FIT_ALL		= 3;
	public static final int	AUTO_FIT_FILL		= 4;
	public static final int	AUTO_FIT_TOP		= 5;
	
	// Modes
	protected static final int	NONE		= 0;
	protected static final int	DRAG		= 1;
	protected static final int	ZOOM		= 2;
	/**
	 * ACTION_DOWN sets DRAG, a two-finger spacing above ZOOM_THRESHOLD sets ZOOM, and a move with
	 * one finger while in ZOOM drops back to DRAG.
	 */
	protected int					mode		= NONE;
	/**
	 * start is the last single-finger position for DRAG; mid is the last two-finger midpoint, used
	 * as the scale pivot.
	 */
	private Vector2D			start		= new Vector2D();
	private Vector2D			mid		= new Vector2D();
	
	/**
	 * Reused scratch vectors so move events don't allocate; start is restored from start_reuse
	 * when it is null.
	 */
	Vector2D						newMid_touchEvent			= new Vector2D();
	Vector2D						start_reuse					= new Vector2D();
	
	/**
	 * Finger spacing at the previous zoom step; each ZOOM move scales by newDist / oldDist and
	 * then stores newDist here.
	 */
	private float				oldDist	= 1f;
	private float				newDist	= 1f;
	
	/**
	 * Running sums of every translation posted to matrix; totScale is the product of accepted
	 * scale steps, kept within 0.2–4.
	 */
	private float				totX		= 0f, totY = 0f;
	public float				totScale	= 1;
	
	/**
	 * Finger positions from the previous ZOOM move, needed by rotation; nulled on any finger lift
	 * so a new gesture starts without a stale angle.
	 */
	private float[]			oldpoint1;
	private float[]			oldpoint2;
	
	/**
	 * While this is true, the large-jump guards in the DRAG and ZOOM steps are skipped.
	 */
	private boolean			hasMultiTouch					= true;
	private boolean			needsInvalidate				= false;
	
	private float				scaleFactor					= 1f;
	public int					autoFitMethod				= AUTO_FIT_FILL;
	
	/**
	 * Multiply tint applied in draw; 0 means no tint.
	 */
	public int					color							= 0;
	
	/**
	 * Lets the TouchEvent onTouch take the pinch baseline only on the first two-finger move of a
	 * gesture; cleared on any lift.
	 */
	boolean						isMultiTouchStart			= false;
	
	/**
	 * Wraps the bitmap and centres it on startPt. For a 40x20 bitmap at (100,100) the bounds
	 * become (80,90,120,110); with an odd width of 41, w / 2 is 20, giving left 80 and right 121.
	 */
	public AccDrawable(Context ctx, Bitmap bmp, Bitmap closeBtBmp, Vector2D startPt)
	{
		super();
		
		drawable = new BitmapDrawable(ctx.getResources(), bmp);
		
		// Without a close button, both its drawable and its rect are null, which is why setBounds
		// and draw test closeBt first.
		if(closeBtBmp != null)
		{
			closeBt = new BitmapDrawable(ctx.getResources(), closeBtBmp);
		}
		else
		{
			closeBt = null;
			closeBtBounds = null;
		}
		
		// place the drawable at the correct location
		float x0 = startPt.x;
		float y0 = startPt.y;
		
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		
		setBounds(new Rect((int)(x0 - w / 2), (int)(y0 - h / 2), (int)(x0 - w / 2 + bmp.getWidth()), (int)(y0 - h / 2 + bmp.getHeight())));
	}
	
	/**
	 * Same placement as the bitmap constructor, sized by the drawable's intrinsic width and
	 * height.
	 */
	public AccDrawable(Context ctx, Drawable bmp, Drawable closeBtBmp, Vector2D startPt)
	{
		super();
		
		drawable = bmp;
		
		if(closeBtBmp != null)
		{
			closeBt = closeBtBmp;
		}
		else
		{
			closeBt = null;
			closeBtBounds = null;
		}
		
		// place the drawable at the correct location
		float x0 = startPt.x;
		float y0 = startPt.y;
		
		int w = bmp.getIntrinsicWidth();
		int h = bmp.getIntrinsicHeight();
		
		setBounds(new Rect((int)(x0 - w / 2), (int)(y0 - h / 2), (int)(x0 - w / 2 + bmp.getIntrinsicWidth()), (int)(y0 - h / 2 + bmp.getIntrinsicHeight())));
	}
	
	/**
	 * Drops references to the images and gesture helpers and requests a garbage collection; draw
	 * then paints nothing.
	 */
	public void clear()
	{
		drawable = null;
		closeBt = null;
		
		start = null;
		mid = null;
		newMid_touchEvent = null;
		start_reuse = null;
		bounds = null;
		closeBtBounds = null;
		oldpoint1 = null;
		oldpoint2 = null;
		System.gc();
	}
	
	public void setItemId(long id)
	{
		this.itemId = id;
	}
	
	public void changeColor(int color)
	{
		this.color = color;
		invalidateSelf();
	}
	
	/**
	 * Resizes in place, keeping the top-left corner; the inner drawable follows, but the close
	 * button rect stays where it was.
	 */
	public void setBounds(int width, int height)
	{
		this.bounds.set(bounds.left, bounds.top, bounds.left + width, bounds.top + height);
		drawable.setBounds(bounds);
	}
	
	/**
	 * Copies the rect into bounds and places the close button at its intrinsic size, with its
	 * top-left corner on the drawable's bottom-right corner.
	 */
	@Override
	public void setBounds(Rect bounds)
	{
		super.setBounds(bounds);
		
		this.bounds.set(bounds);
		drawable.setBounds(bounds);
		
		if(closeBt != null)
		{
			closeBtBounds.set(bounds.right, bounds.bottom, bounds.right + closeBt.getIntrinsicWidth(), bounds.bottom + closeBt.getIntrinsicHeight());
			closeBt.setBounds(bounds.right, bounds.bottom, bounds.right + closeBt.getIntrinsicWidth(), bounds.bottom + closeBt.getIntrinsicHeight());
		}
	}
	
	/**
	 * Only records the size in original_bmpW and original_bmpH; the layout does not change.
	 */
	public void setContentSize(int width, int height)
	{
		original_bmpW = width;
		original_bmpH = height;
	}
	
	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(float[] point1, float[] point2)
	{
		float x = point1[0] - point2[0];
		float y = point1[1] - point2[1];
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(Vector2D point, float[] point1, float[] point2)
	{
		float x = point1[0] + point2[0];
		float y = point1[1] + point2[1];
		point.set(x / 2f, y / 2f);
	}
	
	/**
	 * Applies one MotionEvent to matrix after mapping each pointer through the inverse of
	 * parentMatrix, so movement is measured in the space the matrix works in. Always returns true.
	 */
	public boolean onTouch(MotionEvent event, Matrix parentMatrix)
	{
		// Translate pointer coordinates to drawable coordinates
		
		float[] point1 = getPointerCoords(parentMatrix, event.getX(0), event.getY(0));
		
		float[] point2 = null;
		boolean isMultiTouch = false;
		// Only exactly two pointers count as multi-touch; with a third finger the event is handled
		// as a single-finger one.
		if(event.getPointerCount() == 2)
		{
			point2 = getPointerCoords(parentMatrix, event.getX(1), event.getY(1));
			isMultiTouch = true;
		}
		
		// Restores start after clear or on first use, so DRAG has a reference point.
		if(start == null)
		{
			start = start_reuse;
			start.set(point1[0], point1[1]);
		}
		
		// Handle Gesture
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				start.set(point1[0], point1[1]);
				mode = DRAG;
				break;
			
			// A second finger starts ZOOM only when the fingers are more than ZOOM_THRESHOLD
			// apart; otherwise mode stays DRAG.
			case MotionEvent.ACTION_POINTER_DOWN:
				
				if(isMultiTouch)
				{
					oldDist = spacing(point1, point2);
					if(oldDist > ZOOM_THRESHOLD)
					{
						midPoint(mid, point1, point2);
						mode = ZOOM;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				oldpoint1 = null;
				oldpoint2 = null;
				break;
			case MotionEvent.ACTION_MOVE:
				// Seeds oldDist and mid only when a zoom has not started, so each move scales by
				// that event's change in spacing.
				if(isMultiTouch && mode != ZOOM)
				{
					oldDist = spacing(point1, point2);
					if(oldDist > ZOOM_THRESHOLD)
					{
						midPoint(mid, point1, point2);
						mode = ZOOM;
					}
				}
				
				if(mode == DRAG)
				{
					if(start == null)
					{
						start = start_reuse;
						start.set(point1[0], point1[1]);
					}
					
					// Translation is incremental: the delta from the last position is posted, then
					// start moves to the current point, so a finger path 0→5→12 posts 5 and then
					// 7.
					float dx = point1[0] - start.x;
					float dy = point1[1] - start.y;
					
					float m = (dx * dx + dy * dy);
					// 3600 is 60 squared: when hasMultiTouch is false, a jump of more than 60 px
					// in one event is dropped.
					if(!hasMultiTouch && m > 3600)
					{
						dx = 0;
						dy = 0;
					}
					
					totX += dx;
					totY += dy;
					matrix.postTranslate(dx, dy);
					if(dx * dx > 1 || dy * dy > 1)
					{
						needsInvalidate = true;
					}
					start.set(point1[0], point1[1]);
				}
				
				else if(mode == ZOOM)
				{
					// Scale
					if(isMultiTouch)
					{
						newDist = spacing(point1, point2);
						
						if(newDist > ZOOM_THRESHOLD)
						{
							// Example: fingers 100 px apart that move to 110 give scale 1.1, and
							// totScale 1 becomes 1.1, scaled about the previous midpoint.
							float scale = newDist / oldDist;
							
							if(!hasMultiTouch && (newDist - oldDist) > 30f)
							{
								scale = 1;
							}
							
							Vector2D newMid = newMid_touchEvent;
							midPoint(newMid, point1, point2);
							
							// The midpoint shift pans the image with the fingers, so a pinch that
							// also slides both moves and zooms.
							float dx = newMid.x - mid.x;
							float dy = newMid.y - mid.y;
							
							// Reduce Translation if not looking for Multitouch
							
							float m = (dx * dx + dy * dy);
							
							// 900 is 30 squared: when hasMultiTouch is false, a midpoint jump of
							// more than 30 px cancels both pan and scale for this event.
							if(!hasMultiTouch && m > 900)
							{
								dx = 0;
								dy = 0;
								scale = 1;
							}
							
							totScale *= scale;
							
							// A step that would push totScale outside 0.2–4 clamps totScale and
							// skips postScale for that event, so the matrix keeps its last allowed
							// scale.
							if(totScale < THRESHOLD_SCALE)
							{
								totScale = THRESHOLD_SCALE;
							}
							else if(totScale > 4f)
							{
								totScale = 4f;
							}
							else
							{
								matrix.postScale(scale, scale, mid.x, mid.y);
							}
							
							totX += dx;
							totY += dy;
							matrix.postTranslate(dx, dy);
							
							needsInvalidate = true;
							
							if(dx * dx > 1 || dy * dy > 1)
							{
								needsInvalidate = true;
							}
							
							// Stores this step's spacing and midpoint so the next move scales
							// relative to them.
							oldDist = newDist;
							mid.set(newMid);
						}
						
						// Calculate rotation
						
						double[] output = new double[3];
						// Rotation needs a previous pair, so the first ZOOM move after a lift only
						// records points.
						if(oldpoint1 != null && oldpoint2 != null)
						{
							rotation(point1, point2, oldpoint1, oldpoint2, output);
							
							if(output[0] != 0)
							{
								matrix.postRotate((float)output[0], (float)output[1], (float)output[2]);
							}
						}
						
						oldpoint1 = point1;
						oldpoint2 = point2;
						
					}
					else
					{
						// One finger left during ZOOM: fall back to DRAG from the current point so
						// the next move doesn't jump.
						if(start == null)
						{
							start = start_reuse;
						}
						
						start.set(point1[0], point1[1]);
						mode = DRAG;
					}
				}
				break;
			default:
				break;
		}
		
		// Keeps inverseMatrix in step with matrix after every event.
		matrix.invert(inverseMatrix);
		
		needsInvalidate = false;
		
		return true;
	}
	
	/**
	 * On touch event for a TouchEvent, using its coordinates directly
	 * @param event
	 * @return
	 */
	public boolean onTouch(TouchEvent event)
	{
		// Same gesture handling as the MotionEvent version, but the TouchEvent coordinates are
		// used as they are, without a parent matrix.
		float[] point1 = new float[]{event.getX(0), event.getY(0)};
		// point2 stays (0,0) with one pointer; it is read only when isMultiTouch is true.
		float[] point2 = new float[2];
		
		boolean isMultiTouch = false;
		if(event.getPointerCount() == 2)
		{
			point2[0] = event.getX(1);
			point2[1] = event.getY(1);
			
			isMultiTouch = true;
		}
		else
		{
			Log.d(TAG, "non multi touch");
		}
		
		if(start == null)
		{
			start = start_reuse;
			start.set(point1[0], point1[1]);
		}
		
		// Handle Gesture
		switch(event.getLastAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				start.set(point1[0], point1[1]);
				mode = DRAG;
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				
				if(isMultiTouch)
				{
					oldDist = spacing(point1, point2);
					if(oldDist > ZOOM_THRESHOLD)
					{
						midPoint(mid, point1, point2);
						mode = ZOOM;
					}
				}
				
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				oldpoint1 = null;
				oldpoint2 = null;
				isMultiTouchStart = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(isMultiTouch)//multi touch start && not already in multi touch gesture
				{
					// The baseline is seeded once per gesture, even when the spacing is under
					// ZOOM_THRESHOLD; a lift resets isMultiTouchStart so the next pinch seeds
					// again.
					if(!isMultiTouchStart)
					{
						oldDist = spacing(point1, point2);
						if(oldDist > ZOOM_THRESHOLD)
						{
							midPoint(mid, point1, point2);
							mode = ZOOM;
						}
						
						isMultiTouchStart = true;
					}
				}
				
				if(mode == DRAG)
				{
					if(start == null)
					{
						start = start_reuse;
						start.set(point1[0], point1[1]);
					}
					
					float dx = point1[0] - start.x;
					float dy = point1[1] - start.y;
					
					float m = (dx * dx + dy * dy);
					if(!hasMultiTouch && m > 3600)
					{
						dx = 0;
						dy = 0;
					}
					
					totX += dx;
					totY += dy;
					matrix.postTranslate(dx, dy);
					if(dx * dx > 1 || dy * dy > 1)
					{
						needsInvalidate = true;
					}
					start.set(point1[0], point1[1]);
				}
				
				else if(mode == ZOOM)
				{
					// Scale
					if(isMultiTouch)
					{
						newDist = spacing(point1, point2);
						
						if(newDist > ZOOM_THRESHOLD)
						{
							float scale = newDist / oldDist;
							
							if(!hasMultiTouch && (newDist - oldDist) > 30f)
							{
								scale = 1;
							}
							
							Vector2D newMid = newMid_touchEvent;
							midPoint(newMid, point1, point2);
							
							float dx = newMid.x - mid.x;
							float dy = newMid.y - mid.y;
							
							// Reduce Translation if not looking for Multitouch
							
							float m = (dx * dx + dy * dy);
							
							if(!hasMultiTouch && m > 900)
							{
								dx = 0;
								dy = 0;
								scale = 1;
							}
							
							totScale *= scale;
							
							if(totScale < THRESHOLD_SCALE)
							{
								totScale = THRESHOLD_SCALE;
							}
							else if(totScale > 4f)
							{
								totScale = 4f;
							}
							else
							{
								matrix.postScale(scale, scale, mid.x, mid.y);
							}
							
							totX += dx;
							totY += dy;
							matrix.postTranslate(dx, dy);
							
							needsInvalidate = true;
							
							if(dx * dx > 1 || dy * dy > 1)
							{
								needsInvalidate = true;
							}
							
							oldDist = newDist;
							mid.set(newMid);
						}
						
						// Calculate rotation
						
						double[] output = new double[3];
						if(oldpoint1 != null && oldpoint2 != null)
						{
							rotation(point1, point2, oldpoint1, oldpoint2, output);
							
							if(output[0] != 0)
							{
								matrix.postRotate((float)output[0], (float)output[1], (float)output[2]);
							}
						}
						
						oldpoint1 = point1;
						oldpoint2 = point2;
						
					}
					else
					{
						if(start == null)
						{
							start = start_reuse;
						}
						
						start.set(point1[0], point1[1]);
						mode = DRAG;
					}
				}
				break;
			default:
				break;
		}
		
		matrix.invert(inverseMatrix);
		
		needsInvalidate = false;
		
		return true;
	}
	
	/**
	 * Maps a screen point into the space under curMatrix by applying its inverse; if curMatrix
	 * can't be inverted, the new identity matrix is left as it is and the point comes back
	 * unchanged.
	 */
	private final float[] getPointerCoords(Matrix curMatrix, float x, float y)
	{
		float thePts[] = new float[2];
		
		thePts[0] = x;
		thePts[1] = y;
		
		Matrix matrix = new Matrix();
		curMatrix.invert(matrix);
		
		matrix.mapPoints(thePts);
		
		return thePts;
	}
	
	/**
	 * Finds the rotation from the previous finger pair (p1_, p2_) to the current one (p1, p2). It
	 * writes the angle in degrees to output[0] and the pivot to output[1] and output[2]; callers
	 * apply it only when output[0] is not 0.
	 */
	private final void rotation(float p1[], float p2[], float p1_[], float p2_[], double output[])
	{
		if(output == null)
		{
			output = new double[3];
		}
		
		// 1 is current point
		// 1_ subscript is last point
		
		double x_1 = p1[0];
		double y_1 = p1[1];
		double x_2 = p2[0];
		double y_2 = p2[1];
		
		double x_1_ = p1_[0];
		double y_1_ = p1_[1];
		double x_2_ = p2_[0];
		double y_2_ = p2_[1];
		
		// angle
		double d = Math.atan2(y_2 - y_1, x_2 - x_1);
		
		double d2 = Math.atan2(y_2_ - y_1_, x_2_ - x_1_);
		
		// distance
		double dis_1 = dis2points(p1, p1_);
		
		double dis_2 = dis2points(p2, p2_);
		
		double ret_angle = 0;
		// Change in direction of the line from finger 1 to finger 2, in degrees: a change from 0
		// to 0.1 rad gives about 5.7. Steps beyond ±30 become 0, including the near-±360 jump when
		// the direction crosses the ±180 line.
		double ret_angle_threshold = (d - d2) * (180 / Math.PI);
		if(ret_angle_threshold > THRESHOLD_ANGLE)
		{
			ret_angle_threshold = 0;
		}
		else if(ret_angle_threshold < -THRESHOLD_ANGLE)
		{
			ret_angle_threshold = 0;
		}
		ret_angle = ret_angle_threshold;
		
		double rotX = 0;
		double rotY = 0;
		
		output[0] = ret_angle;
		
		// no rotation if both touch points moved too far;
		// otherwise pivot around the point that moved less
		
		if(dis_1 > THRESHOLD_DIS && dis_2 > THRESHOLD_DIS)
		{
			output[0] = 0;
		}
		else if(dis_1 > dis_2)
		{
			// Finger 1 moved more, so finger 2 is the anchor: the pivot is the midpoint of its old
			// and new positions.
			rotX = (x_2 + x_2_) / 2;
			rotY = (y_2 + y_2_) / 2;
			
			output[1] = rotX;
			output[2] = rotY;
		}
		else
		{
			// Finger 2 moved at least as far, so the pivot is the midpoint of finger 1's old and
			// new positions; ties pick finger 1.
			rotX = (x_1 + x_1_) / 2;
			rotY = (y_1 + y_1_) / 2;
			
			output[1] = rotX;
			output[2] = rotY;
		}
	}
	
	private double dis2points(float[] p1, float[] p2)
	{
		return Math.sqrt(Math.pow((p2[0] - p1[0]), 2) + Math.pow((p2[1] - p1[1]), 2));
	}
	
	/**
	 * Concatenates matrix onto the canvas, draws, then concatenates inverseMatrix to undo it, so
	 * later drawing on the same canvas is untransformed.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		// Draw drawable
		if(drawable != null)
		{
			matrix.invert(inverseMatrix);
			
			canvas.concat(matrix);
			
			// Cleared on every draw, so setting color back to 0 removes the tint.
			drawable.clearColorFilter();
			
			if(color != 0)
			{
				drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
			
			drawable.draw(canvas);
			
			//draw the close button in edit mode, after the transformation matrix is set,
			//counteracting the matrix scale on its size
			if(isEdit && closeBt != null)
			{
				//scale the bound with the inverse of the total scale
				int r = (int)(closeBtBounds.left + closeBt.getIntrinsicWidth() * (1f / totScale));
				// Example: a 40 px wide button at totScale 2 gets 20 units here and is drawn 40 px
				// wide after the canvas scale. Only right and bottom change, so its top-left
				// corner stays at the drawable's corner.
				int b = (int)(closeBtBounds.top + closeBt.getIntrinsicHeight() * (1f / totScale));
				
				//just resize the bottom and right coordinate
				closeBtBounds.set(closeBtBounds.left, closeBtBounds.top, r, b);
				closeBt.setBounds(closeBtBounds);
				closeBt.draw(canvas);
			}
			
			canvas.concat(inverseMatrix);
		}
	}
	
	/**
	 * Alpha is not applied.
	 */
	@Override
	public void setAlpha(int alpha)
	{

	}
	
	/**
	 * Ignored; tinting goes through changeColor and draw instead.
	 */
	@Override
	public void setColorFilter(ColorFilter cf)
	{

	}
	
	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}
	
}
