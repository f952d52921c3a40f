package com.pridetia.quranaudiolengkap30juz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its host in the background: execute(streamUri). The status
 * page is /7.html on the stream's host and port, one line
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}
 * (the song title may hold commas). When it can't be read, the listener gets onError with the
 * stream uri and a code, then onMetadata(TrackMetadata.empty()). Its params are Objects, as a
 * screen may execute it through a raw TrackInfoTask field.
 */
public class StreamInfoTask extends TrackInfoTask<Object, TrackMetadata> {

    /** Receives the outcome on the main thread. */
    public interface TrackListener {

        void onMetadata(TrackMetadata metadata);

        /**
         * The status page of uri could not be read. Screens keep uri (as "LastBad7Html") on the
         * codes that asking again won't mend, ERROR_BAD_HTML and ERROR_CONTENT_TYPE, and don't
         * ask for that stream again.
         */
        void onError(String uri, int code);
    }

    /** The page is not a status line, for example a full HTML page. */
    public static final int ERROR_BAD_HTML = -1;
    /** The page could not be fetched: host unreachable, HTTP error, bad uri. */
    public static final int ERROR_CONNECTION = -2;
    /** The page is not text, for example the stream's audio itself. */
    public static final int ERROR_CONTENT_TYPE = -3;

    private final TrackListener listener;
    private String uri;
    private int error;

    public StreamInfoTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        uri = (String) params[0];
        String page;
        try {
            URL stream = new URL(uri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The host serves the status page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                String type = connection.getContentType();
                if (type != null && !type.toLowerCase(Locale.US).startsWith("text/")) {
                    error = ERROR_CONTENT_TYPE;
                    return null;
                }
                page = read(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_BAD_HTML;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, error);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadata(metadata);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The status line's values, or null when the page is not one. */
    private static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
    }
}
