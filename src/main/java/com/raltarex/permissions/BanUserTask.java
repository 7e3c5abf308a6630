/*
 * Background task that sends one HTTP GET to the URL given as its first parameter and ignores the
 * response. It holds the Context weakly and sends nothing if that Context has already been
 * collected.
 */
package com.raltarex.permissions;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.NetUtils;
import com.selnerix.Out;

import java.lang.ref.WeakReference;

class BanUserTask extends AsyncTask<String, Void, Void> {

    private WeakReference<Context> contextRef;

    public BanUserTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            Context context = contextRef.get();
            if (context == null) return null;

            String url = params[0];
            NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound(url);
            return null;
        } catch (Exception e) {
            // Any failure, including an empty params array, is logged and swallowed so the
            // background thread never crashes.
            Out.ex(e);
            return null;
        }
    }
}
