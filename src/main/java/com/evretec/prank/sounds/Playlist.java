/*
 * Holds an ordered list of AudioItems with a selected index that starts at -1, moved by previous
 * and advance, which wrap only under the ALL_TRACKS repeat state. Builder creates a playlist
 * directly from parallel arrays, Expander rebuilds tracks from the same arrays through itemsOf,
 * and Loader saves and loads the whole object as one JSON document in app-private storage. JSON is
 * also the copy path: the Loader-based constructor round-trips through toJson and the private JSON
 * constructor, so both must use the same keys.
 */
package com.evretec.prank.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sounds with a current index. The repeat state decides what happens past
 * either end of the list. Loader keeps a playlist in a JSON file of the app, and Expander rebuilds
 * a playlist's tracks from the track arrays.
 */
public class Playlist {

    public enum Origin {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Advance {
        MANUAL
    }

    public String id;
    public String name;
    public String folder;
    public String subtitle;
    public AudioItem.Type trackType = AudioItem.Type.AUDIO;
    public int flags;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public Origin origin = Origin.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Navigation reads only repeatState; repeatMode and the two shuffle fields are only stored and
     * restored.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleState = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatState = RepeatMode.OFF;
    public int sortOrder;
    public int filterMode;
    public String ownerClass;
    /**
     * Where the next track started from this list begins, in milliseconds.
     */
    public int startPosition;

    /**
     * Stays -1 until selectIndex, advance or previous sets it, and each of those stores only an
     * index that is inside items at that moment.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        // Round-trips through JSON so the new playlist holds its own AudioItem objects rather than
        // the loader's; the loader must already hold a playlist.
        this(loader.playlist.toJson());
    }

    private Playlist(JSONObject json) {
        // optString with a null default turns keys that toJson left out back into null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        subtitle = json.optString("subtitle", null);
        // valueOf throws IllegalArgumentException for an unknown name, which Loader.load reports
        // as an IOException.
        trackType = AudioItem.Type.valueOf(json.optString("trackType", trackType.name()));
        flags = json.optInt("flags");
        origin = Origin.valueOf(json.optString("origin", origin.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        shuffleState = ShuffleMode.valueOf(json.optString("shuffleState", shuffleState.name()));
        repeatState = RepeatMode.valueOf(json.optString("repeatState", repeatState.name()));
        sortOrder = json.optInt("sortOrder");
        filterMode = json.optInt("filterMode");
        ownerClass = json.optString("ownerClass", null);
        startPosition = json.optInt("startPosition");
        JSONArray array = json.optJSONArray("items");
        // A missing items array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = o.optString("title");
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            item.uri = o.optString("uri");
            item.description = o.optString("description");
            item.type = AudioItem.Type.valueOf(o.optString("type", item.type.name()));
            items.add(item);
        }
        // Runs after items are filled because selectIndex checks the index against them; a saved
        // index outside the list leaves -1.
        selectIndex(json.optInt("currentIndex", -1));
    }

    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null strings are simply absent from the
            // saved file.
            json.put("id", id);
            json.put("name", name);
            json.put("folder", folder);
            json.put("subtitle", subtitle);
            json.put("trackType", trackType.name());
            json.put("flags", flags);
            json.put("origin", origin.name());
            json.put("shuffleMode", shuffleMode.name());
            json.put("repeatMode", repeatMode.name());
            json.put("shuffleState", shuffleState.name());
            json.put("repeatState", repeatState.name());
            json.put("sortOrder", sortOrder);
            json.put("filterMode", filterMode);
            json.put("ownerClass", ownerClass);
            json.put("startPosition", startPosition);
            json.put("currentIndex", currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("uri", item.uri);
                o.put("description", item.description);
                o.put("type", item.type.name());
                array.put(o);
            }
            json.put("items", array);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One item a file; a title, description or type missing from its array is left empty.
     */
    static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        // The files array sets the count; a shorter titles, descriptions or types array leaves the
        // rest as "" or Type.of(null), and extra entries are ignored. Three files and two titles
        // give the third item the title "".
        for (int i = 0; files != null && i < files.length; i++) {
            AudioItem item = new AudioItem();
            item.uri = files[i];
            item.title = titles != null && i < titles.length ? titles[i] : "";
            item.description = descriptions != null && i < descriptions.length ? descriptions[i] : "";
            item.type = AudioItem.Type.of(types != null && i < types.length ? types[i] : null);
            items.add(item);
        }
        return items;
    }

    /**
     * Whether the setting sends the screen through the playlist manager, which loads the saved
     * list and else rebuilds it from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer can differ by resource configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists keep no shared state, so there is nothing to prepare before they are compared.
     */
    public static void initialize() {
    }

    /**
     * The same list: the same id and the same sounds in the same order.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // Only id, length and each uri are compared; titles and the other fields may differ.
        if (other == null || !PlaylistComparer.areEqual(id, other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!PlaylistComparer.areEqual(getItemUri(i), other.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean selectIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
            return true;
        }
        return false;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the previous track; before the first, only ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        // From -1 or 0 this test fails, so without ALL_TRACKS nothing moves; with ALL_TRACKS both
        // go to the last track.
        if (currentIndex > 0 && isValidIndex(currentIndex - 1)) {
            currentIndex--;
            return true;
        }
        if (repeatState == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track; past the last, only ALL_TRACKS wraps to the first.
     */
    public boolean advance(Advance advance) {
        // From -1 this selects the first track even when repeat is off.
        if (isValidIndex(currentIndex + 1)) {
            currentIndex++;
            return true;
        }
        // ONE_TRACK behaves like OFF here. Without the size check an empty list would get index 0
        // with no item behind it.
        if (repeatState == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public static class Builder {

        public enum Source {
            ARRAYS
        }

        public String playlistId;
        public Origin origin = Origin.MANUAL;
        public ShuffleMode shuffleState = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatState = RepeatMode.OFF;
        public String ownerClass;
        public Source source;

        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // itemsOf builds a new list on each call, so a later call replaces the tracks instead
            // of adding to them.
            tracks = itemsOf(files, titles, descriptions, types);
            return this;
        }

        /**
         * With no source the playlist has no tracks yet: the playlist manager expands it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.origin = origin;
            playlist.shuffleState = shuffleState;
            playlist.repeatState = repeatState;
            playlist.ownerClass = ownerClass;
            // Tracks given to setTracks are dropped unless the source is ARRAYS.
            if (source == Source.ARRAYS) {
                playlist.items = tracks;
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app. The file records when it was
     * saved, as lastLoadedMillis.
     */
    public static class Loader {

        public enum Status {
            LOADING,
            SAVING,
            LOADED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED status written from another thread is seen by the read loop
         * in load.
         */
        public volatile Status status;
        public long lastLoadedMillis;

        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read as a playlist.
         */
        public void load(Context context, String name) throws IOException {
            status = Status.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked between reads and again before parsing; a cancel leaves
                // the previous playlist and the CANCELLED status in place.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = new Playlist(json);
                // savedMillis is written only by save; getLong throws when it is absent, and that
                // becomes an IOException.
                lastLoadedMillis = json.getLong("savedMillis");
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist: " + name, e);
            }
            // A cancel during parsing keeps CANCELLED rather than LOADED.
            if (!isCancelled()) {
                status = Status.LOADED;
            }
        }

        public void save(Context context, String name) throws IOException {
            status = Status.SAVING;
            long now = System.currentTimeMillis();
            // savedMillis is added only to the saved JSON, not by toJson, so copies made through
            // the Loader constructor do not carry it.
            JSONObject json = playlist.toJson();
            try {
                json.put("savedMillis", now);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Matches the stamp just written, so lastLoadedMillis holds the time of the last save,
            // or of the save that a load read back.
            lastLoadedMillis = now;
            status = Status.LOADED;
        }
    }

    /**
     * Rebuilds a playlist's tracks from the track arrays, keeping its id, name, folder, subtitle,
     * track type and flags.
     */
    public static class Expander {

        public enum State {
            QUEUED,
            EXPANDING
        }

        public String folder;
        public String subtitle;
        public AudioItem.Type trackType = AudioItem.Type.AUDIO;
        public int flags;
        public volatile State state = State.QUEUED;

        private final String id;
        private final String name;
        private volatile boolean cancelled;
        private List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setTrackData(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = itemsOf(files, titles, descriptions, types);
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            // The state is set to EXPANDING and stays there; cancelled is checked only at the end,
            // so a cancel before or during build yields null.
            state = State.EXPANDING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.subtitle = subtitle;
            playlist.trackType = trackType;
            playlist.flags = flags;
            // The list from setTrackData is handed over as is, not copied.
            playlist.items = items;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
