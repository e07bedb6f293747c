/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, chosen by the action string of each incoming intent, and reports each outcome as a local
 * broadcast. onHandleIntent sends LOAD to loadPlaylist, EXPAND to a Playlist.Expander filled from
 * string-array resources, and SAVE to savePlaylist. onStartCommand handles CANCEL at once on the
 * main thread by flagging the running loader and expander. Each status change goes through
 * setStatus into a volatile field and private SharedPreferences, so the static readStatus helpers
 * can report progress without a service reference. The static currentPlaylist carries results
 * between actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file.
 */
package com.evretec.prank.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364136_PlaylistManager extends IntentService {

    /**
     * Request actions matched in onHandleIntent and onStartCommand. Only createLoadIntent builds
     * one in this class, so senders of the other actions must use these exact strings.
     */
    private static final String ACTION_LOAD = "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions, without the Audio364136 segment, so
     * senders and receivers must copy them exactly.
     */
    private static final String EXTRA_FILENAME = "com.evretec.prank.sounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.prank.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.prank.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.prank.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.prank.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.prank.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.prank.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.evretec.prank.sounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.prank.sounds.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file that keeps the status beyond the life of the service; PREF_STATUS holds the
     * enum constant's name.
     */
    private static final String DEFAULT_PREFERENCES_NAME = "com.evretec.prank.sounds.Audio364136.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String prefix = "com.evretec.prank.sounds.Audio364136.PlaylistManager.";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this app's process
     * get them. getPrefix returns the prefix they are built from.
     */
    private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = prefix + "broadcast.ERROR";

    /**
     * Static, so every instance and the static accessors share it. The worker thread replaces it
     * after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so any later LOAD or
     * EXPAND handled by the same instance ends with a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader or expander of the current request so a CANCEL on the main thread can reach
     * it; each load, save or expansion replaces them.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio364136_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio364136_PlaylistManager");
    }

    /**
     * @param context used to create the intent.
     * @param filename containing the playlist definition file.
     * @return {@link Intent} that starts this service with the load action,
     * the given file name and a maximum age of 0.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Explicit intent for this service. Its max age of 0 replaces the 24-hour default applied
        // in onHandleIntent, so the loaded file is never judged stale.
        final Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio364136_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from the given file. If the file is older than
     * the given maximum age, the status is set to stale and nothing is
     * returned.
     *
     * @param filename of the file containing the playlist.
     * @param maxAgeMillis the maximum age, in milliseconds for the file
     *                     to be considered a fresh file; 0 or less for
     *                     no limit.
     */
    private Playlist loadPlaylist(final String       filename,
                                  final long         maxAgeMillis) {
        // The new loader is stored in the field before load starts, so a CANCEL that arrives
        // mid-load can mark it.
        this.loader = new Playlist.Loader();
        if (this.loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // Taken before the load, so the age is measured from the start of this load to the
            // loader's lastLoadedMillis.
            final long currentTimeMillis = System.currentTimeMillis();

            this.loader.load(this, filename);

            // A cancelled or unfinished load returns null here, before the age check, so the
            // caller's cancellation branch decides the status.
            if (this.loader.isCancelled() ||
                this.loader.status != Playlist.Loader.Status.LOADED) {
                return playlist;
            }

            // Example: maxAgeMillis 3,600,000 and a file last loaded two hours earlier gives
            // 7,200,000, which is over the limit, so the status becomes STALE and null is
            // returned. A negative age, meaning a timestamp later than now, is stale too.
            final long fileAgeMillis =
                    currentTimeMillis - this.loader.lastLoadedMillis;

            if (maxAgeMillis > 0 &&
                (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only a load that is fresh or has no limit builds a playlist, sets FRESH and notifies
            // AudioService; onHandleIntent then stores it and broadcasts.
            playlist = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN when none is stored. A stored
     * string that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(DEFAULT_PREFERENCES_NAME,
                    MODE_PRIVATE);
        if (prefs == null) {
            return result;
        }

        if (!prefs.contains(PREF_STATUS)) {
            return result;
        }

        result = PlaylistStatus.valueOf(
                prefs.getString(
                        PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    public static String getPrefix() {
        return prefix;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other code seed the playlist that EXPAND and SAVE work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist,
                                         final String fileName) {
        // A null or empty argument ends with ERROR_SAVING and an error broadcast, which leaves out
        // the filename extra when the name is null.
        if (playlist == null ||
            fileName == null ||
            "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set before the loader exists; onDestroy reads this manager status and leaves the loader
        // running while a save is under way.
        setStatus(PlaylistStatus.SAVING);

        // This loader wraps the given playlist for writing and is published so a CANCEL can mark
        // it.
        this.loader = new Playlist.Loader(playlist);

        if (this.loader == null) {
            return;
        }

        // Save the playlist under fileName.

        try {
            this.loader.save(this, fileName);

            // SAVED and the saved broadcast follow only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(fileName);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preference stay equal. It must
     * run before broadcastError, which copies this.status into EXTRA_STATUS.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio364136_PlaylistManager.EXTRA_FILENAME,
                fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(DEFAULT_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is persisted
        // before the next broadcast goes out.
        prefsEditor.commit();
    }

    /**
     * One error action serves every failure; receivers tell cases apart by EXTRA_STATUS. The
     * filename and playlist id extras are present only when they are non-null.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Audio364136_PlaylistManager.EXTRA_FILENAME,
                fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These checks read the stored preference, not the field, so any ContextWrapper, such as
        // an activity, can call them without a service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // onCreate runs before any intent reaches onHandleIntent, so broadcastManager is set
        // before any broadcast helper uses it.
        super.onCreate();
        // Remember broadcast manager so it can be used for the
        // result broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader (unless saving) and a running expander.
        if (this.status != PlaylistStatus.SAVING &&
            this.loader != null &&
            (this.loader.status == Playlist.Loader.Status.LOADING ||
             this.loader.status == Playlist.Loader.Status.SAVING)) {
            this.loader.status = Playlist.Loader.Status.CANCELLED;
        }

        // The expander is cancelled only while it is EXPANDING or QUEUED; a finished one is left
        // alone.
        if (this.expander != null &&
            (this.expander.state == Playlist.Expander.State.EXPANDING ||
             this.expander.state == Playlist.Expander.State.QUEUED)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can hand a null intent to this method, and then nothing is done.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first, so isLoadingOrExpanding reports true for the whole request,
            // including the checks below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86,400,000 ms; createLoadIntent sends 0, which turns
            // the age check off.
            final long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                /* If more than 24 hours old, considered stale: */
                24 * 60 * 60 * 1000L
            );

            // A missing or empty name fails with ERROR_LOADING before any loader is created.
            if (filename == null ||
                "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(
                    filename,
                    maxAgeMillis);

            // Checked even after a successful load, so a playlist loaded just before a CANCEL is
            // dropped and never becomes currentPlaylist.
            if (this.cancelled ||
                (this.loader != null &&
                 this.loader.isCancelled()) ||
                (this.expander != null &&
                 this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Only a loaded playlist replaces currentPlaylist. NOT_LOADED carries the status set
            // by loadPlaylist, or LOADING when the loader finished without LOADED and without an
            // exception.
            if (playlist != null) {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(resultIntent);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from currentPlaylist; with none it fails at once with
            // ERROR_EXPANDING.
            final Playlist phantomPlaylist = Audio364136_PlaylistManager.currentPlaylist;

            if (phantomPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = phantomPlaylist.id;

            // A missing resource id reads as 0, and getStringArray(0) throws
            // Resources.NotFoundException, so all four extras are needed.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off. A null one still allows it, and savePlaylist
            // then ends in ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(fileName) &&
                    intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, phantomPlaylist.id);
                return;
            } else if (phantomPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // Construct expander.

                    this.expander = new Playlist.Expander(phantomPlaylist.id, phantomPlaylist.name);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        this.expander.folder = phantomPlaylist.folder;
                        this.expander.subtitle = phantomPlaylist.subtitle;
                        this.expander.trackType = phantomPlaylist.trackType;
                        this.expander.flags = phantomPlaylist.flags;
                        // A null result leads to ERROR_EXPANDING below.
                        playlist = this.expander.setTrackData(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build, so a cancelled expansion drops its result even when build
            // returned a playlist.
            if (this.expander != null &&
                this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // If there is an expanded playlist, set the status, broadcast it,
            // and save it if requested:

            if (playlist != null) {
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.playlistExpanded(phantomPlaylist);

                final Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio364136_PlaylistManager.currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(resultIntent);

                // Saving runs on the same worker thread after the expanded broadcast and moves the
                // status from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist ends there as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(
                Audio364136_PlaylistManager.currentPlaylist,
                fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect
        // while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Assume cancel for every action
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.status = Playlist.Loader.Status.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // checks. The CANCEL intent still goes to super and does nothing in
                // onHandleIntent.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
