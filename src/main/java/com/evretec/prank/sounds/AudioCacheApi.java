/*
 * Declares the calls a bound client makes on the audio cache, all keyed by a track's URI: setters
 * for an item's kept flag, progress and status, lookups of an item and its file, and requests to
 * download or delete. StatusListener is how an item's new status is reported back.
 */
package com.evretec.prank.sounds;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache; keys are the tracks' URIs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when the new status differs from the stored one,
         * after releasing the map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isSaved(String key);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    boolean deleteCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
