/*
 * Reads, writes, deletes and lists files inside a named folder under
 * Global.applicationDocumentsDirectory. The constructors resolve absolute paths once and create
 * the folder, so Global.applicationDocumentsDirectory must be set before any instance is made.
 * Byte reads and writes go through FileUtil. The one-argument constructor leaves the file path
 * null, so only list() works on such an instance; new File with a null path throws
 * NullPointerException.
 */
package com.torrazo.util;

import com.selnerix.Debug;
import com.selnerix.FileUtil;
import com.torrazo.Global;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class FileOperations {

    public static final String _NO_FILE_NAME_ACTUALLY = "_NO_FILE_NAME_ACTUALLY";

    private final String _folderPath;
    private final String _filePath;

    public FileOperations(String folderName, String fileName) {
        _folderPath = _getFolderPath(folderName);
        _filePath = _getFilePath(folderName, fileName);
    }

    public FileOperations(String folderName) {
        _folderPath = _getFolderPath(folderName);
        _filePath = null;
    }

    private static String _getFilePath(String folderName, String fileName) {
        File dir = new File(_getFolderPath(folderName));
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * Throws when the documents directory is unset, instead of resolving against a relative path.
     * The mkdirs result is ignored because it is also false when the folder already exists.
     */
    private static String _getFolderPath(String folderName) {
        var applicationDocumentsDirectory = Global.applicationDocumentsDirectory;

        if (applicationDocumentsDirectory == null) {
            var message = "FileUtil._getFilePath Global.applicationDocumentsDirectory is null";
            Debug.d(message);
            throw new RuntimeException(message);
        }

        File dir = new File(applicationDocumentsDirectory, folderName);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Returns null for a missing or empty file. The first read only decides whether there is
     * content; the text comes from a second read. That read is decoded with the platform default
     * charset, which on Android is UTF-8, the same charset writeString uses.
     */
    public String getFileContentString() {
        var bytes = getFileContentBytes();

        String fileContent = null;

        if (bytes != null && bytes.length != 0) {
            try {
                var bytes2 = FileUtil.readBytes(_filePath);
                fileContent = new String(bytes2);
            } catch (Exception exception) {
                // A failing second read is logged and the result stays null.
                Debug.ex(exception);
            }
        }

        return fileContent;
    }

    public byte[] getFileContentBytes() {
        var file = new File(_filePath);
        if (!file.exists()) return null;
        if (file.length() <= 0) return null;
        return FileUtil.readBytes(_filePath);
    }

    public boolean writeString(String content) {
        var bytes = content.getBytes(StandardCharsets.UTF_8);
        return writeAsBytes(bytes);
    }

    public boolean writeAsBytes(byte[] bytes) {
        return FileUtil.writeBytes(_filePath, bytes);
    }

    /**
     * Never throws: a missing file is only logged, and a false delete result becomes an exception
     * that the catch below logs.
     */
    public void delete() {
        try {
            var dest = new File(_filePath);

            if (dest.exists()) {
                if (dest.delete()) {
                    Debug.d(_filePath + " was deleted");
                } else {
                    throw new RuntimeException("Result of file.delete() is false.");
                }
            } else {
                Debug.d(_filePath + " does not exist, therefore cannot be deleted");
            }
        } catch (Exception exception) {
            Debug.ex("Delete file failed. " + _filePath, exception);
        }
    }

    /**
     * listFiles returns null when the folder is missing or cannot be read, so callers must check
     * for null.
     */
    public File [] list() {
        return new File(_folderPath).listFiles();
    }
}
