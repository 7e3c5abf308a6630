/*
 * Bridges a WebView's JavaScript to the app. The two annotated methods are callable from page
 * scripts: one forwards a selected word to a dictionary search, the other returns the text of a
 * bundled asset. A search goes through the fragment communication interface when one was supplied;
 * otherwise a toast shows the word and where it came from.
 */
package com.raltarex.renderdefinition;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.selnerix.Debug;
import com.raltarex.app.ICommunicationWithFragments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JavaScriptInterface {
    private final Context context;
    private final ICommunicationWithFragments iCommunicationWithFragments;

    public JavaScriptInterface(Context c, ICommunicationWithFragments iCommunicationWithFragments) {
        context = c;
        this.iCommunicationWithFragments = iCommunicationWithFragments;
    }

    @android.webkit.JavascriptInterface
    public void search(String word, String fromWebView) {
        // Words shorter than three characters after trimming are ignored, so " ab " does nothing
        // while " abc " searches for "abc".
        if (word != null && word.trim().length() > 2) {
            word = word.trim();
            Debug.d("will search for word: " + word + " from " + fromWebView);
            if (!(iCommunicationWithFragments == null)) {
                iCommunicationWithFragments.gotoDexAndSearchWordFromFragment(word);
            } else {
                Toast.makeText(context, word + " " + fromWebView, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @android.webkit.JavascriptInterface
    public String getFileContents(String fileName) {
        return readAssetsContent(context, fileName);
    }

    /**
     * Rejoins the lines with a single newline and adds none at the end, so an asset holding a CRLF
     * b LF comes back as a LF b. Returns null when the asset cannot be opened or read, and the
     * reader is closed in every path once it exists.
     */
    public String readAssetsContent(Context context, String fileName) {
        BufferedReader reader = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(json));
            String str;
            boolean isFirst = true;
            while ((str = reader.readLine()) != null) {
                if (isFirst) isFirst = false;
                else buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("error", "Error opening asset " + fileName);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("error", "Error closing asset " + fileName);
                }
            }
        }

        return null;
    }
}
