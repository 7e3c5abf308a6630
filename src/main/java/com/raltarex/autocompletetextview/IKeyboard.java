/*
 * Callback that receives a chosen autocomplete value and hides the keyboard.
 */
package com.raltarex.autocompletetextview;

public interface IKeyboard {
  void performAutocompletionListener(String value);
  void keyboardHide();
}
