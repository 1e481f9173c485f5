/*
 * Downloads a stream's status page on the background thread and returns it as a String, which
 * MetadataLoader parses into a StreamInfo. Any failure is thrown and reported through the
 * listener's fetch-failed calls.
 */
package com.dev.app.fadl.chakir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the status page of a live stream over HTTP. */
public class HtmlFetchTask extends MetadataLoader<String> {

    /** Hears the parsed status of a stream, or the page and code of a failed fetch. */
    public interface ResultListener {
        void onResult(StreamInfo result);

        void onError(String html, int code);
    }

    /**
     * Used for both connecting and reading, so a silent server fails the fetch after 15 seconds at
     * either stage.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public HtmlFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any final status but 200 becomes an IOException carrying the code and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
