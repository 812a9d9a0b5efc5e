/*
 * A View that holds one Matrix mapping content coordinates to view pixels, and changes it by
 * fitting, by pan and pinch gestures, or on request. Each MotionEvent is wrapped in a TouchEvent
 * and shown to an optional listener, whose TouchEventPass decides whether the TouchMSRGesture gets
 * it and what to return. The gesture calls onStarted, which snapshots the matrix, then onUpdated,
 * which rebuilds from that snapshot, clamps the zoom and calls fixBounds. Each public change ends
 * in performMatrixChanged, which gives passTouchEvent the inverted matrix and notifies the matrix
 * listener.
 */
package com.selverel.widgets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMSRGesture;
import com.selverel.math.Vector2D;

public class ScrollZoomView extends View implements TouchMSRGesture.OnUpdatedListener, TouchMSRGesture.OnStartedListener {
	private static final String TAG = "ScrollZoomView";
	/**
	 * Scratch array shared by every instance, used only by getMatrixScale.
	 */
	static float[] matrixValues_static = new float[9];
	
	// used when no listener supplies its own pass
	static TouchEventPass defaultPass = new TouchEventPass();

	/**
	 * View size from onSizeChanged; it stays 0 until layout, and fitContents does nothing while
	 * either side is 0.
	 */
	int dispW;
	int dispH;
	protected float scaleFactor; // base scale factor which makes pic fit initially
	
	OnTouchEventListener touchEventl;

	private Matrix matrix = new Matrix();
	protected int mode;
	protected static final int NONE = 0;
	protected static final int DRAG = 1;
	protected static final int ZOOM = 2;

	boolean needsInvalidate = false;

	/**
	 * Cached from the matrix by makeTotVariablesMoreAccurate before each use, so they are only
	 * valid right after that call.
	 */
	private float totX = 0;
	private float totY = 0;
	float totScale = 1;

	float[] matrixValues = new float[9];

	/**
	 * -1 marks no content size, which makes isBounded false and leaves panning unlimited.
	 */
	int original_bmpW = -1;
	int original_bmpH = -1;
	
	boolean hasMultiTouch = true;
	boolean touchEventEnabled = true;
	
	float maxZoom = 4f;
	
	public static final int AUTO_FIT_WIDTH = 1;
	public static final int AUTO_FIT_HEIGHT = 2;
	public static final int AUTO_FIT_ALL = 3;
	public static final int AUTO_FIT_FILL = 4;
	public static final int AUTO_FIT_TOP = 5;
	/**
	 * Read only by fitContents; a value outside the five constants leaves scaleFactor as it was.
	 */
	public int autoFitMethod = AUTO_FIT_FILL;
	/**
	 * When true, touches never reach the gesture and every size change refits the content.
	 */
	public boolean alwaysAutoFited = false;
	
	OnMatrixChangedListener mOnMatrixChangedListener=null;
	
	public ScrollZoomView(Context context) {
		super(context);
		init();
	}

	public ScrollZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		// Skipped in the layout editor, where the package manager and gesture wiring are not
		// wanted.
		if (!isInEditMode()) {
			hasMultiTouch = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
			Log.d(TAG, "multitouch = " + hasMultiTouch);
			
			touchGesture.setOnStartedListener(this);
			touchGesture.setOnUpdatedListener(this);
			touchGesture.setResetable(true);
			touchEvent.setResetable(true);
		}
	}
	/**
	 * Records the size and calls the hook only on a change; it does not refit, so callers call
	 * fitContents themselves.
	 */
	public void setContentSize(int width, int height){
		if(width!=original_bmpW || height!=original_bmpH){
			original_bmpW = width;
			original_bmpH = height;
			onContentSizeChanged(width, height);
		}
	}
	public int getContentWidth(){
		return original_bmpW;
	}
	public int getContentHeight(){
		return original_bmpH;
	}

	/**
	 * Reads MSCALE_X as the zoom, which holds for the uniform, unrotated scales this class builds.
	 */
	private void makeTotVariablesMoreAccurate() {
		float[] dat = matrixValues;
		matrix.getValues(dat);
		totScale = dat[Matrix.MSCALE_X];
		totX = dat[Matrix.MTRANS_X];
		totY = dat[Matrix.MTRANS_Y];
	}
	 
	public static float getMatrixScale(Matrix m) {
		float[] dat = matrixValues_static;
		m.getValues(dat);
		return dat[Matrix.MSCALE_X];
	}

	protected void countTouches(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.d(TAG, "ACTION DOWN");
			// Adds the event's whole pointer count, then clamps at zero on release so the count
			// can't go negative.
			numberOfTouches += event.getPointerCount();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			Log.d(TAG, "ACTION UP");
			numberOfTouches -= event.getPointerCount();
			if (numberOfTouches <= 0) {
				numberOfTouches = 0;
			}
			break;
		}

	}
	
	/**
	 * Expects an action already masked with ACTION_MASK; other values give "ACTION=n?".
	 */
	public String eventName(int n) {
		String eventName = "ACTION="+n+"?";
		switch (n) {
		case MotionEvent.ACTION_DOWN:
			eventName = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			eventName = "ACTION_POINTER_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			eventName = "ACTION_UP";
			break;
		case MotionEvent.ACTION_POINTER_UP:
			eventName = "ACTION_POINTER_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			eventName = "ACTION_MOVE";
			break;
		}
		return eventName;
	}

	int numberOfTouches = 0; 
	public void enableTouchEvent(boolean enable) {
		touchEventEnabled = enable;
	}
	int minTouches = -1; // <0 means false
	public void setMinTouches(int i) {
		minTouches = i;
	}

	Vector2D centerTouch = new Vector2D();
	Vector2D newMid_touchEvent = new Vector2D();

	TouchMSRGesture touchGesture = new TouchMSRGesture();

	Vector2D start_reuse = new Vector2D();
	TouchEvent touchEvent = new TouchEvent();
	
	boolean resetTouches = false;
	
	TouchEvent passTouchEvent = new TouchEvent();
	Matrix tmpMatrix = new Matrix();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// passTouchEvent copies touchEvent, so the listener sees it together with the inverse
		// matrix set in performMatrixChanged.
		touchEvent.onTouchEvent(event);
		passTouchEvent.onTouchEvent(touchEvent);
		TouchEventPass pass=null;
		if(touchEventl!=null)pass = touchEventl.onTouchEvent(this, passTouchEvent);
			
		if(pass==null)pass=defaultPass;
			 
		// Order matters: a listener that turns off doDefault handles the event alone; auto-fit,
		// disabled touch or too few pointers keep the gesture unfed. In each case getReturn(false)
		// is returned unless the pass forces a value.
		if(!pass.doDefault){
			return pass.getReturn(false);
		}else if(alwaysAutoFited){
			return pass.getReturn(false);
		}else{
			if(touchEventEnabled == false) return pass.getReturn(false);
			// A negative minTouches never blocks, since every event has at least one pointer.
			if(event.getPointerCount()<minTouches) return pass.getReturn(false);
			boolean touched = touchGesture.onTouchEvent(touchEvent);  
			return pass.getReturn(touched);
		}
	}
	/**
	 * Returned by a listener to steer onTouchEvent; forceReturn replaces the result with
	 * forceReturnValue, and a null return uses the shared defaultPass.
	 */
	public static class TouchEventPass{
		public TouchEventPass(){
			forceReturnValue=false;
			forceReturn=false;
			doDefault=true;
		}
		public boolean forceReturnValue=false;
		public boolean forceReturn=false;
		public boolean doDefault=true;
		public void reset(){
			forceReturnValue=false;
			forceReturn=false;
			doDefault=true;
		}
		public boolean getReturn(boolean actual){
			if(forceReturn)
				return forceReturnValue;
			else
				return actual;
		}
	}
	public static interface OnTouchEventListener{
		public TouchEventPass onTouchEvent(ScrollZoomView v, TouchEvent p);
	}
	public void setOnTouchEventListener(OnTouchEventListener l){
		touchEventl = l;
	}
	public void setMaxZoom(float f){
		maxZoom = f;
	}
	public void performMatrixChanged(){
		matrix.invert(tmpMatrix);
		passTouchEvent.setMatrix(tmpMatrix);
		onMatrixChanged(matrix);
	}
	public void onMatrixChanged(Matrix matrix) {
		if(mOnMatrixChangedListener!=null)mOnMatrixChangedListener.onMatrixChanged(this, matrix);
	}
	public static interface OnMatrixChangedListener{
		public void onMatrixChanged(ScrollZoomView szv, Matrix matrix);
	}
	public void setOnMatrixChangedListener(OnMatrixChangedListener listen){
		mOnMatrixChangedListener=listen;
	}
	
	public void onContentSizeChanged(int w, int h){
		
	}

	public boolean isBounded(){ 
		return original_bmpH > 0 && original_bmpW > 0;
	}
	public boolean isUnbounded(){
		return !isBounded();
	}
	/**
	 * Keeps the view centre over the content: totX must stay in [dispW/2 - bmpW, dispW/2]. With
	 * dispW 800 and bmpW 2000 the range is [-1600, 400], so totX 500 is moved by -100 and totX
	 * -1700 by +100. Returns whether it translated, without notifying; callers call
	 * performMatrixChanged.
	 */
	public boolean fixBounds() {
		boolean matrixChanged = false;

		makeTotVariablesMoreAccurate();
		
		// Unbounded content has no edges to clamp to, so panning is left free.
		if(isUnbounded()) return false;
		
		// bitmap sizes scaled for current screen zoom
		int bmpW = (int) (original_bmpW * totScale);
		int bmpH = (int) (original_bmpH * totScale);

		// fix x-size issues
		float n_totX = -totX;
		if (totX > dispW / 2) {
			matrix.postTranslate(-totX + dispW / 2, 0);
			totX = dispW / 2;
			matrixChanged = true;
		}
		if (dispW / 2 + n_totX > bmpW) {
			matrix.postTranslate(dispW / 2 + n_totX - bmpW, 0);
			totX = dispW / 2 + bmpW;
			matrixChanged = true;
		}
		// fix y-size issues
		float n_totY = -totY;
		if (dispH / 2 + n_totY > bmpH) {
			matrix.postTranslate(0, (dispH / 2 + n_totY) - bmpH);
			totY = -(bmpH - dispH / 2);
			matrixChanged = true;
		}
		if (totY > dispH / 2) {
			matrix.postTranslate(0, dispH / 2 - totY);
			totY = dispH / 2;
			matrixChanged = true;
		}

		return matrixChanged;
	}
    public void ensurePointInView(Vector2D vec){
    	ensurePointInView(vec.x, vec.y);
    }
	/**
	 * Maps the content point into view pixels and shifts the matrix just enough to bring it inside
	 * [0, dispW] by [0, dispH]; a point at view x -30 gives a +30 shift.
	 */
	public void ensurePointInView(float x, float y) {
		float[] pt = new float[2];
		pt[0]=x;
		pt[1]=y;
		boolean changed=false;
		matrix.mapPoints(pt);
		float pt_x = pt[0];
		float pt_y = pt[1];
		
		float view_tl_x=0;
		float view_tl_y=0;
		float view_w=dispW;
		float view_h=dispH;
		float view_br_x=view_tl_x+view_w;
		float view_br_y=view_tl_y+view_h;
		
		Log.d(TAG, "viewport: "+view_tl_x+", "+view_tl_y+", "+view_br_x+", "+view_br_y+"     "+pt_x+", "+pt_y);
		
		if(pt_x<view_tl_x){
			matrix.postTranslate(view_tl_x-pt_x, 0);
			Log.d(TAG, "viewport ensure in view: x < topLeftX");
			changed=true;
		}else if(pt_x>view_br_x){
			matrix.postTranslate(view_br_x-pt_x, 0);
			changed=true;
			Log.d(TAG, "viewport ensure in view: x > bottomRightX");
		}
		if(pt_y<view_tl_y){
			matrix.postTranslate(0, view_tl_y-pt_y);
			changed=true;
			Log.d(TAG, "viewport ensure in view: y < topLeftY");
		}else if(pt_y>view_br_y){
			matrix.postTranslate(0, view_br_y-pt_y);
			changed=true;
			Log.d(TAG, "viewport ensure in view: y > bottomRightY");
		}
		if(changed) performMatrixChanged();
	}
    public float getZoom(){
    	return totScale;
    }
	
    public void fitContents(){ 
		fitContents(extraScale);
	}
	
    float extraScale = 1.0f;
    public void setExtraScale(float zoom){
    	extraScale=zoom;
    }
    /**
     * Unbounded content is not scaled; the content origin is put at the view centre.
     */
    public void fitContents(float extra_scale) { 
    	if(dispW>0 && dispH>0){ 
    		if(isUnbounded()){
    			 scaleFactor=extra_scale;
    			 
    			matrix.reset();
    			matrix.preTranslate(dispW / 2, dispH / 2);
    			
    			needsInvalidate = false;
    			performMatrixChanged();
    			invalidate();
    			
    		}else{
    			
    			float scaleFactorW = (float) original_bmpW / dispW;
    			float scaleFactorH = (float) original_bmpH / dispH;
    			 
    			if(autoFitMethod==AUTO_FIT_FILL){ 
    				// FILL takes the smaller ratio so the content covers the view; ALL takes the
    				// larger so all of it shows. Content 2000x1000 in a 1000x1000 view gives
    				// ratios 2 and 1: FILL draws at scale 1 shifted (-500, 0), ALL at 0.5 shifted
    				// (0, 250).
    				scaleFactor = (scaleFactorW<scaleFactorH?scaleFactorW:scaleFactorH);
    			}else if(autoFitMethod==AUTO_FIT_ALL){
     				scaleFactor = (scaleFactorW>scaleFactorH?scaleFactorW:scaleFactorH);
     			}else if(autoFitMethod==AUTO_FIT_WIDTH){
     				scaleFactor = scaleFactorW;
     			}else if(autoFitMethod==AUTO_FIT_HEIGHT){
     				scaleFactor = scaleFactorH; 
     			}else if(autoFitMethod==AUTO_FIT_TOP){
     				scaleFactor = scaleFactorW;
     			}
    			 
    			Log.d(TAG, "setUpScale scaleFactorW = " + scaleFactorW);
    			Log.d(TAG, "setUpScale scaleFactorH = " + scaleFactorH);
    			Log.d(TAG, "setUpScale scaleFactor = " + scaleFactor);
    			matrix.reset();
    			matrix.postScale(1.0f / scaleFactor, 1.0f / scaleFactor);
    			if(autoFitMethod==AUTO_FIT_TOP){
    				matrix.postTranslate(0, 0);
    			}else{
    				matrix.postTranslate((dispW - original_bmpW / scaleFactor) / 2, (dispH - original_bmpH / scaleFactor) / 2);
    			}
    			// scaleFactor now bounds how far out the user may zoom
    			scaleFactor = (scaleFactorW>scaleFactorH?scaleFactorW:scaleFactorH);
    			// With ratios 2 and 1 and extra 1.0, scaleFactor becomes 2 * 2.05 = 4.1, so
    			// onUpdated won't zoom below 1/4.1, about 0.244.
    			scaleFactor *= (1.05+extra_scale);
    		
    			fixBounds();
    			
    			needsInvalidate = false;
    			performMatrixChanged();
    			invalidate();
    		}
    	} 
	}
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
    	if(!isInEditMode()){
	        super.onSizeChanged(w, h, oldw, oldh);
	        dispW = w;
			dispH = h;
	
			// Fits on the first non-zero size only, unless alwaysAutoFited asks for a refit on
			// every size change.
			if (dispW > 0 && dispH > 0 && (!isFit || alwaysAutoFited)) {
				isFit = true;
				fitContents();
			}
    	}
    }
	boolean isFit=false;
    
    public void getInnerTransformMatrix(Matrix dst){
    	dst.set(matrix);
    }
    /**
     * Scales by the smaller of the two ratios so the whole rect fits, then centres it: a 400x100
     * rect in an 800x600 view gets scale 2. The pre-operations map a content point p to view
     * centre + scale * (p - rect centre). maxZoom and fixBounds are not applied.
     */
    public void showRect(RectF rect){
    	Matrix dst = new Matrix();
    	dst.reset();
		float scaleFactorHorizontal = dispW/rect.width();
		float scaleFactorVertical = dispH/rect.height();
		float scale = (scaleFactorHorizontal>scaleFactorVertical?scaleFactorVertical:scaleFactorHorizontal);
		
		float rect_center_x = (rect.left+rect.right)/2f;
		float rect_center_y = (rect.top+rect.bottom)/2f;
		
		dst.preTranslate(dispW / 2f, dispH / 2f);
		dst.preScale(scale, scale);
		dst.preTranslate(-rect_center_x, -rect_center_y);
		
		setInnerTransformMatrix(dst);
    }
    public void setInnerTransformMatrix(Matrix dst){
    	// The equality test skips listener calls and redraws when nothing changes.
    	if(!matrix.equals(dst)){
    		matrix.set(dst);
    		performMatrixChanged();
    		invalidate();
    	}
    }
	Matrix initialMatrix = new Matrix();
    @Override
	public void onStarted(TouchMSRGesture t) {
		// Snapshots the matrix at gesture start; onUpdated always rebuilds from this snapshot.
		if(!initialMatrix.equals(matrix)){
			initialMatrix.set(matrix);
			performMatrixChanged();
		}
    }
    @Override
	public void onUpdated(TouchMSRGesture g, Vector2D delta, double zoom, double rotation, Vector2D mid) {
		// Starting from the snapshot means zoom and delta are applied as totals since the gesture
		// began; rotation is not used.
		matrix.set(initialMatrix);
		makeTotVariablesMoreAccurate();
		double scale = zoom;
		// both limits are checked against the unclamped resulting zoom
		double newScale = totScale * zoom;
		// Zoom is clamped to [1/scaleFactor, maxZoom]. With totScale 0.5, scaleFactor 4 and zoom
		// 0.4, the result 0.2 is raised: scale becomes 1/(4*0.5) = 0.5, so the zoom lands at 0.25.
		// With totScale 2, maxZoom 4 and zoom 3, scale becomes 2 and the zoom lands at 4.
		if (newScale < 1.0 / scaleFactor) {
			scale = 1.0 / (scaleFactor * totScale);
		}
		if (newScale > maxZoom) {
			scale = maxZoom / totScale;
		}
		matrix.postScale((float)scale, (float)scale, mid.x, mid.y);
		
		matrix.postTranslate(delta.x, delta.y);
		// Clamps the pan after scaling and translating, so a zoom-out near an edge can't leave the
		// view centre off the content.
		fixBounds();
		performMatrixChanged();
		invalidate();
	}
}
