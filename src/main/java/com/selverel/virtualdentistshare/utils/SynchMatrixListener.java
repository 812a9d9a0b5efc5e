/*
 * Keeps several ScrollZoomViews showing the same transform. When one registered view reports a new
 * matrix, that matrix is pushed into every other view that is still alive. Views are held weakly,
 * and collected ones are pruned during each broadcast.
 */
package com.selverel.virtualdentistshare.utils;

import android.graphics.Matrix;

import com.selverel.widgets.ScrollZoomView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SynchMatrixListener implements ScrollZoomView.OnMatrixChangedListener {
    ArrayList<WeakReference<ScrollZoomView>> viewList = new ArrayList<WeakReference<ScrollZoomView>>();
    @Override
	public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {
		int N = viewList.size();
		for (int i=0; i<N; i++) {
			ScrollZoomView view = viewList.get(i).get();
			if (view == null) {
				// drop collected views and keep the bound in step with the list
				viewList.remove(i);
				i--;
				N--;
			}
			else if (view != who) {
				view.setInnerTransformMatrix(matrix);
			}
		}
	}
	
	/**
	 * Adding the same view twice creates two entries, so it is updated twice.
	 */
	public void add(ScrollZoomView v) {
		WeakReference<ScrollZoomView> ref = new WeakReference<ScrollZoomView>(v);
		viewList.add(ref);
		v.setOnMatrixChangedListener(this);
	}

}
