/*
 * Reads the tags of one audio location, given as the task's single parameter. The retriever is
 * released whether or not reading succeeded.
 */
package com.ixlerel.dev33120.app971323;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file at a URL (or a local path). */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read; http and https use the overload that takes request
            // headers, here an empty map, and anything else is treated as a path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or parsed yields null, which onPostExecute hands on
            // as no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }
}
