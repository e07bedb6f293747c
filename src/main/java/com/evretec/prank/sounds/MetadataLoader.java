package com.evretec.prank.sounds;

/**
 * A background load of a track's metadata; the listener hears the result on the main thread.
 */
public interface MetadataLoader {

    interface MetadataListener {
        /**
         * Called on the main thread; a load that read nothing arrives as an empty item.
         */
        void onLoadComplete(StreamMetadata md);
    }
}
