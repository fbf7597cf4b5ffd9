/*
 * Points MediaMetadataRetriever at the first asset descriptor on the background thread and returns
 * what readTags reads, or null when the retriever fails.
 */
package com.ixlerel.dev33120.app971323;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file among the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select the asset's own slice of the file descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed on every path; errors while freeing are
            // swallowed.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }
}
