/*
 * Static helpers that decide whether to show placeholder content instead of real content, based on
 * Firebase sign-in and a locally stored ban record. The ban record is a string preference that is
 * appended to when a ban is found and emptied on reset, and any non-empty value means banned.
 * shouldShowPlaceholder caches its answer in a static field, so each write to the record shown
 * here is followed by resetStaticCache to force recomputation. Ban status comes from the server
 * either synchronously in checkBannedWithDownloadIfNeed or in the background through
 * DownloadBannedSetFlagTask.
 */
package com.raltarex.permissions;

import android.content.Context;

import com.selnerix.NetUtils;
import com.selnerix.PreferencesHelper;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.utils.AppId;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;

public class Permissions {

    /**
     * Preference key holding the banned ids, one per line.
     */
    private static final String PermissionsBannedNew = "PermissionsBannedNew";
    /**
     * Marker text the server-side ban file must contain for the user to count as banned.
     */
    public static final String PermissionsBannedFileContent = "yes_is_banned";


    public static boolean isAuth() {
        boolean isAuth = true;
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) isAuth = false;
        return isAuth;
    }

    public static String getBannedPreferenceContent(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        String content = preferencesHelper.get(PermissionsBannedNew);
        return content;
    }

    public static boolean isBannedPreference(Context context) {
        boolean isBannedPreference = false;
        String content = getBannedPreferenceContent(context);
        // Any non-empty string counts as banned, so only a reset to an empty string lifts the ban
        // locally.
        if(content != null && content.length() > 0) isBannedPreference = true;
        return isBannedPreference;
    }

    public static void setBannedPreference(Context context, String pref) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        String content = preferencesHelper.get(PermissionsBannedNew);
        // Appends rather than replaces, so several ids can build up, one per line.
        content += "\n" + pref;

        preferencesHelper.setPreference(PermissionsBannedNew, content);
    }

    public static void setBannedPreferenceToEmpty(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        String content = "";
        preferencesHelper.setPreference(PermissionsBannedNew, content);
    }

    /**
     * Null means not yet computed; being public and static, the value outlives any single screen
     * until resetStaticCache runs.
     */
    public static Boolean shouldShowPlaceholderCached;

    /**
     * Should we show place holder instead of content?
     */
    public static boolean shouldShowPlaceholder(Context context) {
        // Example: a signed-out user gets true whatever the record says; a signed-in user gets
        // true only when the record is non-empty.
        if(shouldShowPlaceholderCached == null) shouldShowPlaceholderCached = !isAuth() || Permissions.isBannedPreference(context);
        return shouldShowPlaceholderCached;
    }

    public static void resetStaticCache(){
        shouldShowPlaceholderCached = null;
    }

    public static void checkBannedWithDownloadIfNeed(Context context) {

        // If already blocked in pref exit.
        try {
            // Once a ban is recorded the network is skipped entirely; this path never clears a
            // ban.
            if (isBannedPreference(context)) return;

            // Not auth users are addressed as device id.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String pref = new AppId().getAppId(context);
            if (user != null) pref = user.getUid();

            String content = NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound("https://services.example/Users_Banned/" + pref + ".php");

            // Signed-in users not found by UID are looked up again by email; anonymous users get
            // no second try.
            if (content == null && user != null) {
                pref = user.getEmail();
                content = NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound("https://services.example/Users_Banned/" + pref + ".php");

                if (content == null) return;
            }

            if (content != null && content.contains(PermissionsBannedFileContent)) {
                // pref may now hold the email, so signed-in users are stored by UID to keep the
                // record keyed by the same id.
                setBannedPreference(context, user != null ? user.getUid() : pref);
                resetStaticCache();
            }
        } catch (IOException e) {

        } catch (Exception e) {
            // IO failures are ignored silently and other exceptions only printed, so callers never
            // see an error.
            e.printStackTrace();
        }

    }

    /**
     * Builds the report URL by joining the arguments into the query string without encoding them
     * here, and starts BanUserTask. When setBannedFlag is set, appId is recorded locally at once
     * without waiting for the server reply.
     */
    public static void sendBanUserRequest(Context context, String appId, String email, String name, String token, String userStats, boolean setBannedFlag) {
        new BanUserTask(context).execute("https://services.example/user_ban.php" +
                "?i=" + appId +
                "&n=" + name +
                "&t=" + token +
                "&e=" + email +
                "&pa=" + userStats
        );
        if(setBannedFlag) {
            setBannedPreference(context, appId);
            resetStaticCache();
        }
    }

    public static void downloadIsBannedFileAndSetFlag(Context context, ICommunicationWithFragments iCommunicationWithFragments, boolean resetFlagIntention) {
        // A normal check stops early if a ban is already stored; a reset check always runs so the
        // task can clear an outdated ban.
        if(!resetFlagIntention){
            if(isBannedPreference(context)) return;
        }
        DownloadBannedDTO dto = new DownloadBannedDTO();
        dto.resetFlagIntention = resetFlagIntention;
        new DownloadBannedSetFlagTask(context, iCommunicationWithFragments).execute(dto);
    }
}
