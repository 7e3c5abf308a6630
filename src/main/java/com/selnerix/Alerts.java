package com.selnerix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class Alerts {

	/**
	 * Shows simple "Ok" alert with the text.
	 * 
	 * @param context
	 *            context in which to show alert
	 * @param idForStringToShow
	 *            resource id of the text to show
	 */
	public static void showAlert(Context context, int idForStringToShow) {

		// An unknown resource id makes getString throw before any dialog is built.
		String text = context.getResources().getString(idForStringToShow);
		showAlert(context, text);
	}

	public static void showAlert(Context context, String text) {

		// The reference is final because the button listener below captures it to dismiss its own
		// dialog.
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(text);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();

				return;
			}
		});

		alertDialog.show();
	}
}
