/*
 * Callback that writes one MostSearchedHolder's values into one row view.
 */
package com.raltarex.mostsearched;

import android.view.View;

public interface ISetViewValueForMostSearched {
    void setViewValueForMostSearched(View view, MostSearchedHolder word);
}
