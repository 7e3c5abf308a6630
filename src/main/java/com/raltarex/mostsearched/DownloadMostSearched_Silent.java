/*
 * Fetches the most-searched words XML in the background and saves it to a local file.
 * doInBackground does only the network fetch and keeps the text in a field. onPostExecute then
 * does the file work, keeping the previous copy as a backup, and stops the calling service if one
 * was given.
 */
package com.raltarex.mostsearched;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.FileUtil;
import com.selnerix.NetUtils;

import org.jsoup.Jsoup;

public class DownloadMostSearched_Silent extends AsyncTask<DownloadMostSearchedDTO, Void, Void> {
    DownloadMostSearchedDTO downloadMostSearchedDTO;

    private Context context;
    private String jsoup;
    private Exception exception;

    @Override
    protected Void doInBackground(DownloadMostSearchedDTO... contextArray) {
        try {
            downloadMostSearchedDTO = contextArray[0];
            context = downloadMostSearchedDTO.context;
            // When offline, the text stays null, and onPostExecute writes no file.
            if (!NetUtils.isConnected(context)) {
                return null;
            }

            org.jsoup.nodes.Document doc = null;
            // The fetch gives up after 10 seconds; any failure leaves the text null.
            doc = Jsoup.connect("https://services.example/dex_searches/dex_searches.xml").timeout(10 * 1000).get();
            jsoup = doc.toString();
        } catch (Exception e) {
            e.printStackTrace();
            this.exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        try {
            String fileName = "top_words.xml";
            String oldContent = FileUtil.readFromFile(context, fileName);
            // Trimmed content is compared, so changes only in outer whitespace do not cause a
            // rewrite.
            if (oldContent != null &&
                    jsoup != null &&
                    oldContent.trim().equals(jsoup.trim())) {
                // nothing changed
                return;
            }

            // The previous non-empty content is copied to the backup file only when new, non-empty
            // text replaces it.
            if (jsoup != null && jsoup.length() > 0) {
                FileUtil.writeString(context, fileName, jsoup);
                if (oldContent != null && oldContent.length() > 0) {
                    FileUtil.writeString(context, "top_words.old.xml", oldContent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service is stopped in its own try block, so a file error above does not keep the
        // service running.
        try {
            if (downloadMostSearchedDTO.service != null) {
                downloadMostSearchedDTO.service.stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
