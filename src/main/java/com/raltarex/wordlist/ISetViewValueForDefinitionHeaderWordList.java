/*
 * Callback that fills a group header view for one definition.
 */
package com.raltarex.wordlist;

import android.view.View;

import com.raltarex.DefinitionHolder;

public interface ISetViewValueForDefinitionHeaderWordList {
    void setViewValueForDefinitionHeaderWordList(int groupPosition, View definitionView, DefinitionHolder definitionHolder);
}
