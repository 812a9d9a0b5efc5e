/*
 * Builds a panel with a caption above a colour seek bar that runs from 0 to 100. When the user
 * lifts the thumb, it reports the bar's position as a 0–1 rate. Each release also records the
 * integer progress in undoList and passes the widget to UndoControl.saveUndo. doUndo then steps
 * the bar back through those records. init creates both children, so it must run before the user
 * touches the panel.
 */
package com.selverel.virtualdentistshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.virtualdentistshare.utils.ColorSeekBar;
import com.selverel.virtualdentistshare.utils.GraphHelper;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.util.ArrayList;

public class WidgetsGumBleaching extends WidgetsGeneral implements UndoControl.UndoInterface{
	public static final String TAG = "WidgetsGumBleaching";

	private ColorSeekBar seekBar;
    private TextView textview;
    private int id_seekbar = 1;
    private int id_textview = 2;
    private CallbackListenerWidgets onWidgetChange = null;
    private Activity activity;
    int maxval = 100;
    ArrayList<undoIndo> undoList = new ArrayList<undoIndo>();
    float curSeekBarVal = 0.5f;
    
    public interface CallbackListenerWidgets extends WidgetsGeneral.CallbackListener {
    	void onProcessBarChange(float progressRate);
    }
    
	public WidgetsGumBleaching(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires an Activity context. The default ids are replaced with ids from
		// GraphHelper.findUnusedId so that the seek bar's BELOW rule can name the caption.
		activity = (Activity) context;
		id_seekbar = GraphHelper.findUnusedId(activity);
    	id_textview = GraphHelper.findUnusedId(activity);
	}
	
	@Override
	public void setCallbackListener(CallbackListener l) {
		super.setCallbackListener(l);
		// Only a listener of the wider interface receives seek-bar rates. A plain CallbackListener
		// still gets visibility changes through the base class.
		if(l instanceof CallbackListenerWidgets)
			onWidgetChange = (CallbackListenerWidgets) l;
	}
		
	public void init(int menuw, int menuh, String text, float textsize, int textcolor, int seekbarcolor_start, int seekbarcolor_end){
		W = menuw;
    	H = menuh;
    	// getLayoutParams must already be a RelativeLayout.LayoutParams for this cast. W and H are
    	// set first because the children's sizes and margins come from them. For example, H = 200
    	// gives a 66 px caption, a 90 px bar and 10 px margins.
    	LayoutParams param = (LayoutParams) getLayoutParams();
    	param.height = menuh;
    	setLayoutParams(param);
		initTextView(text, textsize, textcolor);
		initSeekBar(seekbarcolor_start, seekbarcolor_end);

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
		
		LayoutParams params0 = new LayoutParams(LayoutParams.WRAP_CONTENT, H/3);
		params0.addRule(ALIGN_PARENT_LEFT, TRUE);
		params0.addRule(ALIGN_PARENT_TOP, TRUE);
		params0.leftMargin = W/20;
		params0.topMargin = H/20;
        addView(textview, params0);
	}
	
	private void initSeekBar(int colorstart, int colorend){
		seekBar = new ColorSeekBar(ctx);
		seekBar.setId(id_seekbar);
		seekBar.setColor(colorstart, colorend);
		seekBar.setMax(maxval);
		
		ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
		thumb.setIntrinsicHeight(80);
		thumb.setIntrinsicWidth(30);
		seekBar.setThumb(thumb);
		
		seekBar.setProgress(0);
		seekBar.setVisibility(VISIBLE);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(onWidgetChange!=null) {
					// Progress 30 of max 100 reports 0.3, but the raw 30 is what gets stored for
					// undo. Nothing is reported or recorded when no widget listener is set.
					onWidgetChange.onProcessBarChange((float)seekBar.getProgress() / seekBar.getMax());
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
				
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(H*0.45));
		params2.addRule(ALIGN_PARENT_LEFT, TRUE);
		params2.addRule(BELOW, id_textview);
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
		// A single entry is the current state with nothing before it, so undo goes back to
		// progress 0 and reports 0. Otherwise the second-to-last entry is restored and the last
		// one is dropped. For example, [30, 60, 80] restores 60, reports 0.6 and leaves [30, 60].
		if(undoList.size() == 1)
			undoList.clear();
		if(undoList.isEmpty()){
			seekBar.setProgress(0);
			onWidgetChange.onProcessBarChange(0.f);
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
