/*
 * Sends blocking HTTP POST and GET requests to the content server and gives small helpers for
 * checking and logging the responses. Both request methods build the URL from the build's base
 * URL, the Remote Config value for the web folder, and the Remote Config value stored under the
 * given script key. Each call creates its own OkHttp client with 10-second connect and read
 * timeouts. The call runs through Firebase Performance's execute wrapper. The caller owns the
 * returned Response and must close it.
 */
package com.torrazo.models;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.UserAgentString;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtilsModels {

  private static final int _connectionTimeoutInSeconds = 10;
  private static final int _readTimeoutInSeconds       = 10;

  /**
   * The script argument is a Remote Config key, not a path. The JSON text travels as the single
   * form field "payload".
   */
  public static Response makeNetworkPost(Context context, String script, String jsonAsString) throws IOException {
    String url = RemoteConfiguration.instance.getServerContentBaseUrl()
        + RemoteConfiguration.instance.getString(RemoteConfiguration.webFolder)
        + RemoteConfiguration.instance.getString(script);
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(_connectionTimeoutInSeconds, TimeUnit.SECONDS)
        .readTimeout(_readTimeoutInSeconds, TimeUnit.SECONDS)
        .build();
    FormBody.Builder formBodyBuilder = new FormBody.Builder()
        .add("payload", jsonAsString);
    FormBody formBody = formBodyBuilder.build();
    Request request = new Request.Builder()
        .header("User-Agent", UserAgentString.getUserAgent(context, "Android_DEX"))
        .url(url)
        .post(formBody)
        .build();
    Call call = okHttpClient.newCall(request);
    Response response = FirebasePerfOkHttpClient.execute(call);
    return response;
  }

  /**
   * The Remote Config value for script is a format template. A non-null argument fills its
   * placeholder through String.format, and a null argument uses the template unchanged. Note that
   * the parameter order is argument then script, which is the reverse of makeNetworkPost.
   */
  public static Response makeNetworkGet(Context context, String argument, String script) throws IOException {
    String queryString = RemoteConfiguration.instance.getString(script);
    String fullQueryString = (argument != null) ? String.format(queryString, argument) : queryString;
    String url = RemoteConfiguration.instance.getServerContentBaseUrl()
        + RemoteConfiguration.instance.getString(RemoteConfiguration.webFolder)
        + fullQueryString;
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(_connectionTimeoutInSeconds, TimeUnit.SECONDS)
        .readTimeout(_readTimeoutInSeconds, TimeUnit.SECONDS)
        .build();
    Request request = new Request.Builder()
        .header("User-Agent", UserAgentString.getUserAgent(context, "Android_DEX"))
        .url(url)
        .get()
        .build();
    Call call = okHttpClient.newCall(request);
    Response response = FirebasePerfOkHttpClient.execute(call);
    return response;
  }

  /**
   * Returns at most the first 100 characters. For example, a 250-character string is cut to 100
   * and a 40-character string is returned whole. Null becomes "".
   */
  public static String cutString(String s) {
    if(s == null) return "";
    else          return s.substring(0, Math.min(100, s.length()));
  }

  /**
   * Checks in order: a null response, then a status other than 200, then a null body. Only the
   * status branch closes the response before throwing.
   */
  public static void throwForNullOrResponseOrInvalidCode(Response response) throws Exception {
    if(response==null)            throw new RuntimeException("Response is null");
    if(response.code() != 200) {
      Debug.d("code: " + response.code() + " message:" + response.message());
      response.close();
      throw new RuntimeException("response.code = " + response.code() + " message:" + response.message());
    }
    if(response.body() == null)   throw new RuntimeException("Body is null");
  }

  /**
   * Decodes with the platform default charset. Null bytes make the String constructor throw, and
   * that is caught here so the method returns null.
   */
  public static String tryToGetBodyAsString(byte[] bytes) {
    try {
      return new String(bytes);
    } catch (Exception exception) {
      Debug.ex("tryToGetBodyAsString", exception);
      return null;
    }
  }

}
