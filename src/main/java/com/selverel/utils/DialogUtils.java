/*
 * Shows a short toast through the AppKeys context, or an alert dialog built on the given context
 * with one or two buttons.
 */
package com.selverel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogUtils {

	public static void makeToast(String text) {
		Toast.makeText(AppKeys.getContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showOk(Context ctx, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Both buttons call l, with BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void showAlert(Context ctx, String message, String positive, String negative, DialogInterface.OnClickListener l) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setPositiveButton(positive, l);
		// One listener serves both buttons; its which argument tells them apart.
		builder.setNegativeButton(negative, l);
		builder.show();
	}
}
