/*
 * Keeps the user's profile in step between a local JSON file, the backend profile scripts and the
 * shared Global. getFromServerLive writes each profile it fetches to the file, and
 * loadFromLocalPreferences parses that file back, so a fetch must come before a load.
 * insertNewUserOrUpdateFromServer creates a profile when the server has none.
 * updateProfileIfNeeded edits a clone, overwrites the server copy, then reloads the file into
 * global.profileDto. Methods return MethodResult pairs of a result and error text.
 */
package com.torrazo.models.profile;

import android.content.Context;
import android.widget.Toast;

import com.selnerix.ApplicationVersion;
import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.raltarex.library.R;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.util.FileOperations;
import com.torrazo.util.ToastCustom;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProfileDatabase {

    private static String _className = "ProfileDatabase";
    private static boolean _showDebug = true;
    /**
     * getCreatedDateIfPossible and getCreatedDate read the profile and preferences through this
     * field, whereas tryToMigrateOldVersionAccount and updateProfileIfNeeded use the Global passed
     * to them.
     */
    private Global global;
    /**
     * Static, so every instance and the static loader share one profile file, whose folder and
     * name match the two constants below.
     */
    private static final FileOperations _fileOperations =
            new FileOperations("profile", "profile.txt");
    private static final String _folderName = "profile";
    private static final String _fileName = "profile.txt";

    public ProfileDatabase(Global global) {
        this.global = global;
    }

    /**
     * Returns null when the file has no content. A parse failure deletes the file, so later loads
     * return null instead of failing on the same text until a server read writes it again.
     */
    public static ProfileDto loadFromLocalPreferences(Context appContext, boolean debug) {
        String jsonString = null;
        try {
            jsonString = _fileOperations.getFileContentString();
            if (jsonString == null || jsonString.length() == 0) {
                return null;
            }
            ProfileDto profileDto = Json.fromJson(jsonString, ProfileDto.class);
            return profileDto;
        } catch (Exception ex) {
            Debug.ex("ProfileDatabase.loadFromLocalPreferences jsonString:" + jsonString, ex);
            if (debug) {
                Toast.makeText(appContext, ex.toString(), Toast.LENGTH_LONG).show();
            }
            _fileOperations.delete();
            return null;
        }
    }

    /**
     * Runs on a new background thread and returns at once, so the caller never sees the outcome
     * and failures are only logged. It does nothing when no Firebase user is signed in; otherwise
     * it builds a UserDto from the Firebase account.
     */
    public void tryToMigrateOldVersionAccount(Context appContext, boolean debug, Global global) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser == null) {
                return;
            }
            UserDto user = new UserDto(
                    firebaseUser.getUid(),
                    firebaseUser.getEmail(),
                    firebaseUser.getDisplayName(),
                    firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null,
                    LoginMethod.android
            );
            // The call goes through the ProfileDatabase held by the passed Global, which shares
            // the same static profile file.
            MethodResult<ProfileDto, String> methodResult = global.profileDatabase.insertNewUserOrUpdateFromServer(appContext, true, user);

            if (methodResult.exception != null) {
                Debug.d("tryToMigrateOldVersionAccount result.exception: " + methodResult.exception);
            }
        });
        // shutdown lets the queued task finish and then ends the thread, so no executor stays
        // alive after each call.
        executor.shutdown();
    }

    /**
     * Returns one of three shapes: the profile JSON with no error, null with no error for
     * NOT_FOUND, or the string ERROR with text when an exception occurs. When offline it returns
     * null with the no-internet message.
     */
    public MethodResult<String, String> getFromServerLive(Context appContext, boolean debug, String id) {
        String resultBodyString = null;
        try {
            if (!NetUtils.isConnected(appContext)) {
                return new MethodResult<>(null, appContext.getString(R.string.no_internet_retry));
            }

            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            String jsonString = Json.toString(map);
            if (_showDebug) {
                Debug.d(_className + ".getFromServerLive " + "sending to server user getById: " + jsonString);
            }
            Response response = NetUtilsModels.makeNetworkPost(appContext, "profileGetByIdScript", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            resultBodyString = response.body().string();
            response.body().close();

            if (_showDebug) {
                Debug.d(_className + ".getFromServerLive " + "server response user getById: " + resultBodyString);
            }
            if (resultBodyString.equals("NOT_FOUND")) {
                return new MethodResult<>(null, null);
            }
            // An exception thrown by this check skips the write below, so the local file keeps its
            // old contents.
            ModelsCommon.throwIfBodyContainsStatusCode(resultBodyString, true);

            _fileOperations.writeString(resultBodyString);

            return new MethodResult<>(resultBodyString, null);

        } catch (Exception ex) {
            Debug.ex(_className + ".getFromServerLive " + "body: " + resultBodyString, ex);
            if (debug) {
                ToastCustom.showLong(appContext, ex.toString());
            }

            String massage = ex.toString();
            return new MethodResult<>("ERROR", massage);
        }
    }

    /**
     * Fetches the creation date only for a loaded profile with an id and no usable cached date.
     * The request runs on the calling thread, with debug toasts on whenever a context is given.
     */
    public void getCreatedDateIfPossible(Context appContext) {
        if (global.profileDto == null) {
            return;
        }
        if (global.profileDto.id == null) {
            return;
        }

        // getCreatedDate blanks a cached value it cannot parse, so a corrupt entry leads to a new
        // fetch here.
        Date date = getCreatedDate();
        if (date != null) {
            return;
        }

        getCreatedServerLive(appContext, appContext != null, global.profileDto.id);
    }

    /**
     * Parses the cached server reply under profile_created_date, a JSON object whose created field
     * is read by DateUtil.formatFromSql. Returns null when nothing is cached.
     */
    Date getCreatedDate() {
        String createdDateAsString = global.preferencesHelper.get("profile_created_date");
        if (createdDateAsString == null || createdDateAsString.length() <= 0) {
            return null;
        }
        try {
            Map<String, Object> map = Json.getMap(createdDateAsString);
            Date date = DateUtil.formatFromSql((String)map.get("created"));
            return date;

        } catch (Exception ex) {
            Debug.ex("getCreatedDate createdDateAsString: " + createdDateAsString , ex);
            global.preferencesHelper.setPreference("profile_created_date", "");
            return null;
        }
    }

    /**
     * Uses the same request and result shapes as getFromServerLive, but calls the created-date
     * script. On success it stores the whole body in preferences, where getCreatedDate later
     * parses it.
     */
    public MethodResult<String, String> getCreatedServerLive(Context appContext, boolean debug, String id) {
        String resultBodyString = null;
        try {
            if (!NetUtils.isConnected(appContext)) {
                return new MethodResult<>(null, appContext.getString(R.string.no_internet_retry));
            }

            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            String jsonString = Json.toString(map);
            if (_showDebug) {
                Debug.d(_className + ".getCreatedServerLive " + "sending to server user getById: " + jsonString);
            }
            Response response = NetUtilsModels.makeNetworkPost(appContext, "profileGetCreatedDate", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            resultBodyString = response.body().string();
            response.body().close();

            if (_showDebug) {
                Debug.d(_className + ".getCreatedServerLive " + "server response user getById: " + resultBodyString);
            }
            if (resultBodyString.equals("NOT_FOUND")) {
                return new MethodResult<>(null, null);
            }

            ModelsCommon.throwIfBodyContainsStatusCode(resultBodyString, true);

            global.preferencesHelper.setPreference("profile_created_date", resultBodyString);
            return new MethodResult<>(resultBodyString, null);

        } catch (Exception ex) {
            Debug.ex(_className + ".getCreatedServerLive " + "body: " + resultBodyString, ex);
            if (debug) {
                ToastCustom.showLong(appContext, ex.toString());
            }

            String massage = ex.toString();
            return new MethodResult<>("ERROR", massage);
        }
    }

    /**
     * Looks up user.uid. An existing profile is parsed, saved and returned, while NOT_FOUND leads
     * to a new profile built from the Firebase fields and posted to the server. If that post
     * fails, the new profile is still returned with the error, so callers must check the error
     * before treating it as stored.
     */
    public MethodResult<ProfileDto, String> insertNewUserOrUpdateFromServer(Context appContext, boolean debug, UserDto user) {
        MethodResult<String, String> methodResult = getFromServerLive(appContext, debug, user.uid);
        if (methodResult.exception != null) {
            return new MethodResult<>(null, methodResult.exception);
        }
        // Reached only when the lookup had no error, which means the server body itself was the
        // text ERROR.
        if ("ERROR".equals(methodResult.result)) {
            return new MethodResult<>(null, null);
        }

        ProfileDto profileDto;
        try {
            // A null result here means the server answered NOT_FOUND.
            profileDto = methodResult.result != null
                    ? Json.fromJson(methodResult.result, ProfileDto.class) : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            Debug.ex(ex);
            return new MethodResult<>(null, ex.toString());
        }

        if (profileDto == null) {
            // create new profile
            profileDto = new ProfileDto();
            profileDto.id = user.uid;
            profileDto.firebaseEmail = user.email;
            profileDto.firebaseName = user.displayName;
            profileDto.firebasePhotoUrl = user.photoURL;

            profileDto.loginMethod = user.loginMethod;
            profileDto.email = user.email;
            profileDto.name = user.displayName;
            profileDto.photoUrl = user.photoURL;

            // A newly created profile is sent only to the server; the local file is not written
            // here.
            MethodResult<Boolean, String> result = _insertNewUser(appContext, debug, profileDto);
            if (result.exception != null) {
                return new MethodResult<>(profileDto, result.exception);
            }
            return new MethodResult<>(profileDto, null);
        }

        _fileOperations.writeString(methodResult.result);
        return new MethodResult<>(profileDto, null);
    }

    /**
     * Only the exact body ok counts as success. Any other body becomes an exception naming the id,
     * the HTTP status and a shortened body, which returns false with that text.
     */
    private MethodResult<Boolean, String> _insertNewUser(Context appContext, boolean debug, ProfileDto profileDto) {
        String resultBodyString = null;
        try {
            if (!NetUtils.isConnected(appContext)) {
                return new MethodResult<>(null, appContext.getString(R.string.no_internet_retry));
            }

            String jsonString = Json.toJson(profileDto);

            if (_showDebug) {
                Debug.d(_className + "._insertNewUser " + "sending to server: " + jsonString);
            }

            Response response = NetUtilsModels.makeNetworkPost(appContext, "profileAddScript", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            resultBodyString = response.body().string();
            response.body().close();

            if (_showDebug) {
                Debug.d(_className + "._insertNewUser " + "server response: " + resultBodyString);
            }
            if (resultBodyString.equals("ok")) {
                return new MethodResult<>(true, null);
            }
            String error = "InsertNewUser " + profileDto.id
                    + " failed. Status code: " + response.code()
                    + ". Body: " + NetUtilsModels.cutString(resultBodyString);
            throw new RuntimeException(error);

        } catch (Exception ex) {
            Debug.ex(_className + "._insertNewUser " + "body: " + resultBodyString, ex);

            String massage = ex.toString();
            return new MethodResult<>(false, massage);
        }

    }

    /**
     * Only the exact body ok counts as success. Other bodies go through the status check and then
     * a RuntimeException naming the id, status and shortened body, which returns false with that
     * text. When offline the result is null, not false.
     */
    public MethodResult<Boolean, String> overwriteProfileOnServer(Context appContext, boolean debug, ProfileDto profileDto) {
        String resultBodyString = null;
        try {
            if (!NetUtils.isConnected(appContext)) {
                return new MethodResult<>(null, appContext.getString(R.string.no_internet_retry));
            }

            String jsonString = Json.toString(profileDto);
            Debug.d(jsonString);

            if (_showDebug) {
                Debug.d("ProfileDatabase.overwriteProfileOnServer sending to server: " + jsonString);
            }

            Response response = NetUtilsModels.makeNetworkPost(appContext, "profileOverwriteProfileScript", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            resultBodyString = response.body().string();
            response.body().close();

            if (_showDebug) {
                Debug.d("ProfileDatabase.overwriteProfileOnServer server response: " + resultBodyString);
            }
            if (resultBodyString.equals("ok")) {
                return new MethodResult<>(true, null);
            }
            ModelsCommon.throwIfBodyContainsStatusCode(resultBodyString, false);
            String error = "OverwriteProfileOnServer " + profileDto.id
                    + " failed. Status code: " + response.code()
                    + ". Body: " + NetUtilsModels.cutString(resultBodyString);
            throw new RuntimeException(error);

        } catch (Exception ex) {
            Debug.ex("ProfileDatabase.overwriteProfileOnServer body: " + resultBodyString, ex);

            String massage = ex.toString();
            return new MethodResult<>(false, massage);
        }

    }

    /**
     * Fills the ip and location fields of the given profile from the geolocation service.
     * @return true when the location was filled in
     */
    private MethodResult<Boolean, String> _saveIpAndLocationToMemoryProfile(Context appContext, boolean debug, ProfileDto profileDto) {
        String resultBodyString = null;
        try {
            if (!NetUtils.isConnected(appContext)) {
                return new MethodResult<>(null, null);
            }

            String apiKeyPlaceholder = "%s";
            String url = "https://api.ipgeolocation.io/ipgeo?apiKey=" + apiKeyPlaceholder;

            String[] apiKeys = {
                    "YOUR_IPGEOLOCATION_API_KEY_1",
                    "YOUR_IPGEOLOCATION_API_KEY_2"
            };

            OkHttpClient client = new OkHttpClient.Builder().build();

            // Keys are tried in order: a non-200 reply or an empty body moves on to the next key.
            // The first usable reply fills profileDto and returns true, and if every key fails the
            // result is false with no error.
            for (String key : apiKeys) {
                String keyUrl = String.format(url, key);

                Request request = new Request.Builder()
                        .url(keyUrl)
                        .get()
                        .build();

                Call call = client.newCall(request);
                // Runs the call synchronously and records it for Firebase Performance Monitoring.
                Response response = FirebasePerfOkHttpClient.execute(call);

                if (response.code() != HttpURLConnection.HTTP_OK) {
                    Debug.d(_className + "._saveIpAndLocationToMemoryProfile " + "Unexpected statusCode: " + response.code());
                    response.close();
                    continue;
                }
                resultBodyString = response.body().string();
                response.body().close();
                if (resultBodyString == null || resultBodyString.length() == 0) {
                    Debug.d(_className + "._saveIpAndLocationToMemoryProfile " + "Body is null or empty: " + resultBodyString);
                    continue;
                }
                if (_showDebug) {
                    Debug.d(_className + "._saveIpAndLocationToMemoryProfile " + " body: " + resultBodyString);
                }
                // Values are cast directly, so a JSON value of another type throws
                // ClassCastException. That ends the whole call with false and an error instead of
                // trying the next key.
                Map<String, Object> bodyMap = Json.getMap(resultBodyString);
                profileDto.ip = (String) bodyMap.get(LocationServiceJson.ip);
                profileDto.continentCode = (String) bodyMap.get(LocationServiceJson.continentCode);
                profileDto.continentName = (String) bodyMap.get(LocationServiceJson.continentName);
                profileDto.countryName = (String) bodyMap.get(LocationServiceJson.countryName);
                profileDto.countryCode2 = (String) bodyMap.get(LocationServiceJson.countryCode2);
                profileDto.countryCode3 = (String) bodyMap.get(LocationServiceJson.countryCode3);
                profileDto.stateOrProvince = (String) bodyMap.get(LocationServiceJson.stateOrProvince);
                profileDto.district = (String) bodyMap.get(LocationServiceJson.district);
                profileDto.city = (String) bodyMap.get(LocationServiceJson.city);
                profileDto.isEU = (Boolean) bodyMap.get(LocationServiceJson.isEU);
                profileDto.languages = (String) bodyMap.get(LocationServiceJson.languages);
                profileDto.flag = (String) bodyMap.get(LocationServiceJson.flag);

                // If currency is absent, currencyMap is null and the next line throws. The fields
                // already set above stay on profileDto even though the call reports failure.
                Map<String, String> currencyMap = (Map<String, String>) bodyMap.get(LocationServiceJson.curContainer);
                profileDto.curCode = currencyMap.get(LocationServiceJson.curCode);
                profileDto.curName = currencyMap.get(LocationServiceJson.curName);
                profileDto.curSymbol = currencyMap.get(LocationServiceJson.curSymbol);

                return new MethodResult<>(true, null);
            }

            return new MethodResult<>(false, null);

        } catch (Exception ex) {
            Debug.ex(_className + "._saveIpAndLocationToMemoryProfile " + "body: " + resultBodyString, ex);
            if (debug) {
                ToastCustom.showLong(appContext, ex.toString());
            }

            String massage = ex.toString();
            return new MethodResult<>(false, massage);
        }
    }

    /** Basically we update profile, app version and location when new version upgraded. */
    public void updateProfileIfNeeded(Context appContext, Global global) {
        if (global.profileDto == null) {
            return;
        }
        if (global.profileDto.id == null) {
            return;
        }
        if (!NetUtils.hasInternet(appContext)) {
            return;
        }

        // The clone keeps global.profileDto unchanged until the server accepts the overwrite and
        // the profile is reloaded.
        ProfileDto profileDtoChanged = Json.clone(global.profileDto);

        int currentVersion = ApplicationVersion.getVersionCode(appContext);

        boolean profileChanged = false;
        // Example: a stored 41 and an installed 42 set versionCode to 42 and mark the profile as
        // changed.
        if (profileDtoChanged.versionCode == 0 || profileDtoChanged.versionCode != currentVersion) {
            profileDtoChanged.versionCode = currentVersion;

            profileChanged = true;
        }
        boolean hasLocation = global.profileDto.countryName != null
                && global.profileDto.countryName.length() > 0;
        // Location is looked up only while countryName is empty. If that lookup fails or finds
        // nothing, the method returns before sending anything, so a pending version change waits
        // for a later run.
        if (!hasLocation) {
            // update location
            MethodResult<Boolean, String> methodResult = _saveIpAndLocationToMemoryProfile(appContext, false, profileDtoChanged);
            if (methodResult.exception != null || !methodResult.result) {
                return;
            }
        }

        // The date comes only from the preference cache; this method never fetches it.
        if (profileDtoChanged.createdDate == null) {
            Date date = getCreatedDate();
            if (date != null) {
                Debug.d(_className + ".updateProfileIfNeeded " + DateUtil.formatForSql(date));
                profileDtoChanged.createdDate = date;
                profileChanged = true;
            }
        }

        if (profileChanged) {
            MethodResult<Boolean, String> overwriteProfileOnServer = overwriteProfileOnServer(appContext, false, profileDtoChanged);

            Debug.d(_className + ".updateProfileIfNeeded " + overwriteProfileOnServer.result);

            // After a successful overwrite, getFromServerLive writes the server JSON to the file,
            // and loadFromLocalPreferences parses it into global.profileDto. The in-memory profile
            // then matches the server rather than the clone.
            if (overwriteProfileOnServer.result) {
                MethodResult<String, String> methodResult = getFromServerLive(appContext, false, profileDtoChanged.id);
                if (methodResult.exception != null || methodResult.result == null) {
                    Debug.d(_className + ".updateProfileIfNeeded " + methodResult.exception + " " + methodResult.result);
                    return;
                }
                global.profileDto = ProfileDatabase.loadFromLocalPreferences(appContext, false);
            }
        }
    }

    /**
     * Afterwards loadFromLocalPreferences returns null until a server read stores a profile again.
     * The cached created date in preferences is left as it is.
     */
    public void onLogout() {
        _fileOperations.delete();
    }
}
