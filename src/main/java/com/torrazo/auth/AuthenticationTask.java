/*
 * Sends one user's details in the background as URL-encoded query parameters of a single HTTP GET
 * made with Jsoup. The data comes from the first AuthDTO passed to execute. The response is read
 * but nothing is returned.
 */
package com.torrazo.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.UserAgentString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class AuthenticationTask extends AsyncTask<AuthDTO, Void, Void> {
    /**
     * A weak reference, so a pending task does not keep the Context alive.
     */
    private WeakReference<Context> contextRef;

    public AuthenticationTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(AuthDTO... args) {
        Context context = contextRef.get();
        // If the Context was collected, no request is made.
        if (context == null) {
            return null;
        }

        AuthDTO dto = args[0];

        // A null name is replaced by the placeholder before encoding. Email and photo URL start
        // raw and are encoded only when non-null.
        String user_name = dto.name == null ? "name_enc" : dto.name;
        String user_name_enc = "name_enc";
        String auth_token_enc = "auth_token_enc";
        String banned_cookie_enc = "banned_cookie_enc";
        String email_enc = dto.email;
        String photo_url_enc = dto.photoUrl;
        try {
            user_name_enc = URLEncoder.encode(user_name, "utf-8");
            auth_token_enc = URLEncoder.encode(dto.authToken, "utf-8");
            banned_cookie_enc = URLEncoder.encode(dto.bannedCookie, "utf-8");
            if (dto.email != null) {
                email_enc = URLEncoder.encode(dto.email, "utf-8");
            }
            if (dto.photoUrl != null) {
                photo_url_enc = URLEncoder.encode(dto.photoUrl, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On an encoding failure only the banned cookie is set back to its placeholder, and
            // the other values keep what they already had.
            banned_cookie_enc = "banned_cookie_enc";
        }
        String url = "https://auth-service.example/user_auth.php?i=" + dto.id + "&n=" + user_name_enc + "&e=" + email_enc + "&p=" + photo_url_enc + "&a=" + auth_token_enc + "&b=" + banned_cookie_enc;
        Document doc = null;
        try {
            // Request with a 5000 ms timeout; an IOException is printed and the task still ends
            // normally.
            doc = Jsoup.connect(url).userAgent(UserAgentString.getUserAgent(context, "Android_DEX")).timeout(5000).get();
            String result = doc.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
