/*
 * Tool panel for drill and fill. It inflates its layout, then looks up its text views, buttons and
 * two brush-size bars through the host activity. A curSize of -1 marks a bar as inactive. Choosing
 * one bar or changing its size deactivates the other and reports the size to the listener, along
 * with whether drilling is active. init must run after the layout is attached to the activity,
 * because the lookups go through activity.findViewById.
 */
package com.selverel.virtualdentistshare;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.RoundRectButtonDrawable;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.utils.BrushSizeBar;

public class WidgetsFilling extends WidgetsGeneral implements View.OnClickListener  {

	public static final String TAG = "WidgetsFilling";
		
	
	public Button buttonClear;
	public ImageView buttonDrill, buttonFill;
	public TextView textview0, textview1, textview2, textview3, textview4;
	public BrushSizeBar brush0, brush1;
	public String text0 = "Drag finger on the edges of teeth to apply drilling or filling", 
			text1 = "SIZE", text2 = "SIZE", text3 = "Drill", text4 = "Fill";
	public float textsize0 = 6 , textsize1 = 6, textsize2 = 6, textsize3 = 11, textsize4 = 11;
	
	private Activity activity;
	private CallbackListenerWidgets onWidgetChange = null;
	
	
	
	public WidgetsFilling(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, or this cast throws.
		activity = (Activity)context;
		
		//Load xml configuration
		LayoutInflater layoutinflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutinflater.inflate(R.layout.widgetsfilling, this);    

	}

	/**
	 * Only a listener that also implements CallbackListenerWidgets receives brush and clear
	 * events. Any other listener just gets the base callbacks.
	 */
	public void setCallbackListener(CallbackListener l) {
		super.setCallbackListener(l);
		if (l instanceof CallbackListenerWidgets)
			onWidgetChange = (CallbackListenerWidgets)l;
	}
	
	
	
	/**
	 * Drilling counts as active whenever the drill bar, brush0, is not marked -1.
	 */
	public boolean isDrill() {
		if (brush0.curSize != -1)
			return true;
		return false;
	
	}
	
	/**
	 * Returns the active bar's size. If both bars are inactive, it returns -1.
	 */
	public int getBrushSize() {
		int ret;
		
		if (brush0.curSize != -1)
			ret = brush0.curSize;
		else if (brush1.curSize != -1)
			ret = brush1.curSize;
		else
			ret = brush0.curSize;
		
		return ret;
	}
	
	/**
	 * Fixes the panel height to menuh before the child views are sized from it. The parent layout
	 * must be a RelativeLayout.
	 */
	public void init(int menuw, int menuh) {
		W = menuw;
		H = menuh;
		
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)this.getLayoutParams();
		param.height = menuh;
		this.setLayoutParams(param);
		
		initTextView();
		initButtons();		
		
		initBrushSizeBar();	
		
		
		
	}
	
	public void reset(){
		//end of reset()
	}
	
	@Override
    public void onClick(View v) {
		
		switch(v.getId()) {
		 case R.id.filling_btClear:
			 if (onWidgetChange != null)
				 onWidgetChange.onClearClick();
			 break;		
		 // Selecting a tool resets its bar to size 0 and turns off the other bar, so only one is
		 // active.
		 case R.id.filling_btDrill:
			 brush1.curSize = -1;
			 brush1.invalidate();	
			 brush0.curSize = 0;
			 brush0.invalidate();	
			 if (onWidgetChange != null)
				 onWidgetChange.onBrushCange(getBrushSize(),true);
			 break;				
		 case R.id.filling_btFill:			 
			 brush0.curSize = -1;			
			 brush0.invalidate();		
			 brush1.curSize = 0;
			 brush1.invalidate();
			 if (onWidgetChange != null)
				 onWidgetChange.onBrushCange(getBrushSize(),false);
			 break;				
		 	 
		}			
		
	}
	
	
	
	private void initTextView() {
		textview0 = (TextView)activity.findViewById(R.id.filling_textview0);
		textview0.setTextSize(textsize0);
		
		textview1 = (TextView)activity.findViewById(R.id.filling_textview1);
		textview1.setTextSize(textsize1);
		
		textview2 = (TextView)activity.findViewById(R.id.filling_textview2);
		textview2.setTextSize(textsize2);
		
		textview3 = (TextView)activity.findViewById(R.id.filling_textview3);
		textview3.setTextSize(textsize3);
		
		textview4 = (TextView)activity.findViewById(R.id.filling_textview4);
		textview4.setTextSize(textsize4);
	}
	
	private void initButtons() {
		buttonDrill = (ImageView)activity.findViewById(R.id.filling_btDrill);		
		buttonDrill.setOnClickListener(this);
		
		buttonFill = (ImageView)activity.findViewById(R.id.filling_btFill);		
		buttonFill.setOnClickListener(this);
		
		buttonClear = (Button)activity.findViewById(R.id.filling_btClear);
		buttonClear.setOnClickListener(this);
		
        buttonClear.setBackgroundDrawable(new RoundRectButtonDrawable());
	}
	
	/**
	 * Each bar is 70% of the panel height and a third of that wide. For example, H=100 gives a bar
	 * 70 tall and 23 wide. The drill bar starts active at size 0 and the fill bar starts inactive.
	 */
	private void initBrushSizeBar() {
		////////Settings for first brush
		brush0 = (BrushSizeBar)activity.findViewById(R.id.filling_brush0);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)brush0.getLayoutParams();		
		params.height = (int)(H*0.7);
		params.width = params.height/3;
		brush0.setLayoutParams(params);
		
		brush0.callbackBrushSizeChange = new BrushSizeBar.OnBrushSizeChange() {									
			@Override
			public void onBrushSizeChange(float f) {
				brush1.curSize = -1;
				brush1.invalidate();
				if (onWidgetChange != null)
					 onWidgetChange.onBrushCange(f,true);	
			}
		};		
		brush0.curSize = 0;
		
		
		
		/////////Settings for second brush
		brush1 = (BrushSizeBar)activity.findViewById(R.id.filling_brush1);
		
		params = (RelativeLayout.LayoutParams)brush1.getLayoutParams();		
		params.height = (int)(H*0.7);
		params.width = params.height/3;
		brush1.setLayoutParams(params);
		
		
		brush1.callbackBrushSizeChange = new BrushSizeBar.OnBrushSizeChange() {									
			@Override
			public void onBrushSizeChange(float f) {				
				brush0.curSize = -1;
				brush0.invalidate();
				if (onWidgetChange != null)
					 onWidgetChange.onBrushCange(f,false);
			}
		};		
		brush1.curSize = -1;
	}


	
	//////////////////
	//CALLBACKS
	/////////////////
	
	public interface CallbackListenerWidgets extends CallbackListener {
		public void onBrushCange(float f, boolean isDrill);
		public void onClearClick();
	}
	
}
