/*
 * Fetches a translation over HTTP off the main thread and passes the result to a callback on the
 * main thread. doInBackground fills the URL template with the target language and the encoded
 * text, then reads the response body through an OkHttp call timed by Firebase Performance. With no
 * connection it returns a localized retry message wrapped in the same nested-array form.
 * onPostExecute puts the exception text in place of an empty result and forwards any non-empty
 * result, with the position and animator given at construction, to
 * IUpdateUiWithDefinitionTranslation.
 */
package com.raltarex.translation;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.selnerix.NetUtils;
import com.raltarex.R;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous http request task to retrieve a translation
 */
public class DownloadTranslationAndUpdateUI extends AsyncTask<Void, Void, String> {

    private Exception exception;
    /**
     * Held weakly so that the task does not keep the Context alive; if it has been collected,
     * doInBackground returns null.
     */
    private WeakReference<Context> weakContext;
    private ObjectAnimator objectAnimator;
    private String targetLanguage;
    private int position;
    private final String textToTranslate;
    private final IUpdateUiWithDefinitionTranslation iUpdateUiWithDefinitionTranslation;
    private String translationUrl;

    public DownloadTranslationAndUpdateUI(String translationUrl, Context context, ObjectAnimator objectAnimator,
                                          String targetLanguage, int position, String textToTranslate, IUpdateUiWithDefinitionTranslation iUpdateUiWithDefinitionTranslation
    ) {
        this.translationUrl = translationUrl;
        this.weakContext = new WeakReference<>(context);
        this.objectAnimator = objectAnimator;
        this.targetLanguage = targetLanguage;
        this.position = position;
        this.textToTranslate = textToTranslate;
        this.iUpdateUiWithDefinitionTranslation = iUpdateUiWithDefinitionTranslation;
    }


    protected String doInBackground(Void... urls) {
        String translation = null;

        try {

            final Context context = weakContext.get();
            if (context == null) {
                return null;
            }

            if (NetUtils.isConnected(context)) {

                String url = translationUrl;

                //replace '{0}' with targetLanguage, '{1}' with query
                url = MessageFormat.format(url, targetLanguage, Uri.encode(textToTranslate, "UTF-8"));
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .addHeader("Content-Type", "application/json")
                        .build();

                OkHttpClient httpClient = new OkHttpClient();
                Call call = httpClient.newCall(request);
                Response httpResponse = FirebasePerfOkHttpClient.execute(call);
                // string() reads the whole body into memory, and close() then releases the
                // connection.
                translation = httpResponse.body().string();
                httpResponse.close();
                if (translation != null) {
                    // Each single quote becomes two backslash characters followed by the quote.
                    translation = translation.replace("'", "\\\\'");
                }
            } else {
                translation = wrapStringForJson(context.getResources().getString(R.string.no_internet_retry));
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Saved so that onPostExecute can show the failure when no translation was returned.
            this.exception = e;
        }
        return translation;
    }

    protected void onPostExecute(String translation) {
        super.onPostExecute(translation);
        try {


            // For example, a failed request leaves translation null, so the exception's toString
            // is wrapped as [["…"]] and still reaches the callback.
            if (translation == null || translation.length() == 0) {
                if (exception != null) {
                    translation = wrapStringForJson(exception.toString());

                }
            }

            if (translation != null && translation.length() > 0) {
                iUpdateUiWithDefinitionTranslation.updateDefinitionWithTranslation(position, objectAnimator, textToTranslate, translation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps text as [["text"]], the same nested-array form used for the offline message and for
     * errors.
     */
    private static String wrapStringForJson(String text) {
        return "[[[\"" + text + "\"]]]";
    }
}
