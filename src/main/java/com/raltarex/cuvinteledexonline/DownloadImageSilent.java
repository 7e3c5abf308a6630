package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.NetUtils;
import com.raltarex.DefinitionHolder;

/**
 * Async class which checks if you have internet connection and if you have, it downloads an Image
 * silently and saves it on a file.
 */
public class DownloadImageSilent extends AsyncTask<SilentDTO, Void, Void> {
    @Override
    protected Void doInBackground(SilentDTO... ss) {
        try {
            SilentDTO s = ss[0];
            DefinitionHolder dh = s.dh;
            Context context = s.context;

            // When offline, nothing is downloaded and nothing is reported. Failures are only
            // printed.
            if (NetUtils.isConnected(context)) {
                DownloadImage.downloadAndSaveImageIfNeeded(context, dh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
