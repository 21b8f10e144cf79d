/*
 * Moves Android raw resources into files or memory. copyRawFileIntoDataDirectory streams a
 * resource into a file under the app's data directory through copyStream. readRawAsString reads a
 * resource fully through readRawAsBytesArray and readInputStreamAsBytesArray. Both methods that
 * take a resource ID close the resource stream with try-with-resources. copyStream and
 * readInputStreamAsBytesArray leave closing to their caller.
 */
package com.pelnetra.calmnessscore;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    private final static int COPY_BUFFER_SIZE = 32 * 1024; // 32 KB

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while (true) {
            // Only -1 ends the loop. Each chunk is written with its real count, so a short final
            // read of, for example, 100 bytes writes exactly those 100 bytes.
            int bytesReadCount = input.read(buffer, 0, buffer.length);
            if (bytesReadCount == -1) {
                break;
            }
            output.write(buffer, 0, bytesReadCount);
        }
    }

    public static File copyRawFileIntoDataDirectory(Context context, int resourceId, String toFileName) throws IOException {

        final String dataDir = context.getApplicationInfo().dataDir;
        InputStream input = context.getResources().openRawResource(resourceId);

        File destinationFile = new File(dataDir, toFileName);
        // Because input is listed in the try, both the resource stream and the file are closed,
        // even if copying throws. An existing file with this name is truncated and overwritten.
        try (input; FileOutputStream output = new FileOutputStream(destinationFile)) {
            copyStream(input, output);
        }

        return destinationFile;
    }

    public static byte[] readInputStreamAsBytesArray(InputStream inputStream) throws IOException {
        final int BUFFER_SIZE = 2048;

        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {
            int readBytesCount = inputStream.read(buffer);

            // Ends at -1, the end of the stream; a zero-length result would also end the loop
            // here.
            if (readBytesCount <= 0) {
                break;
            }

            baos.write(buffer, 0, readBytesCount);
        }

        // An empty stream yields a zero-length array.
        return baos.toByteArray();
    }

    public static byte[] readRawAsBytesArray(Context context, int resourceId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        try (inputStream) {
            return readInputStreamAsBytesArray(inputStream);
        }
    }

    public static String readRawAsString(Context context, int resourceId) throws IOException {
        // The bytes are decoded with the platform default charset.
        return new String(readRawAsBytesArray(context, resourceId));
    }
}
