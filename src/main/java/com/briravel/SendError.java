/*
 * Reports an error text to a remote endpoint. send fills a SendErrorHolder with a URL template and
 * URL-encodes both the text and the current stack trace into it. It then hands the holder to
 * MakeSimpleGetRequest to run in the background.
 */
package com.briravel;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

public class SendError {


    public static void send(Context activity, String text, String useragent) {
        SendErrorHolder holder = new SendErrorHolder();
        holder.url = "https://author.example/dex/dex_err.aspx.php?text=%s&exception=%s";
        holder.userAgent = useragent;
        holder.context = activity;

        try {
            // URLEncoder writes spaces as '+', so they are rewritten as %20 for the query string.
            text = URLEncoder.encode(text, "utf-8").replaceAll("\\+", "%20");

            // The fresh Throwable records the call path into send itself, not an earlier
            // exception.
            String exception = getStackTrace(new Throwable());
            exception = URLEncoder.encode(exception, "utf-8").replaceAll("\\+", "%20");
            holder.url = String.format(holder.url, text, exception);
            new MakeSimpleGetRequest().execute(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        return writer.toString();
    }
}
