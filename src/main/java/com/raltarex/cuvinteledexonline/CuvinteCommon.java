/*
 * Helpers for the cached word images and shared request data. They locate or create the files_wotd
 * folder under the app's data directory, download image bytes from a DefinitionHolder's URL,
 * shrink bitmaps and write images into that folder. saveImageFile finds the folder through
 * getFilesFolder and rejects names that resolve outside it. The user agent is computed once and
 * kept in a static field.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnerix.Out;
import com.selnerix.UserAgentString;
import com.raltarex.DefinitionHolder;
import com.google.common.io.ByteStreams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CuvinteCommon {
    /**
     * Takes the data directory from PackageManager's application info and returns the path of its
     * files_wotd subfolder, creating the folder when it is not already a directory.
     */
    public static String getFilesFolder(Context c){
        PackageManager m = c.getPackageManager();
        String s = c.getPackageName();
        String dataDir = null;
        try {
            dataDir = m.getPackageInfo(s, 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File filesFolder = new File(dataDir + "/files_wotd");

        if(!filesFolder.isDirectory()){
            // We need to create it
            filesFolder.mkdir();
        }

        return filesFolder.getPath();
    }

    /**
     * Returns the whole response body, or null when the holder has no non-blank URL or when
     * connecting or reading throws. Errors are printed, not propagated, and the stream is closed
     * in finally.
     */
    public static byte[] downloadImage(DefinitionHolder dh) {
        InputStream is = null;

        byte[] array = null;
        try {
            if(dh.image_src_dexonline == null || dh.image_src_dexonline.trim().length() == 0){
                Out.w("downloadImage - > url should not be null. word = " + dh.word + " image_name = " + dh.image_name);
                return null;
            }
            URL url = getURLForImageDownload(dh.image_src_dexonline);

            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.connect();
            is = conn.getInputStream();

            array = ByteStreams.toByteArray(is);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null){
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Percent-encodes only the part after the last slash and turns the encoder's plus signs into
     * %20, so spaces become valid in a path. For ".../img/a b.png" the prefix stays and the suffix
     * becomes "a%20b.png". With no slash the index is 0 and the whole string is encoded.
     */
    private static URL getURLForImageDownload(String url) throws MalformedURLException, UnsupportedEncodingException {
        int index = url.lastIndexOf('/') + 1;
        String prefix = url.substring(0, index);
        String suffix = url.substring(index);
        URL newUrl = new URL(prefix + URLEncoder.encode(suffix, "utf-8").replaceAll("\\+","%20"));
        return newUrl;
    }

    /**
     * Caps each side at 160 on its own, so the aspect ratio can change: 400x100 gives 160x100,
     * while 120x90 keeps its size.
     */
    public static Bitmap downscaleBitmap(Bitmap b) {

        int w = b.getWidth(),
                h = b.getHeight();

        return Bitmap.createScaledBitmap(b, Math.min(w, 160), Math.min(h, 160), false);
    }

    /**
     * Gifs are written byte for byte so their animation survives, and other formats are decoded
     * and re-encoded as PNG. A null name returns at once, and exceptions are reported through
     * Out.ex and printed, not thrown.
     */
    public static void saveImageFile(Context context, byte[] data, String imageName) {
        if(imageName == null){
            return;
        }
        try {
            String filesFolder = CuvinteCommon.getFilesFolder(context);
            File target = new File(filesFolder + "/" + imageName);
            // Rejects names such as "../x" that resolve outside the folder.
            if (!isInsideFolder(new File(filesFolder), target)) {
                Out.w("saveImageFile: image name outside files folder: " + imageName);
                return;
            }
            FileOutputStream out = new FileOutputStream(target);
            // Stays false if writing throws, so the finally block deletes the partly written file
            // after closing the stream.
            boolean written = false;
            try {

            //If the image is a gif, we don't want to scale it.
            if(imageName.toLowerCase().endsWith(".gif")){
                out.write(data);
            } else {

                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                if(b == null){
                    Out.ex(new RuntimeException("saveImageFile: bitmap == null for " + imageName));
                } else {
                    if(!b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        Out.ex(new RuntimeException("saveImageFile: Could not compress to bmp " + imageName));
                    }
                }
            }

            written = true;
            } finally {
                try {
                    out.close();
                } finally {
                    if (!written) {
                        target.delete();
                    }
                }
            }
        } catch (Exception e) {
            Out.ex(new RuntimeException("Exception on saveImageFile: " + imageName));
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links first, and the appended separator keeps a sibling
     * such as files_wotd2 from counting as inside files_wotd.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private static String userAgent;
    public static String getUserAgentCached(Context c) {
        if(userAgent != null) return(userAgent);

        userAgent = UserAgentString.getUserAgent(c, "Android_DEX");
        return userAgent;
    }
}
