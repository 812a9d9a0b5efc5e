/*
 * Wraps common UI prompts: a yes/no alert, an OK info alert, a list picker, short and long toasts,
 * and one progress dialog held in pd. processStart replaces any showing progress dialog with a new
 * indeterminate one, and processEnd dismisses the last one created. Calls are expected in
 * start/end pairs on the same instance.
 */
package com.selverel.virtualdentistshare.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class GenrealDialog {
		private ProgressDialog pd = null;
		
		public void dialogYesNo(Activity activity, String title, String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) 
		{
	    	  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	  builder.setTitle(title);
	    	  builder.setMessage(msg);
	    	  builder.setIcon(android.R.drawable.ic_dialog_alert);
	    	  builder.setPositiveButton("yes", yes);
	    	  builder.setNegativeButton("no", no);
	    	  builder.show();
		}
		
		public void processStart(Context ctx, boolean cancelable, DialogInterface.OnCancelListener oncancel)
		{	
			if(pd==null)
			{
			pd = new ProgressDialog(ctx);
			pd.setCancelable(false);
			}
			// Cancels a dialog that is still showing, so that only one progress dialog stays
			// visible per instance.
			if(pd.isShowing())
			{
				pd.cancel();
			}
	    	// Builds and shows an indeterminate dialog. The cancelable argument decides whether
	    	// back can cancel it, and pd now refers to this new dialog.
	    	pd = ProgressDialog.show(ctx, "Please Wait","Processing...", true, cancelable);
	    	if( oncancel != null) pd.setOnCancelListener(oncancel);
	    	pd.show();
		}
		public void processEnd()
		{
			// Safe to call before any processStart. It only dismisses the dialog that pd currently
			// refers to.
			if(pd != null)
			{
				pd.dismiss();
			}
		}
		
		public void ToastShort(Context ctx,String str)
		{
			Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
		}
		
		public void ToastLong(Context ctx,String str)
		{
			Toast.makeText(ctx, str, Toast.LENGTH_LONG).show();
		}
		
		public void showInfo(Context  ctx, String str) 
		{
		    	  AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    	  builder.setTitle("");
		    	  builder.setMessage(str);
		    	  builder.setIcon(android.R.drawable.ic_dialog_alert);
		    	  builder.setPositiveButton("ok", null);
		    	  builder.show();
		}
		
		
		/**
		 * The listener's which argument is the index of the tapped entry in items.
		 */
		public static void listAlert(Context ctx,  String title, String[] items, DialogInterface.OnClickListener l)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    	builder.setTitle(title);
	    	builder.setItems(items,l);
	    	builder.show();
		}	
}
