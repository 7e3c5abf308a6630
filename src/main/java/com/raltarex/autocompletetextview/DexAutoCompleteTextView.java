package com.raltarex.autocompletetextview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.selnerix.Debug;
import com.selnerix.Out;

/**
 * Auto complete text view whose filtering can be switched off and which reports the chosen
 * completion to an {@link IKeyboard} before hiding the keyboard and the dropdown.
 */
public class DexAutoCompleteTextView extends AppCompatAutoCompleteTextView
{
  /**
   * Must be set before a completion is chosen, because replaceText calls it without a null check.
   */
  public IKeyboard performAutocompletion;
  private boolean enableAutocompletion = true;

  @Override
  public void showDropDown()
  {
    super.showDropDown();
  }

  @Override
  protected boolean setFrame(final int l, final int t, final int r, final int b)
  {
    Debug.d("setFrame l = " + l + " t = " + t + " r = " + r + " b = " + b);
    return super.setFrame(l, t, r, b);
  }

  public DexAutoCompleteTextView(final Context context) {
    super(context);
  }

  public DexAutoCompleteTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public DexAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void toggleAutocompletion(boolean enable) {
    enableAutocompletion = enable;
  }

  @Override
  protected void performFiltering(CharSequence text, int keyCode)
  {
    // While disabled, no filtering runs, so the dropdown gets no new suggestions from typed text.
    if (enableAutocompletion) {
      super.performFiltering(text, keyCode);
    }
  }

  @Override
  protected void replaceText(CharSequence text)
  {
    Out.d("replaceText enableAutocompletion =  " + enableAutocompletion + " text = " + text);
    // A null completion reaches the listener as null rather than being turned into text.
    if (text == null) {
      performAutocompletion.performAutocompletionListener(null);
    }
    else {
      performAutocompletion.performAutocompletionListener(text.toString());
    }
    // The listener sees the chosen value before the field text is replaced.
    super.replaceText(text);
    //hide keyboard immediately after user taps an autocomplete from the list
    performAutocompletion.keyboardHide();
    // Closed after the keyboard is hidden so that neither stays open once a suggestion is picked.
    dismissDropDown();
  }
}
