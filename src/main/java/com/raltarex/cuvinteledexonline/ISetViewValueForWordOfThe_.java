/*
 * Callback that fills one list row view from a definition holder.
 */
package com.raltarex.cuvinteledexonline;

import android.view.View;

import com.raltarex.DefinitionHolder;

public interface ISetViewValueForWordOfThe_ {
    void setViewValueForWordOfThe_(int position, View view, DefinitionHolder dh);
}
