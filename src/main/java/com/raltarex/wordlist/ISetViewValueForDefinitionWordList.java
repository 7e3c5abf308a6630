/*
 * Callback that fills the child item view for one definition.
 */
package com.raltarex.wordlist;

import android.view.View;

import com.raltarex.DefinitionHolder;

public interface ISetViewValueForDefinitionWordList {
    void setViewValueForDefinitionWordList(int groupPosition, int childPosition, View definitionView, DefinitionHolder definitionHolder);
}
