// Stand-in for Google's sign-in screen (play-services-auth): it signs in, without asking, the
// local account named by the system properties standin.signin.email (none: the sign-in is
// cancelled, status 12501), standin.signin.name and standin.signin.photo (both optional), and
// returns it to the caller of GoogleSignInClient.getSignInIntent. The account's id is made from
// the e-mail, so the same e-mail is always the same account; its id token is an unsigned token
// (header.payload.) with the claims sub, email, name, picture and aud (the server client id).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class LocalSignInActivity extends Activity {

    private static final String EMAIL_PROPERTY = "standin.signin.email";
    private static final String NAME_PROPERTY = "standin.signin.name";
    private static final String PHOTO_PROPERTY = "standin.signin.photo";

    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_STATUS = "status";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty(EMAIL_PROPERTY);
        if (email == null || email.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
            finish();
            return;
        }
        String name = System.getProperty(NAME_PROPERTY, email.split("@")[0]);
        String serverClientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        Intent result = new Intent().putExtra(EXTRA_EMAIL, email);
        try {
            if (serverClientId != null) {
                result.putExtra(EXTRA_ID_TOKEN, idToken(email, name, serverClientId));
            }
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            // CommonStatusCodes.INTERNAL_ERROR
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, 8));
        }
        finish();
    }

    private static String idToken(String email, String name, String serverClientId) throws Exception {
        // 21 digits, like a Google account id
        BigInteger hash = new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8)));
        String id = "1" + String.format("%020d", hash.mod(BigInteger.TEN.pow(20)));
        JSONObject claims = new JSONObject()
                .put("sub", id)
                .put("email", email)
                .put("name", name)
                .put("aud", serverClientId);
        String photo = System.getProperty(PHOTO_PROPERTY);
        if (photo != null && !photo.isEmpty()) {
            claims.put("picture", photo);
        }
        return base64Url(new JSONObject().put("alg", "none").put("typ", "JWT").toString())
                + "." + base64Url(claims.toString()) + ".";
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
