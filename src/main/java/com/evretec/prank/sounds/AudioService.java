/*
 * Plays the tracks of a Playlist through a single MediaPlayer, driven by start intents (PLAY,
 * PAUSE, STOP, NEXT, PREVIOUS) and by direct calls from bound clients. play() picks the track,
 * releases the old player, sets the new data source and prepares asynchronously. onPrepared starts
 * playback, and on completion the service repeats, advances or stops. Every state change goes out
 * as a local broadcast. When a PLAY intent comes before any playlist exists, the service fires the
 * load intent and records the index. The static running list lets the playlist manager's hooks
 * later hand the loaded or expanded list to each live service on the main thread.
 */
package com.evretec.prank.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound and started service that plays a playlist with MediaPlayer: bundled sounds from the
 * assets (in the playlist's folder when it has one), anything else by its uri. It reports on the
 * LocalBroadcastManager and goes on after a track by the playlist's repeat state.
 */
public class AudioService extends Service {

    /**
     * STOPPED is the only state in which isActive is false. PREPARING lasts from prepareAsync
     * until onPrepared.
     */
    enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * The services that are running, for the playlist manager's hooks.
     */
    private static final List<AudioService> running = new CopyOnWriteArrayList<AudioService>();

    /**
     * Taken from each start intent's PLAYER_TYPE (the old value is kept when the extra is absent).
     * It is sent along with every STATE_CHANGED broadcast.
     */
    public int activePlayerType;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Set to a new player in play() and to null by release(). pause and resume use it without a
     * null check, relying on the state.
     */
    MediaPlayer player;
    private State state = State.STOPPED;
    /**
     * Set for each track from item.isRemote(). isStreaming also requires an active state.
     */
    private boolean streaming;
    /**
     * Track to play once the playlist that a PLAY intent asked to be loaded arrives; -1 for none.
     */
    private int pendingLoadIndex = -1;
    private LocalBroadcastManager broadcastManager;

    protected String getActionPrefix() {
        // Every action name is built from this prefix, e.g.
        // "com.evretec.prank.sounds.audio.action.PLAY". A subclass that overrides it answers to
        // different actions.
        return "com.evretec.prank.sounds.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it loaded.
     */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it expanded.
     */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A running service takes the list when it plays a matching one (keeping its current track)
     * or waits for it to play a track.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // The hooks run on the manager's worker thread, so the change is posted to the main
        // looper. There it cannot race play() and the MediaPlayer callbacks over the service
        // fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    // An equal-content but different list replaces the one playing, and the
                    // current index is carried over, so playback is not interrupted.
                    if (service.playlist != null && service.playlist != playlist && service.playlist.matches(playlist)) {
                        playlist.selectIndex(service.playlist.getCurrentIndex());
                        service.playlist = playlist;
                    } else if (service.playlist == null && service.pendingLoadIndex >= 0) {
                        service.playlist = playlist;
                        service.play(service.pendingLoadIndex);
                        service.pendingLoadIndex = -1;
                    }
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto play on, a non-empty list starts at its current track, but only while nothing
        // is preparing, playing or paused.
        if (autoPlay && playlist != null && playlist.size() > 0 && !isActive()) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    public boolean isStreaming() {
        return isActive() && streaming;
    }

    /**
     * The position in the loaded track in milliseconds, or -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        // PREPARING and STOPPED give -1, because the player either has no prepared track or does
        // not exist.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Stopped gives the no-track text even when the playlist still has a current item.
        if (isActive() && item != null) {
            return item.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatState : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatState = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleState : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Rewinds the loaded track to its start, leaving it playing or paused.
     */
    public void resetPlayback() {
        if (playlist != null) {
            // Cleared so that a later prepare does not seek to an old start point.
            playlist.startPosition = 0;
        }
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            player.seekTo(0);
            Intent intent = broadcast("com.evretec.prank.sounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.evretec.prank.sounds.extra.SEEK_POSITION", 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Where a paused track would go on from; 0 when none is paused.
     */
    public int getResumePosition() {
        // Uses the player without a null check; in PAUSED the player is the one that was paused.
        return state == State.PAUSED ? player.getCurrentPosition() : 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The list is copy-on-write, so handOver can iterate on the main thread while services are
        // added or removed.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action does nothing but still returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            activePlayerType = intent.getIntExtra("com.evretec.prank.sounds.extra.PLAYER_TYPE", activePlayerType);
            if (action.equals(getPlayAction())) {
                int index = intent.getIntExtra("com.evretec.prank.sounds.extra.TRACK_INDEX", -1);
                PendingIntent loadIntent = intent.getParcelableExtra("com.evretec.prank.sounds.extra.PLAYLIST_LOAD_INTENT");
                // A load is requested only while no playlist is set. A missing TRACK_INDEX (-1) is
                // recorded as 0, and handOver plays it when the list arrives.
                if (playlist == null && loadIntent != null) {
                    pendingLoadIndex = Math.max(index, 0);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The PendingIntent was cancelled, so no list will arrive and the wait is
                        // dropped.
                        pendingLoadIndex = -1;
                    }
                } else {
                    // Also reached when there is a playlist. play() returns at once when the list
                    // is null or empty.
                    play(index);
                }
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                // The track changes only when the playlist actually moved. MANUAL is the advance
                // kind used for the next button.
                if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                    changeTrack();
                }
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.previous()) {
                    changeTrack();
                }
            }
        }
        // Not recreated by the system after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * After next or previous: an active service plays the new current track, a stopped one only
     * reports it.
     */
    private void changeTrack() {
        // A stopped service only reports the new track and does not start playback.
        if (isActive()) {
            play(playlist.getCurrentIndex());
        } else {
            broadcastTrackChanged();
        }
    }

    /**
     * Plays the track at index, or the current track (the first when none) for -1. A paused
     * current track goes on where it was.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // -1 means the current track, or the first one when the playlist has no current index
            // yet.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming the paused track continues from the same player without preparing it again. A
        // different index while paused falls through and loads that track.
        if (state == State.PAUSED && index == playlist.getCurrentIndex()) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        // An index the playlist refuses leaves the current player and state as they are.
        if (!playlist.selectIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getCurrentItem();
        // The old player is released before its replacement exists, so at most one MediaPlayer is
        // held. TRACK_CHANGED goes out before preparing, while the state is unchanged.
        release();
        broadcastTrackChanged();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A start point set on the playlist is used once and then cleared, so a replay
                // begins at 0.
                if (playlist != null && playlist.startPosition > 0) {
                    mp.seekTo(playlist.startPosition);
                    playlist.startPosition = 0;
                }
                mp.start();
                setState(State.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(item, "(" + what + ", " + extra + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            streaming = item.isRemote();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "horns" and uri "a.mp3" open the asset "horns/a.mp3". With no
                // folder the uri alone is the path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing the descriptor is done once setDataSource has returned; the player
                    // uses its own reference from then on.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // PREPARING is broadcast before prepareAsync. onPrepared later switches to PLAYING.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable uri or a player in the wrong state all end in fail,
            // which stops playback and reports the reason.
            fail(item, e.getMessage());
        }
    }

    private void onTrackCompleted() {
        // Repeating one track re-prepares it from the start, because the state is still PLAYING
        // and not PAUSED.
        if (playlist != null && playlist.repeatState == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            // The playlist did not advance, so the service stops and calls stopSelf.
            stop();
        }
    }

    private void pause() {
        // Pausing does nothing while the track is preparing, paused or stopped.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        release();
        setState(State.STOPPED);
        // A bound service keeps running until its clients unbind, even after stopSelf.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(AudioItem item, String reason) {
        release();
        setState(State.STOPPED);
        Intent intent = broadcast("com.evretec.prank.sounds.broadcast.ERROR");
        // The reason is the player's "(what, extra)" pair or an exception message, appended to the
        // formatted unable_to_play text.
        intent.putExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title) + ": " + reason);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State state) {
        // True only when the active and stopped sides are crossed: STOPPED to PREPARING or PLAYING
        // to STOPPED gives true, PREPARING to PLAYING gives false.
        boolean textChanged = isActive() != (state != State.STOPPED);
        this.state = state;
        Intent intent = broadcast("com.evretec.prank.sounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.evretec.prank.sounds.extra.STATE", state.name());
        intent.putExtra("com.evretec.prank.sounds.extra.PLAYER_TYPE", activePlayerType);
        broadcastManager.sendBroadcast(intent);
        if (textChanged) {
            broadcastManager.sendBroadcast(broadcast("com.evretec.prank.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private void broadcastTrackChanged() {
        broadcastManager.sendBroadcast(broadcast("com.evretec.prank.sounds.broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("com.evretec.prank.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters list that category
        // still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
