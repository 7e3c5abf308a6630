package com.selnerix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

    /**
     * Writes the named files of sourceDir into a new zip, under their relative names. Names whose
     * file does not exist are skipped, and so are names given again (UEB's list holds one twice).
     */
    public static void zip(String sourceDir, String zipFilePath, List<String> relativeNames) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        Set<String> added = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            for (String name : relativeNames) {
                File file = new File(sourceDir, name);
                if (!file.isFile() || !added.add(name))
                    continue;
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
    }
}
