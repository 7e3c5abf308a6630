/*
 * Contract for pushing one definition into the view of a given widget id.
 */
package com.raltarex.widget;

import android.content.Context;

import com.raltarex.DefinitionHolder;

public interface IWidgetComm {
    void setDefinitionUI(DefinitionHolder definitionHolder, Context appWidgetDefinitionsService, int appWidgetId);
}
