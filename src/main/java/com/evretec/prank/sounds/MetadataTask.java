package com.evretec.prank.sounds;

import android.os.AsyncTask;

/**
 * The AsyncTask behind the metadata loaders: load runs in the background, and the listener hears
 * the result unless the task was cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> implements MetadataLoader {

    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * StreamMetadata.emptyItem() when nothing can be read.
     */
    protected abstract StreamMetadata load(P source);

    @Override
    protected StreamMetadata doInBackground(P... sources) {
        // Only the first source is loaded, so execute needs at least one.
        return load(sources[0]);
    }

    @Override
    protected void onPostExecute(StreamMetadata md) {
        // AsyncTask calls onCancelled instead of this after a cancel. A null listener also ends
        // silently.
        if (!isCancelled() && listener != null) {
            listener.onLoadComplete(md);
        }
    }
}
