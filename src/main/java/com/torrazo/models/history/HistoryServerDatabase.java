/*
 * Synchronizes history with the server in two phases, download first and then upload.
 * syncWithServer checks for a profile, and _downloadChanges fetches only when the h value in the
 * index file differs from the stored updateIndex. A reply is loaded as a full import when the
 * stored index is 0 or less, and through the to_apply file otherwise. Unless the download returned
 * an error, _uploadChanges posts the add queue and the delete queue separately and stores the
 * updateIndex each reply carries. One lock object serializes a whole sync together with its
 * network calls.
 */
package com.torrazo.models.history;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.torrazo.Global;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.models.common.ModelsJson;
import com.torrazo.util.ToastCustom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class HistoryServerDatabase {
    private final String _className = HistoryServerDatabase.class.getSimpleName();

    private final Global global;

    /**
     * Taken by syncWithServer and by both core methods, which it calls on the same thread; Java
     * monitors allow that, and a second sync waits until the first one ends.
     */
    private final Object lock = new Object();
    private final boolean _showDebug = true;


    public HistoryServerDatabase(Global global) {
        this.global = global;
    }


    /////////////////////// syncWithServer ///////////////////////

    public void syncWithServerViaThread(Context context, boolean showToastOnError) {
        // Each call creates a new single-thread executor. shutdown lets the queued task finish and
        // then ends the thread, and this method returns at once without any result.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> this.syncWithServer(context, showToastOnError));
        executor.shutdown();
    }

    /**
     * Returns (null, null) when skipped for lack of a profile and (null, text) when an exception
     * escapes. It returns (true, null) once the phases have run, even if either one failed and
     * handled its own error. A failed download skips the upload.
     */
    public MethodResult<Boolean, String> syncWithServer(Context context, boolean showToastOnError) {
        synchronized (lock) {
            try {

                if (global.profileDto == null || global.profileDto.id == null) {
                    Debug.d(_className + ".syncWithServer User has no profile yet.");
                    return new MethodResult(null, null);
                }


                // Only a non-null exception stops the upload. A download that was skipped for no
                // change, no network or NOT_FOUND returns a null exception, so the upload still
                // runs.
                if (_downloadChanges(context, showToastOnError).exception == null) {
                    _uploadChanges(context, showToastOnError);
                }

                return new MethodResult(true, null);

            } catch (Exception ex) {
                Debug.ex(ex);
                if (showToastOnError) {
                    ToastCustom.showLong(context, ex.toString());
                }
                return new MethodResult(null, ex.toString());
            }
        }
    }


    /////////////////////// _uploadChanges ///////////////////////

    private void _uploadChanges(Context context, boolean showToastOnError) {
        // Adds are sent before deletes, each in its own request, and a failure for one verb does
        // not stop the other.
        for (String verb : new String[]{ModelsJson.add, ModelsJson.delete}) {
            List<Map<String, Object>> changes = global.historyLocalDatabase.getChangesList(verb);
            if (changes == null || changes.size() == 0) {
                Debug.d(_className + "._uploadChanges: will not upload \"" + verb
                        + "\", no changes.");
                continue;
            }

            MethodResult<Long, String> result = _uploadChangesCore(context, showToastOnError, verb, changes);
            // A null result also covers the offline and no-profile cases in the core method, where
            // nothing was sent.
            if (result.exception != null || result.result == null) {
                continue;
            }

            long updateIndex = result.result;
            // When both verbs are sent, the index from the delete reply is the one that stays
            // stored.
            global.historyLocalDatabase.setUpdateIndex(updateIndex);
        }
    }

    ///////// _uploadChangesCore

    private MethodResult<Long, String> _uploadChangesCore(Context context, boolean showToastOnError, String verb, List<Map<String, Object>> changes) {
        synchronized (lock) {
            byte[] bytes = null;
            String json = null;

            try {
                // When offline, (null, null) is returned, and the caller skips it without
                // reporting an error.
                if (!NetUtils.isConnected(context)) {
                    return new MethodResult(null, null);
                }

                if (global.profileDto == null || global.profileDto.id == null) {
                    Debug.d(_className + "._uploadChangesCore User has no profile yet.");
                    return new MethodResult(null, null);
                }

                // Request body, for example {"gz":true,"clientId":"...","list":[{"hash":"..."}]}
                // for a delete batch.
                Map<String, Object> map = new HashMap<>();
                map.put(ModelsJson.compression, true);
                map.put(ModelsJson.clientId, global.profileDto.id);
                map.put(ModelsJson.list, changes);
                String jsonClient = Json.toString(map);

                Debug.d(_className + "._uploadChangesCore sending to server: " + jsonClient);

                // Any verb other than add is sent to the delete script.
                final Response response = NetUtilsModels.makeNetworkPost(context,
                        ModelsJson.add.equals(verb) ? "historyAddScript"
                                : "historyDeleteScript",
                        jsonClient);

                NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

                // bytes and json are declared outside the try, so the catch can log the raw reply
                // when decoding or parsing fails.
                bytes = response.body().bytes();

                json = GzipCodec.decompress(bytes);
                response.body().close();

                Debug.d(_className + "._uploadChangesCore server response: " + json);

                // An error reply throws here, so the entries stay queued for the next sync.
                Map<String, Object> responseMap = ModelsCommon.throwIfBodyContainsStatusCode(json, true);

                // The reply must carry updateIndex as a Long; any other type, or a missing key,
                // throws, and the entries stay queued.
                long updateIndex = (Long) responseMap.get(ModelsJson.updateIndex);

                // The queue is cleared only after the server has confirmed the batch.
                global.historyLocalDatabase.processEntriesAfterSuccessfulUpload(context, verb, changes);

                return new MethodResult(updateIndex, null);

            } catch (Exception ex) {
                String body = NetUtilsModels.tryToGetBodyAsString(bytes);
                Debug.ex(_className + "._uploadChangesCore body: " + (body != null ? body : json), ex);
                if (showToastOnError) {
                    ToastCustom.showLong(context, ex.toString());
                }
                // Returning the message makes _uploadChanges skip storing an index for this verb.
                return new MethodResult(null, ex.toString());
            }
        }
    }

    /////////////////////// _downloadChanges ///////////////////////

    private MethodResult<Boolean, String> _downloadChanges(Context context, boolean showToastOnError) {
        // The h value in the index file is compared with the stored updateIndex. For example, h=42
        // with 40 stored starts a fetch, and h=40 with 40 stored skips it. With no index file, no
        // parseable map or no h key, nothing is downloaded.
        String indexFileString = global.indexFile.getIndexFile();

        Map<String, Object> map = null;
        long indexH = -1;
        long localH = -1;
        boolean needsRemoteUpdate = false;

        if (indexFileString != null && indexFileString.length() != 0) {
            try {
                map = Json.getMap(indexFileString);
            } catch (Exception ex) {
                Debug.ex(indexFileString, ex);
            }
            if (map != null && map.containsKey("h")) {
                // The cast needs h to have been parsed as a Long. Any other type throws, and with
                // no catch in this method the exception goes up to syncWithServer.
                indexH = (long) map.get("h");
                localH = global.historyLocalDatabase.getUpdateIndex();
                needsRemoteUpdate = indexH != localH;
            }
        }

        if (!needsRemoteUpdate) {
            if (_showDebug) {
                Debug.d(_className + "._downloadChanges: will not download. " + localH + " -> " + indexH);
            }
            return new MethodResult(null, null);
        }


        // localH is sent as updateIndex, and it also decides between a full import and an
        // incremental apply.
        MethodResult<Boolean, String> result = _downloadChangesCore(context, showToastOnError, localH);

        if (result.exception != null) {
            return new MethodResult(null, result.exception);
        }

        return new MethodResult(true, null);
    }

    ///////// _downloadChangesCore

    private MethodResult<Boolean, String> _downloadChangesCore(Context context, boolean showToastOnError, long localH) {
        synchronized (lock) {
            byte[] bytes = null;
            String json = null;

            try {
                if (!NetUtils.isConnected(context)) {
                    return new MethodResult(null, null);
                }

                Map<String, Object> map = new HashMap<>();
                map.put(ModelsJson.compression, true);
                // profileDto.id is not checked again here; syncWithServer checks it before
                // calling.
                map.put(ModelsJson.clientId, global.profileDto.id);
                map.put(ModelsJson.updateIndex, localH);
                String jsonClient = Json.toString(map);

                Debug.d(_className + "._downloadChangesCore sending to server: " + jsonClient);

                final Response response = NetUtilsModels.makeNetworkPost(context, "historyGetScript", jsonClient);

                NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

                bytes = response.body().bytes();

                json = GzipCodec.decompress(bytes);
                response.body().close();

                Debug.d(_className + "._downloadChangesCore server response: " + json);

                // A NOT_FOUND body means there is nothing to download, and it is not treated as an
                // error.
                if ("NOT_FOUND".equals(json)) {
                    return new MethodResult(null, null);
                }

                Map<String, Object> responseMap = ModelsCommon.throwIfBodyContainsStatusCode(json, true);

                responseMap = Json.getMap(json);

                // With a stored index of 0 or less, the default before any import, the reply is
                // loaded as a full dump. Otherwise it is first written to to_apply.txt and then
                // applied, so if the process stops between the two steps, the changes stay on
                // disk.
                if (localH <= 0) {
                    global.historyLocalDatabase.firstImportOfData(context, responseMap);
                } else {
                    global.historyLocalDatabase.addChangesToBeApplied(context, responseMap);
                    global.historyLocalDatabase.processChangesToBeApplied(context);
                }

            } catch (Exception ex) {
                String body = NetUtilsModels.tryToGetBodyAsString(bytes);
                Debug.ex(_className + "._downloadChangesCore body: " + (body != null ? body : json), ex);
                if (showToastOnError) {
                    ToastCustom.showLong(context, ex.toString());
                }
                return new MethodResult(null, ex.toString());
            }


            return new MethodResult(true, null);
        }
    }
}
