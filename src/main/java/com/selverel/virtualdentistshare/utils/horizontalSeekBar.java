/*
 * Adds no behaviour to SeekBarEx; its one constructor takes the context and attributes used when
 * inflating from XML.
 */
package com.selverel.virtualdentistshare.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.selverel.libs.widget.SeekBarEx;

/**
 * simply extends com.selverel.libs.widget.SeekBarEx 
 *
 */
public class horizontalSeekBar extends SeekBarEx {

	public horizontalSeekBar(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

}
