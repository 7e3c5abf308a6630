/*
 * Declares a callback taking a view and a pair of two strings.
 */
package com.raltarex;

import android.util.Pair;
import android.view.View;

public interface ISetViewValueForPair {
	void setViewValueForPair(View view, Pair<String, String> holder);
}
