/*
 * Drives Audio364136_PlaylistManager's intent handling directly. Each request builds an action
 * intent carrying a file name, a maximum age in milliseconds, the four track-array resource ids
 * and the save-after-expanding flag. It calls onHandleIntent on the test thread and then idles the
 * main looper. Tests check the recorded broadcasts and the status read back through readStatus.
 * The current playlist is set and read through static methods, so setUp clears it and each test
 * seeds it before expanding or saving.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String M = "com.evretec.prank.sounds.Audio364136.PlaylistManager.";
    /**
     * Extras use a shorter prefix than the manager's actions and broadcasts.
     */
    private static final String X = "com.evretec.prank.sounds.PlaylistManager.extra.";
    private static final String FILE = "Audio364136_playlist.json";

    private Audio364136_PlaylistManager manager;
    private Hosts.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Hosts.resetBroadcasts();
        // The current playlist is held statically and would otherwise carry over from an earlier
        // test.
        Audio364136_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio364136_PlaylistManager.class).create().get();
        recorder = Hosts.record(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
                M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");
    }

    private void handle(String action, String file, long maxAge) {
        Intent intent = new Intent(M + "action." + action);
        intent.putExtra(X + "FILENAME", file);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio364136_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio364136_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio364136_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio364136_track_types);
        // Set on every request, so each EXPAND here is followed by a save, giving the EXPANDED
        // then SAVED pair of broadcasts.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // Calling onHandleIntent directly skips the service's worker thread, so the request has
        // finished when this returns.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        return Audio364136_PlaylistManager.readStatus(manager);
    }

    /** The empty playlist Audio364136.expandPlaylist hands the manager. */
    private static Playlist phantom() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.playlistId = "Audio364136/playlist_0";
        // Built with no tracks, then given a folder, subtitle and flags. The expand test checks
        // that subtitle and flags survive expansion.
        Playlist playlist = builder.build();
        playlist.folder = "";
        playlist.subtitle = "Pranks";
        playlist.flags = 3;
        return playlist;
    }

    @Test
    public void expandsSavesAndLoadsBackFresh() {
        Audio364136_PlaylistManager.setCurrentPlaylist(phantom());
        handle("EXPAND", FILE, 0);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.actions());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio364136_PlaylistManager.getCurrentPlaylist();
        // Expansion fills the list from the four entries in each track array.
        assertEquals(4, expanded.size());
        assertEquals("Pranks", expanded.subtitle);
        assertEquals(3, expanded.flags);

        expanded.selectIndex(2);
        expanded.repeatState = Playlist.RepeatMode.ALL_TRACKS;
        // Saving with selection 2 and ALL_TRACKS lets the later load show that both round-trip
        // through the file.
        handle("SAVE", FILE, 0);
        // A running service playing the same list is handed the loaded one.
        AudioService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(PlaybackTest.appPlaylist());
        // A one-day maximum age against a file written moments ago yields FRESH.
        handle("LOAD", FILE, 24 * 60 * 60 * 1000L);

        // Index 3, because expand already produced EXPANDED and SAVED, and the explicit SAVE
        // produced a second SAVED.
        assertEquals("PLAYLIST_LOADED", recorder.actions().get(3));
        assertEquals("Audio364136/playlist_0", recorder.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio364136_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object that still matches the expanded one.
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatState);
        assertEquals("Pranks", loaded.subtitle);
        assertEquals(expanded.getItem(3), loaded.getItem(3));
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamed() throws Exception {
        Audio364136_PlaylistManager.setCurrentPlaylist(PlaybackTest.appPlaylist());
        handle("SAVE", FILE, 0);
        // Sleeping 5 ms makes the file older than the 1 ms maximum age used next, so the load
        // reports STALE.
        Thread.sleep(5);
        handle("LOAD", FILE, 1);
        assertEquals(PlaylistStatus.STALE, status());
        handle("LOAD", "none.json", 0);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // A file that exists but does not parse gives ERROR_LOADING, which differs from NOT_FOUND.
        FileOutputStream out = manager.openFileOutput("bad.json", 0);
        out.write("not json".getBytes());
        out.close();
        handle("LOAD", "bad.json", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Stale, missing and unreadable loads each broadcast PLAYLIST_NOT_LOADED. Index 2 is the
        // missing-file one and carries NOT_FOUND as its status.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"),
                recorder.actions());
        assertEquals("NOT_FOUND", recorder.intents.get(2).getStringExtra(X + "STATUS"));

        // An empty file name is reported through the ERROR broadcast with status ERROR_LOADING,
        // not through PLAYLIST_NOT_LOADED.
        handle("LOAD", "", 0);
        assertEquals("ERROR", recorder.actions().get(4));
        assertEquals("ERROR_LOADING", recorder.last("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void saveWithoutNameAndExpandWithoutPlaylistAreErrors() {
        Audio364136_PlaylistManager.setCurrentPlaylist(PlaybackTest.appPlaylist());
        handle("SAVE", null, 0);
        assertEquals("ERROR_SAVING", recorder.last("ERROR").getStringExtra(X + "STATUS"));
        Audio364136_PlaylistManager.setCurrentPlaylist(null);
        handle("EXPAND", FILE, 0);
        assertEquals("ERROR_EXPANDING", recorder.last("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), recorder.actions());
        // The stored status holds the last failure, so the expand error replaces the earlier save
        // error.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        Audio364136_PlaylistManager.setCurrentPlaylist(PlaybackTest.appPlaylist());
        handle("SAVE", FILE, 0);
        // The cancel goes through onStartCommand and is still in effect for both requests that
        // follow.
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        handle("LOAD", FILE, 0);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        handle("EXPAND", FILE, 0);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), recorder.actions());
        // Index 1 is the cancelled load's ERROR broadcast, which names no playlist id.
        assertNull(recorder.intents.get(1).getStringExtra(X + "PLAYLIST_ID"));
    }
}
