/*
 * Startup hook that sets the logging tag and a method that always reports success.
 */
package com.raltarex.widget;

import com.selnerix.Out;

public class Initialization {

    //
    //
    // CONSTRUCTORS / INIT
    //
    //
    public static void init() {
        Out.TAG = "DEX_Widget";
    }

    static boolean createWordFilesFromSdcard() {
        return true;
    }
}
