/*
 * AsyncTask that fetches a DefinitionHolder's image into the files_wotd cache while a progress bar
 * is shown. onPreExecute checks the network and then either reports an error and cancels, or shows
 * the bar. doInBackground runs downloadAndSaveImageIfNeeded, which DownloadImageSilent also calls
 * directly. onPostExecute hides the bar and reports any caught exception. Context and bar are held
 * through weak references so the task does not keep them alive.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.selnerix.DateUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.raltarex.DefinitionHolder;
import com.raltarex.library.cuvinteledexonline.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class DownloadImage extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> weakContext;
    private WeakReference<ProgressBar> weakPbWordOfTheDay;
    private DefinitionHolder definitionHolder;
    private IShowErrorMessage iShowErrorMessage;
    private Exception exception;

    public DownloadImage(Context c, ProgressBar pbWordOfTheDay, IShowErrorMessage iShowErrorMessage, DefinitionHolder dh) {
        this.weakContext = new WeakReference<Context>(c);
        this.weakPbWordOfTheDay = new WeakReference<ProgressBar>(pbWordOfTheDay);
        this.definitionHolder = dh;
        this.iShowErrorMessage = iShowErrorMessage;
    }

    protected Void doInBackground(Void... nothing) {
        try {

            // A collected context means its screen is gone, so nothing is downloaded.
            Context context = weakContext.get();
            if(context == null){
                return null;
            }

            downloadAndSaveImageIfNeeded(context, definitionHolder);
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }

        return null;
    }

    /**
     * Skips the download when a non-empty file of that name exists, so each image is fetched once.
     * Images other than gifs are shrunk to at most 160 pixels per side unless the entry is today's
     * word of the day, and a day of 0 always counts as not today. saveImageFile then decodes the
     * bytes again and stores them as PNG.
     */
    static void downloadAndSaveImageIfNeeded(Context context, DefinitionHolder dh) {
        File f = new File(CuvinteCommon.getFilesFolder(context) + "/" + dh.image_name);
        if (f.exists() && f.length() > 0) {
            return;
        }

        byte[] data = CuvinteCommon.downloadImage(dh);
        if (data == null) {
            Out.w("Could not download " + dh.image_name);
            return;
        }

        // Only the image of today's word of the day keeps its full size; gifs are never scaled.
        Date wotDate = new Date(dh.year - 1900, dh.month - 1, dh.day);
        Date now = new Date();
        if (dh.image_name != null && !dh.image_name.toLowerCase().endsWith(".gif")
                && (dh.day == 0 || !DateUtil.isSameDay(now, wotDate))) {
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b != null) {
                Bitmap scaled = CuvinteCommon.downscaleBitmap(b);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                data = out.toByteArray();
                scaled.recycle();
            }
        }

        CuvinteCommon.saveImageFile(context, data, dh.image_name);
    }

    protected void onPreExecute() {
        super.onPreExecute();

        Context c = weakContext.get();
        if(c == null)
            return;

        if (!NetUtils.isConnected(c)) {
            iShowErrorMessage.showErrorMessage(R.string.wot_no_internet, null);
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, and the bar is
            // never shown.
            cancel(true);
        } else {

            if (weakPbWordOfTheDay.get() == null) {
                return;
            }

            toggleProgressBar(true);
        }
    }

    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        try {
            toggleProgressBar(false);

            if (exception != null) {
                iShowErrorMessage.showErrorMessage(exception.toString(), null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleProgressBar(final boolean visible) {
        final ProgressBar pbWordOfTheDay = weakPbWordOfTheDay.get();
        if (pbWordOfTheDay == null)
            return;

        // post queues the change on the view's UI thread, so it runs there whichever thread calls
        // this.
        pbWordOfTheDay.post(new Runnable() {
            public void run() {
                pbWordOfTheDay.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.GONE);
            }
        });
    }

}
