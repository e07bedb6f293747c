package com.evretec.prank.sounds;

/**
 * The audio cache's entry for one track: whether its file is kept, the file's name in the cache
 * directory, its state and a progress (the playback position).
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean cached;
    /**
     * Starts empty rather than null.
     */
    public String path = "";
    public Status status = Status.NONE;
    public int progress;

    /**
     * A fresh item: not cached, empty path, status NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
