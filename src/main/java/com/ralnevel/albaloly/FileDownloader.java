/*
 * Each job first sends DOWNLOADING. It then opens an HTTP connection with an optional Accept
 * header and rejects non-200 replies and listed MIME types as ERROR. Otherwise it streams the body
 * into TO_PATH and sends PROGRESS at most every 250 ms. Cancellation is checked after each read; a
 * cancelled or failed download deletes the partial file. Every outcome carries the request's
 * extras, so receivers can match it to its uri.
 */
package com.ralnevel.albaloly;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR.
 */
public class FileDownloader extends CancellableIntentService {
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * ERROR is the only outcome that carries a message.
     */
    private void broadcastError(Intent intent, String message) {
        broadcastManager.sendBroadcast(createBroadcast("ERROR", intent)
                .putExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE", message));
    }

    @Override
    void handle(Intent intent, CancellationToken token) {
        String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.ralnevel.albaloly.extra.TO_PATH"));
        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.ralnevel.albaloly.extra.ACCEPT_HEADER");
            // With no ACCEPT_HEADER extra, the connection's default Accept is sent.
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // For example, a 404 reply reports 404 and the server's reason phrase, and the
                // file is not created.
                broadcastError(intent, getString(R.string.download_failed, responseCode, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.ralnevel.albaloly.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptableTypes != null)
                    && unacceptableTypes.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, getString(R.string.unacceptable_content_type, contentType));
                return;
            }

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at zero makes the first chunk always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the body, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked after a read, so the chunk just read is dropped, not written.
                    if (token.isCancelled()) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(createBroadcast("PROGRESS", intent)
                                .putExtra("com.ralnevel.albaloly.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.ralnevel.albaloly.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (token.isCancelled()) {
                // Runs after try-with-resources has closed the output stream.
                file.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            file.delete();
            // String.valueOf turns a missing message into "null".
            broadcastError(intent, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including the early returns for a bad reply or type.
            if (connection != null) connection.disconnect();
        }
    }
}
