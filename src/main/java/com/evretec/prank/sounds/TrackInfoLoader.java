/*
 * Runs as a MetadataTask over a string URI. load opens the URI with MediaMetadataRetriever,
 * titleOf pulls the title tag, and the retriever is released in finally on every path. A missing
 * title and a RuntimeException while reading both give the shared empty item, so callers can
 * compare against it.
 */
package com.evretec.prank.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's embedded title.
 */
public class TrackInfoLoader extends MetadataTask<String> {

    public TrackInfoLoader(MetadataListener listener) {
        super(listener);
    }

    /**
     * The file's embedded title, or StreamMetadata.emptyItem() when it has none.
     */
    static StreamMetadata titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null ? new StreamMetadata(title) : StreamMetadata.emptyItem();
    }

    @Override
    protected StreamMetadata load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return titleOf(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.emptyItem();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
