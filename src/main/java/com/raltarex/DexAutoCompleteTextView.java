/*
 * Extends the platform autocomplete text field with a switch that turns suggestion filtering off.
 * When a suggestion is chosen, the field reports the chosen text to the performAutocompletion
 * callback, replaces the text, then asks the callback to hide the keyboard. The callback field is
 * package-private and is used without a null check, so it must be set before any suggestion is
 * picked.
 */
package com.raltarex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.selnerix.Out;
import com.raltarex.app.IPerformAutocompletion;

public class DexAutoCompleteTextView extends AutoCompleteTextView {

	private boolean enableAutocompletion = true;
	IPerformAutocompletion performAutocompletion;

	public DexAutoCompleteTextView(Context context) {
		super(context);
	}

	public DexAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DexAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public void toggleAutocompletion(boolean value) {
		enableAutocompletion = value;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {

		// When the switch is off, typing no longer starts filtering, so the suggestion list is not
		// refreshed.
		if (this.enableAutocompletion) {
			super.performFiltering(text, keyCode);
		}

	}

	@Override
	protected void replaceText(CharSequence text) {
		Out.d("replaceText enableAutocompletion =  " + this.enableAutocompletion + " text = " + text);

		if (text != null) {
			performAutocompletion.performAutocompletionListener(text.toString());
		} else {
			performAutocompletion.performAutocompletionListener(null);
		}

		super.replaceText(text);

		performAutocompletion.keyboardHide();

		dismissDropDown();

	}

}
