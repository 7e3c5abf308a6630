package com.torrazo.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class GzipCodec {

    /**
     * Inflates the whole input and decodes it as text in the platform default charset. The default
     * Inflater expects zlib-wrapped deflate data, and malformed data raises an IOException.
     */
    public static String decompress(byte[] bytes) throws IOException {
        // A zero-length buffer would make read() return 0 forever
        int bufferSize = Math.max(bytes.length, 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // Closing this stream does not end an Inflater passed in here, so it is ended below.
        Inflater inflater = new Inflater();
        InflaterInputStream iis = new InflaterInputStream(bais,inflater);
        // Collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        try {
            while ((bytesRead = iis.read(buffer)) != -1) {
                decompressed.write(buffer, 0, bytesRead);
            }
        } finally {
            iis.close();
            inflater.end();
        }
        bais.close();
        return new String(decompressed.toByteArray());
    }

}
