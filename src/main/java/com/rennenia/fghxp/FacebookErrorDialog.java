/*
 * Shows an OK-only alert titled Facebook over the current activity as soon as it is constructed;
 * pressing OK dismisses it.
 */
package com.rennenia.fghxp;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class FacebookErrorDialog implements DialogInterface.OnClickListener {
	/**
	 * Built at field initialization, so curActivity must already be set.
	 */
	private AlertDialog _dialog = new AlertDialog.Builder(AndroidPluginActivity.curActivity).create();
	
	public FacebookErrorDialog(String message)
	{
		_dialog.setTitle("Facebook");
		_dialog.setMessage(message);
		_dialog.setButton("OK", this);
		_dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {		
		_dialog.dismiss();
	}
}
