/*
 * Streams the body of an HTTP(S) URL into a local file in 1 MiB chunks. Every error is printed and
 * swallowed, so callers get no signal of failure, and the target file may be left empty or partly
 * written.
 */
package com.dalmelin.doliapps.dalmelin.BaseApps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    /**
     * 1024 × 1024 bytes, the size of each read buffer.
     */
    private static final int  MEGABYTE = 1048576;
    /**
     * Despite its name, directory is the target file itself; FileOutputStream truncates it before
     * writing.
     */
    public static void downloadFile(String fileUrl, File directory) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // HttpURLConnection throws an IOException here for error status codes, which is caught
            // below.
            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(directory);
            // The returned length is discarded; the loop reads until the end of the stream
            // instead.
            urlConnection.getContentLength();

            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0;
            // read returns -1 at the end of the stream, which ends the loop. Each chunk is written
            // with its real length, since the last read is usually shorter than the buffer.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            // Closing and disconnecting happen only on success; an exception skips straight to the
            // catch blocks.
            fileOutputStream.close();
            inputStream.close();
            urlConnection.disconnect();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
