/*
 * Reports an error and closes the activity; when suppressed, it does nothing.
 */
package com.briravel;

import android.app.Activity;

public class Flow {
    public static void finishOnError(Activity act, String text, boolean isSuppressed, String userAgent) {
        if (isSuppressed) {
            return;
        }
        SendError.send(act, text, userAgent);
        act.finish();
    }
}
