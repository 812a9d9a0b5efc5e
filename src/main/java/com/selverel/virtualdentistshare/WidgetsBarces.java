/*
 * A bar menu that keeps a current color and the previous one, opens a color picker seeded with
 * both, and tells its listener about visibility changes. setCallbackListener must be called before
 * showColorDialog, because the dialog is only created there.
 */
package com.selverel.virtualdentistshare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.selverel.virtualdentistshare.utils.ColorPickerDialog;
import com.selverel.virtualdentistshare.widgets_modified.BarMenu;

public class WidgetsBarces extends BarMenu {

	private static final String TAG = "WidgetsBarces";
	private Context ctx = null;
	public int color = Color.TRANSPARENT, oldColor = Color.TRANSPARENT;
	private ColorPickerDialog colorDialog;
	public CallbackListener callbackListener;
	
	
	public WidgetsBarces(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;						
	}
	
	public void showColorDialog() {
		colorDialog.setColor(color, oldColor);
		colorDialog.show();
	}
	
	/**
	 * Moves the current color into oldColor before storing the new one, so the picker can show
	 * both.
	 */
	public void setNewColor(int c) {
		oldColor = color;
		color = c;
	}
	
	public void setCallbackListener(CallbackListener l) {
		callbackListener = l;
		
		colorDialog = new ColorPickerDialog(ctx, callbackListener, "CurColor");
	}
	
	@Override	
	public void setVisibility(int visibility) {
	    // The old visibility is read before super changes it, so the listener gets the real
	    // transition.
	    int oldv = this.getVisibility();
	    
		super.setVisibility(visibility);
		
		if (callbackListener != null)
			callbackListener.onVisibilityChange(oldv, visibility);
	}

	
	
	/**
	 * Combines color-change events from the picker with visibility changes of the bar.
	 */
	interface CallbackListener extends ColorPickerDialog.OnColorChangedListener { 
		public void onVisibilityChange(int oldV, int newV);
	}
	
	
}//end of class
