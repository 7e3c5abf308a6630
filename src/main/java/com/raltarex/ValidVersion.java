/*
 * Decides whether the running app version may run, using two Firebase Remote Config values: a
 * minimum version code and a comma-separated list of blocked codes. The first answer is cached in
 * a static field, so later remote config changes are not seen while the process lives.
 */
package com.raltarex;

import android.content.Context;

import com.selnerix.ApplicationVersion;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Decides based on {@link FirebaseRemoteConfig} if this version of DEX may run.
 */
class ValidVersion {
	/**
	 * Null until the first check; after that it holds the cached answer.
	 */
	private static Boolean isValidVersion = null;
	
	/**
	 * @return If this version of dex can run
	 */
	public static boolean isValidVersion (Context ctx, FirebaseRemoteConfig remoteConfig) {
		if ( isValidVersion != null ) {
			return isValidVersion; // cache
		}
		
		int currentVersion = ApplicationVersion.getVersionCode(ctx);
		// Versions below this minimum are rejected without checking the list; for example, a
		// minimum of 120 rejects 119.
		long validVersion = remoteConfig.getLong("DEX_VALID_VERSION_IF_GREATER_EQUAL_THAN");
		isValidVersion = false;
		if ( currentVersion >= validVersion ) {
			isValidVersion = true;
			// Reached only at or above the minimum. Here the version is valid unless it is listed:
			// with current 125 and "123, 125", the trimmed entry 125 matches and the result is
			// false.
			String invalidVersionsCsv = remoteConfig.getString("DEX_INVALID_VERSIONS_CSV");
			if ( invalidVersionsCsv.length() != 0 ) {
				String[] invalidCSV = invalidVersionsCsv.split(",");
				for (String invalidString : invalidCSV) {
					// A non-numeric entry makes Long.parseLong throw NumberFormatException to the
					// caller.
					long invalidVersion = Long.parseLong(invalidString.trim());
					if (invalidVersion == currentVersion) {
						isValidVersion = false;
						break;
					}
				}
			} else {
				// An empty list blocks nothing, so any version at or above the minimum may run.
				isValidVersion = true;
			}
		}
		
		return isValidVersion;
	}
	
}
