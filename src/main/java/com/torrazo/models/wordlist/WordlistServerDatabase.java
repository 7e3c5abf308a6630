/*
 * Synchronizes the local word list with the server: syncWithServer first downloads server changes
 * when the index file's "w" value differs from the stored local index, then uploads the queued
 * "add" and "delete" entries. A download posts the local index and receives gzip-compressed JSON,
 * which is imported whole when the local index is 0 or below and otherwise stored and applied as
 * change batches. An upload posts each queue and stores the update index the server returns. The
 * top-level sync and both network steps synchronize on one lock, so one instance runs one sync at
 * a time, and a MethodResult with neither result nor exception means a step was skipped.
 */
package com.torrazo.models.wordlist;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.torrazo.Global;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.util.ToastCustom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class WordlistServerDatabase {

    private final String _className = "WordlistServerDatabase";
    private final boolean _showDebug = false;

    private final Global global;

    public WordlistServerDatabase(Global global) {
        this.global = global;
    }

    /**
     * Runs the sync on a new single-thread executor, off the calling thread, with failure toasts
     * shown only when showToast is true.
     */
    public void syncWithServerViaThread(Context context, boolean showToast) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Runnable runnable = () -> {
            syncWithServer(context, showToast);
        };
        executorService.execute(runnable);
        // shutdown still lets the submitted task run; the executor only refuses further tasks, so
        // its thread ends after this one sync.
        executorService.shutdown();
    }

    /**
     * The monitor is reentrant, so the network methods below can lock it again while
     * syncWithServer already holds it.
     */
    private final Object lock = new Object();

    public MethodResult<Boolean, String> syncWithServer(Context context, boolean showToast) {
        synchronized (lock) {
            try {
                // Without a profile id there is no clientId to send, so the sync is skipped and
                // reported with neither result nor error.
                if (global.profileDto == null || global.profileDto.id == null) {
                    Debug.d(_className + ".syncWithServer User has no profile yet.");
                    return new MethodResult<>(null, null);
                }
                // Download runs before upload. A failed download stops the upload, so the local
                // index is not moved past server changes that were not fetched.
                MethodResult<Boolean, String> download = _downloadChanges(context, showToast);
                if (download.exception != null) {
                    return new MethodResult<>(null, download.exception);
                }
                // Upload failures are logged and toasted inside the upload step but not returned,
                // so the sync still reports true after a failed upload.
                _uploadChanges(context, showToast);
                return new MethodResult<>(true, null);
            } catch (Exception e) {
                Debug.ex(e);
                if (showToast) {
                    ToastCustom.showLong(context, e.toString());
                }
                return new MethodResult<>(null, e.toString());
            }
        }
    }

    /**
     * Uploads "add" before "delete"; a failed verb is skipped while the other is still tried, and
     * each success moves the local index to the value the server returned.
     */
    private void _uploadChanges(Context context, boolean showToast) {
        String[] verbs = new String[]{"add", "delete"};
        for (String verb : verbs) {
            List<Map<String, Object>> list = global.wordlistLocalDatabase.getChangesList(verb);
            if (list == null || list.size() == 0) {
                Debug.d(_className + "._uploadChanges: " +
                        "will not upload \"" + verb + "\", no changes.");
            } else {
                MethodResult<Long, String> result = _uploadChangesCore(context, showToast, verb, list);
                // A null result without an exception, as when offline, also skips storing an
                // index.
                boolean shouldReturn = result.exception != null || result.result == null;
                if (shouldReturn) {
                    continue;
                }
                long newUpdateIndex = (long) result.result;
                global.wordlistLocalDatabase.setUpdateIndex(newUpdateIndex);
            }
        }
    }

    /**
     * Posts the queue as {"gz":true,"clientId":..,"list":[..]} and reads a gzip-compressed JSON
     * reply; the queue is trimmed only after the reply passed the status check and gave an
     * "updateIndex".
     */
    private MethodResult<Long, String> _uploadChangesCore(Context context, boolean showToast, String verb, List<Map<String, Object>> list) {
        synchronized (lock) {
            // Declared outside the try so the catch can log whatever part of the reply was already
            // read.
            byte[] bytes = null;
            String json = null;
            try {
                boolean isConnected = NetUtils.isConnected(context);
                if (!isConnected) {
                    return new MethodResult<>(null, null);
                }
                Map<String, Object> map = new HashMap<>();
                map.put("gz", true);
                map.put("clientId", global.profileDto.id);
                map.put("list", list);
                String jsonText = Json.toString(map);
                // Any verb other than "add" goes to the delete script.
                String url = ("add".equals(verb))
                        ? "wordListAddScript"
                        : "wordListDeleteScript";
                Response response = NetUtilsModels.makeNetworkPost(context, url, jsonText);
                NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);
                bytes = response.body().bytes();
                json = GzipCodec.decompress(bytes);
                response.body().close();
                Map<String, Object> jsonMap = ModelsCommon.throwIfBodyContainsStatusCode(json, true);
                // The cast needs a Long; anything else throws into the catch before the queue is
                // trimmed.
                long updateIndex = (long) jsonMap.get("updateIndex");
                global.wordlistLocalDatabase.processEntriesAfterSuccessfulUpload(context, verb, list);
                return new MethodResult<>(updateIndex, null);
            } catch (Exception e) {
                String body = NetUtilsModels.tryToGetBodyAsString(bytes);
                Debug.ex(_className + "._uploadChangesCore body: " + (body != null ? body : json), e);
                if (showToast) {
                    ToastCustom.showLong(context, e.toString());
                }
                return new MethodResult<>(null, e.toString()); // Here we use a String type as exception.
            }
        }
    }

    /**
     * Compares the index file's "w" value with the stored local index; any difference in either
     * direction triggers a download, so server 12 and local 9 fetch the changes since 9, while
     * equal values skip.
     */
    private MethodResult<Boolean, String> _downloadChanges(Context context, boolean showToast) {
        Map<String, Object> mapIndex = null;
        String json = global.indexFile.getIndexFile();
        boolean haveMapIndex = !(json == null || json.length() == 0);
        if (haveMapIndex) {
            try {
                mapIndex = Json.getMap(json);
            } catch (Exception e) {
                // An unreadable index file is treated as missing, so nothing is downloaded.
                Debug.ex(json, e);
                mapIndex = null;
            }
        }
        boolean shouldDownload = false;
        // The -1 defaults only appear in the log when no comparison took place.
        long serverIndex = -1;
        long localIndex = -1;
        if (mapIndex != null && mapIndex.containsKey("w")) {
            serverIndex = (long) mapIndex.get("w");
            localIndex = global.wordlistLocalDatabase.getUpdateIndex();
            shouldDownload = serverIndex != localIndex;
        }
        if (!shouldDownload) {
            Debug.d(_className + "._downloadChanges: " +
                    "will not download. " + localIndex + " -> " + serverIndex);
            return new MethodResult<>(null, null);
        }
        MethodResult<Boolean, String> result = _downloadChangesCore(context, showToast, localIndex);
        if (result.exception != null) {
            return new MethodResult<>(null, result.exception); // Here we use a String type as exception.
        }
        return new MethodResult<>(true, null);
    }

    /**
     * Posts the local index and applies the reply; with localIndex 0 or below the reply is a full
     * copy imported directly, otherwise it goes through the to-apply file.
     */
    private MethodResult<Boolean, String> _downloadChangesCore(Context context, boolean showToast, long localIndex) {
        synchronized (lock) {
            byte[] bytes = null;
            String json = null;
            try {
                // We will add an easy check for connection.
                boolean isConnected = NetUtils.isConnected(context);
                if (!isConnected) {
                    return new MethodResult<>(null, null);
                }

                Map<String, Object> map = new HashMap<>();
                map.put("gz", true);
                map.put("clientId", global.profileDto.id);
                map.put("updateIndex", localIndex);
                String jsonText = Json.toString(map);
                String url = "wordListGetScript";
                Response response = NetUtilsModels.makeNetworkPost(context, url, jsonText);
                NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);
                bytes = response.body().bytes();
                json = GzipCodec.decompress(bytes);
                response.body().close();
                // A "NOT_FOUND" body means there is nothing to fetch for this client, and it
                // counts as a skip, not an error.
                boolean isFoundValue = !"NOT_FOUND".equals(json);
                if (!isFoundValue) {
                    return new MethodResult<>(null, null);
                }
                // Only its possible exception matters here, which sends control to the catch
                // before anything is written locally.
                ModelsCommon.throwIfBodyContainsStatusCode(json, true);
                Map<String, Object> _map_full = Json.getMap(json);

                if (localIndex <= 0) {
                    global.wordlistLocalDatabase.firstImportOfData(context, _map_full);
                }
                else {
                    // The batch is first written to the to-apply file and then applied from there,
                    // so entries left in that file from an earlier run are applied together with
                    // it.
                    global.wordlistLocalDatabase.addChangesToBeApplied(context, _map_full);
                    global.wordlistLocalDatabase.processChangesToBeApplied(context);
                }

                return new MethodResult<>(true, null);
            }
            catch (Exception e) {
                String body = NetUtilsModels.tryToGetBodyAsString(bytes);
                Debug.ex(_className + "._downloadChangesCore body: " + (body != null ? body : json), e);
                if (showToast) {
                    ToastCustom.showLong(context, e.toString());
                }
                return new MethodResult<>(null, e.toString()); // Here we use a String type as exception.
            }
        }
    }

}
