/*
 * Downloads the definitions of one word over HTTP on its own thread and parses the reply into a
 * list of field maps. The caller sets the callbacks, word and user agent, may attach an observer
 * for progress, then starts the thread. run builds a fresh client, issues a GET, streams the body
 * into memory while reporting progress, then hands the text to parseDefintions, whose records are
 * appended to parsedDefinitions. The cancel flags are checked between steps. Any failure or cancel
 * calls the failure callback. The success callback fires only from the final cleanup, when no
 * cancel was seen and errorMessage is still null.
 */
package com.raltarex.app;

import com.selnerix.IObservable;
import com.selnerix.Out;
import com.selnerix.Progress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class DefinitionsDownload extends Thread
{
    public static interface OnDefinitionsDownloadSuccess
    {
        public void onDefinitionsDownloadSuccess (DefinitionsDownload dd);
    }
    public static interface OnDefinitionsDownloadFailed
    {
        public void onDefinitionsDownloadFailed (DefinitionsDownload dd);
    }

    /**
     * Both callbacks must be set before start: run calls them without a null check. The failure
     * callback can fire on several paths, and success only once at the end.
     */
    public OnDefinitionsDownloadSuccess onDefinitionsDownloadSuccess;
    public OnDefinitionsDownloadFailed onDefinitionsDownloadFailed;
    /**
     * Volatile so that another thread can set these while run is working; run polls them between
     * steps and inside the read and parse loops.
     */
    public volatile boolean canceledByUser;
    public volatile boolean canceledByNewThread;
    public String word;
    public String word_with_diacritics;
    public String userAgent;
    /**
     * Stays null on success and on a cancel; each non-cancel failure path fills it in, and a
     * non-null value suppresses the success callback.
     */
    public String errorMessage;

    /**
     * Guards mMethod, which is set before the request and reset to null in cleanup, so code that
     * locks on it sees either the live request or nothing.
     */
    private final Object mMethodLock = new Object();
    private HttpGet mMethod;
    private IObservable observable;

    private static final String URL_CursorForDefinitionsFromWeb
    = "http://definitions.example/getd1.aspx?word=";

    /**
     * Filled only after a 200 response has been fully read and parsed; read it from the success
     * callback.
     */
    public ArrayList<Map<String, String>> parsedDefinitions =
        new ArrayList<Map<String, String>> ();

    /**
     * Flow: cancel check, build client, build request, cancel check, execute, cancel check, read
     * body, parse. Every return inside the inner try still passes through its finally block.
     */
    public void run()
    {
        try
        {
            // Checked before any client or connection is created, so a cancel at this point needs
            // no cleanup.
            if (canceledByUser || canceledByNewThread)
            {
                onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                return;
            }

            HttpClient cli = getClient ();

            HttpGet method;
            try
            {
                // The one-argument URLEncoder.encode uses the platform default encoding. A null
                // word throws here, and that is reported as a failure with its exception text.
                final String sEncodedWord = URLEncoder.encode (word);
                method = new HttpGet (URL_CursorForDefinitionsFromWeb + sEncodedWord);
            }
            catch (Exception ex)
            {
                Out.ex (ex);
                errorMessage = ex.toString ();
                onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                return;
            }

            if (canceledByUser || canceledByNewThread)
            {
                onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                return;
            }

            InputStream instream = null;
            // The request is published under the lock before execution, so it is visible for the
            // whole time the network call can block.
            synchronized (mMethodLock)
            {
                mMethod = method;
            }
            try
            {
                mMethod.addHeader ("User-Agent", userAgent);
                HttpResponse resp = cli.execute (mMethod);

                // A cancel that arrives while execute is blocked is only noticed here, after the
                // response headers are back.
                if (canceledByUser || canceledByNewThread)
                {
                    onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                    return;
                }

                StatusLine sl = resp.getStatusLine ();
                if (sl.getStatusCode () == HttpStatus.SC_OK)
                {
                    HttpEntity ent = resp.getEntity ();
                    if (ent != null)
                    {
                        // getContentLength is negative when the server sends no length, so the
                        // progress total can be -1; both values are cast to int for the notify
                        // call.
                        long len = ent.getContentLength ();
                        instream = ent.getContent ();

                        // read the whole entity into the buffer
                        byte[] temp = new byte[100 * 1024];
                        int l;
                        long lCurrentReaden = 0;
                        StringBuffer sb = new StringBuffer (10 * 1024);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream (10 * 1024);
                        // Reads in 100 KB chunks until end of stream and collects everything in
                        // bos. The cancel check after each chunk lets a long download stop part
                        // way.
                        while ((l = instream.read (temp)) >= 0)
                        {
                            lCurrentReaden += l;
                            Progress.notify (observable, 20000, (int) lCurrentReaden,
                                             (int) len);
                            bos.write (temp, 0, l);

                            if (canceledByUser || canceledByNewThread)
                            {
                                onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                                return;
                            }
                        }
                        // The bytes are decoded with the platform default charset before parsing.
                        sb.append (new String (bos.toByteArray ()));
                        parsedDefinitions.addAll (parseDefintions (sb));
                    }
                    else
                    {
                        errorMessage =
                            "There was no entity response from the definitions server. " +
                            "Please make sure your operator allows you to connect to " +
                            "http://definitions.example:80";
                        onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                        return;
                    }
                }
                else
                {
                    Out.d ("GET not OK: " + sl);
                    errorMessage = sl.toString ();
                    onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                    return;
                }
            }
            catch (Exception ex)
            {
                // An exception that follows a cancel is reported as a plain cancel, leaving
                // errorMessage null.
                if (canceledByUser || canceledByNewThread)
                {
                    onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                    return;
                }
                errorMessage = ex.toString ();
                onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (this);
                return;
            }
            finally
            {
                // Always sends the final progress code, closes the stream, clears mMethod and
                // shuts the client down, whatever path left the try block.
                Progress.notify (observable, 20001);
                if (instream != null)
                {
                    try
                    {
                        instream.close ();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace ();
                    }
                }
                synchronized (mMethodLock)
                {
                    mMethod = null;
                }
                cli.getConnectionManager ().shutdown ();
                // Success needs all three conditions. A 200 response with a body, including an
                // empty one that yields no records, ends here with the success callback.
                if (canceledByUser == false && canceledByNewThread == false
                        && errorMessage == null)
                {
                    onDefinitionsDownloadSuccess.onDefinitionsDownloadSuccess (this);
                }
                Out.d("Exiting DD.");
            }
        }
        catch (Exception er)
        {
            // Catches anything thrown outside the inner handler, including exceptions raised by
            // the callbacks themselves, and only logs it.
            Out.ex (er);
        }
    }

    /**
     * Builds a new client for each download. It has only an http scheme on port 80 and a
     * single-connection manager; run shuts it down in its finally block.
     */
    private HttpClient getClient ()
    {
        HttpParams params = new BasicHttpParams ();
        SchemeRegistry schemeRegistry = new SchemeRegistry ();
        schemeRegistry.register (new Scheme ("http",
                                             PlainSocketFactory.getSocketFactory (), 80));
        SingleClientConnManager cm =
            new SingleClientConnManager (params, schemeRegistry);
        HttpClient cli = new DefaultHttpClient (cm, params);
        return cli;
    }

    /**
     * Parses records of the form id|nameLen|name|defId|defLen|definition with no separator between
     * records. Example: "7|3|ABC|12|5|hello8|..." gives source_id 7, sourceName ABC, _id 12 and
     * definition hello, and the next record starts at '8'. Plain fields are gathered char by char
     * into buffer; the length-prefixed fields are cut from sb directly.
     */
    private ArrayList<Map<String, String>> parseDefintions (final StringBuffer sb)
    {
        final int count = sb.length ();
        char c = 0;
        int i = 0;
        int defLen, iTemp, iTemp2;
        int state = 1;
        int ix = 0;//index into buffer[]

        String source_id;
        String defUnparsedUTF8;
        String source_name;

        Map<String, String> map = null;

        ArrayList<Map<String, String>> al =
            new ArrayList<Map<String, String>> ();

        // Each plain field (ids and length digits) must fit in 50K chars, since ix is never
        // bounded.
        char[] buffer = new char[50 * 1024];
        while (i < count)
        {
            if (canceledByNewThread || canceledByUser)
            {
                // A cancel discards everything parsed so far and returns an empty list.
                al.clear ();
                break;
            }

            c = sb.charAt (i);
            if (c == '|')
            {
                switch (state)
                {
                case 1: {
                    // base ID
                    source_id = new String (buffer, 0, ix);
                    map = new HashMap<String, String> ();
                    map.put ("source_id", source_id);
                    ix = 0;
                    state = 2;
                    break;
                }
                case 2: {
                    // source_name_length
                    defLen = Integer.parseInt (new String (buffer, 0, ix));
                    iTemp = i + 1;
                    source_name = sb.substring (iTemp, iTemp + defLen);
                    map.put ("sourceName", source_name);
                    i = iTemp + defLen;
                    ix = 0;
                    state = 4;
                    break;
                }
                case 4: {
                    // definition ID
                    source_id = new String (buffer, 0, ix);
                    map.put ("_id", source_id);
                    ix = 0;
                    state = 5;
                    break;
                }
                case 5: {
                    // definition length
                    defLen = Integer.parseInt (new String (buffer, 0, ix));
                    iTemp = i + 1;
                    iTemp2 = defLen;
                    defUnparsedUTF8 = sb.substring (iTemp, iTemp + iTemp2);
                    map.put ("definition", defUnparsedUTF8);
                    // The minus one makes the loop's i++ land exactly on the first char after the
                    // definition, which begins the next record's id. A non-numeric length makes
                    // parseInt throw, and run reports that as a failure.
                    i = iTemp + iTemp2 - 1;
                    // Only this state stores a map, so a record that is cut off before its
                    // definition is dropped.
                    al.add (map);
                    ix = 0;
                    state = 1;
                    break;
                }
                default: {
                    throw new RuntimeException ("parseDefintions: unexpected switch case (" + state
                                                + ")");
                }
                }
            }
            else
            {
                buffer[ix] = c;
                ix++;
            }
            i++;
        }

        return al;
    }

    public void addObserver (IObservable observable)
    {
        // Holds a single observer; a new call replaces the previous one, and a null observer is
        // passed straight to Progress.notify.
        this.observable = observable;
    }

    public void removeObserver ()
    {
        observable = null;
    }
}
