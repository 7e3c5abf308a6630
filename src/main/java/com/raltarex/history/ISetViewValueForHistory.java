/*
 * Callback through which HistoryAdapter lets its owner fill each row view.
 */
package com.raltarex.history;

import android.view.View;

public interface ISetViewValueForHistory {
	void setViewValueForHistory(int position, View view, HistoryHolder historyholder);
}
