/*
 * Gives access to the shared Global and lets callers rebuild it.
 */
package com.raltarex.app;

import android.app.Activity;

import com.torrazo.Global;

public interface IGlobal
{
    Global global();
    Global reinitialize(Activity activity, boolean rebuildIndex, String callingContext);
}
