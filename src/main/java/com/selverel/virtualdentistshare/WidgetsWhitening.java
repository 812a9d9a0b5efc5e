/*
 * Builds a whitening control panel inside this widget: a title label, an ON/OFF button and a
 * colored seek bar, all reporting to a CallbackListenerWidgets. init resizes the widget from its
 * existing RelativeLayout params and then creates the three child views. Releasing the slider
 * sends progress/maxval as a float, records the value for undo and switches the button to ON.
 * Tapping the button flips the ON/OFF state and reports it. Undo entries are kept in undoList and
 * are replayed through setProgress, whose non-user change is forwarded to the listener.
 */
package com.selverel.virtualdentistshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selverel.libs.drawable.RoundRectButtonDrawable;
import com.selverel.virtualdentistshare.utils.ColorSeekBar;
import com.selverel.virtualdentistshare.utils.GraphHelper;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.util.ArrayList;

public class WidgetsWhitening extends WidgetsGeneral implements UndoControl.UndoInterface {

	public static final String TAG="WidgetsWhitening";
	
	private TextView 		textview;
	
	/**
	 * These defaults are replaced in the constructor by ids from GraphHelper.findUnusedId, so the
	 * layout rules that refer to them get ids unused in the activity.
	 */
	private int id_seekbar 		= 1; 
	private int id_textview 	= 2;
	private int id_button 		= 3;
	
	private CallbackListenerWidgets onWidgetChange = null;
	private ColorSeekBar seekBar;
	private ToggleButton onoffButton;
	private Button onoffButton2;
	/**
	 * Mirrors the ON/OFF text of onoffButton2; it is also set to true when the slider is released.
	 */
	boolean isChecked=false;
	int maxval=100;
	private Activity activity;
	
	public WidgetsWhitening(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity or this cast throws; the activity is needed to allocate
		// the child view ids.
		this.activity = (Activity)context;
		id_seekbar 	= GraphHelper.findUnusedId(activity);
		id_textview	= GraphHelper.findUnusedId(activity);
		id_button 	= GraphHelper.findUnusedId(activity);
	}

	@Override
	public void setCallbackListener(CallbackListener listener) {
		super.setCallbackListener(listener);
		// Only a CallbackListenerWidgets is kept for the checked and progress callbacks; any other
		// listener goes only to the superclass.
		if(listener instanceof CallbackListenerWidgets)
			this.onWidgetChange =  (CallbackListenerWidgets) listener;
	}
	
	
	/**
	 * The widget must already have RelativeLayout.LayoutParams before this call, because it casts
	 * them to set its height to menuh.
	 */
	public void init(int menuw, int menuh, String title, float textsize, int textcolor, int seekbarcolor_start, int seekbarcolor_end)
	{
		this.W = menuw;
		this.H = menuh;
		
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.getLayoutParams();
		param.height = H;
		this.setLayoutParams(param);
		
		initTextView(title, textsize, textcolor);
		initToggleButton2();
		initSeekBar(seekbarcolor_start, seekbarcolor_end);
	}
	
	@Override
	public void reset()
	{
	}
	
	private void initTextView(String title, float textsize, int textcolor)
	{
		
		textview = new TextView(ctx);
		textview.setId(id_textview);
		textview.setText(title);
		textview.setTextSize(textsize);
		textview.setTextColor(textcolor);
		
		// The label takes a third of the panel height and sits at the top-left, inset by a
		// twentieth of each dimension.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, H/3  );
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.leftMargin = W/20;
		params.topMargin = H/20;
		
		addView(textview, params);	
	}
	
	
	
	private void initToggleButton()
	{
		onoffButton = new ToggleButton(ctx);
		onoffButton.setId(id_button);
		onoffButton.setChecked(false);
		onoffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					onWidgetChange.onCheckedChangeListener(checked);
			} 
		});
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, H/3 );
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.rightMargin = W/20;
		params.topMargin = H/20;
		
		addView(onoffButton, params);	
	}
	
	/**
	 * This builds a plain Button that acts as a toggle, and each call starts it at OFF.
	 */
	private void initToggleButton2()
	{
		isChecked=false;
		onoffButton2 = new Button(ctx);	
		onoffButton2.setText("OFF");
		onoffButton2.setTextColor(Color.WHITE);
		onoffButton2.setBackgroundDrawable(new RoundRectButtonDrawable());
		onoffButton2.setId(id_button);
		onoffButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				isChecked=!isChecked;
				if(isChecked){
					onoffButton2.setText("ON");
				}else{
					onoffButton2.setText("OFF");
				}
				// A null check guards this callback, so the button works before a listener is set.
				if (onWidgetChange!=null)
						onWidgetChange.onCheckedChangeListener(isChecked);
						
			}
		});
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT  );
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The button is bottom-aligned with the seek bar, while the seek bar is placed LEFT_OF the
		// button; both ids are fixed in the constructor, so the rules can refer to each other.
		params.addRule(RelativeLayout.ALIGN_BOTTOM,      id_seekbar);
		params.rightMargin = W/20;
		params.topMargin = H/20;
		
		addView(onoffButton2, params);
	}
	
	private void initSeekBar(int colorstart, int colorend)
	{
		seekBar = new ColorSeekBar(ctx);
		
		seekBar.setId(id_seekbar);
		seekBar.setColor(colorstart, colorend);
		seekBar.setMax(maxval);
		
		ShapeDrawable thumb=new ShapeDrawable(new OvalShape());
		thumb.setIntrinsicHeight(80);
		thumb.setIntrinsicWidth(30);
		seekBar.setThumb(thumb);
		// The slider starts in the middle: with maxval 100 this is progress 50, which matches the
		// initial curSeekBarVal.
		seekBar.setProgress(seekBar.getMax()/2);
		seekBar.setVisibility(VISIBLE);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				if( onWidgetChange != null )
				{
					// Multiplying by 1f forces float division; for example, progress 75 with
					// maxval 100 gives 0.75f.
					onWidgetChange.onProcessBarChange(1f*seekBar.getProgress()/maxval);
					curSeekBarVal=seekBar.getProgress();
					// The released value is stored before saveUndo, because saveUndo pushes
					// curSeekBarVal onto the undo list.
					saveUndo();
					onoffButton2.setText("ON");
					isChecked=true;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d(TAG, "fromUser:"+fromUser);
				// Programmatic changes (e.g. undo) are forwarded immediately
				if(!fromUser)
				{
					// doUndo restores values through setProgress, which arrives here with fromUser
					// false; user drags are reported only when the touch is released.
					onWidgetChange.onProcessBarChange(1f*progress/maxval);
				}
			}
		});
		
		// The bar is 45% of the panel height, sits below the label and stretches left to the
		// button.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, (int)(0.45*H));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.BELOW, id_textview);
		params.addRule(RelativeLayout.LEFT_OF, id_button);
		params.leftMargin = W/20;
		params.rightMargin = W/20;
		params.topMargin = H/20;
		params.bottomMargin = H/20;
		
		addView(seekBar, params);
	}
	
	public interface CallbackListenerWidgets extends CallbackListener
	{
		public void onCheckedChangeListener(boolean checked);
		public void onProcessBarChange(float progress);
	}
	
	/****** 	Undo Code Begin	******/
	ArrayList<undoIndo> undoList=new ArrayList<undoIndo>();
	/**
	 * Integer division gives 50 for maxval 100; this is the last released slider value.
	 */
	float curSeekBarVal=(maxval/2);
	
	class undoIndo{
		public float seekBarVal;
		public undoIndo(float seekBarVal) {this.seekBarVal=seekBarVal;}
	}
	@Override
	public void saveUndo() {
		// Each save appends the current value and registers this widget with UndoControl.
		undoList.add(new undoIndo(curSeekBarVal));
		UndoControl.saveUndo(this);
		
		
	}

	@Override
	public void doUndo() {
		// Undo steps back to the previous entry: the list [30, 70] sets progress 30 and leaves
		// [30]. On the next undo a single entry is cleared, so the slider returns to the middle.
		if (undoList.size()==1){undoList.clear();}
		if (undoList.isEmpty()){
			seekBar.setProgress(seekBar.getMax()/2);
		}
		else{
			
			undoIndo cur=undoList.get(undoList.size()-2);
			int newVal=(int) cur.seekBarVal;
			seekBar.setProgress(newVal);
			undoList.remove(undoList.size()-1);
			
			
		}
		
	}

	@Override
	public void clearUndo(){undoList.clear();}
	/****** 	Undo Code End	******/
	
}
