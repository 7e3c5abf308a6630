/*
 * Names the Firebase Remote Config keys that hold server script paths, cache file paths, and
 * placeholder texts. Each constant is a key, not a value. Code reads the real value through
 * instance.getString, and NetUtilsModels joins such values after getServerContentBaseUrl to form
 * request URLs. The shared instance only forwards to BuildSettings and to the default
 * FirebaseRemoteConfig, so it keeps no state of its own.
 */
package com.torrazo.models;

import com.raltarex.BuildSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfiguration {

  public static final String wordListGetScript     = "wordListGetScript";
  public static final String wordListAddScript     = "wordListAddScript";
  public static final String wordListDeleteScript  = "wordListDeleteScript";
  public static final String historyGetScript        = "historyGetScript";
  public static final String historyAddScript        = "historyAddScript";
  public static final String historyDeleteScript     = "historyDeleteScript";
  public static final String fcmAddScript                = "fcmAddScript";
  public static final String profileGetByIdScript        = "profileGetByIdScript";

  // Leaderboard
  public static final String scoreAddScript = "scoreAddScript";

  // Blog Videos
  public static final String blogVideosGetScript = "blogVideosGetScript";
  public static final String blogVideosAddScript = "blogVideosAddScript";

  // Profile
  public static final String profileAddScript = "profileAddScript";
  public static final String profileGetCreatedDate = "profileGetCreatedDate";
  public static final String profileOverwriteProfileScript = "profileOverwriteProfileScript";

  // Feedback
  public static String feedbackAddScript = "feedbackAddScript";

  public static final String chatMessagesGetScript           = "chatMessagesGetScript";
  public static final String chatMessageAddScript            = "chatMessageAddScript";
  public static final String chatBanUserScript               = "chatBanUserScript";
  /**
   * This key and the other "PartialFilePath" keys name values that are parts of file paths.
   * Callers complete them.
   */
  public static final String chatCacheIndexPartialFilePath   = "chatCacheIndexPartialFilePath";

  public static final String huaweiPlaceholderMissingName         = "huaweiPlaceholderMissingName";
  public static final String huaweiPlaceholderMissingPhotoUrl     = "huaweiPlaceholderMissingPhotoUrl";
  public static final String androidPlaceholderMissingName     = "androidPlaceholderMissingName";
  public static final String androidPlaceholderMissingPhotoUrl = "androidPlaceholderMissingPhotoUrl";
  public static final String showFeedbackAfterSearches         = "showFeedbackAfterSearches";
  /**
   * This key and the "Gz" key below name settings tied to cached responses.
   */
  public static final String leaderboardCacheResponseGz        = "leaderboardCacheResponseGz";
  public static final String chatCacheResponseGzPartialFilePath = "chatCacheResponseGzPartialFilePath";

  public static final String indexFilePartialFilePath  = "indexFilePartialFilePath";
  public static final String aboutLauncher            = "aboutLauncher";

  /**
   * The folder key is inserted between the base URL and the script value in every request URL.
   * Unlike most keys here, it is not final.
   */
  public static String webFolder = "webFolder";

  /**
   * A single shared object that callers use instead of creating their own. The field is public and
   * not final.
   */
  public static RemoteConfiguration instance = new RemoteConfiguration();

  /**
   * The base URL comes from build settings, not from Remote Config.
   */
  public String getServerContentBaseUrl() {
    return BuildSettings.getServerContentBaseUrl();
  }

  /**
   * Looks up the default FirebaseRemoteConfig on every call and returns whatever value it holds
   * for the key at that moment.
   */
  public String getString(String key) {
    return FirebaseRemoteConfig.getInstance().getString(key);
  }

}
