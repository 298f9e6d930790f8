/*
 * Static helpers that build and show a dialog whose message comes from a string resource id, with
 * either an OK button or OK and Cancel buttons. The caller's listener receives the press, and a
 * null listener just lets the dialog close.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog {
	public static void showOKDialog(Context context, int msgId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msgId);
		builder.setPositiveButton(android.R.string.ok,listener);
		builder.show();
	}
	public static void showOKCancelDialog(Context context, int msgId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msgId);
		builder.setPositiveButton(android.R.string.ok,listener);
		// Both buttons share one listener, so it must tell them apart by its which argument, as
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setNegativeButton(android.R.string.cancel,listener);
		builder.show();
	}
}
