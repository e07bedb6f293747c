/*
 * Robolectric tests of playback. setUp creates a SoundboardService started with the START action
 * and takes the AudioService that its binder's serviceReference holds. It gives that service the
 * app's playlist, built from the four track string-array resources, and records the state, track,
 * now-playing-text and error broadcasts. Commands go through onStartCommand with a track index
 * extra, and the main looper is idled afterwards so posted work runs before the assertions. One
 * test checks Playlist navigation directly, where the repeat mode decides whether moving past
 * either end wraps.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.evretec.prank.sounds.";

    private AudioService service;
    private Playlist playlist;
    private Hosts.Recorder recorder;

    /** The playlist as Audio364136.onCreate builds it from the track arrays. */
    static Playlist appPlaylist() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // PlaylistManagerTest uses the same id for its playlist, and its loaded list is expected
        // to reach a service playing this one.
        builder.playlistId = "Audio364136/playlist_0";
        builder.source = Playlist.Builder.Source.ARRAYS;
        builder.setTracks(resources.getStringArray(R.array.Audio364136_track_files),
                resources.getStringArray(R.array.Audio364136_track_titles),
                resources.getStringArray(R.array.Audio364136_track_descriptions),
                resources.getStringArray(R.array.Audio364136_track_types));
        return builder.build();
    }

    @Before
    public void setUp() throws Exception {
        Hosts.resetBroadcasts();
        // The host's part: Robolectric's MediaPlayer is told every sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent(P + "soundboard.action.START");
        service = Robolectric.buildService(SoundboardService.class, bind).create().get();
        // The tests drive the AudioService instance that the LocalBinder holds, which is the
        // object callers of onBind receive.
        service = (AudioService) ((LocalBinder) service.onBind(bind)).serviceReference.get();
        playlist = appPlaylist();
        service.setPlaylist(playlist);
        recorder = Hosts.record(P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Called directly with flags 0 and start id 1, so each command runs on the test thread.
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper runs what the command posted, including broadcasts, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previousAndAdvanceWrapOnlyWhenRepeatingAll() {
        // Index 3 is the last of the four tracks. With repeat off, a manual advance from there
        // returns false and does not move.
        assertTrue(playlist.selectIndex(3));
        assertFalse(playlist.advance(Playlist.Advance.MANUAL));
        playlist.repeatState = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the same advance wraps from 3 to 0, and previous from 0 wraps back to 3.
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.isCurrentIndex(3));
        playlist.repeatState = Playlist.RepeatMode.OFF;
        playlist.selectIndex(0);
        // Once repeat is back to OFF, previous at index 0 has nowhere to go and returns false.
        assertFalse(playlist.previous());
    }

    @Test
    public void playsTrackTwoAndAnswersForPauseNextPreviousStop() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Doorbell", service.getCurrentItem().title);
        assertEquals("Doorbell", service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() >= 0);
        assertFalse(service.isStreaming());
        // The order pins down that a single play command sends the text and state broadcasts twice
        // each, after one track change.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"), recorder.actions());
        assertEquals("PLAYING", recorder.last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused() && service.isActive());
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Doorbell", service.getCurrentItem().title);
        // resetPlayback rewinds the current track to position 0.
        service.resetPlayback();
        assertEquals(0, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and the no_track string as its text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    private void completeTrack() {
        // Fires the MediaPlayer's completion listener directly, as if the one-second sound had
        // ended.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionGoesWhereTheRepeatModeSays() {
        // Playing index 3, the last track, with repeat OFF: completion stops the service.
        send(service.getPlayAction(), 3);
        completeTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, completion replays index 3. ALL_TRACKS then wraps from 3 to 0, and OFF
        // then moves on from 0 to 1.
        send(service.getPlayAction(), 3);
        completeTrack();
        assertTrue(service.isPlaying());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        completeTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        completeTrack();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
