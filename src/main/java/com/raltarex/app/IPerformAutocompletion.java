package com.raltarex.app;

/**
 * Implemented by whoever receives picks from the suggestion list.
 */
public interface IPerformAutocompletion
{
    /**
     * Hide the keyboard and/or suggestions
     */
    void keyboardHide ();
    /**
     * perform unique word search on selected list item
     */
    void performAutocompletionListener (String s);
}
