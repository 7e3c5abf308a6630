/*
 * Shows a message dialog built by ThemeUtil with a single Ok button that dismisses it; the int
 * overload reads the string resource first.
 */
package com.raltarex;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.raltarex.theme.ThemeUtil;

public final class SimpleAlert {

	public static void showAlert(Context context, int messageResouceId) { SimpleAlert.showAlert(context, context.getResources().getString(messageResouceId)); }
	public static void showAlert(Context context, String message) {
		AlertDialog alertDialog = ThemeUtil.createAlertDialog(context);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog, which) -> {alertDialog.dismiss();});
		alertDialog.show();
	}
}
