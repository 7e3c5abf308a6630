/*
 * Downloads the leaderboard JSON and caches it in one file for Leaderboard to read.
 * startDownloadThread queues _download on a static single-thread executor, so downloads from every
 * instance run one after another. It then posts the callback to the main thread. getContents
 * parses whatever the file holds at that moment, and a file that fails to parse is deleted so the
 * next download can rewrite it.
 */
package com.torrazo.screens;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selnerix.Debug;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.util.FileOperations;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class LeaderboardDatabase {
    private static final String _className = "LeaderboardDatabase";
    private static final String _folderName = "leaderboard";
    private static final String _fileName = "leaderboard.txt";
    private static final ExecutorService _downloadExecutor = Executors.newSingleThreadExecutor();

    private final FileOperations _fileOperations = new FileOperations(_folderName, _fileName);

    private final boolean _showDebug = false;
    private final Object lock = new Object();

    /**
     * Each call queues a download on a shared single-thread executor. The callback is posted to the main thread
     * after every attempt, failures included, so it must cope with old or missing data.
     */
    public void startDownloadThread(Context context, IOnDownloadComplete iOnDownloadComplete) {
        _downloadExecutor.execute(() -> {
            _download(context, iOnDownloadComplete);
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(() -> {
                if (iOnDownloadComplete != null) {
                    iOnDownloadComplete.onDownloadComplete();
                }
            });
        });
    }

    public Map<String, Object> getContents() {
            // Returns null for a missing, empty or unparsable file.
            String jsonAsString = _fileOperations.getFileContentString();
            if (jsonAsString != null && jsonAsString.length() != 0) {
                try {
                    return Json.getMap(jsonAsString);
                } catch (Exception ex) {
                    Debug.ex(_className + ".getContents will delete corrupt file jsonAsString: " + jsonAsString, ex);
                    _fileOperations.delete();//assume it's corrupt
                }
            }

        return null;
    }

    private void _download(Context context, IOnDownloadComplete iOnDownloadComplete) {
        String str = null;
        byte[] bodyCompressed = null;
        try {
            String path = "leaderboardCacheResponseGz";

            // The body at this path is gzip-compressed; a null response or a bad status code
            // throws and is logged below.
            Response response = NetUtilsModels.makeNetworkGet(context, null, path);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            bodyCompressed = response.body().bytes();
            str = GzipCodec.decompress(bodyCompressed);

            // Only the object this check returns is stored, serialised again as JSON; if anything
            // throws first, nothing is written.
            Object resultRoot = ModelsCommon.throwIfBodyContainsStatusCode(str, true);

            String data = Json.toString(resultRoot);

            _fileOperations.writeString(data);
        } catch (Exception ex) {
            // The log gets the helper's text of the raw bytes, or the decompressed body when the
            // helper returns null.
            String baseParams = NetUtilsModels.tryToGetBodyAsString(bodyCompressed);
            if (baseParams == null) {
                baseParams = str;
            }
            String exString = _className + "._download body: " + baseParams;
            Debug.ex(exString, ex);
        }
    }
}
