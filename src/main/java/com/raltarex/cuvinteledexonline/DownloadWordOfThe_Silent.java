/*
 * AsyncTask that, when online, fetches the XML file for the current day or month. It hands the
 * text and the given database to WordOfThe_Base.readFromJsoupIntoArrayListAndAddToDatabase and
 * keeps the list that call returns. The database from the SilentDTO is closed in finally in every
 * case, so callers must not use it afterwards. When no exception occurred and image downloads are
 * enabled, onPostExecute starts one DownloadImageSilent per returned entry.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.DateUnpacked;
import com.selnerix.DateUtil;
import com.selnerix.NetUtils;
import com.raltarex.DefinitionHolder;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Async class which checks if you have internet connection and if you have, it downloads from dexonline and updates the database.
 * The database passed in the SilentDTO is closed afterwards.
 *
 */
public class DownloadWordOfThe_Silent extends AsyncTask<SilentDTO, Void, Void> {
        private Exception exception;
        private Context context;
        private boolean shouldDownloadImages;
        private ArrayList<DefinitionHolder> array;
        protected Void doInBackground(SilentDTO... ss) {

            DbWordOfThe_Base dbWordOfThe_base = null;
            try {
                SilentDTO s = ss[0];
                context = s.context;
                shouldDownloadImages = s.shouldDownloadImages;

                String linkForStaticDownload = s.linkForStaticDownload;
                dbWordOfThe_base = s.dbWordOfThe_base;

                if (NetUtils.isConnected(context)) {
                    DateUnpacked unp = DateUtil.unpackDate();
                    // The file name is the base link followed by year-month for a month entry, or
                    // year-month-day for a day entry, then ".xml".
                    String downloadUrl = linkForStaticDownload + unp.year + "-" + unp.month;

                    if(s.isWotDNotWotM == 1){
                        downloadUrl += "-" + unp.day;
                    }

                    downloadUrl += ".xml";

                    // A timeout or other failure of the 10000 ms request lands in the catch, which
                    // sets exception and so skips image downloads.
                    Document document = Jsoup.connect(downloadUrl).userAgent(CuvinteCommon.getUserAgentCached(context)).timeout(10000).get();
                    String rawDocumentText = document.toString();

                    array = WordOfThe_Base.readFromJsoupIntoArrayListAndAddToDatabase(rawDocumentText, dbWordOfThe_base);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;

            } finally {
                try {
                    if(dbWordOfThe_base != null) {
                        dbWordOfThe_base.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            try {
                if (exception != null) {
                    return;
                }

                // array stays null when offline, so no image task starts.
                if(array != null && shouldDownloadImages){
                    for(DefinitionHolder dh : array){
                        SilentDTO s = new SilentDTO();
                        s.dh = dh;
                        s.context = context;
                        new DownloadImageSilent().execute(s);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
