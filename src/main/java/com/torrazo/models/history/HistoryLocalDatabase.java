/*
 * Keeps the device's history table in step with the server by queuing local changes in JSON files
 * and replaying server changes into DbHistory. addVerb appends local adds and deletes to add.txt
 * or delete.txt as {list:[...]}. The server class reads those files through getChangesList and
 * uploads them, then calls processEntriesAfterSuccessfulUpload to mark or remove rows and drop the
 * sent entries. Server changes arrive either as a full dump for firstImportOfData, or as an
 * incremental set that addChangesToBeApplied stores in to_apply.txt and processChangesToBeApplied
 * replays. The last applied server position is kept as updateIndex in preferences.
 */
package com.torrazo.models.history;

import android.content.Context;
import android.database.Cursor;

import com.selnerix.Debug;
import com.raltarex.database.DbHistory;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.torrazo.models.common.ModelsJson;
import com.torrazo.util.FileOperations;
import com.torrazo.util.ToastCustom;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryLocalDatabase {
    private static final String _className = HistoryLocalDatabase.class.getSimpleName();
    /**
     * One file per queue, all in the history folder: pending local adds, pending local deletes,
     * and server changes waiting to be applied.
     */
    private final FileOperations _fileOperationsAdd;
    private final FileOperations _fileOperationsDelete;
    private final FileOperations _fileOperationsToApply;

    private static final String _folderName = "history";
    private static final String _fileNameDelete = "delete.txt";
    private static final String _fileNameAdd = "add.txt";
    private static final String _fileNameToApply = "to_apply.txt";

    private final Global global;
    /**
     * Serializes the migration, addVerb and the read-modify-write of a queue file after an upload;
     * getChangesList, onLogout and the to_apply methods run without it.
     */
    private final Object lock = new Object();
    private final boolean _showDebug = false;


    public HistoryLocalDatabase(Global global) {
        _fileOperationsAdd = new FileOperations(_folderName, _fileNameAdd);
        _fileOperationsDelete = new FileOperations(_folderName, _fileNameDelete);
        _fileOperationsToApply = new FileOperations(_folderName, _fileNameToApply);
        this.global = global;
    }

    /**
     * Runs the one-time migration; call it before queuing or syncing, so that older rows have
     * hashes and queued add entries.
     */
    public void initialize(Context context) {
        _migrateToNewStructure(context);
    }

    /////////////////////// migrateToNewStructure ///////////////////////

    private void _migrateToNewStructure(Context context) {
        synchronized (lock) {
            try {
                // The preference flag makes the migration run once. It is set only after every
                // step below has succeeded, so any exception leaves it unset and the migration
                // runs again on the next initialize.
                if ("yes".equals(global.preferencesHelper.get("history_was_migrated"))) {
                    return;
                }

                DbHistory dbHistory = new DbHistory(context, global);
                // Rows without a hash are the ones to migrate. The first row for each word gets a
                // hash and a queued add, and later rows with the same word are collected for
                // deletion.
                Cursor cursor = dbHistory.getCursorHashIsNull();
                List<Integer> duplicatedIdList = new ArrayList<>();
                List<String> secondsList = new ArrayList<>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String word = cursor.getString(cursor.getColumnIndexOrThrow("word"));

                        // secondsList holds the words already handled. For example, if ids 3 and 7
                        // both hold the word "cat", id 3 is hashed and queued, and id 7 goes to
                        // duplicatedIdList.
                        if (secondsList.contains(word)) {
                            duplicatedIdList.add(id);
                            continue;
                        }
                        dbHistory.setHash(id, word);
                        // addVerb takes the same lock this thread already holds, which Java
                        // monitors allow.
                        addVerb(context, ModelsJson.add, id);
                        secondsList.add(word);
                    }
                    cursor.close();
                }

                // Duplicates are deleted only after the cursor has been read to the end and
                // closed.
                for (int i : duplicatedIdList) {
                    Debug.d("HistoryLocalDatabase._migrateToNewStructure deleting duplicate " + i);
                    dbHistory.deleteById(context, i);
                }

                dbHistory.close();
                global.preferencesHelper.setPreference("history_was_migrated", "yes");

            } catch (Exception ex) {
                Debug.ex(ex);
                ToastCustom.showLong(context, ex.toString());
            }
        }
    }


    /////////////////////// updateIndex methods ///////////////////////

    public long getUpdateIndex() {
        // Returns 0 when nothing has been stored yet; the server class treats a value of 0 or less
        // as a request for a full first import.
        return global.preferencesHelper.getLong("history_index_file_value", 0);
    }

    public void setUpdateIndex(long updateIndex) {
        global.preferencesHelper.setPreferenceLong("history_index_file_value", updateIndex);
    }

    /////////////////////// addVerb files ///////////////////////

    public List<Map<String, Object>> getChangesList(String verb) {
        // Returns the pending entries for add or delete. Any other verb, a missing file or a
        // corrupt file gives an empty list.
        Map<String, Object> map = _getMapFromJson(verb);
        return (List<Map<String, Object>>) map.get(ModelsJson.list);
    }

    /**
     * Reads the queue file for the verb and makes sure the returned map has a list key. Only add
     * and delete select a file, so any other verb gives {list: []}. Text that fails to parse is
     * logged and the file is deleted, which drops its queued entries, and an empty map is used
     * instead.
     */
    private Map<String, Object> _getMapFromJson(String verb) {
        FileOperations fileOperations = null;
        if (ModelsJson.add.equals(verb)) {
            fileOperations = _fileOperationsAdd;
        } else if (ModelsJson.delete.equals(verb)) {
            fileOperations = _fileOperationsDelete;
        }

        String jsonAsString = null;
        if (fileOperations != null) {
            jsonAsString = fileOperations.getFileContentString();
        }

        Map<String, Object> map = null;
        if (jsonAsString != null && jsonAsString.length() != 0) {
            try {
                map = Json.getMap(jsonAsString);
            } catch (Exception ex) {
                Debug.ex("HistoryLocalDatabase._getListFromJson verb:" + verb + " will delete corrupt file jsonAsString: "
                        + jsonAsString, ex);
                fileOperations.delete();
            }
        }

        if (map == null) {
            map = new HashMap<>();
        }

        if (!map.containsKey(ModelsJson.list)) {
            // A fresh ArrayList is used, so callers can append to it and write the map back to the
            // file.
            map.put(ModelsJson.list, new ArrayList<Map<String, String>>());
        }
        return map;
    }

    /* example verb = "add" and id = id of one recently added element */

    public boolean addVerb(Context context, String verb, long id) {
        // The read, append and write all happen under the lock, so two calls cannot both read the
        // same file and then overwrite each other's entry.
        synchronized (lock) {
            try {
                Map<String, Object> map = _getMapFromJson(verb);
                List<Map<String, Object>> list = (List<Map<String, Object>>) map.get(ModelsJson.list);

                if (ModelsJson.add.equals(verb)) {
                    DbHistory dbHistory = new DbHistory(context, global);
                    Map<String, Object> localElement = dbHistory.getById(id);
                    // If no row has this id, nothing is appended, but the file is still rewritten
                    // with its existing entries.
                    if (localElement != null) {
                        // The full row is queued without its _id and synced columns, which are not
                        // sent to the server.
                        localElement.remove("_id");
                        localElement.remove("synced");
                        list.add(localElement);
                    }
                    dbHistory.close();
                } else if (ModelsJson.delete.equals(verb)) {
                    // Only the hash is queued and the row is not deleted here;
                    // processEntriesAfterSuccessfulUpload removes it by hash after the server
                    // accepts the batch.
                    DbHistory dbHistory = new DbHistory(context, global);
                    Map<String, Object> localElement = dbHistory.getById(id);
                    if (localElement != null) {
                        // will add only the hash
                        Map<String, Object> deletedItem = new HashMap<>();
                        deletedItem.put("hash", localElement.get("hash"));
                        list.add(deletedItem);
                    }
                    dbHistory.close();
                }

                // The whole map, including the new entry, replaces the file's content.
                String jsonAsString = Json.toString(map);
                FileOperations fileOperations = null;

                if (ModelsJson.add.equals(verb)) {
                    fileOperations = _fileOperationsAdd;
                } else if (ModelsJson.delete.equals(verb)) {
                    fileOperations = _fileOperationsDelete;
                }

                if (fileOperations != null) {
                    fileOperations.writeString(jsonAsString);
                }

            } catch (Exception ex) {
                // Errors are logged and shown to the user, and false tells the caller that the
                // change may not have been queued.
                Debug.ex("addVerb verb: " + verb + " id: " + id, ex);
                ToastCustom.showLong(context, ex.toString());
                return false;
            }
        }

        return true;
    }

    /////////////////////// onLogout ///////////////////////

    public void onLogout(Context context) {
        // Removes all local history rows and all three queue files, without taking the lock.
        DbHistory dbHistory = new DbHistory(context, global);
        dbHistory.deleteAll(context, false);
        dbHistory.close();

        _fileOperationsAdd.delete();
        _fileOperationsDelete.delete();
        _fileOperationsToApply.delete();
    }

    /////////////////////// onSuccessfulUpload ///////////////////////

    public void processEntriesAfterSuccessfulUpload(Context context, String verb, List<Map<String, Object>> list) {
        // Runs only after the server accepted this list. For add, each hash is marked synced. For
        // delete, rows are removed by hash and empty hashes are skipped. Afterwards the uploaded
        // entries are removed from the pending file for the verb, which is deleted once empty.
        for (Map<String, Object> entry : list) {

            if (ModelsJson.add.equals(verb)) {
                String hash = (String) entry.get("hash");
                DbHistory dbHistory = new DbHistory(context, global);
                dbHistory.setSynced(hash);
                dbHistory.close();
            } else if (ModelsJson.delete.equals(verb)) {
                String hash = (String) entry.get("hash");
                if (hash == null || hash.length() == 0) {
                    Debug.d(_className + ".processEntriesAfterSuccessfulUpload has is empty.");
                    continue;
                }
                DbHistory dbHistory = new DbHistory(context, global);
                dbHistory.deleteByHash(hash);
                dbHistory.close();
            }

        }

        // The file is read again inside the lock instead of reusing the sent list, so entries that
        // addVerb queued during the upload are kept. remove matches by equals: with [a,b] sent and
        // [a,b,c] on file, only [c] stays.
        synchronized (lock) {
            Map<String, Object> map = _getMapFromJson(verb);
            List<Map<String, Object>> pending = (List<Map<String, Object>>) map.get(ModelsJson.list);
            for (Map<String, Object> entry : list) {
                pending.remove(entry);
            }
            FileOperations fileOperations = null;
            if (ModelsJson.add.equals(verb)) {
                fileOperations = _fileOperationsAdd;
            } else if (ModelsJson.delete.equals(verb)) {
                fileOperations = _fileOperationsDelete;
            }
            if (fileOperations != null) {
                if (pending.isEmpty()) {
                    fileOperations.delete();
                } else {
                    fileOperations.writeString(Json.toString(map));
                }
            }
        }
    }

    /////////////////////// addChangesToBeApplied ///////////////////////

    public void addChangesToBeApplied(Context context, Map<String, Object> serverChanges) {
        // Adds the server's change entries to to_apply.txt, so they stay on disk until
        // processChangesToBeApplied replays them. When no file exists, the reply is written as it
        // is, with its updateIndex and other top-level keys. Otherwise only its list entries are
        // appended to the stored map, and the stored top-level keys, updateIndex included, stay as
        // first written.
        List<Map<String, Object>> serverList;

        String jsonAsString = _fileOperationsToApply.getFileContentString();
        Map<String, Object> map;
        String newJsonAsString;

        if (jsonAsString == null || jsonAsString.length() == 0) {
            _fileOperationsToApply.writeString(Json.toString(serverChanges));
            return;
        }

        try {
            map = Json.getMap(jsonAsString);

            if (map.containsKey(ModelsJson.list)) {
                serverList = (List<Map<String, Object>>) map.get(ModelsJson.list);
            } else {
                serverList = new ArrayList<>();
                map.put(ModelsJson.list, serverList);
            }

            // If serverChanges has no list, addAll throws inside this try. The stored file is then
            // handled as corrupt and deleted, and only serverChanges is written below.
            serverList.addAll((List<Map<String, Object>>) serverChanges.get(ModelsJson.list));

            newJsonAsString = Json.toString(map);
        } catch (Exception ex) {
            Debug.ex(_className + ".addChangesToApply corrupt json file to apply content: "
                    + jsonAsString, ex);
            // A stored file that cannot be parsed is discarded, together with any entries in it
            // that were not yet applied, and the new changes replace it.
            _fileOperationsToApply.delete();
            newJsonAsString = null;
        }

        if (newJsonAsString == null || newJsonAsString.length() == 0) {
            newJsonAsString = Json.toString(serverChanges);
        }

        _fileOperationsToApply.writeString(newJsonAsString);
    }

    /////////////////////// processChangesToBeApplied ///////////////////////

    public void processChangesToBeApplied(Context context) {
        // Applies to_apply.txt. Each entry's verb decides whether its items overwrite rows or
        // delete them by hash. The top-level updateIndex is stored after every entry is applied.
        String jsonAsString = _fileOperationsToApply.getFileContentString();
        if (jsonAsString == null || jsonAsString.length() == 0) {
            Debug.d(_className + ".processChangesToBeApplied No change to apply 1.");
            return;
        }

        Map<String, Object> map = null;
        List<Map<String, Object>> entries = null;

        try {
            map = Json.getMap(jsonAsString);
            entries = (List<Map<String, Object>>) map.get(ModelsJson.list);

        } catch (Exception ex) {
            // After a parse failure the file is deleted and map stays null, so the check below
            // returns.
            Debug.ex(_className + ".processChangesToBeApplied corrupt json file content: "
                    + jsonAsString, ex);
            _fileOperationsToApply.delete();
        }

        if (map == null || entries == null || entries.size() == 0) {
            Debug.d(_className + ".processChangesToBeApplied No change to apply 2.");
            return;
        }

        // Holds the entry being applied, so that a failure logs the entry that caused it.
        String entryJson = null;

        try {
            // The cast needs updateIndex to have been parsed as a Long. Any other type, or a
            // missing key, throws into the catch before any entry is applied.
            long updateIndex = (long) map.get(ModelsJson.updateIndex);

            // Entries are applied in file order, so a later delete can remove a row that an
            // earlier add wrote. Each item opens and closes its own DbHistory.
            for (Map<String, Object> e : entries) {
                entryJson = Json.toString(e);
                String verb = (String) e.get(ModelsJson.verb);
                List<Map<String, Object>> list = (List<Map<String, Object>>) e.get(ModelsJson.list);

                if (ModelsJson.add.equals(verb)) {
                    for (Map<String, Object> item : list) {
                        DbHistory dbHistory = new DbHistory(context, global);
                        dbHistory.overwrite(item);
                        dbHistory.close();
                    }
                } else if (ModelsJson.delete.equals(verb)) {
                    for (Map<String, Object> item : list) {
                        String hash = (String) item.get("hash");
                        if (hash == null || hash.length() == 0) {
                            Debug.d(_className + ".processChangesToBeApplied hash is empty.");
                            continue;
                        }
                        DbHistory dbHistory = new DbHistory(context, global);
                        dbHistory.deleteByHash(hash);
                        dbHistory.close();
                    }

                }
            }
            // Reached only if every entry was applied without throwing. A failure leaves the
            // stored index unchanged, so the next sync asks again from the old position.
            global.historyLocalDatabase.setUpdateIndex(updateIndex);

        } catch (Exception ex) {
            Debug.ex(_className + ".processChangesToBeApplied Could not apply changes. Map: "
                    + entryJson, ex);
        }

        // The file is deleted even after a failure, so a change set that failed is not replayed
        // from disk.
        _fileOperationsToApply.delete();
    }

    /////////////////////// firstImportOfData ///////////////////////

    public void firstImportOfData(Context context, Map<String, Object> serverFullData) {
        // Loads a full server dump into the table, then stores its updateIndex. The list may
        // arrive as a JSON object, which Gson gives as a LinkedTreeMap, or as an array, and each
        // record goes to overwrite.
        String jsonMap = Json.toString(serverFullData);
        // updateIndex and list must both be present; without list, the toString call below throws
        // before any row is written.
        long updateIndex = (long) serverFullData.get(ModelsJson.updateIndex);
        Object list = serverFullData.get(ModelsJson.list);

        Debug.d(_className + ".firstImportOfData List is: " + list.toString());

        if (list instanceof LinkedTreeMap) {
            Debug.d(_className + ".firstImportOfData List is LinkedTreeMap<String, Object>");
            LinkedTreeMap<String, Object> linkedTreeMap = (LinkedTreeMap<String, Object>) list;

            // Only the object's values are used as records and its keys are ignored.
            for (Map.Entry entry : linkedTreeMap.entrySet()) {
                LinkedTreeMap<String, Object> e = (LinkedTreeMap<String, Object>) entry.getValue();
                Map<String, Object> item = new HashMap<>();
                item.putAll(e);
                Debug.d(item.toString());
                DbHistory dbHistory = new DbHistory(context, global);
                dbHistory.overwrite(item);
                dbHistory.close();
            }
        } else {
            Debug.d(_className + ".firstImportOfData List is List<Map<String, Object>>");
            List<Map<String, Object>> listL = (List<Map<String, Object>>) list;
            for (Map<String, Object> item : listL) {
                DbHistory dbHistory = new DbHistory(context, global);
                dbHistory.overwrite(item);
                dbHistory.close();
            }
        }

        // The index is stored last, so an exception from overwrite leaves it at 0 or less, and the
        // next sync runs a full import again.
        global.historyLocalDatabase.setUpdateIndex(updateIndex);
    }
}
