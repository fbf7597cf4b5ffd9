/*
 * Makes one HTTP request to a stream URL and reports through InfoCallback. doInBackground either
 * returns the metadata or sets html and errorCode, and onPostExecute hands these to onMetadata or
 * onError.
 */
package com.ixlerel.dev33120.app971323;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's metadata from its server. A server that answers with an HTML page instead
 * of the stream reports ERROR_HTML with that page; one that cannot be reached ERROR_IO.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public static final int ERROR_HTML = -1;
    public static final int ERROR_IO = -2;

    private String html;
    private int errorCode;

    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            // Asks the server to interleave ICY metadata, which StreamMetadata.read needs to find
            // a song title; the connect and read timeouts are 15 seconds each.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getContentType connects and reads the response headers, so connection failures
            // surface here as IOException.
            String type = connection.getContentType();
            if (type != null && type.startsWith("text/html")) {
                html = Playlist.readAll(connection.getInputStream());
                errorCode = ERROR_HTML;
                return null;
            }
            metadata = StreamMetadata.read(connection);
            return metadata;
        } catch (IOException e) {
            // html is not set on this path; it stays null on a first run.
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // StreamMetadata.read never returns null, so null here always means one of the two failure
        // branches.
        if (result != null) {
            callback.onMetadata((StreamMetadata) result);
        } else {
            callback.onError(html, errorCode);
        }
    }
}
