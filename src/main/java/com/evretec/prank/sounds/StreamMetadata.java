package com.evretec.prank.sounds;

/**
 * A track's title and, for a live stream, its server's status.
 */
public class StreamMetadata {

    /**
     * Shared by every caller and compared by identity, so its public fields must stay untouched.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    private final String title;
    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    StreamMetadata(String title) {
        // Null becomes "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    public String getTitle() {
        return title;
    }

    /**
     * The one item that stands for no metadata; callers compare against it.
     */
    public static StreamMetadata emptyItem() {
        return EMPTY;
    }
}
