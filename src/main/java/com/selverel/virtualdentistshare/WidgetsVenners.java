/*
 * Builds a veneer panel with a hint line on top and two half-width groups below it. One group
 * holds three veneer buttons (left canine, incisor, right canine); the other holds a colour seek
 * bar. Tapping a button sends the matching full-size drawable id to the listener. Every progress
 * change of the bar sends the bar's current colour. Button widths keep fixed ratios to a height:
 * initButtons sets them from the panel height, and onSizeChanged resets them from the button
 * group's measured height. onSizeChanged uses the buttons, so init must have run before the first
 * size change.
 */
package com.selverel.virtualdentistshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.utils.ColorSeekBar;
import com.selverel.virtualdentistshare.utils.GraphHelper;

public class WidgetsVenners  extends WidgetsGeneral implements View.OnClickListener{
	public static final String TAG = "WidgetsVenners";

	public TextView textview0, textview1, textview2;
    private ColorSeekBar seekBar;
    private Button buttonLeft, buttonMid, buttonRight;   
    private RelativeLayout buttonGroup, ColorBarGroup;
    
	/**
	 * These public texts, sizes and colours are read only in initTextView, so changes take effect
	 * only if made before init.
	 */
	public String text0 = "Veneers can be adjusted by pinching them with 2 fingers.";
	public float textsize0 = 6.f;
	public int textcolor0 = Color.WHITE;
	
	public String text1 = "ADD NEW VENNER";
	public float textsize1 = 6.f;
	public int textcolor1 = Color.WHITE;
	
	public String text2 = "ADJUST COLOR";
	public float textsize2 = 6.f;
	public int textcolor2 = Color.WHITE;

    private int id_seekbar = 1;
    private int id_textview0 = 2;
    private int id_buttonleft = 3;
    private int id_buttonmid = 4;
    private int id_buttonright = 5;
    private int id_textview1 = 6;
    private int id_textview2 = 7;
    private int id_layout1 = 8;
    private int id_layout2 = 9;
    private CallbackListenerWidgets onWidgetChange = null;
    private Activity activity;
    
    public interface CallbackListenerWidgets extends WidgetsGeneral.CallbackListener {
    	void onItemClick(int drawableID);
    	void onProcessBarChange(int color);
    }
    
	public WidgetsVenners(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires an Activity context. All nine ids come from GraphHelper.findUnusedId
		// so that the BELOW, LEFT_OF and RIGHT_OF rules can name siblings.
		activity = (Activity) context;
		id_seekbar = GraphHelper.findUnusedId(activity);
    	id_textview0 = GraphHelper.findUnusedId(activity);
    	id_buttonleft = GraphHelper.findUnusedId(activity);
        id_buttonmid = GraphHelper.findUnusedId(activity);
        id_buttonright = GraphHelper.findUnusedId(activity);
        id_textview1 = GraphHelper.findUnusedId(activity);
        id_textview2 = GraphHelper.findUnusedId(activity);
        id_layout1 = GraphHelper.findUnusedId(activity);
        id_layout2 = GraphHelper.findUnusedId(activity);
    	
	}
	
	@Override
	public void setCallbackListener(CallbackListener l) {
		super.setCallbackListener(l);
		if(l instanceof CallbackListenerWidgets)
			onWidgetChange = (CallbackListenerWidgets) l;
	}
	
	//-------------------------------------------
	public void init(int menuw, int menuh, int seekbarcolor_start,  int seekbarcolor_end){
		W = menuw;
    	H = menuh;
    	// The layout params must be RelativeLayout params. W and H are set first because the group
    	// widths and bar size come from them. initLayout must come before the other helpers, since
    	// they add children into buttonGroup and ColorBarGroup.
    	LayoutParams param = (LayoutParams) getLayoutParams();
    	param.height = menuh;
    	setLayoutParams(param);
    	initLayout();
		initTextView();
		initButtons();
		initSeekBar(seekbarcolor_start, seekbarcolor_end);
	}
	
	@Override
	public void reset(){
		
	}
	
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// The width ratios match initButtons: 80:127 for the two side buttons and 80:94 for the
    	// middle one, here applied to the group's measured height rather than 60% of H.
    	int final_height = buttonGroup.getMeasuredHeight();
    	int vennerLeftwidth = final_height * 80 / 127;
    	int vennerMidwidth = final_height * 80 / 94;
    	buttonLeft.setWidth(vennerLeftwidth);
    	buttonMid.setWidth(vennerMidwidth);
    	buttonRight.setWidth(vennerLeftwidth);
    }
	//-------------------------------------------
	
	//init
	private void initLayout(){
		buttonGroup = new RelativeLayout(ctx);
		buttonGroup.setId(id_layout1);
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.addRule(ALIGN_PARENT_LEFT, TRUE);
        params1.addRule(BELOW, id_textview0);
        // Each group is given half the panel width, W / 2. The veneer buttons go on the left and
        // the colour bar on the right.
        params1.width = (W / 2);
        addView(buttonGroup, params1);
        
        ColorBarGroup = new RelativeLayout(ctx);
        ColorBarGroup.setId(id_layout2);
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(ALIGN_PARENT_RIGHT, TRUE);
        params2.addRule(BELOW, id_textview0);
        params2.addRule(LEFT_OF, id_layout1);
        params2.width = (W / 2);
        addView(ColorBarGroup, params2);
	}
	
	private void initTextView(){

		textview0 = new TextView(ctx);
		textview0.setId(id_textview0);
		textview0.setText(text0);
		textview0.setTextSize(textsize0);
		textview0.setTextColor(textcolor0);
		LayoutParams params0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params0.addRule(ALIGN_PARENT_TOP, TRUE);
		params0.addRule(CENTER_HORIZONTAL, TRUE);
        addView(textview0, params0);
	
		textview1 = new TextView(ctx);
		textview1.setId(id_textview1);
		textview1.setText(text1);
		textview1.setTextSize(textsize1);
		textview1.setTextColor(textcolor1);

		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(CENTER_HORIZONTAL, TRUE);
		params1.addRule(BELOW, id_textview1);
		buttonGroup.addView(textview1, params1);
		
		textview2 = new TextView(ctx);
		textview2.setId(id_textview2);
		textview2.setText(text2);
		textview2.setTextSize(textsize2);
		textview2.setTextColor(textcolor2);
		
		LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(CENTER_HORIZONTAL, TRUE);
		params2.addRule(BELOW, id_textview2);
		ColorBarGroup.addView(textview2, params2);
		
	}
	
	private void initButtons(){
		LayoutParams params;
		// Buttons are 60% of the panel height. With H = 200 that is 120, so the side buttons are
		// 120*80/127 = 75 px and the middle one is 120*80/94 = 102 px wide after integer division.
		int buttonheight = (int) (H * 0.6);
		int buttonMarginRight = 10;
		int buttonMarginLeft = 10;
        int vennerLeftwidth = buttonheight * 80 / 127;
        int vennerMidwidth = buttonheight * 80 / 94;
        
		buttonLeft = new Button(ctx);
		buttonLeft.setId(id_buttonleft);
		buttonLeft.setBackgroundResource(R.drawable.veneer_canine_left_small);
		buttonLeft.setOnClickListener(this);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The side buttons are placed relative to the middle button, which is centred, so the
		// three stay grouped around the group's centre. They have 10 px gaps between them.
		params.addRule(LEFT_OF, id_buttonmid);
		params.addRule(BELOW, id_textview1);
		params.rightMargin = buttonMarginRight;
				
		buttonLeft.setWidth(vennerLeftwidth);
		buttonGroup.addView(buttonLeft, params);
		
		buttonMid = new Button(ctx);
		buttonMid.setId(id_buttonmid);
		buttonMid.setBackgroundResource(R.drawable.veneer_canine_mid_small);
		buttonMid.setOnClickListener(this);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(BELOW, id_textview1);
		params.addRule(CENTER_HORIZONTAL , TRUE);
		
		buttonMid.setWidth(vennerMidwidth);
		buttonGroup.addView(buttonMid, params);
		
		
		buttonRight = new Button(ctx);
		buttonRight.setId(id_buttonright);
		buttonRight.setBackgroundResource(R.drawable.veneer_canine_right_small);
		buttonRight.setOnClickListener(this);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RIGHT_OF, id_buttonmid);
		params.addRule(BELOW, id_textview1);
		buttonRight.setWidth(vennerLeftwidth);
		params.leftMargin = buttonMarginLeft;
		
		buttonGroup.addView(buttonRight, params);

	}
	
	private void initSeekBar(int colorstart, int colorend){
		seekBar = new ColorSeekBar(ctx);
		seekBar.setId(id_seekbar);
		seekBar.setColor(colorstart, colorend);
		seekBar.setMax(100);
		
		ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
		thumb.setIntrinsicHeight(80);
		thumb.setIntrinsicWidth(30);
		seekBar.setThumb(thumb);
		
		// The colour bar starts fully at its maximum, 100. The listener is not attached yet, so
		// this initial value is not reported.
		seekBar.setProgress(seekBar.getMax());
		seekBar.setVisibility(VISIBLE);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// It reports the colour from ColorSeekBar.getCurColor, not the progress number. It
				// reads the seekBar field, since the callback's bar parameter is named arg0. It
				// fires for changes made in code as well as by touch.
				if(onWidgetChange!=null){
					onWidgetChange.onProcessBarChange(seekBar.getCurColor());
            	}
			}
		});
		
				
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(H*0.45));
		params2.addRule(ALIGN_PARENT_LEFT, TRUE);
		params2.addRule(BELOW, id_textview2);
		params2.leftMargin = W/20;
		params2.rightMargin = W/20;
		params2.topMargin = H/20;
		params2.bottomMargin = H/20;
		ColorBarGroup.addView(seekBar, params2);
	}

	@Override
	public void onClick(View v) {
		if(onWidgetChange!=null){
			int buttonID = v.getId();
			
    		// Each small button's id maps to the matching full-size drawable: left canine,
    		// incisor, right canine. Any other id, or a missing widget listener, does nothing.
    		if(buttonID == id_buttonleft)
    			onWidgetChange.onItemClick(R.drawable.veneer_canine_left);
    		else if(buttonID == id_buttonmid)
    			onWidgetChange.onItemClick(R.drawable.veneer_incisor);
    		else if(buttonID == id_buttonright)
    			onWidgetChange.onItemClick(R.drawable.veneer_canine_right);
		}
	}
}
