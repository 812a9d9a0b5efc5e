/*
 * Base RelativeLayout for tool panels. It keeps the context, the last size in W and H, and an
 * optional listener that hears of visibility changes made through setVisibility. Subclasses supply
 * reset.
 */
package com.selverel.virtualdentistshare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class WidgetsGeneral extends RelativeLayout {
	private static final String TAG = "WidgetsGeneral";

	public Context ctx;
	public CallbackListener callbackListener;

    public int W, H;

	public abstract void reset();
	
	interface CallbackListener{
		void onVisibilityChange(int oldVisibility, int newVisibility);
	}
	
	public WidgetsGeneral(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	
	public void setCallbackListener(CallbackListener l){
		callbackListener = l;
	}
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	W = w;
    	H = h;
    }
    
    @Override
    public void setVisibility(int newVisibility) {
    	// Read before calling super so the listener gets both the old and the new value. It is
    	// notified even when the two are equal.
    	int lastVisibility = getVisibility();
    	super.setVisibility(newVisibility);
    	if(callbackListener!=null)
    		callbackListener.onVisibilityChange(lastVisibility, newVisibility);
    }
}
