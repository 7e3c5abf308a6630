/*
 * Runs a background refresh at startup or login. It downloads the user's index file, caches it
 * locally and compares each of its counters with the matching local value to decide which data
 * sets to fetch again. The index file is a JSON map whose short keys come from IndexFileJson.
 * Profile, score and blog video downloads run only on a mismatch. Local score changes, the blog
 * video upload queue, wordlists and history are synced on every pass. getIndexFile returns the
 * cached copy and onLogout deletes it.
 */
package com.torrazo.models.index_file;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.profile.ProfileDatabase;
import com.torrazo.util.FileOperations;
import com.torrazo.util.ToastCustom;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class IndexFile {
    private final static String _className = "IndexFile";
    private final static String _folderName = "index_file";
    private final static String _fileName = "index_file.txt";

    /**
     * Static, so every IndexFile instance reads and writes the same cached file.
     */
    static FileOperations _fileOperations = new FileOperations(_folderName, _fileName);

    private final Global global;

    private final boolean _showDebug = true;

    public IndexFile(Global global) {
        this.global = global;
    }

    //region Download

    public void updateModelsOnStartupOrLogin(Context context, boolean isStartup) {
        // A new single-thread executor per call runs all network work off the calling thread, so
        // this method returns at once.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String indexFileString = null;
            try {
                // Without a profile id there is no user path to fetch, so nothing runs; the same
                // holds with no network.
                if (global.profileDto == null || global.profileDto.id == null) {
                    Debug.d(_className + ".updateModelsOnStartupOrLogin User has no profile yet.");
                    return;
                }
                if (NetUtils.isConnected(context) == false) {
                    return;
                }

                String userId = global.profileDto.id;

                indexFileString = _downloadIndexFile(context, userId);

                if (indexFileString == null) {
                    Debug.d("updateModelsOnStartupOrLogin: No index file");
                    return;
                }
                Map<String, Object> map = Json.getMap(indexFileString);
                // The file is saved before any comparison, so it stays cached even if a later sync
                // step throws.
                _fileOperations.writeString(indexFileString);

                if (map.containsKey(IndexFileJson.user)) {
                    // Casting to long needs a stored Long; any other type throws
                    // ClassCastException, which ends the whole pass in the catch below. Example:
                    // stored 0 (the default when never saved) and server 5 differ, so the profile
                    // is fetched.
                    long serverValue = (long) map.get(IndexFileJson.user);
                    long localValue = global.preferencesHelper.getLong("user_index_file_value", 0);
                    if (_showDebug) Debug.d("updateModelsOnStartupOrLogin user: local " + localValue + " -> server " + serverValue);
                    if (serverValue != localValue) {
                        MethodResult methodResult = global.profileDatabase.getFromServerLive(context, isStartup,userId);
                        if (methodResult.exception == null && methodResult.result != null) {
                            global.profileDto = ProfileDatabase.loadFromLocalPreferences(context, isStartup);

                            // The stored value advances only after a successful fetch, so after a
                            // failed fetch the values still differ and the next pass tries again.
                            global.preferencesHelper.setPreferenceLong("user_index_file_value", serverValue);

                            if (_showDebug) Debug.d("User after updateModelsOnStartupOrLogin: " + global.profileDto.toString());
                        }
                    }
                }

                // Done always (after user), even if the user has no changes.
                global.scoreDatabase.syncWithServerIfLocalChanges(context, isStartup);

                if (map.containsKey(IndexFileJson.score)) {
                    long serverValue = (long) map.get(IndexFileJson.score);
                    // The local value comes from the score database rather than preferences, and
                    // nothing here stores the server value.
                    long localValue = global.scoreDatabase.getUpdateIndex();
                    if (_showDebug) Debug.d("updateModelsOnStartupOrLogin score: local " + localValue + " -> server " + serverValue);
                    if (serverValue != localValue) {
                        global.scoreDatabase.syncWithServer(context, isStartup);
                        if (_showDebug) Debug.d("Score after updateModelsOnStartupOrLogin: " + global.scoreDatabase.toStringDebug());
                    }
                }

                // Pending blog video uploads are sent before the counter check, the same
                // push-then-pull order used for scores.
                global.blogVideosDatabase.uploadQueue(context, isStartup);

                if (map.containsKey(IndexFileJson.blogVideos)) {
                    long serverValue = (long) map.get(IndexFileJson.blogVideos);
                    long localValue = global.blogVideosDatabase.getUpdateIndex();
                    if (_showDebug) Debug.d("updateModelsOnStartupOrLogin blogVideos: local " + localValue + " -> server " + serverValue);
                    if (serverValue != localValue) {
                        global.blogVideosDatabase.downloadChanges(context, isStartup);
                        if (_showDebug) Debug.d("BlogVideos after updateModelsOnStartupOrLogin: "+ global.blogVideosDatabase.toStringDebug());
                    }
                }

                // Wordlist and history are synced on every pass; their index keys are not read
                // here.
                global.wordlistServerDatabase.syncWithServer(context, isStartup);

                global.historyServerDatabase.syncWithServer(context, isStartup);

                global.profileDatabase.updateProfileIfNeeded(context, this.global);

            } catch (Exception ex) {
                // Any failure skips every remaining step; the user sees the message only on
                // startup.
                Debug.ex("indexFileString: " + indexFileString, ex);
                if (isStartup) {
                    ToastCustom.showLong(context, ex.toString());
                }
            }
        });
        // Accepts no further tasks but lets the one submitted above run to completion.
        executor.shutdown();
    }

    /**
     * Returns null for 404, meaning no index file exists yet; otherwise returns the body text,
     * which OkHttp's string() reads fully and closes.
     */
    private String _downloadIndexFile(Context context, String id) throws IOException {
        Response response = NetUtilsModels.makeNetworkGet(context, id, "indexFilePartialFilePath");
        if (response.code() == 404) {
            response.close();
            return null;
        }
        return response.body().string();
    }

    //endregion

    //region Get local

    public String getIndexFile() {
        return _fileOperations.getFileContentString();
    }

    //endregion

    //region Delete

    public void onLogout() {
        _fileOperations.delete();
    }

    //endregion
}
