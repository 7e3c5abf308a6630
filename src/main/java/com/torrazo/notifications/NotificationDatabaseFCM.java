/*
 * Keeps the server's copy of this device's FCM token in step with the token Firebase issues.
 * setupFCM asks Firebase for the token, and saveTokenToLocalAndServerIfNeeded compares it with the
 * "fcm_token" preference. When the two differ, it queues sendFCMTokenToServer on a static
 * single-thread executor, so uploads run one at a time off the caller's thread. The preference is
 * written only after the server answers with an "updateIndex" key, so a failed upload is tried
 * again on the next setupFCM. onLogout clears the preference and deletes the Firebase token, so
 * the next login uploads again.
 */
package com.torrazo.notifications;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.raltarex.library.R;
import com.torrazo.Global;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class NotificationDatabaseFCM {
    private static final String _className = "NotificationDatabaseFCM";
    private static final ExecutorService _sendExecutor = Executors.newSingleThreadExecutor();

    private boolean _showDebug = true;
    private final Global global;

    public NotificationDatabaseFCM(Global global) {
        this.global = global;
    }

    /**
     * Needs a signed-in Firebase user; the token arrives later in the listener, and the user check
     * is repeated there.
     */
    public void setupFCM(Context context) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Debug.d("setupFCM: user is null");
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Out.w("Fetching FCM registration token failed: " + task.getException());
                        return;
                    }

                    final String newToken = task.getResult();

                    saveTokenToLocalAndServerIfNeeded(context, newToken);
                });
    }

    private void saveTokenToLocalAndServerIfNeeded(Context context, String newToken) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Debug.d("saveTokenToLocalAndServerIfNeeded: user is null");
            return;
        }
        // Without a profile there is no client id to send, so nothing is sent and nothing is
        // stored.
        if (global.profileDto == null) {
            Debug.d("saveTokenToLocalAndServerIfNeeded: user has no profile yet.");
            return;
        }

        try {
            final String oldToken = global.preferencesHelper.get("fcm_token");
            // An empty stored token, as left by onLogout, forces a resend even when Firebase
            // returns the same token as before.
            if (oldToken == null || oldToken.length() == 0 || !oldToken.equals(newToken)) {
                //send FCM token to server
                _sendExecutor.execute(() -> {
                    final MethodResult<Boolean, String> r = sendFCMTokenToServer(context, newToken);
                    // result is a Boolean: null means offline and false means a refusal or an
                    // error. Both skip saving, so a later call retries.
                    if (r.result != null && r.result) {//updatedIndex read successfully
                        global.preferencesHelper.setPreference("fcm_token", newToken);

                        Debug.d("saveTokenToLocalAndServerIfNeeded " + "saved newToken: " + newToken);
                    } else {
                        Debug.d("saveTokenToLocalAndServerIfNeeded " + r.exception);
                    }
                });
            } else {
                Debug.d("saveTokenToLocalAndServerIfNeeded not sending old fcm token: " + newToken);
            }
        } catch (Exception ex) {
            Debug.ex(ex);
        }
    }

    //OBS: doesn't throw
    @WorkerThread
    private MethodResult<Boolean, String> sendFCMTokenToServer(Context context, String newToken) {
        String str = null;
        byte[] bodyCompressed = null;
        try {
            String path = "fcmAddScript";

            if (global.profileDto == null) {
                Debug.d(_className + ".sendFCMTokenToServer User has no profile yet.");
                return new MethodResult<>(false, null);
            }

            if (newToken == null || newToken.length() == 0) {
                Debug.d(_className + ".sendFCMTokenToServer FCM Token is empty");
                return new MethodResult<>(false, "FCM Token is empty");
            }

            if (!NetUtils.isConnected(context)) {
                return new MethodResult<>(null, context.getString(R.string.no_internet_retry));
            }

            // The request body is JSON shaped like {"clientId": id, "list": [{"token": newToken}],
            // "gz": true}; the HashMap fixes no key order.
            Map<String, Object> map = new HashMap<>();
            map.put("clientId", global.profileDto.id);

            Map<String, Object> subMap = new HashMap<>();
            subMap.put("token", newToken);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(subMap);
            map.put("list", list);
            map.put("gz", true);

            String data = Json.toString(map);
            if (_showDebug) {
                Debug.d(_className + ".sendFCMTokenToServer sending to server: " + data);
            }

            final Response response = NetUtilsModels.makeNetworkPost(context, path, data);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);


            bodyCompressed = response.body().bytes();
            // The response body is gzip-compressed and is read in full before the body is closed.
            str = GzipCodec.decompress(bodyCompressed);
            response.body().close();

            if (_showDebug) {
                Debug.d(_className + ".sendFCMTokenToServer server response: "+str);
            }

            String updateIndexKey = "updateIndex";
            //code is important, otherwise it might be an error from the server
            if (!Json.getMap(str).containsKey(updateIndexKey)) {
                return new MethodResult<>(false, "sendFCMTokenToServer " + global.profileDto.id + " failed. Token: " + newToken+". Body: "+NetUtilsModels.cutString(str));
            }

            return new MethodResult<>(true, null);
        } catch (Exception ex) {
            // Logs the helper's text of the raw response bytes, or the decompressed body when the
            // helper gives null; both stay null if the request failed before any body arrived.
            String baseParams = NetUtilsModels.tryToGetBodyAsString(bodyCompressed);
            if (baseParams == null) {
                baseParams = str;
            }
            Debug.ex(_className+".sendFCMTokenToServer body: "+baseParams, ex);//the body might already contain the token

            return new MethodResult<>(false, ex.toString());
        }
    }

    /**
     * Returns the last token the server confirmed, or "" after onLogout.
     */
    public String getToken() {
        return global.preferencesHelper.get("fcm_token");
    }

    public void onLogout() {
        _deleteFCMTokenFromServer();
    }

    private void _deleteFCMTokenFromServer() {
        Debug.d("deleteFCMTokenFromServer");

        // Cleared first, so a later setupFCM sees an empty stored token and uploads again.
        global.preferencesHelper.setPreference("fcm_token", "");

        FirebaseMessaging.getInstance().deleteToken();//dont care about result
    }
}
