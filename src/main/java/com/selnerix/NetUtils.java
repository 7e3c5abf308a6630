package com.selnerix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class NetUtils {

    private static final int TIMEOUT_MILLIS = 10 * 1000;

    /**
     * True when the active network is connected. It only asks the system, so it is cheap enough
     * for the UI thread.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network offers internet access, as the system reports it. No request
     * is made. Before Android 6 it is the same as isConnected.
     */
    public static boolean hasInternet(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return isConnected(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null)
            return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The body as UTF-8 text. A missing file (HTTP 404) throws FileNotFoundException.
     */
    public static String downloadTextFromUrl(String url) throws IOException {
        return new String(download(url), StandardCharsets.UTF_8);
    }

    /**
     * Like downloadTextFromUrl, but a missing file gives null.
     */
    public static String downloadTextFromUrlNoExceptionOnFileNotFound(String url) throws IOException {
        try {
            return downloadTextFromUrl(url);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static byte[] downloadImage(String url) throws IOException {
        return download(url);
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
