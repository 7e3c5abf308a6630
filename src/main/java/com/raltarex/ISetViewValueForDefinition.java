/*
 * Declares a callback that receives a position, a view and a DefinitionHolder.
 */
package com.raltarex;

import android.view.View;

public interface ISetViewValueForDefinition {
	void setViewValueForDefinition(int position, View view,
			DefinitionHolder holder);
}
