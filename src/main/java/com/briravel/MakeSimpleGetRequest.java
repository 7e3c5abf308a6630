/*
 * Fires one GET request off the main thread. The URL and User-Agent come from the first
 * SendErrorHolder passed to execute.
 */
package com.briravel;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MakeSimpleGetRequest extends AsyncTask<SendErrorHolder, Void, Void> {
    @Override
    protected Void doInBackground(SendErrorHolder... params) {
        try {
            SendErrorHolder holder = params[0];
            String url = holder.url;
            String useragent = holder.userAgent;

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .header("User-Agent", useragent)
                    .url(url)
                    .build();

            // The response is closed unread. Any failure, including an empty parameter array, is
            // only printed, and callers get no result.
            FirebasePerfOkHttpClient.execute(client.newCall(request)).close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
