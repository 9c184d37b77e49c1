/*
 * Downloads one request at a time on the IntentService worker, streaming each request's FROM_URI
 * to TO_PATH through HttpURLConnection. A response outside 2xx, or one whose media type is in the
 * request's UNACCEPTABLE_MIME_TYPES list, is refused with an IOException, and that exception's
 * text becomes ERROR_MESSAGE. Every broadcast copies the request's extras so receivers can match
 * results to requests. PROGRESS adds byte counts, throttled to one per half second, plus a final
 * report.
 */
package com.garronex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR by local broadcast, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Minimum gap between throttled PROGRESS broadcasts, measured in elapsedRealtime milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent("com.example.audio.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the event's own extras overwrite any with the same name.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent progress = new Intent();
        progress.putExtra("com.example.audio.extra.PROGRESS_BYTES", bytes);
        progress.putExtra("com.example.audio.extra.TOTAL_BYTES", total);
        broadcast(request, "PROGRESS", progress);
    }

    /**
     * Writes the response body to the path; the message of the exception says why a response is
     * refused.
     */
    private void download(Intent request, String fromUri, String toPath) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra("com.example.audio.extra.ACCEPT_HEADER");
            // Sent only when the request names an Accept value.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; a 404 produces the message "HTTP 404 for <uri>".
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.example.audio.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared: "text/html; charset=utf-8" becomes
            // "text/html", so listed types must be lowercase to match.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            // This is -1 when the server sends no length, and receivers then get a TOTAL_BYTES of
            // -1.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toPath)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0, so the first chunk reports once elapsedRealtime
                    // reaches 500; later chunks wait 500 ms after the previous report.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(request, bytes, total);
                    }
                }
            }
            // Always reports the final count, even if a throttled report went out moments ago.
            broadcastProgress(request, bytes, total);
        } finally {
            // Releases the connection whether the body was read or an exception was thrown.
            connection.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
        // Sent before any network work, so receivers see DOWNLOADING before DOWNLOADED or ERROR.
        broadcast(intent, "DOWNLOADING", null);
        try {
            download(intent, fromUri, toPath);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            Intent error = new Intent();
            // toString prefixes the exception class, as in "java.io.IOException: HTTP 404 for
            // ...".
            error.putExtra("com.example.audio.extra.ERROR_MESSAGE", e.toString());
            broadcast(intent, "ERROR", error);
        }
    }
}
