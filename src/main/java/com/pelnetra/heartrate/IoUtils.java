/*
 * Stream and raw-resource helpers. copyStream and readInputStreamAsBytesArray do the chunked
 * reading. The raw-resource methods open a resource and feed it through them, either into a file
 * in the app's data directory or into memory as bytes or a String.
 */
package com.pelnetra.heartrate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
    private final static int COPY_BUFFER_SIZE = 32 * 1024;

    /**
     * Reads up to 32 KiB at a time until read returns -1 and writes only the bytes actually read.
     * It closes neither stream, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, COPY_BUFFER_SIZE)) != -1)
            output.write(buffer, 0, bytesRead);
    }

    public static File copyRawFileIntoDataDirectory(Context context, int resourceId, String filename)
            throws IOException {
        String dataDir = context.getApplicationInfo().dataDir;
        InputStream input = context.getResources().openRawResource(resourceId);
        File target = new File(dataDir, filename);
        // Try-with-resources on the already opened input closes the output and then the input,
        // even if copying fails. FileOutputStream truncates any existing file with the same name.
        try (input; OutputStream output = new FileOutputStream(target)) {
            IoUtils.copyStream(input, output);
        }
        return target;
    }

    public static byte[] readInputStreamAsBytesArray(InputStream is)
            throws IOException {
        int readedBytes;
        byte[] buf = new byte[2048];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The loop stops at end of stream (-1). A read of 0 cannot occur with this 2048-byte
        // buffer. The stream is not closed here.
        while ((readedBytes = is.read(buf)) > 0) {
            os.write(buf, 0, readedBytes);
        }
        return os.toByteArray();
    }

    public static byte[] readRawAsBytesArray(Context context, int resourceId)
            throws IOException {
        InputStream is = context.getResources().openRawResource(resourceId);
        try (is) {
            return readInputStreamAsBytesArray(is);
        }
    }

    public static String readRawAsString(Context context, int resourceId)
            throws IOException {
        byte[] bytes = readRawAsBytesArray(context, resourceId);
        // Decodes with the platform default charset.
        return new String(bytes);
    }
}
