/*
 * Keeps named score counters on the device as two JSON-backed maps and reconciles them with a
 * server. increaseLocal adds deltas to the unsynced map and rewrites its file. syncWithServer
 * posts those deltas, saves the map the server returns as the synced map, empties the unsynced map
 * and reloads both through initialize. A key's local balance is its value in the unsynced map plus
 * its value in the synced map. initialize must run first to load the files; it also moves older
 * preference-stored scores into the unsynced map until a preference flag marks that as done.
 */
package com.torrazo.models.user_scores;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.raltarex.library.R;
import com.torrazo.Global;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.util.FileOperations;
import com.torrazo.util.ToastCustom;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * handles a score database, synced and unsynced.
 */
public class ScoreDatabase {

    /**
     * Prefix for the debug log lines written by the sync methods.
     */
    private static final String _className = "ScoreDatabase";

    private static final String _folderName = "score";
    private static final  String _fileNameUnsynced = "score_unsynced.txt";
    private static final String _fileNameSynced = "score_synced.txt";

    /**
     * Static, so every ScoreDatabase instance reads and writes the same two files in the score
     * folder.
     */
    private static final FileOperations _fileOperationsUnsynced = new FileOperations(_folderName, _fileNameUnsynced);
    private static final FileOperations _fileOperationsSynced = new FileOperations(_folderName, _fileNameSynced);

    /**
     * Per-key deltas added locally since the last successful sync; after a sync or logout it is
     * replaced by a new map rather than cleared.
     */
    Map<String, Long> _inMemoryMapUnsynced = new HashMap<>();
    /**
     * Last map returned by the server, loaded from the synced file; besides score keys it carries
     * the updateIndex entry.
     */
    Map<String, Long> _inMemoryMapSynced = new HashMap<>();

    /**
     * the "updateIndex" value of the synced map.
     */
    long _updateIndexSynced;

    private final boolean _showDebug = true;
    private final Global global;

    /**
     * Guards both maps and both files. Java monitors are reentrant, so syncWithServer can call
     * initialize while holding the lock, and initialize can reach increaseLocal through the
     * migration.
     */
    private final Object lock = new Object();

    public ScoreDatabase(Global global) {
        this.global = global;
    }

    /**
     * will set the members to values from the file.
     * can be called from multiple threads.
     */
    public void initialize(Context context) {
        // An absent or empty file leaves the current map unchanged. A file that fails to parse is
        // logged and deleted.
        synchronized (lock) {
            // unsynced
            {
                String jsonAsString = _fileOperationsUnsynced.getFileContentString();
                if (jsonAsString != null && jsonAsString.length() != 0) {
                    try {
                        _inMemoryMapUnsynced = Json.getMap(jsonAsString);
                    } catch (Exception e) {
                        Debug.ex("ScoreDatabase.initialize will delete corrupt unsynced file jsonAsString: " + jsonAsString, e);
                        _fileOperationsUnsynced.delete();
                    }
                }
            }
            // synced
            {
                String jsonAsString = _fileOperationsSynced.getFileContentString();
                if (jsonAsString != null && jsonAsString.length() != 0) {
                    try {
                        _inMemoryMapSynced =  Json.getMap(jsonAsString);
                        // If the updateIndex entry is missing, unboxing null throws and the catch
                        // deletes the synced file, though the map assigned on the previous line
                        // stays in memory.
                        _updateIndexSynced = (long)_inMemoryMapSynced.get("updateIndex");
                    } catch (Exception e) {
                        Debug.ex("ScoreDatabase.initialize will delete corrupt synced file jsonAsString: " + jsonAsString, e);
                        _fileOperationsSynced.delete();
                    }
                }
            }
            // Runs on every initialize, including the reload after each sync, but returns at once
            // when the migration flag is set.
            _migrateToNewStructure(context);
        }
    }

    /**
     * Read without the lock; holds the value from the latest initialize, or 0 after logout.
     */
    public long getUpdateIndex() {
        return _updateIndexSynced;
    }

    /**
     * A lock-free read. Example: unsynced 4 and synced 10 give 14, and a key missing from a map
     * counts as 0.
     */
    public long getLocalBalance(String valueName) {
        long valueUnsynced = _getFromMapOrZero(_inMemoryMapUnsynced, valueName);
        long valueSynced = _getFromMapOrZero(_inMemoryMapSynced, valueName);
        return valueUnsynced + valueSynced;
    }

    public long getLocalBalance(Context context, @StringRes  int redId) {
        String valueName = context.getResources().getString(redId);
        return getLocalBalance(valueName);
    }

    public boolean increaseLocal(Context context, @StringRes int redId, long quantity) {
        String valueName = context.getResources().getString(redId);
        return increaseLocal(context, valueName, quantity);
    }

    public boolean increaseLocal(Context context, String valueName, long quantity) {
        synchronized (lock) {
            long oldValue = -1;
            try {
                oldValue = _getFromMapOrZero(_inMemoryMapUnsynced, valueName);
                // Nothing limits the sign of quantity. Example: oldValue 3 and quantity 2 store 5.
                long newValue = oldValue + quantity;
                // The map changes before the file write, so if writing fails the in-memory delta
                // is already raised while the file keeps the old value; a toast is shown and false
                // is returned.
                _inMemoryMapUnsynced.put(valueName, newValue);
                String json = Json.toString(_inMemoryMapUnsynced);
                _fileOperationsUnsynced.writeString(json);
            } catch (Exception ex) {
                Debug.ex("increaseLocal: " + valueName + " oldValue: " + oldValue + " quantity: " + quantity, ex);
                ToastCustom.showLong(context, ex.toString());
                return false;
            }
        }
        return true;
    }
    /**
     * containsKey is checked first because unboxing a null from get would throw; a key present but
     * mapped to null would still throw.
     */
    private long _getFromMapOrZero(Map<String, Long> map, String key) {
        if (!map.containsKey(key)) {
            return 0;
        }
        return map.get(key);
    }

    /**
     * Checks under the lock whether any unsynced delta is non-zero, then calls syncWithServer
     * outside that block, since it takes the lock itself. The sync result is discarded, and an
     * empty map or all-zero deltas skip the network.
     */
    public void syncWithServerIfLocalChanges(Context context, boolean showToastIfError) {
        boolean needSync = false;

        // has any delta ?
        synchronized (lock) {
            for (Object delta : _inMemoryMapUnsynced.values()) {
                long deltaValue;
                try {
                    // A value that is not a Long throws here; it is logged and rethrown to the
                    // caller.
                    deltaValue = (long) delta;
                } catch (Exception e) {
                    Debug.ex(e);
                    throw e;
                }
                if (deltaValue != 0) {
                    needSync = true;
                    break;
                }
            }
        }
        if (needSync) {
            Debug.d(_className + "sync" + "WithServerIfLocalChanges true, will sync with server");
            syncWithServer(context, showToastIfError);
        }
    }

    /**
     * will make a call to the server
     */
    public @NonNull MethodResult<Boolean, String> syncWithServer(Context context, boolean showToastIfError) {
        // Holds the lock for the whole network round trip, so increaseLocal and the other locked
        // calls wait until it ends. Returns (null, null) when offline or when there is no profile
        // id, (true, null) on success, and (null, error text) on any exception.
        synchronized (lock) {
            byte[] bytesResponse = null;
            String stringResponseGzipJson = null;
            Exception exception = null;
            // The loop body runs at most once: every path either returns or breaks to the error
            // handling below.
            while (true) {
                try {
                    if (!NetUtils.isConnected(context)) {
                        return new MethodResult<>(null, null);
                    }

                    if (global.profileDto == null || global.profileDto.id == null) {
                        Debug.d(_className + "." + "syncWithServer" + " User has no profile yet.");
                        return new MethodResult<>(null, null);
                    }

                    // The server is still called with an empty map, which refreshes the synced
                    // map.
                    if (_inMemoryMapUnsynced.size() == 0) {
                        Debug.d(_className + "." + "syncWithServer" + " Sync called but no changes, will call server anyway.");
                    }

                    // The request body holds the gz flag, the profile id as clientId, and the
                    // deltas under map.
                    Map<String, Object> mapToServer = new HashMap<>();
                    mapToServer.put("gz", true);
                    mapToServer.put("clientId", global.profileDto.id);

                    // Works on a copy, so removing updateIndex does not change the stored unsynced
                    // map.
                    Map<String, Long> map = new HashMap<>(_inMemoryMapUnsynced);
                    map.remove("updateIndex");

                    mapToServer.put("map", map);

                    String postContent = Json.toString(mapToServer);
                    Debug.d(_className + "." + "syncWithServer" + " sending to server: " + postContent);
                    Response response = NetUtilsModels.makeNetworkPost(context, "scoreAddScript", postContent);
                    // Throws for a null or rejected response, which goes to the catch before
                    // anything is decoded.
                    NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);
                    // todo: may use an input stream reader
                    bytesResponse = response.body().bytes();
                    // The response body is gzip-compressed JSON. The raw bytes and the text are
                    // kept in outer variables so the error path can log the body.
                    stringResponseGzipJson = GzipCodec.decompress(bytesResponse);
                    response.body().close();

                    Debug.d(_className + "." + "syncWithServer" + " server response: " + stringResponseGzipJson);

                    // The checked body becomes the synced file content. It is written before the
                    // unsynced map is cleared, so a failure up to this point keeps the deltas for
                    // the next sync.
                    String jsonMapSynced = Json.toString(ModelsCommon.throwIfBodyContainsStatusCode(stringResponseGzipJson, true));
                    _fileOperationsSynced.writeString(jsonMapSynced);

                    // reset the unsynced accumulator
                    _inMemoryMapUnsynced = new HashMap<>();

                    // The empty accumulator is saved so a restart does not resend deltas the
                    // server already counted; initialize then reloads the synced map and
                    // updateIndex from the new file.
                    String jsonMapUnsynced = Json.toString(_inMemoryMapUnsynced);
                    _fileOperationsUnsynced.writeString(jsonMapUnsynced);

                    // update the synced fields in the memory
                    initialize(context);
                    return new MethodResult<>(true, null);
                } catch (Exception ex) {
                    exception = ex;
                    break;
                }
            }

            // bytesResponse is still null when the failure came before the body was read; the
            // decompressed text is the fallback when conversion gives null.
            String bodyConverted = NetUtilsModels.tryToGetBodyAsString(bytesResponse);
            if (bodyConverted == null) {
                bodyConverted = stringResponseGzipJson;
            }
            Debug.ex("ScoreDatabase.syncWithServer body: " + bodyConverted, exception);
            if (showToastIfError) {
                ToastCustom.showLong(context, exception.toString());
            }
            String error = exception.toString();
            return new MethodResult<>(null, error);
        }
    }

    /**
     * Moves one legacy int preference into the unsynced map under the text of the string resource,
     * then sets the preference to 0. A zero value is skipped, so a rerun after a partial migration
     * skips keys already moved.
     */
    private void _copyIntFromPreferences(Context context, @StringRes int resId) {
        int value = global.preferencesHelper.getInt(resId, 0);
        if (value == 0) {
            return;
        }

        global.scoreDatabase.increaseLocal(context, resId, value);
        global.preferencesHelper.setPreferenceInt(resId, 0);
    }
    /**
     * Same as above, but the preference key is the given string itself.
     */
    private void _copyIntFromPreferences(Context context, String resId) {
        int value = global.preferencesHelper.getInt(resId, 0);
        if (value == 0) {
            return;
        }

        global.scoreDatabase.increaseLocal(context, resId, value);
        global.preferencesHelper.setPreferenceInt(resId, 0);
    }

    /** copies the value divided by 3 (integer division) */
    private void _copyIntFromPreferencesDivideBy3(Context context, String resId) {
        int value = global.preferencesHelper.getInt(resId, 0);
        if (value == 0) {
            return;
        }

        // Integer division truncates: 10 becomes 3. A value of 2 becomes 0, which adds a zero
        // delta and still sets the preference to 0.
        value = value / 3;

        global.scoreDatabase.increaseLocal(context, resId, value);
        global.preferencesHelper.setPreferenceInt(resId, 0);
    }

    /**
     * One-time move of older preference scores. The flag is set only after every copy returns, so
     * an exception leaves it unset and the next initialize retries the keys that are still
     * non-zero.
     */
    private void _migrateToNewStructure(Context context) {
        try {
            String migrated = global.preferencesHelper.get("score_was_migrated");
            if ("yes".equals(migrated)) {
                return;
            }

            // moara
            _copyIntFromPreferences(context, R.string.moara_pref_treasure_key);
            _copyIntFromPreferences(context, R.string.moara_pref_treasure_key_0);
            _copyIntFromPreferences(context, R.string.moara_pref_treasure_key_1);
            _copyIntFromPreferences(context, R.string.moara_pref_treasure_key_2);
            _copyIntFromPreferences(context, R.string.moara_pref_treasure_key_3);

            _copyIntFromPreferences(context, R.string.moara_pref_games_won_key);
            _copyIntFromPreferences(context, R.string.moara_pref_games_won_key_0);
            _copyIntFromPreferences(context, R.string.moara_pref_games_won_key_1);
            _copyIntFromPreferences(context, R.string.moara_pref_games_won_key_2);
            _copyIntFromPreferences(context, R.string.moara_pref_games_won_key_3);

            _copyIntFromPreferences(context, R.string.moara_pref_games_lost_key);
            _copyIntFromPreferences(context, R.string.moara_pref_games_lost_key_0);
            _copyIntFromPreferences(context, R.string.moara_pref_games_lost_key_1);
            _copyIntFromPreferences(context, R.string.moara_pref_games_lost_key_2);
            _copyIntFromPreferences(context, R.string.moara_pref_games_lost_key_3);

            // spanzuratoare
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_treasure_key);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_treasure_key_0);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_treasure_key_1);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_treasure_key_2);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_treasure_key_3);

            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_won_key);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_won_key_0);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_won_key_1);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_won_key_2);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_won_key_3);

            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_lost_key);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_lost_key_0);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_lost_key_1);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_lost_key_2);
            _copyIntFromPreferences(context, R.string.spanzuratoarea_pref_games_lost_key_3);

            _copyIntFromPreferencesDivideBy3(context, "scoreSearches");
            _copyIntFromPreferences(context, "scoreBlog");
            _copyIntFromPreferences(context, "scoreShare");

            _copyIntFromPreferences(context, "scoreShareBlog");
            _copyIntFromPreferences(context, "scoreCommunity");

            global.preferencesHelper.setPreference("score_was_migrated", "yes");
        } catch (Exception ex) {
            Debug.ex(ex);
            ToastCustom.showLong(context, ex.toString());
        }
    }
    /**
     * Only the base keys count toward these scores, not the numbered variants.
     */
    private long _scoreLong(Context context, @StringRes int redId) {
        return getLocalBalance(context, redId);
    }
    public long getScoreSpanzuratoare(Context context) {
        long won = _scoreLong(context, R.string.spanzuratoarea_pref_treasure_key);
        long wins = _scoreLong(context, R.string.spanzuratoarea_pref_games_won_key);
        long lost = _scoreLong(context, R.string.spanzuratoarea_pref_games_lost_key);
        // Example: treasure 2, wins 5 and lost 1 give 5 - 1 + 2 * 3 = 10; the result is negative
        // when losses exceed the rest.
        return wins - lost +won * 3;
    }
    public long getScoreMoara(Context context) {
        long won = _scoreLong(context, R.string.moara_pref_treasure_key);
        long wins = _scoreLong(context, R.string.moara_pref_games_won_key);
        long lost = _scoreLong(context, R.string.moara_pref_games_lost_key);
        return wins - lost + won * 3;
    }

    /**
     * returns the synced map as json
     */
    public String toStringDebug() {
        // Unsynced deltas are not included.
        return Json.toString(_inMemoryMapSynced);
    }

    public void onLogout() {
        // Deletes both files, empties both maps and resets updateIndex under the lock. The
        // migration flag in preferences is left as it is, so old preference scores are not
        // migrated again.
        synchronized (lock) {
            _fileOperationsUnsynced.delete();
            _fileOperationsSynced.delete();
            _inMemoryMapUnsynced = new HashMap<>();
            _inMemoryMapSynced = new HashMap<>();
            _updateIndexSynced = 0;
        }
    }
}
