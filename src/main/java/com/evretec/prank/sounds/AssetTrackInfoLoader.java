/*
 * Reads the title embedded in a bundled sound file, on MetadataTask's terms: the task is built
 * with a listener, and load turns one asset descriptor into a StreamMetadata.
 */
package com.evretec.prank.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's embedded title.
 */
public class AssetTrackInfoLoader extends MetadataTask<AssetFileDescriptor> {

    public AssetTrackInfoLoader(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's part of the file that the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfoLoader.titleOf(retriever);
        } catch (RuntimeException e) {
            // A file that MediaMetadataRetriever rejects gives the empty item instead of an
            // exception.
            return StreamMetadata.emptyItem();
        } finally {
            try {
                retriever.release();
                // The retriever and the descriptor are freed whether or not reading succeeded.
                afd.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
