/*
 * Tracks which blog videos the user has watched. Each entry is a map of groupId and videoIndex.
 * The entries live in an in-memory list and a JSON file, and a second file holds a queue of
 * entries not yet sent to the server. initialize loads the file and then converts the old
 * preference value once. setVideoViewed adds an entry to both the list and the queue, and then may
 * start a background upload. uploadQueue and downloadChanges post to the server, merge the
 * returned list and updateIndex into local state, and rewrite the file. A single lock serializes
 * all of these paths.
 */
package com.torrazo.models.blog_videos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.raltarex.blogvideos.Group;
import com.raltarex.blogvideos.Video;
import com.torrazo.Global;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.PreferencesNames;
import com.torrazo.models.RemoteConfiguration;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.util.FileOperations;
import com.torrazo.util.ToastCustom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class BlogVideosDatabase {

  private static final String _folderName       = "blog_videos";
  private static final String _fileName         = "blog_video.txt";
  private static final String _fileNameUploadQueue       = "blog_videos_upload_queue.txt";
  private static final String _prefWatchedVideoList  = "prefWatchedVideoList";
  /**
   * Stores the whole map, {"list": [...], "updateIndex": n}, as JSON.
   */
  private static final FileOperations _fileOperations = new FileOperations(_folderName, _fileName);
  /**
   * Stores a JSON array of entries that the server has not yet accepted.
   */
  private static final FileOperations _fileOperationsUploadQueue = new FileOperations(_folderName, _fileNameUploadQueue);
  private static final String _className = "BlogVideosDatabase";

  private final boolean _showDebug = true;
  private final Global global;
  /**
   * _inMemoryList is the same list object stored under "list" in this map. Writing the map to the
   * file therefore also saves the list.
   */
  Map<String, Object> _inMemoryMap;
  List<Map<String, Object>> _inMemoryList;

  /**
   * Guards the in-memory state and both files. Java monitors are reentrant, so setVideoViewed can
   * be called from inside _migrateToNewStructure while the lock is already held.
   */
  private final Object lock = new Object();

  public BlogVideosDatabase(Global global) {
    this.global = global;
  }

  /**
   * Must run before any other method. Until it does, _inMemoryMap and _inMemoryList are null and
   * every accessor throws NullPointerException.
   */
  public void initialize(Context context) {
    _inMemoryMap = _getMapFromJson();
    _migrateToNewStructure(context);
  }

  // Moves the watched videos stored in the old preference into the local list and upload queue
  private void _migrateToNewStructure(Context context) {
    synchronized (lock) {
      try {
        // The migration runs only once. The flag is written even when the old value is empty. If
        // an exception occurs first, the flag stays unset and the migration is tried again on the
        // next initialize.
        if ("yes".equals(global.preferencesHelper.get(PreferencesNames.BLOG_VIDEOS_WAS_MIGRATED))) return;
        String oldValue = global.preferencesHelper.get(_prefWatchedVideoList);
        if (oldValue != null && oldValue.length() > 0) {
          List<Map<String, Object>> list = Json.getList(oldValue);
          for (Map<String, Object> map : list) {
            // Each old entry goes through the normal path, so it is also queued and may start an
            // upload thread. Numbers parse as Long through the Json settings, which matches the
            // casts in _listContainsMap.
            setVideoViewed(context, true, map);
          }
        }
        global.preferencesHelper.setPreference(_prefWatchedVideoList, "");
        global.preferencesHelper.setPreference(PreferencesNames.BLOG_VIDEOS_WAS_MIGRATED, "yes");
      } catch (Exception exception) {
        if (_showDebug) Debug.ex(exception);
        if (_showDebug) ToastCustom.showLong(context, exception.toString());
      }
    }
  }

  /**
   * Reads the saved map. An unparsable file is deleted and replaced with an empty map. The "list"
   * key is always ensured, so _inMemoryList is never null after this runs.
   */
  private Map<String,Object> _getMapFromJson() {
    String jsonAsString = _fileOperations != null ? _fileOperations.getFileContentString() : null;
    Map<String,Object> object = null;
    if(jsonAsString != null && jsonAsString.length() != 0) {
      try {
        object = Json.getMap(jsonAsString);
      } catch(Exception exception) {
        Debug.ex(BlogVideosDatabase.class.getSimpleName() + "._getListFromJson uploadQueue:" + false + " will delete corrupt file jsonAsString: " + jsonAsString, exception);
        _fileOperations.delete();
      }
    }
    if(object == null) object = new HashMap<>();
    if(object.containsKey("list") == false) {
      object.put("list", new ArrayList<>());
    }
    _inMemoryList = (List<Map<String,Object>>) object.get("list");
    return object;
  }

  public long getUpdateIndex() {
    // The stored value is a boxed Long because of the Json number policy. A missing key gives 0.
    return _inMemoryMap.containsKey("updateIndex") ? (long) _inMemoryMap.get("updateIndex") : 0;
  }

  public String toStringDebug() {
    return Json.toString(_inMemoryMap);
  }

  public int getCountOfVideosViewed() {
    return _inMemoryList.size();
  }

  /**
   * Returns the live list, not a copy, so callers that change it change this object's state.
   */
  public List<Map<String, Object>> getVideosViewed() {
    return _inMemoryList;
  }

  public boolean setVideoViewed(Context context, Group group, Video video) {
    Map<String, Object> map = new HashMap<>();
    map.put(BlogVideosJson.groupId, group.id);
    map.put(BlogVideosJson.videoIndex, video.index);
    return setVideoViewed(context, true, map);
  }

  /**
   * Two entries match when their groupId strings are equal and their videoIndex values are equal
   * as longs. Each entry must hold a non-null String groupId and a Long videoIndex, or the casts
   * throw.
   */
  private boolean _listContainsMap(List<Map<String, Object>> list, Map<String, Object> mapToSearchFor) {
    for(Map<String, Object> map: list) {
      boolean same;
      same = ((String)map.get(BlogVideosJson.groupId)).equals((String)mapToSearchFor.get(BlogVideosJson.groupId));
      same &= ((Long)map.get(BlogVideosJson.videoIndex)).longValue() == ((Long)mapToSearchFor.get(BlogVideosJson.videoIndex)).longValue();
      if(same) return true;
    }
    return false;
  }

  /**
   * Returns true only when the entry was new locally. A repeated view returns false but is still
   * added to the queue if it is not already there.
   */
  public boolean setVideoViewed(Context context, boolean showToast, Map<String, Object> videoMap) {
    synchronized (lock) {
      boolean wasInCompletedLocal = false;

      // Local in memory
      if(_listContainsMap(_inMemoryList, videoMap) == false) {
        _inMemoryList.add(videoMap);
        String json = Json.toString(_inMemoryMap);
        _fileOperations.writeString(json);
      } else {
        wasInCompletedLocal = true;
      }

      // UploadQueue
      List<Map<String, Object>> uploadQueue = new ArrayList<>();
      String jsonAsString = _fileOperationsUploadQueue.getFileContentString();
      if(jsonAsString != null && jsonAsString.length() != 0) {
        try {
          // Parsing into a raw ArrayList yields Gson maps with Long or Double numbers. If parsing
          // fails, the queue starts empty, and the write below replaces the bad file.
          uploadQueue = Json.fromJson(jsonAsString, uploadQueue.getClass());
        } catch (Exception exception) {
          Debug.ex(BlogVideosDatabase.class.getSimpleName() + ".setVideoViewed  cannot transform uploadQueue jsonAsString: " + jsonAsString, exception);
        }
      }
      // Being in the local list does not mean the server has the entry, so the queue is checked on
      // its own.
      if(_listContainsMap(uploadQueue, videoMap) == false) {
        uploadQueue.add(videoMap);
        String json = Json.toString(uploadQueue);
        _fileOperationsUploadQueue.writeString(json);
      }

      if(_showDebug) Debug.d(BlogVideosDatabase.class.getSimpleName() + ".uploadQueue uploadQueue: " + uploadQueue);

      if(wasInCompletedLocal) Debug.d(BlogVideosDatabase.class.getSimpleName() + ".setVideoViewed Not uploading because wasInCompletedLocal is true.");
      // The upload starts whenever there is internet, whether or not the entry was new. The
      // background thread waits on lock until this method returns.
      if(NetUtils.hasInternet(context)) uploadQueueViaThread(context, showToast);

      return wasInCompletedLocal == false;
    }
  }

  /**
   * Runs uploadQueue on a single-use executor. shutdown lets the one task finish and then frees
   * the thread. A failure message is posted to the main looper so the toast is shown on the UI
   * thread.
   */
  public void uploadQueueViaThread(Context context, boolean showToast) {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      MethodResult<Boolean,String> methodResult = uploadQueue(context, false);
      Handler handler = new Handler(Looper.getMainLooper());
      if(showToast && methodResult.exception != null) {
        handler.post(() -> ToastCustom.showLong(context, methodResult.exception));
      }
    });
    executor.shutdown();
  }

  /**
   * Returns (true, null) on success. Returns (null, null) when it skips: no connection, no profile
   * id, or an empty queue. Returns (null, message) on failure. The queue file is deleted only
   * after the merge succeeds, so any failure keeps it for a later retry.
   */
  public MethodResult<Boolean,String> uploadQueue(Context context, boolean showToast) {
    synchronized (lock) {
      String bodyString = null;
      byte[] bodyBytes  = null;
      try {
        if (NetUtils.isConnected(context) == false) return new MethodResult<>(null, null); // no "no network" error to prevent show error toast

        // Check for profile
        if (global.profileDto == null || global.profileDto.id == null) {
          if (_showDebug)
            Debug.d(BlogVideosDatabase.class.getSimpleName() + ".uploadQueue User has no profile yet.");
          return new MethodResult<>(null, null); // without error
        }

        String uploadQueueAsJson = _fileOperationsUploadQueue.getFileContentString();
        if (uploadQueueAsJson == null || uploadQueueAsJson.length() == 0) {
          if (_showDebug)
            Debug.d(BlogVideosDatabase.class.getSimpleName() + ".uploadQueue Nothing to upload");
          return new MethodResult<>(null, null); // without error
        }

        Map<String, Object> map = new HashMap<>();
        map.put("gz", true);
        map.put("clientId", global.profileDto.id);
        // The queue goes to the server as its JSON text in a string field, not as a nested array.
        map.put("list", uploadQueueAsJson);
        String parameters = Json.toString(map);
        if (_showDebug)
          Debug.d(BlogVideosDatabase.class.getSimpleName() + ".uploadQueue sending to server: " + parameters);

        Response responseServer = NetUtilsModels.makeNetworkPost(context, RemoteConfiguration.blogVideosAddScript, parameters);
        NetUtilsModels.throwForNullOrResponseOrInvalidCode(responseServer);
        bodyBytes = responseServer.body().bytes();
        // The response body is zlib-compressed, so it is inflated before parsing.
        bodyString = GzipCodec.decompress(bodyBytes);
        responseServer.body().close();
        if (_showDebug)
          Debug.d(BlogVideosDatabase.class.getSimpleName() + ".uploadQueue server response: " + bodyString);
        // The map parsed from the body feeds the merge. A status code in the body throws before
        // the queue is deleted.
        _mergeWithLocal(ModelsCommon.throwIfBodyContainsStatusCode(bodyString, true));
        _fileOperationsUploadQueue.delete();
        return new MethodResult<>(true, null);
      } catch (Exception exception) {
        // If the failure happened before the body was read, bodyBytes is null, this returns null,
        // and the log falls back to bodyString.
        String bodyTmpString = NetUtilsModels.tryToGetBodyAsString(bodyBytes);
        Debug.ex(BlogVideosDatabase.class.getSimpleName() + ".uploadQueue body: " + (bodyTmpString != null ? bodyTmpString : bodyString), exception);
        if(showToast) ToastCustom.showLong(context, exception.toString());
        return new MethodResult<>(null, exception.toString());
      }
    }
  }



  /**
   * Uses the same request and merge steps as uploadQueue, but sends no list and leaves the queue
   * untouched. A body of exactly "NOT_FOUND" means there is nothing new and counts as a skip, not
   * an error.
   */
  public MethodResult<Boolean,String> downloadChanges(Context context, boolean showToast) {
    synchronized (lock) {
      String bodyString = null;
      byte[] bodyBytes = null;
      try {
        if (NetUtils.isConnected(context) == false) return new MethodResult<>(null, null); // no "no network" error to prevent show error toast

        // Check for profile
        if (global.profileDto == null || global.profileDto.id == null) {
          if(_showDebug)
            Debug.d(BlogVideosDatabase.class.getSimpleName() + ".downloadChanges User has no profile yet.");
          return new MethodResult<>(null, null); // without error
        }

        Map<String, Object> map = new HashMap<>();
        map.put("gz", true);
        map.put("clientId", global.profileDto.id);
        String requestAsJson = Json.toString(map);
        if (_showDebug) Debug.d(BlogVideosDatabase.class.getSimpleName() + ".downloadChanges sending to server: " + requestAsJson);
        Response response = NetUtilsModels.makeNetworkPost(context, RemoteConfiguration.blogVideosGetScript, requestAsJson);
        NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);
        bodyBytes = response.body().bytes();
        bodyString = GzipCodec.decompress(bodyBytes);
        response.body().close();
        if (_showDebug) Debug.d(BlogVideosDatabase.class.getSimpleName() + ".downloadChanges server response: " + bodyString);
        if("NOT_FOUND".equals(bodyString)) return new MethodResult<>(null, null); // no changes without error
        _mergeWithLocal(ModelsCommon.throwIfBodyContainsStatusCode(bodyString, true));
        return new MethodResult<>(true, null);
      } catch(Exception exception) {
        String bodyTmpString = NetUtilsModels.tryToGetBodyAsString(bodyBytes);
        Debug.ex(BlogVideosDatabase.class.getSimpleName() + ".downloadChanges body: " + (bodyTmpString != null ? bodyTmpString : bodyString), exception);
        if(showToast) ToastCustom.showLong(context, exception.toString());
        return new MethodResult<>(null, exception.toString());
      }
    }
  }

  /**
   * Adds server entries that are missing locally and never removes local ones. It then copies the
   * server's updateIndex. The file is rewritten only if the list grew or the index changed. For
   * example, with a local index of 5, a server index of 7, and no new entries, the file is written
   * once. A response without updateIndex throws on unboxing, and the calling method catches that.
   */
  private void _mergeWithLocal(Map<String, Object> objectResponseServer) {
    boolean hasChanges = false;
    List<Map<String, Object>> listModels = (List<Map<String, Object>>)objectResponseServer.get("list");
    for(Map<String, Object> map: listModels) {
      if(_listContainsMap(_inMemoryList, map) == false) {
        hasChanges = true;
        _inMemoryList.add(map);
      }
    }

    long newUpdateIndex = (Long) objectResponseServer.get("updateIndex");
    long oldUpdateIndex = _inMemoryMap.containsKey("updateIndex") ? (long) _inMemoryMap.get("updateIndex") : 0;
    if (newUpdateIndex != oldUpdateIndex) hasChanges = true;
    _inMemoryMap.put("updateIndex", newUpdateIndex);

    if(hasChanges) {
      String json = Json.toString(_inMemoryMap);
      _fileOperations.writeString(json);
    }
  }

  /**
   * Deletes both files. The in-memory map and list, and the migration flag, stay as they are until
   * the next initialize.
   */
  public void onLogout() {
    _fileOperations.delete();
    _fileOperationsUploadQueue.delete();
  }

}
