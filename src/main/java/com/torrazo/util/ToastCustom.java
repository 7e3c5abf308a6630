/*
 * Shows toasts built from text. showShort shows at once on the calling thread. showLong posts to
 * the main looper, so it can be called from any thread.
 */
package com.torrazo.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selnerix.Debug;

public class ToastCustom {

    public static void showShort(Context context, CharSequence text) {
        _show(context, text, true);
    }

    public static void showLong(Context context, CharSequence text) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> _show(context, text, false));
        } catch (Exception ex) {
            Debug.ex(ex);
        }
    }

    private static void _show(Context context, CharSequence text, boolean showShort) {
        var length = showShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(context, text, length).show();
    }

    /**
     * Looks up the text by resource id, so an unknown id throws Resources.NotFoundException.
     */
    private static void _show(Context context, int id, boolean showShort) throws Resources.NotFoundException {
        _show(context, context.getResources().getText(id), showShort);
    }
}
