/*
 * Declares one callback that receives the clicked menu item's view.
 */
package com.raltarex.contextmenu;

import android.view.View;

public interface IHandleMenuItem {

// ************ Methods
    void handleMenuItem(View view);

}
