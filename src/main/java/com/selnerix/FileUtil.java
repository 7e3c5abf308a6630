package com.selnerix;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtil {

    /**
     * toString gives the size with one decimal and its unit, for example "12.3 MB". This is what
     * MessageFormat inserts into texts.
     */
    public static class FileSizePretty {

        public double size;
        public String unit;

        public FileSizePretty(double size, String unit) {
            this.size = size;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return String.format(java.util.Locale.US, "%.1f %s", size, unit);
        }
    }

    /**
     * Bytes in the largest unit (B, KB, MB, GB, TB; 1024 each) that keeps the number at least 1.
     * A negative count (unknown length) stays in bytes.
     */
    public static FileSizePretty formatFileSizePretty(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new FileSizePretty(size, units[unit]);
    }

    /**
     * The external storage root, where shared files and the offline dictionary go: the
     * preferences page and Dex_Main expect the downloaded dex.dict at its "/dex.dict".
     */
    public static File getRootPath(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * UTF-8 text of an asset, or null when it can't be read.
     */
    public static String readFromAssets(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Out.ex(e);
            return null;
        }
    }

    /**
     * UTF-8 text of a file in the app's private files directory, or null when it is missing or
     * can't be read.
     */
    public static String readFromFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists())
            return null;
        byte[] bytes = readBytes(file.getAbsolutePath());
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Replaces a file in the app's private files directory with the text as UTF-8; null leaves it
     * empty (a failed download's text).
     */
    public static void writeString(Context context, String fileName, String content) throws IOException {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            if (content != null)
                out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Null when the file can't be read.
     */
    public static byte[] readBytes(String absolutePath) {
        try (InputStream in = new FileInputStream(absolutePath)) {
            return readAll(in);
        } catch (IOException e) {
            Out.ex(e);
            return null;
        }
    }

    /**
     * Replaces the file with the bytes; false when it can't be written.
     */
    public static boolean writeBytes(String absolutePath, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(absolutePath)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Out.ex(e);
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
