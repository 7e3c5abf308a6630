package com.raltarex;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Span that ignores clicks and leaves the text's look unchanged; instance is shared.
 */
public class NonLinkClickableSpan extends ClickableSpan {
	
	static NonLinkClickableSpan instance= new NonLinkClickableSpan();
	@Override
	public void onClick(View widget) {
	}
	@Override
    public void updateDrawState(TextPaint ds) {
		// do nothing, as it should not have any special appearance in text
    }
}
