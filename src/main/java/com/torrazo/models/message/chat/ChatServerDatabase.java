/*
 * Talks to the chat backend over HTTP. It fetches message lists in two ways: live, by posting the
 * last query time, or from a cached file fetched by URL. It also reads a cached index number,
 * posts new messages and sends ban requests. Each method returns a MethodResult holding a payload
 * and an error string, and any exception becomes a null payload plus the exception text. Both list
 * fetches turn a JSON array of maps into MessageDto objects, one per element, and read the body
 * NO_MESSAGES as an empty list.
 */
package com.torrazo.models.message.chat;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.raltarex.library.R;
import com.torrazo.Global;
import com.torrazo.models.GzipCodec;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.common.ModelsCommon;
import com.torrazo.models.message.MessageDto;
import com.torrazo.util.UserNameUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ChatServerDatabase {

    private final String _className = "ChatServerDatabase";
    private final boolean _showDebug = true;
    /**
     * JSON key under which getMessages sends the caller's lastQueryTime to the server.
     */
    private static final String tagLastQueryTime = "lastQueryTime";

    private final Global global;

    public ChatServerDatabase(Global global) {
        this.global = global;
    }

    /**
     * Posts {lastQueryTime: ...} to the chat messages script and parses the compressed reply into
     * messages.
     */
    public MethodResult<List<MessageDto>, String> getMessages(Context appContext, boolean debug, String lastQueryTime) {
        List<MessageDto> messageDtoList = new ArrayList<>();

        String resultBodyString = null;
        byte[] body = null;
        try {
            // Being offline is not an error here: the caller gets the empty list and a null error
            // string, the same as a NO_MESSAGES reply.
            if (!NetUtils.isConnected(appContext)) {
                return new MethodResult<>(messageDtoList, null);
            }

            Map<String, Object> dict = new HashMap<>();
            dict.put(tagLastQueryTime, lastQueryTime);

            String jsonString = Json.toString(dict);

            Debug.d("ChatServerDatabase.getMessages sending to server getMessages: " + jsonString);

            Response response = NetUtilsModels.makeNetworkPost(appContext, "chatMessagesGetScript", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            // The bytes are decompressed before any text check, so on this path even the
            // NO_MESSAGES marker has to arrive gzip-compressed.
            body = response.body().bytes();
            resultBodyString = GzipCodec.decompress(body);
            response.body().close();

            Debug.d("ChatServerDatabase.getMessages server response: " + resultBodyString);
            if (resultBodyString.equals("NO_MESSAGES")) {
                return new MethodResult<>(messageDtoList, null);
            }
            // If parsing or any MessageDto constructor throws, the catch drops the partly filled
            // list and returns a null list instead.
            List<Map<String, Object>> list = Json.getList(resultBodyString);
            for (Map<String, Object> item: list) {
                MessageDto MessageDto = new MessageDto(item);
                messageDtoList.add(MessageDto);
            }
            return new MethodResult<>(messageDtoList, null);

        } catch (Exception ex) {
            String body2 = NetUtilsModels.tryToGetBodyAsString(body);
            Debug.ex("ChatServerDatabase.getMessages body: " + (body2 != null ? body2 : resultBodyString), ex);

            String massage = ex.toString();
            // Failure is a null list plus text such as "java.lang.RuntimeException: ...", which
            // callers can tell apart from the empty list of the offline and NO_MESSAGES cases.
            return new MethodResult<>(null, massage);
        }
    }

    /**
     * GETs a cached message file from url. methodResult wraps messageDtoList before it is filled,
     * so each early return hands back that empty list and the final return carries the parsed
     * items. A non-200 status, a missing or empty body, or NO_MESSAGES all give an empty list with
     * no error.
     */
    public MethodResult<List<MessageDto>, String> getMessagesFromServerFileCached(Context appContext, boolean debug, String url) {
        List<MessageDto> messageDtoList = new ArrayList<>();

        MethodResult<List<MessageDto>, String> methodResult = new MethodResult<>(messageDtoList, null);

        String resultBodyString = null;
        byte[] body = null;
        try {

            Response response = NetUtilsModels.makeNetworkGet(appContext, url, "chatCacheResponseGzPartialFilePath");
            if (response.code() != 200) {
                response.close();
                return methodResult;
            }

            if (response.body() == null) {
                return methodResult;
            }

            body = response.body().bytes();

            // The raw bytes are checked as plain text first, so an empty file or an uncompressed
            // NO_MESSAGES marker returns before decompression.
            resultBodyString = new String(body);
            if (resultBodyString.length() == 0) {
                return methodResult;
            }
            if (resultBodyString.equals("NO_MESSAGES")) {
                return methodResult;
            }
            // Decompression reads the original byte array, because decoding compressed bytes into
            // characters, as the text above does, loses data.
            resultBodyString = GzipCodec.decompress(body);
            response.body().close();

            List<Map<String, Object>> list = Json.getList(resultBodyString);
            for (Map<String, Object> item: list) {
                MessageDto MessageDto = new MessageDto(item);
                messageDtoList.add(MessageDto);
            }
            return methodResult;
        } catch (Exception ex) {
            String body2 = NetUtilsModels.tryToGetBodyAsString(body);
            Debug.ex("ChatServerDatabase.getMessagesFromServerFileCached body: " + (body2 != null ? body2 : resultBodyString), ex);

            String massage = ex.toString();
            return new MethodResult<>(null, massage);
        }
    }

    /**
     * Reads a plain-text integer from url. A 404 is thrown so that it comes back as error text,
     * while a missing or empty body gives a null value with no error. Any other status goes on to
     * the parsing.
     */
    public MethodResult<Integer, String> getMessagesCachedIndex(Context appContext, boolean debug, String url) {
        String resultBodyString = null;
        try {

            Response response = NetUtilsModels.makeNetworkGet(appContext, url, "chatCacheIndexPartialFilePath");

            if (response.code() == 404) {
                response.close();
                throw new RuntimeException("ChatServerDatabase.getMessagesCachedIndex Cached index 404 not found");
            }

            if (response.body() == null) {
                return new MethodResult<>(null, null);
            }

            resultBodyString = response.body().string();

            Debug.d("ChatServerDatabase.getMessagesCachedIndex server response: " + resultBodyString);
            // Whitespace is not trimmed: a body of "42" gives 42, but "42\n" makes parseInt throw
            // and returns the NumberFormatException text.
            if (resultBodyString == null || resultBodyString.length() <= 0) {
                return new MethodResult<>(null, null);
            }
            int resultInt = Integer.parseInt(resultBodyString);
            return new MethodResult<>(resultInt, null);

        } catch (Exception ex) {
            String body2 = NetUtilsModels.tryToGetBodyAsString(null);
            Debug.ex("ChatServerDatabase.getMessagesCachedIndex body: " + (body2 != null ? body2 : resultBodyString), ex);

            String massage = ex.toString();
            return new MethodResult<>(null, massage);
        }
    }

    /**
     * Posts the message's fields and returns the id the server assigns. NO_MESSAGES gives a null
     * id with no error, and USER_IS_BANNED gives a null id with a localized message.
     */
    public MethodResult<Long, String> insert(Context appContext, boolean debug, MessageDto MessageDto) {
        String resultBodyString = null;
        try {
            Map<String, Object> map = MessageDto.getMap();
            String jsonString = Json.toString(map);

            Debug.d("ChatServerDatabase.insert sending to server insert message: " + jsonString);

            Response response = NetUtilsModels.makeNetworkPost(appContext, "chatMessageAddScript", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            resultBodyString = response.body().string();
            response.body().close();

            Debug.d("ChatServerDatabase.insert server response insert message: " + resultBodyString);
            if (resultBodyString.equals("NO_MESSAGES")) {
                return new MethodResult<>(null, null);
            }
            if (resultBodyString.equals("USER_IS_BANNED")) {
                // The resource is used as a MessageFormat pattern that is filled with the user's
                // first name. global.profileDto must be set, or the NullPointerException is
                // returned as the error text.
                String message = appContext.getString(R.string.community_cannot_post_user_is_banned);
                String name = UserNameUtil.getFirstName(global.profileDto.name);
                String message2 = MessageFormat.format(message, name);
                return new MethodResult<>(null, message2);
            }
            Map<String, Object> result = ModelsCommon.throwIfBodyContainsStatusCode(resultBodyString, true);

            Long insertedId = Long.parseLong(result.get("id").toString());
            return new MethodResult<>(insertedId, null);

        } catch (Exception ex) {
            String body2 = NetUtilsModels.tryToGetBodyAsString(null);
            Debug.ex("ChatServerDatabase.insert body: " + (body2 != null ? body2 : resultBodyString), ex);

            String massage = ex.toString();
            return new MethodResult<>(null, massage);
        }
    }

    public MethodResult<Integer, String> banUser(
            Context appContext,
            boolean debug,
            MessageDto messageDto,
            String banner,
            String password,
            boolean isAutoBan,
            boolean alsoDeleteMessage,
            boolean deleteAllMessages) {
        String resultBodyString = null;
        try {
            Map<String, Object> map = messageDto.getMap();
            map.put("banner", banner);
            map.put("alsoDeleteMessage", alsoDeleteMessage);
            map.put("deleteAllMessages", deleteAllMessages);
            map.put("password", password);
            map.put("isAutoBan", isAutoBan);

            String jsonString = Json.toString(map);

            // the request body carries the password, so it is not logged
            Debug.d("ChatServerDatabase.banUser sending to server banUser");

            Response response = NetUtilsModels.makeNetworkPost(appContext, "chatBanUserScript", jsonString);
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            resultBodyString = response.body().string();
            response.body().close();

            Debug.d("ChatServerDatabase.banUser server response banUser: " + resultBodyString);

            // Checked before parseInt, so the caller gets "java.lang.RuntimeException:
            // INCORRECT_PASSWORD" as the error. Any other text that is not a number fails in
            // parseInt.
            if (resultBodyString.equals("INCORRECT_PASSWORD")) {
                throw new RuntimeException(resultBodyString);
            }

            int affected = Integer.parseInt(resultBodyString);
            return new MethodResult<>(affected, null);

        } catch (Exception ex) {
            String body2 = NetUtilsModels.tryToGetBodyAsString(null);
            Debug.ex("ChatServerDatabase.banUser body: " + (body2 != null ? body2 : resultBodyString), ex);

            String massage = ex.toString();
            return new MethodResult<>(null, massage);
        }
    }

}
