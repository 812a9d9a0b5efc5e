/*
 * Subclass of BarMenu that only forwards the (Context, AttributeSet) inflation constructor.
 */
package com.selverel.virtualdentistshare;

import android.content.Context;
import android.util.AttributeSet;

import com.selverel.virtualdentistshare.widgets_modified.BarMenu;

public class BottomMenuView2 extends BarMenu {

	public BottomMenuView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
