/*
 * Keeps the device's word list database in step with a server by queuing local changes in JSON
 * files and by writing server changes into the database. Local edits go through addVerb into an
 * "add" or a "delete" queue file. getChangesList reads those files back for upload, and
 * processEntriesAfterSuccessfulUpload trims them once the server accepts the entries. Server
 * changes arrive either as a full copy through firstImportOfData or as batches that
 * addChangesToBeApplied stores and processChangesToBeApplied then applies, after which the stored
 * update index moves. The migration, addVerb and the queue trimming synchronize on one shared lock
 * object.
 */
package com.torrazo.models.wordlist;

import android.content.Context;
import android.database.Cursor;

import com.selnerix.CodecUtil;
import com.selnerix.Debug;
import com.raltarex.database.DbWordList;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.torrazo.util.FileOperations;
import com.torrazo.util.ToastCustom;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordlistLocalDatabase {

    private final static String _className = "WordlistLocalDatabase";
    private final boolean _showDebug = false;

    private final static String _folderName = "wordlist";

    private final static String _fileNameAdd = "add.txt";
    /**
     * Queue of rows added or edited locally, stored as JSON of the form {"list":[row, ...]} and
     * uploaded to the server's add script.
     */
    private final FileOperations _fileOperationsAdd = new FileOperations(_folderName, _fileNameAdd);

    private final static String _fileNameDelete = "delete.txt";
    /**
     * Queue of deletions waiting for upload; each entry holds only the row's hash.
     */
    private final FileOperations _fileOperationsDelete = new FileOperations(_folderName, _fileNameDelete);

    private final static String _fileNameToApply = "to_apply.txt";
    /**
     * Server changes that were fetched but not yet written to the database; the file is deleted
     * once processChangesToBeApplied has run over it.
     */
    private final FileOperations _fileOperationsToApply = new FileOperations(_folderName, _fileNameToApply);

    private final Global global;

    public WordlistLocalDatabase(Global global) {
        this.global = global;
    }

    /**
     * Guards read-modify-write of the queue files; Java monitors are reentrant, so the migration
     * can call addVerb while it already holds this lock.
     */
    private final Object lock = new Object();

    /**
     * Runs the one-time migration, which gives rows the hashes that the queues and the upload
     * callbacks use to match rows.
     */
    public void initialize(Context context) {
        _migrateToNewStructure(context);
    }

    private void _migrateToNewStructure(Context context) {
        synchronized (lock) {
            try {
                // The "yes" flag is written only after the whole migration succeeds, so an
                // exception leaves it unset and the migration runs again on the next initialize.
                Object value = global.preferencesHelper.get("wordlist_was_migrated");
                if ("yes".equals(value)) {
                    return;
                }
                DbWordList dbWordList = new DbWordList(context, global);
                // Only rows still lacking a hash are visited, so rows handled in an earlier run
                // are not queued twice.
                Cursor cursor = dbWordList.getCursorHashIsNull();
                final List<Integer> listDuplicate = new ArrayList<>();
                List<String> listHash = new ArrayList<>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String text = cursor.getString(cursor.getColumnIndexOrThrow("definition_db_text"));
                        // Rows are keyed by the SHA-1 hex of their text, so two rows with
                        // identical text get the same hash; the first keeps it and each later one
                        // is marked as a duplicate.
                        String hash = CodecUtil.getSha1Hex(text);
                        if (listHash.contains(hash)) {
                            listDuplicate.add(id);
                            continue;
                        }
                        // The hash is stored before queuing because addVerb reads the row back and
                        // copies its columns, hash included, into the add queue.
                        dbWordList.setHash(id, hash);
                        addVerb(context, "add", id);
                        listHash.add(hash);
                    }
                    cursor.close();
                }
                // Duplicates are deleted only after the cursor has been walked and closed, so no
                // rows are removed while it is being read.
                for (int id : listDuplicate) {
                    Debug.d(_className + "._migrateToNewStructure " + "deleting duplicate " + id);
                    dbWordList.deleteById(context, id);
                }
                dbWordList.close();
                global.preferencesHelper.setPreference("wordlist_was_migrated", "yes");
            } catch (Exception e) {
                Debug.ex(e);
                ToastCustom.showLong(context, e.toString());
            }
        }
    }

    /**
     * Index of the last server state applied locally; it is 0 when nothing has been stored, and a
     * value of 0 or below makes the download do a full import.
     */
    public long getUpdateIndex() {
        return global.preferencesHelper.getLong("wordlist_index_file_value", 0);
    }

    public void setUpdateIndex(long newValue) {
        global.preferencesHelper.setPreferenceLong("wordlist_index_file_value", newValue);
    }

    /**
     * Returns the queued entries for "add" or "delete"; any other verb, a missing file or a
     * corrupt file yields an empty list, never null.
     */
    public List<Map<String, Object>> getChangesList(String verb) {
        Map<String, Object> map = _getMapFromJson(verb);
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("list");
        return list;
    }

    private Map<String, Object> _getMapFromJson(String verb) {
        Map<String, Object> map = null;
        FileOperations fileOperations = null;
        boolean isAdd = "add".equals(verb);
        if (isAdd) {
            fileOperations = _fileOperationsAdd;
        }
        else if ("delete".equals(verb)) {
            fileOperations = _fileOperationsDelete;
        }
        String fileContentString = null;
        if (fileOperations != null) {
            fileContentString = fileOperations.getFileContentString();
        }
        if (fileContentString == null || fileContentString.length() == 0) {
            // Ok.
        }
        else {
            try {
                map = Json.getMap(fileContentString);
            } catch (Exception e) {
                Debug.ex(_className + "._getListFromJson " +
                        "verb:" + verb +
                        " will delete corrupt file " +
                        "jsonAsString: " + fileContentString, e);
                // A file that fails to parse is deleted, so the next write starts a fresh queue
                // and the caller gets an empty list.
                fileOperations.delete();
            }
        }
        if (map == null) {
            map = new HashMap<>();
        }
        // A parsed file without "list" still gets an empty one here, so callers can cast and
        // append without null checks.
        if (!map.containsKey("list")) {
            map.put("list", new ArrayList<Map<String, Object>>());
        }
        return map;
    }

    /**
     * Appends one entry for the row with this id to the verb's queue and rewrites the whole file;
     * returns false only when an exception was caught, after showing it in a toast.
     */
    public boolean addVerb(Context context, String verb, long id) {
        synchronized (lock) {
            try {
                Map<String, Object> map = _getMapFromJson(verb);
                List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("list");
                if ("add".equals(verb)) {
                    DbWordList dbWordList = new DbWordList(context, global);
                    try {
                        Map<String, Object> obj = dbWordList.getById(id);
                        if (obj != null) {
                            // These three columns are stripped from the queued copy, so the
                            // uploaded row carries the remaining columns, including its hash.
                            obj.remove("_id");
                            obj.remove("synced");
                            obj.remove("first_formatted_line_norm");
                            // A missing row adds nothing, yet the file below is still rewritten
                            // with its current entries.
                            list.add(obj);
                        }
                    } finally {
                        dbWordList.close();
                    }
                }
                else if ("delete".equals(verb)) {
                    DbWordList dbWordList = new DbWordList(context, global);
                    try {
                        // The hash is read from the database, so a delete must be queued while the
                        // row still exists.
                        Map<String, Object> obj = dbWordList.getById(id);
                        if (obj != null) {
                            Map<String, Object> mapDelete = new HashMap<>();
                            mapDelete.put("hash", obj.get("hash"));
                            list.add(mapDelete);
                        }
                    } finally {
                        dbWordList.close();
                    }
                }
                String newJson = Json.toString(map);
                FileOperations fileOperations = null;
                boolean isAdd = "add".equals(verb);
                if (isAdd) {
                    fileOperations = _fileOperationsAdd;
                } else if ("delete".equals(verb)) {
                    fileOperations = _fileOperationsDelete;
                }
                // An unknown verb leaves fileOperations null, so nothing is written and true is
                // still returned.
                if (fileOperations != null) {
                    fileOperations.writeString(newJson);
                }
            } catch (Exception e) {
                Debug.ex("addVerb verb: " + verb + " id: " + id, e);
                ToastCustom.showLong(context, e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the local rows and all three queue files, so changes made before logout are neither
     * uploaded nor applied later.
     */
    public void onLogout(Context context) {
        DbWordList dbWordList = new DbWordList(context, global);
        dbWordList.deleteAll(context, false);
        dbWordList.close();

        _fileOperationsAdd.delete();
        _fileOperationsDelete.delete();
        _fileOperationsToApply.delete();
    }

    /**
     * Called after the server accepted the uploaded list for this verb: added rows are marked
     * synced by hash, deleted rows leave the database only now, and the uploaded entries leave the
     * queue file.
     */
    public void processEntriesAfterSuccessfulUpload(Context context, String verb, List<Map<String, Object>> list) {
        for (Map<String, Object> map : list) {
            if ("add".equals(verb)) {
                String hash = (String) map.get("hash");
                DbWordList dbWordList = new DbWordList(context, global);
                dbWordList.setSynced(hash);
                dbWordList.close();
            }
            else if ("delete".equals(verb)) {
                String hash = (String) map.get("hash");
                // An entry without a hash cannot be matched to a row, so it is only logged; it is
                // still removed from the queue below.
                if (hash == null || hash.length() == 0) {
                    Debug.d(_className + ".processEntriesAfterSuccessfulUpload has is empty.");
                }
                else {
                    DbWordList dbWordList = new DbWordList(context, global);
                    dbWordList.deleteByHash(hash);
                    dbWordList.close();
                }
            }
        }
        // We should update the file.
        synchronized (lock) {
            // Only the entries in the list are removed from the queue file for this verb; entries
            // queued since then stay.
            Map<String, Object> mapFile = _getMapFromJson(verb);
            List<Map<String, Object>> listFile = (List<Map<String, Object>>) mapFile.get("list");
            for (Map<String, Object> map : list) {
                // Removal uses Map equality, so an entry goes when its keys and values equal an
                // uploaded one; List.remove drops only the first match, once per uploaded entry.
                listFile.remove(map);
            }
            if ("add".equals(verb)) {
                // An emptied queue is deleted rather than written back, so getChangesList then
                // finds no file and returns an empty list.
                if (listFile.isEmpty()) {
                    _fileOperationsAdd.delete();
                } else {
                    _fileOperationsAdd.writeString(Json.toString(mapFile));
                }
            }
            else if ("delete".equals(verb)) {
                if (listFile.isEmpty()) {
                    _fileOperationsDelete.delete();
                } else {
                    _fileOperationsDelete.writeString(Json.toString(mapFile));
                }
            }
        }

    }

    /**
     * Appends the entries of the fetched map's "list" to the to-apply file, so batches pile up in
     * fetch order until processChangesToBeApplied runs.
     */
    public void addChangesToBeApplied(Context context, Map<String, Object> mapToAddToFile) {
        String existingJsonText = _fileOperationsToApply.getFileContentString();
        String existingJsonText2 = null;
        boolean haveExistingJson = !(existingJsonText == null || existingJsonText.length() == 0);
        if (haveExistingJson) {
            try {
                Map<String, Object> map = Json.getMap(existingJsonText);
                List<Map<String, Object>> list = null;
                // A stored map without "list" gets one, so the incoming entries can still be
                // appended.
                if (map.containsKey("list")) {
                    list = (List<Map<String, Object>>) map.get("list");
                }
                else {
                    list = new ArrayList<>();
                    map.put("list", list);
                }
                List<Map<String, Object>> list2 = (List<Map<String, Object>>) mapToAddToFile.get("list");
                // Stored entries stay ahead of the new ones; with two stored and three incoming,
                // the file holds five in that order.
                list.addAll(list2);
                existingJsonText2 = Json.toString(map);
            } catch (Exception e) {
                Debug.ex(_className + ".addChangesToApply " +
                        "corrupt json file " +
                        "to apply content: " + existingJsonText, e);
                // A corrupt file is dropped and replaced by the incoming map alone.
                _fileOperationsToApply.delete();
                existingJsonText2 = Json.toString(mapToAddToFile);
            }
            // Falls back to the incoming map whenever the merged text came out null or empty.
            if (existingJsonText2 == null || existingJsonText2.length() == 0) {
                existingJsonText = Json.toString(mapToAddToFile);
            }
            else {
                existingJsonText = existingJsonText2;
            }
        }
        else {
            existingJsonText = Json.toString(mapToAddToFile);
        }
        // Now write.
        _fileOperationsToApply.writeString(existingJsonText);
    }

    /**
     * Expects a map with "updateIndex" and a "list" of batches, each with a "verb" and its own
     * "list" of items; add items overwrite rows and delete items remove rows by hash.
     */
    public void processChangesToBeApplied(Context context) {
        String jsonString = _fileOperationsToApply.getFileContentString();
        if (jsonString == null || jsonString.length() == 0) {
            Debug.d(_className + ".processChangesToBeApplied No change to apply 1.");
        }
        else {
            Map<String, Object> map = null;
            List<Map<String, Object>> list = null;
            try {
                map = Json.getMap(jsonString);
                list = (List<Map<String, Object>>) map.get("list");
            } catch (Exception e) {
                Debug.ex(_className + ".processChangesToBeApplied " +
                        "corrupt json file " +
                        "content: " + jsonString, e);
                // A corrupt file is deleted here, and the null map below then skips all work.
                _fileOperationsToApply.delete();
            }
            if (map == null || list == null || list.size() == 0) {
                Debug.d(_className + ".processChangesToBeApplied No change to apply 2.");
            }
            else {
                // Holds the batch being applied, so the log in the catch shows which one failed.
                String mapAsString = null;
                try {
                    // The local index is stored after every entry is applied.
                    long updateIndex = (long) map.get("updateIndex");
                    for (Map<String, Object> map2 : list) {
                        mapAsString = Json.toString(map2);
                        String verb = (String) map2.get("verb");
                        List<Map<String, Object>> listToApply = (List<Map<String, Object>>) map2.get("list");
                        if ("add".equals(verb)) {
                            for (Map<String, Object> itemMap: listToApply) {
                                // A fresh DbWordList is opened and closed around each single
                                // overwrite.
                                DbWordList dbWordList = new DbWordList(context, global);
                                dbWordList.overwrite(itemMap);
                                dbWordList.close();
                            }
                        } else if ("delete".equals(verb)) {
                            for (Map<String, Object> itemMap: listToApply) {
                                String hash = (String) itemMap.get("hash");
                                if (hash == null || hash.length() == 0) {
                                    Debug.d(_className + ".processChangesToBeApplied " +
                                            "hash is empty.");
                                } else {
                                    DbWordList dbWordList = new DbWordList(context, global);
                                    dbWordList.deleteByHash(hash);
                                    dbWordList.close();
                                }
                            }
                        }
                    }
                    // Reached only when every batch applied without an exception; otherwise the
                    // stored index stays old, so the next sync's index comparison differs and the
                    // server is asked again.
                    global.wordlistLocalDatabase.setUpdateIndex(updateIndex);
                } catch (Exception e) {
                    Debug.ex(_className + ".processChangesToBeApplied Could not apply changes. " +
                            "Map: " + mapAsString, e);
                }
                // Delete.
                _fileOperationsToApply.delete();
            }
        }
    }

    /**
     * Loads a full server copy when there is no local index yet: each row is written with
     * overwrite, then the stored index is set to the map's "updateIndex".
     */
    public void firstImportOfData(Context context, Map<String, Object> map) {
        Json.toString(map);
        long updateIndex = (long) map.get("updateIndex");
        Object objectList = map.get("list");
        Debug.d(_className + ".firstImportOfData " +
                "List is: " + objectList.toString());
        // The "list" may arrive as a JSON object keyed per row, which Gson parses into a
        // LinkedTreeMap; only its values are used, each copied into a HashMap before overwrite.
        if (objectList instanceof LinkedTreeMap) {
            Debug.d(_className + ".firstImportOfData " +
                    "List is LinkedTreeMap<String, Object>");
            for (Map.Entry item : ((LinkedTreeMap<String, Object>) objectList).entrySet()) {
                LinkedTreeMap<String, Object> item2 = (LinkedTreeMap<String, Object>)(item.getValue());
                Map<String, Object> map2 = new HashMap<>();
                map2.putAll(item2);
                Debug.d(map2.toString());
                DbWordList dbWordList = new DbWordList(context, global);
                dbWordList.overwrite(map2);
                dbWordList.close();
            }
        } else {
            Debug.d(_className + ".firstImportOfData " +
                    "List is List<Map<String, Object>>");
            List<Map<String, Object>> objectList2 = (List<Map<String, Object>>)(objectList);
            for (Map<String, Object> item : objectList2) {
                // Always get a new one.
                DbWordList dbWordList = new DbWordList(context, global);
                dbWordList.overwrite(item);
                dbWordList.close();
            }
        }
        // Set only after all rows are written, so an exception part-way leaves the old index and a
        // later sync can import again.
        global.wordlistLocalDatabase.setUpdateIndex(updateIndex);
    }
}
