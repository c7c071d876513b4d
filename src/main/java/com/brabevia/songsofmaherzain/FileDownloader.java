/*
 * Streams the url into the file on the worker thread, checking stopped before each buffer is read.
 * Progress goes out at most once every 500 ms, plus a final report. The partial file is deleted on
 * cancel or error. Every broadcast copies the extras of the intent that started the download, so
 * listeners can match it to their request.
 */
package com.brabevia.songsofmaherzain;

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
 * Fetches EXTRA_FROM_URI with the given Accept header into EXTRA_TO_PATH, broadcasting DOWNLOADING,
 * PROGRESS and DOWNLOADED; ERROR for an HTTP error, an I/O error or an unacceptable content type,
 * CANCELLED when it is stopped first. Every broadcast carries the extras it was started with.
 */
public class FileDownloader extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.brabevia.songsofmaherzain.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brabevia.songsofmaherzain.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // DOWNLOADING is sent before connecting, so listeners hear of the download even if the
        // connection then fails.
        broadcast(intent, new Intent(BROADCAST_PREFIX + "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                // When no Accept value was given, the connection's default header stays.
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status of 400 or more becomes an IOException, so it takes the ERROR path
                // below.
                if (code >= 400)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are dropped before the comparison. For example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg". Entries in the list must therefore be lowercase
                // to match.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException("Unacceptable content type " + type);
                // getContentLengthLong returns -1 when the length is unknown, and that value is
                // passed on as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                // reported starts at 0, so the first chunk always sends a progress broadcast.
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The loop ends at end of stream, where read returns -1, or once stopped is
                    // set.
                    for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                            reported = System.currentTimeMillis();
                            broadcastProgress(intent, done, total);
                        }
                    }
                }
                // A final report gives listeners the full count, even when the last chunk fell
                // inside the 500 ms interval.
                broadcastProgress(intent, done, total);
            } finally {
                // The connection is released on every path, including an HTTP error or a rejected
                // content type.
                connection.disconnect();
            }
            if (stopped) {
                // A stopped download leaves an incomplete file, so the file is removed.
                file.delete();
                broadcast(intent, new Intent(BROADCAST_PREFIX + "CANCELLED"));
            } else {
                broadcast(intent, new Intent(BROADCAST_PREFIX + "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Whatever was written is removed. Deleting a file that was never created just returns
            // false.
            file.delete();
            Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(intent, error);
        }
    }

    private void broadcastProgress(Intent started, long done, long total) {
        Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        broadcast(started, progress);
    }

    private void broadcast(Intent started, Intent broadcast) {
        // The started intent's extras are added after the broadcast's own extras, so on a shared
        // key the started value wins.
        broadcast.putExtras(started);
        sendLocalBroadcast(broadcast);
    }
}
