/*
 * Builds a panel with a centred caption, a Reset button on the right and a plain seek bar to its
 * left. The bar runs from 0 to 100 and starts at the midpoint, 50. Releasing the thumb reports
 * progress as a 0–1 rate and records the integer progress for undo. Tapping Reset only forwards
 * onResetClick to the listener. doUndo walks back through the recorded positions and falls back to
 * the midpoint when none remain.
 */
package com.selverel.virtualdentistshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.libs.drawable.RoundRectButtonDrawable;
import com.selverel.virtualdentistshare.utils.GraphHelper;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.util.ArrayList;

public class WidgetsGumReshaping extends WidgetsGeneral implements UndoControl.UndoInterface{
	public static final String TAG = "WidgetsGumReshaping";
	private TextView textview;
	private Button resetButton;
	private SeekBar seekBar;

	private int id_textview = 2;
    private int id_button = 3;
    private int id_seekbar = 4;
    private CallbackListenerWidgets onWidgetChange = null;
    private Activity activity;
    int seekbar_maxval = 100;
    ArrayList<undoIndo> undoList = new ArrayList<undoIndo>();
    float curSeekBarVal = 0.0f;
    
    public interface CallbackListenerWidgets extends WidgetsGeneral.CallbackListener {
		void onProcessBarChange(float progressRate);
		void onResetClick();
	}
    
    public WidgetsGumReshaping(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires an Activity context. The three ids are fetched so that the BELOW and
		// LEFT_OF rules in the init helpers can refer to the caption and the button.
		activity = (Activity) context;
		id_textview = GraphHelper.findUnusedId(activity);
		id_button = GraphHelper.findUnusedId(activity);
		id_seekbar = GraphHelper.findUnusedId(activity);
	}
	
	public void resetSeekBar(){
		// 100 / 2 gives 50, the same start value initSeekBar uses. The change is made in code, so
		// onStopTrackingTouch does not run: nothing is reported and undoList is left alone.
		seekBar.setProgress(seekbar_maxval/ 2);
	}

	@Override
	public void setCallbackListener(CallbackListener l) {
		super.setCallbackListener(l);
		if(l instanceof CallbackListenerWidgets)
			onWidgetChange = (CallbackListenerWidgets) l;
	}
	
	public void init(int menuw, int menuh, String text, float textsize, int textcolor){
		W = menuw;
    	H = menuh;
    	// The existing layout params must be RelativeLayout params, and W and H must be set before
    	// the helpers below, which size margins from them.
    	LayoutParams param = (LayoutParams) getLayoutParams();
    	param.height = menuh;
    	setLayoutParams(param);
		initTextView(text, textsize, textcolor);
		// The button comes before the seek bar here, and the seek bar's LEFT_OF rule names the
		// button id.
		initToggleButton();
		initSeekBar();
	}

	@Override
	public void reset(){
		
	}

	private void initTextView(String text, float textsize, int textcolor){
		textview = new TextView(ctx);
		textview.setId(id_textview);
		textview.setText(text);
		textview.setTextSize(textsize);
		textview.setTextColor(textcolor);
		
		LayoutParams params0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params0.addRule(ALIGN_PARENT_TOP, TRUE);
		params0.addRule(CENTER_HORIZONTAL, TRUE);
		params0.leftMargin = W/20;
		params0.topMargin = H/20;
        addView(textview, params0);
	}
	
	private void initToggleButton(){
		resetButton = new Button(ctx);
		resetButton.setText("Reset");
		resetButton.setTextColor(Color.WHITE);
		resetButton.setBackgroundDrawable(new RoundRectButtonDrawable());
		resetButton.setId(id_button);
		resetButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onWidgetChange!=null)
						onWidgetChange.onResetClick();							
				}
			});
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The button sits at the right edge beneath the caption, on the same row as the seek bar.
		params1.addRule(ALIGN_PARENT_RIGHT, TRUE);
		params1.addRule(BELOW, id_textview);
		params1.rightMargin = W/20;
		params1.topMargin = H/20;
		addView(resetButton, params1);
	}
	
	private void initSeekBar(){
		seekBar = new SeekBar(ctx);
		seekBar.setId(id_seekbar);
		seekBar.setMax(seekbar_maxval);
		seekBar.setProgress(seekbar_maxval/ 2);
		seekBar.setVisibility(VISIBLE);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(onWidgetChange!=null){
					onWidgetChange.onProcessBarChange((float)seekBar.getProgress()/ seekBar.getMax());
					// Progress 70 of 100 reports 0.7, and the raw 70 is stored for undo. With no
					// widget listener, nothing is reported or saved.
					curSeekBarVal = seekBar.getProgress();
	            	saveUndo();
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
	
			}
		});
				
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(ALIGN_PARENT_LEFT, TRUE);
		params2.addRule(BELOW, id_textview);
		// The MATCH_PARENT width is bounded by LEFT_OF, so the bar runs from the left margin up to
		// the Reset button.
		params2.addRule(LEFT_OF, id_button);
		params2.leftMargin = W/20;
		params2.rightMargin = W/20;
		params2.topMargin = H/20;
		params2.bottomMargin = H/20;
		addView(seekBar, params2);
	}
	
	/**
     * save undo history
     */
    public void saveUndo(){
    	undoList.add(new undoIndo(curSeekBarVal));
    	UndoControl.saveUndo(this);
    }
    
    class undoIndo{
    	public undoIndo(float seekBarVal){
    		this.seekBarVal = seekBarVal;
    	}
    	public float seekBarVal;
    }
	@Override
	public void doUndo() {
		// One entry means there is no earlier state, so the bar returns to max / 2 and reports
		// 0.5. Otherwise the second-to-last value is restored: [50, 20] gives progress 50 and
		// reports 0.5, leaving [50].
		if(undoList.size() == 1)
			undoList.clear();
		if(undoList.isEmpty()){
			seekBar.setProgress(seekBar.getMax() / 2);
			onWidgetChange.onProcessBarChange(0.5f);
		}else{
			undoIndo curUndoInfo = undoList.get(undoList.size() - 2);
			int higherValue = (int)curUndoInfo.seekBarVal;
			seekBar.setProgress(higherValue);
			onWidgetChange.onProcessBarChange((float)higherValue / seekBar.getMax());
			undoList.remove(undoList.size() - 1);
		}
		
	}
	@Override
	public void clearUndo() {
		undoList.clear();
		
	}
}
