package com.raltarex.cuvinteledexonline;

import android.os.AsyncTask;

/**
 * Async class which checks whether the local database already has the current Word of the Day and,
 * if not (or for the Word of the Month), starts the silent download that updates the database.
 *
 */
public class DownloadIfNeededNewWordOfThe_Silent extends AsyncTask<SilentDTO, Void, Void> {
        private SilentDTO s;
        private boolean hasTodayInLocalDatabase;
        private Exception exception;
        protected Void doInBackground(SilentDTO... ss) {
            try {
                s = ss[0];
                DbWordOfThe_Base dbWordOfThe_base = s.dbWordOfThe_base;

                // Month entries are always downloaded again. Day entries skip the download when
                // today's row is already stored.
                if (s.isWotDNotWotM == 0) {
                    hasTodayInLocalDatabase = false;
                } else {
                    hasTodayInLocalDatabase = dbWordOfThe_base.hasWot_();
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }

            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            try {
                // If the check threw, the flag stays false and the download still starts. Running
                // here starts the next task from the main thread.
                if(!hasTodayInLocalDatabase){
                    new DownloadWordOfThe_Silent().execute(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


}
