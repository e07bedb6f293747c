package com.evretec.prank.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: a bundled asset (a plain file name), a remote file (http or https) or
 * a live stream (type LIVE).
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named by the track types array; anything but "live" is a recorded track.
     */
    public enum Type {
        AUDIO,
        LIVE;

        /**
         * Anything but LIVE, including AUDIO, is a recorded track.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        static Type of(String name) {
            // Matching ignores case, and a null name gives AUDIO.
            return "live".equalsIgnoreCase(name) ? LIVE : AUDIO;
        }
    }

    /**
     * One shared instance: every empty() caller gets the same object.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A bundled sound is named by its file name alone, with no scheme and no absolute path.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isCacheable() {
        // Only recorded remote tracks go to the file cache; live streams are played directly.
        return isRemote() && !type.isLive();
    }

    /**
     * The last path segment of a uri, without its query: "http://a/b/horn.mp3?x=1" gives
     * "horn.mp3".
     */
    public static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        }
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A name without '/' comes back whole, and a uri ending in '/' gives "".
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // This compares only uris, ignoring case, so it is looser than equals.
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return PlaylistComparer.areEqual(title, other.title)
                && PlaylistComparer.areEqual(artist, other.artist)
                && PlaylistComparer.areEqual(album, other.album)
                && PlaylistComparer.areEqual(year, other.year)
                && PlaylistComparer.areEqual(uri, other.uri)
                && PlaylistComparer.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // The type travels as its enum name, so renaming a constant breaks parcels that are in
            // flight.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
