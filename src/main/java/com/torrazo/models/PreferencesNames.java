/*
 * Holds the SharedPreferences key names used through global.preferencesHelper, and resets the
 * session-bound ones on logout. The chat key is a format template with one %s for the channel.
 */
package com.torrazo.models;

import com.torrazo.Global;

public class PreferencesNames {

  // Cached values
  public static final String CHAT_LAST_INDEX_FOR_GET_MESSAGES_PER_CHANNEL = "chat_last_index_for_get_messages_%s";

  public static final String PREFERENCES_COMMUNITY_CHANNEL = "preferences_community_channel";

  public static final String USER_INDEX_FILE_VALUE         = "user_index_file_value";
  public static final String FCM_TOKEN                  = "fcm_token";
  public static final String WORDLIST_INDEX_FILE_VALUE     = "wordlist_index_file_value";
  public static final String HISTORY_INDEX_FILE_VALUE      = "history_index_file_value";

  public static final String PROFILE_CREATED_DATE    = "profile_created_date";

  public static final String WORDLIST_WAS_MIGRATED = "wordlist_was_migrated";
  public static final String HISTORY_WAS_MIGRATED  = "history_was_migrated";
  public static final String SCORE_WAS_MIGRATED    = "score_was_migrated";
  public static final String BLOG_VIDEOS_WAS_MIGRATED    = "blog_videos_was_migrated";

  /**
   * String-valued keys that onLogout resets to "".
   */
  public static final String[] itemsToBeClearedOnLogoutString = {
      FCM_TOKEN,
      PROFILE_CREATED_DATE
  };

  /**
   * Long-valued keys that onLogout resets to 0L. Keys in neither array, such as the migration
   * flags, keep their values across logout.
   */
  public static final String[] itemsToBeClearedOnLogoutLong = {
      USER_INDEX_FILE_VALUE,
      WORDLIST_INDEX_FILE_VALUE,
      HISTORY_INDEX_FILE_VALUE
  };

  /**
   * Overwrites the values rather than removing the keys, so each key stays present with an empty
   * value.
   */
  public static void onLogout(Global global) {
    for(String item: itemsToBeClearedOnLogoutString) {
      global.preferencesHelper.setPreference(item, "");
    }
    for(String item: itemsToBeClearedOnLogoutLong) {
      global.preferencesHelper.setPreferenceLong(item, 0L);
    }
  }

}
