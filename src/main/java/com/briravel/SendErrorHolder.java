/*
 * Carries the request URL, User-Agent and context to MakeSimpleGetRequest.
 */
package com.briravel;

import android.content.Context;

public class SendErrorHolder {
    String url;
    String userAgent;
    Context context;
}
