/*
 * Fetches the current title of an ICY stream on whichever thread runs it. run opens the URL and
 * asks for inline metadata. It reports HTTP errors and HTML answers through onMetadataError.
 * Otherwise it skips the audio bytes between metadata blocks until streamTitleOf yields a
 * non-empty title or the block limit is reached. Each run reports through one listener call, made
 * on the running thread, and the connection is closed on every path.
 */
package com.brabevia.songsofmaherzain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a Shoutcast (ICY) stream for its metadata, on the thread that runs it, and tells the
 * listener the StreamTitle of the first metadata block that has one, or null when none of the
 * first blocks does or the stream sends no metadata.
 */
final class ShoutcastMetadataTask implements Runnable {
    /**
     * html is the page body for NOT_A_STREAM and HTTP_ERROR and null for CONNECTION_FAILED; track
     * is null when no block held a title.
     */
    interface Listener {
        void onMetadataLoaded(TrackMetadata track);

        void onMetadataError(String html, int responseCode);
    }

    /** The answer was an HTML page, not a stream. */
    static final int NOT_A_STREAM = -1;
    /** No answer could be read. */
    static final int CONNECTION_FAILED = -2;
    /** The server answered with an HTTP error and this page. */
    static final int HTTP_ERROR = -3;

    /**
     * At most four blocks are read, so a stream whose titles stay empty costs four metaint-sized
     * audio reads before null is reported.
     */
    private static final int MAX_BLOCKS = 4;
    /**
     * Applies separately to connecting and to each read, so a slow but steady stream can take
     * longer than ten seconds in all.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String url;
    private final Listener listener;

    ShoutcastMetadataTask(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Without this request header an ICY server sends plain audio and no icy-metaint, and
            // the block loop below is skipped.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // getResponseCode sends the request; for 4xx and 5xx the body is read from
                // getErrorStream, because getInputStream throws for those codes.
                if (connection.getResponseCode() >= 400) {
                    listener.onMetadataError(textOf(connection.getErrorStream()), HTTP_ERROR);
                    return;
                }
                String type = connection.getContentType();
                // A server that answers with a web page instead of audio is reported with that
                // page, and nothing is parsed.
                if (type != null && type.startsWith("text/html")) {
                    listener.onMetadataError(textOf(connection.getInputStream()), NOT_A_STREAM);
                    return;
                }
                // Counts the audio bytes before each metadata block; a missing or unparsable
                // header gives 0, and then the listener gets null.
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                TrackMetadata track = null;
                if (metaint > 0) {
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    byte[] audio = new byte[metaint];
                    for (int block = 0; block < MAX_BLOCKS && track == null; block++) {
                        // readFully either skips exactly metaint audio bytes or throws
                        // EOFException, an IOException that ends as CONNECTION_FAILED.
                        in.readFully(audio);
                        // The length byte counts 16-byte units, so 3 means a 48-byte block; 0
                        // means an empty block, whose title is empty.
                        byte[] metadata = new byte[in.readUnsignedByte() * 16];
                        in.readFully(metadata);
                        String title = streamTitleOf(new String(metadata, StandardCharsets.UTF_8));
                        if (title.length() > 0)
                            track = new TrackMetadata(title);
                    }
                }
                listener.onMetadataLoaded(track);
            } finally {
                // Runs on the early returns after an error report as well as after a loaded
                // result.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, whether from opening, from reading audio or from reading an error
            // page, ends in this single report with no html.
            listener.onMetadataError(null, CONNECTION_FAILED);
        }
    }

    /** "StreamTitle='Artist - Title';StreamUrl='';" gives "Artist - Title"; no StreamTitle gives "". */
    private static String streamTitleOf(String metadata) {
        // The end marker is searched from the title marker on, so an earlier "'; " does not cut
        // the title short. A title that itself contains "';" ends there. When the marker is
        // missing, start is -1 and the check below returns "".
        int start = metadata.indexOf("StreamTitle='");
        int end = metadata.indexOf("';", start);
        if (start < 0 || end < 0)
            return "";
        return metadata.substring(start + "StreamTitle='".length(), end).trim();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; a null stream, which getErrorStream can
     * give, yields the empty string.
     */
    private static String textOf(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return text.toString("UTF-8");
    }
}
