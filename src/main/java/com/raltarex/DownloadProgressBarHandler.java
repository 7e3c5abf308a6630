/*
 * Applies download progress messages to a ProgressBar and to the window's progress feature, on the
 * looper of the thread that creates this handler. Each message carries a Progress in obj. Its what
 * code hides the bar, shows it tinted with the theme accent, or leaves it alone; an unknown code
 * hides the bar and throws.
 */
package com.raltarex;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.selnerix.Out;
import com.selnerix.Progress;
import com.raltarex.formatter.Common;

public class DownloadProgressBarHandler extends Handler {

    private final Window window;
    private final ProgressBar progressBar;
    private final Context context;

    public DownloadProgressBarHandler(Context context, Window window, ProgressBar progressBar) {
        this.window = window;
        this.progressBar = progressBar;
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        Progress value = (Progress) msg.obj;
        switch (value.what) {
            case 20000:
                break;
            case 20001:
            case 9000000:
                progressBar.setVisibility(View.GONE);
                break;
            case 9000001:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.getIndeterminateDrawable().setColorFilter(Common.getFormatter(context).getPreferences().getThemeAccentColor(), PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                Out.d("Unknown Message: " + value);
                progressBar.setVisibility(View.GONE);
                throw new IllegalStateException("Unknown Message: " + value);
        }

        // This tests the Message's own what field, not value.what, so the window fills to 10000
        // only when the sender set msg.what too.
        if (msg.what == 20001) {
            window.setFeatureInt(Window.FEATURE_PROGRESS, 10000);
            progressBar.setVisibility(View.GONE);
        }
        // Window progress runs from 0 to 10000: index 3 of count 4 gives 7500. A zero count skips
        // the update and avoids dividing by zero.
        if (value.count != 0) {
            window.setFeatureInt(Window.FEATURE_PROGRESS, value.index * 10000 / value.count);
        }
    }
}
