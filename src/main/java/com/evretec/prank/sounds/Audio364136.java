package com.evretec.prank.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so list rows call back into onPlaylistItemClick and
 * populateContextMenu here.
 */
public class Audio364136 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Set in onCreate; playTrack, onClick and the broadcast receivers call getAdapter on it
     * directly, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to read and restore the first fully visible row, which is
     * kept in this activity's private preferences under listIndex.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to the playlist manager for load, save and expand requests and for the load intent
     * built in the download-and-play action, so all of them read and write the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio364136_playlist.json";
    /**
     * Cache file this screen selects in the cache service when it connects; a different file
     * already loaded there is registered and saved under its own name first.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Map file that the cache connection hands to AudioCacheLoader with MERGE_AND_DELETE set,
     * unless the cache service reports it not found or it is already the selected file.
     */
    private static final String CACHE_MAP_FILENAME = "Audio364136_cache.dat";

    /**
     * Working playlist of this screen; it can be replaced by the service's own instance when the
     * two match on connect, or by the playlist manager's result when a load or expand finishes, so
     * do not hold on to an older instance.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * Set true as soon as bindService is called in onStart, not when the connection arrives, so
     * onStop unbinds even if onServiceConnected never ran.
     */
    private boolean cacheBound;
    /**
     * Null until the playback connection delivers the service and again after onDestroy;
     * onServiceDisconnected clears only serviceBound and leaves this reference as it was.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private View trackInfoView;
    /**
     * Held so onStop can cancel it; a new task is created on every cache connection.
     */
    private CacheSyncTask cacheSyncTask;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    static private AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Position of this class in the activity class-name array, found in onCreate; stays -1 if the
     * name is absent, and is used for the share fallback text.
     */
    int activityIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * prompt or the write-settings screen; -1 in both means nothing is pending, and the completion
     * and cancel paths put them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, letting
     * onDestroy and onUserLeaveHint tell a configuration change from the user leaving, so playback
     * is not stopped during recreation.
     */
    private boolean configChanging;

    /**
     * Display rotation seen in onCreate; onPause stops playback only when the rotation still
     * equals it.
     */
    private int lastRotation = -1;

    private int sentinelSeek = -536870913;
    private int sentinelDuration = -536870913;

    /**
     * serviceBound means the playback connection arrived; serviceBindRequested means bindService
     * was called; onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps bind and unbind paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for which set-as and share entries populateContextMenu adds and
     * onContextItemSelected acts on; the ringtone entry also needs telephony hardware.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * When false onCreateOptionsMenu removes the share action; when true it pins it to the toolbar
     * with the share icon.
     */
    private boolean shareOptionVisible = false;

    /**
     * Read and flipped by blinkTask's runnable: a run that finds it true shows the time view, one
     * that finds it false hides it.
     */
    private boolean indicatorVisible = false;
    /**
     * Last URI remembered for live-stream lookups; isNewHtml compares against it, and it is saved
     * and restored with the instance state under LastBad7Html. Being volatile, a write on one
     * thread is visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * Latest status or error text, kept so onCreate can put it back into the title view after
     * recreation.
     */
    private String statusText;

    /**
     * Created with no looper argument while the activity is constructed, so it is tied to the main
     * thread; posts from task callbacks therefore run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate and used to register and unregister all three receivers, which
     * therefore hear only broadcasts sent through the same in-process manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarSwatch;
    /**
     * Whether the playlist comes from the playlist manager rather than fixed arrays; with
     * needsRefresh it decides whether the refresh action exists and whether onStop saves the
     * playlist. Both are restored from saved state.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; consumed once by setupAdapter
     * or by the playback connection, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests playing track 0 when no explicit index is given; cleared in the same places as
     * autoPlayTrackIndex.
     */
    private boolean autoPlayPending;

    /**
     * Refresh action item, null until the menu is created or when the action was removed;
     * refreshInProgress remembers a spinner request made while the item did not exist.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    /**
     * Track whose info is being fetched; saved as a parcelable so a recreated activity restarts
     * the lookup when the progress dialog is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;

    /**
     * True while the info dialog should be open; the trackInfo strings are what onPrepareDialog
     * shows, and trackInfoScrollY is the description scroll offset carried across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Connection to the playback service; its connect callback reconciles the two playlists and
     * then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service instance, which may come back null, hence the null
            // check below before it is used.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no playlist, or an empty one, is given this screen's
                // playlist with auto-play turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds a playlist matching ours, its instance is
                    // adopted so the list shows the service's selection and state; a service
                    // holding some other playlist is left untouched.
                    playlist = servicePlaylist;
                    audioService.activePlayerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits until here because playTrack needs audioService; an explicit
                // index wins over the generic request, and both flags are cleared so it happens
                // once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects this screen's cache file, starts
     * merging the map file, then starts reconciling.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Local copy used for the rest of the callback.
            AudioCacheService cacheService = audioCacheService;

            if (AUDIO_CACHE_FILENAME.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // When the service has a map loaded under another name: with no name it
                    // selects ours passing true; with a real name it registers and saves that map
                    // under its own name first, then selects ours passing false, so the other
                    // map's contents are written out before the switch.
                    if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache(AUDIO_CACHE_FILENAME, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                } else {
                    // No map is loaded yet, so our file is selected directly.
                    cacheService.selectCache(AUDIO_CACHE_FILENAME, false);
                }
            }

            // The merge runs in AudioCacheLoader, started from the cache service's context, with
            // the map file name and MERGE_AND_DELETE set to true.
            if (CACHE_MAP_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, CACHE_MAP_FILENAME)
                    && !CACHE_MAP_FILENAME.equals(cacheService.currentFilename)) {
                Intent mapIntent = new Intent(cacheService, AudioCacheLoader.class);
                mapIntent.putExtra("com.evretec.prank.sounds.extra.FILENAME", CACHE_MAP_FILENAME);
                mapIntent.putExtra("com.evretec.prank.sounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mapIntent);
            }

            // Reconciling starts only after the cache file is selected, because the task reads the
            // service's items; the activity reference must be set before execute since
            // doInBackground dereferences it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio364136.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bind flag so onStop does not unbind a second time, and drops
            // metadataLoader.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    // Toggles the current time view on and off.
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it shows the position on the seek bar and as
     * text, then reposts itself through the seek bar; the loop ends as soon as playback has
     * stopped or the seek bar is gone.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the text reads 0:00 instead
                    // of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Audio364136.this.seekBar.postDelayed(Audio364136.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when a service is attached and its playlist matches this screen's; transport
     * buttons and the playback receiver branch on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the system write-settings grant must be held before ringtones can be
     * changed; earlier versions have no such grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retval;
        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager therefore counts as a phone. Used to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
        boolean retval = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only media fails here, unlike the check in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageString,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(messageString)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is stored
     * in refreshInProgress and carried out by onCreateOptionsMenu once the item is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes a playlist with the same id, origin, modes and owner as onCreate's through the
     * manager's static setter, then starts EXPAND with the four resource-array IDs, the file name
     * and saving enabled. PlaylistManagerReceiver handles PLAYLIST_EXPANDED or an ERROR and stops
     * the spinner started at the end here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio364136_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistId = "Audio364136/playlist_0";
        playlistBuilder.origin = Playlist.Origin.MANUAL;
        playlistBuilder.shuffleState = getShuffleMode();
        playlistBuilder.repeatState = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio364136_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364136_track_files);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364136_track_titles);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364136_track_descriptions);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364136_track_types);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Returns at once when recyclerView is null, so it is harmless before the list exists.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap the playlist into the existing adapter, keeping its
        // listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved row after each adapter update, including the one after a refresh.
        restoreListPosition();

        // Auto-play needs both a playlist and a service; when either is missing the flags stay set
        // for the playback connection to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Starts playback only when the service is stopped, or paused on a different
                // playlist; a track paused in this same playlist is not restarted. For example,
                // AutoPlayTrack 2 with the service paused on this playlist leaves it paused but
                // still clears the request.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns the activity type lowercased with _event appended, giving soundboard_event.
     */
    private static String getAnalyticsEventName() {
        String lowerName = "Soundboard".toLowerCase();
        return lowerName + "_event";
    }

    /**
     * Selects the track in the playlist; then, only if the adapter has an item at that index and a
     * service is attached, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. Otherwise only the selection moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.selectIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 1;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.evretec.prank.sounds.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Forgets the cached title view so the next setStatusText looks it up again.
            titleView = null;
            // Binding with the same intent right after startService lets the connection callback
            // deliver the service when it is not bound yet.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Fills a row's long-press menu only for valid positions; each entry's group id encodes the
     * action (1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header falls back to a generic title when the row holds no item.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastHtml; it does not update lastHtml itself.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Indeterminate progress dialog shown while track info loads; cancelling it cancels the lookup
     * and removes the dialog, so the next showDialog builds a new one and onPrepareDialog starts a
     * new lookup.
     */
    private Dialog onCreateProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Tells whether the cache service's path for a file name exists on disk; false with no cache
     * service or an empty or null name.
     */
    private boolean isCachedFile(String filename) {
        boolean retval = false;
        AudioCacheService cacheService = audioCacheService;
        if (cacheService != null) {
            if (filename != null && filename.length() > 0) {
                String path = cacheService.getCachedFilePath(filename);
                File file = new File(path);
                retval = file.exists();
            }
        }
        return retval;
    }

    /**
     * Managed-dialog IDs passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds dialogs for the managed-dialog API; other IDs go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                retval = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
                retval = onCreateProgressDialog();
                break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    /**
     * Runs on every showDialog: for the info dialog it copies the trackInfo fields into the view,
     * and for the progress dialog it starts the lookup, so showing the progress dialog again after
     * recreation restarts work for the restored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fields are filled only when the dialog is meant to be open and its view exists.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleString;
                // A null or empty title shows the track_has_no_title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleString = trackInfoTitle;
                } else {
                    titleString = getString(R.string.track_has_no_title);
                }
                textView.setText(titleString);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section hides its heading, divider line and text together when its
            // value is null or empty, so no bare label is left; the same pattern repeats for
            // album, year, the trackInfoShoutcast block and the description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the layout pass that follows setting
                    // the description text, using the offset restored from saved state or 0 for a
                    // fresh dialog.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item was set by the context menu or restored from saved state.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched by the stream task only when the URI differs from
                // lastHtml; otherwise the shared empty metadata object is shown at once.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataLoader.MetadataListener listener =
                                new MetadataLoader.MetadataListener() {
                                    @Override
                                    public void onLoadComplete(StreamMetadata md) {
                                        showTrackInfo(item, md);
                                    }
                                };
                        IcecastTask task = new IcecastTask(listener);
                        trackInfoTask = task;
                        // The callback hands the result to showTrackInfo, which reposts to the
                        // handler before touching dialogs.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.emptyItem());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataLoader.MetadataListener listener =
                            new MetadataLoader.MetadataListener() {
                                @Override
                                public void onLoadComplete(StreamMetadata md) {
                                    showTrackInfo(item, md);
                                }
                            };
                    // Bundled assets are opened as file descriptors, with the playlist folder
                    // prefixed when set: folder sounds and uri a.mp3 give sounds/a.mp3, an empty
                    // or null folder gives a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoLoader task = new AssetTrackInfoLoader(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // Opening failed, so the lookup state is dropped and the progress
                            // dialog removed by a posted call that runs after this prepare call
                            // has returned.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are looked up from their URI string.
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to look up, so the dialog is removed right after it was shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets the dialog fields from an item and optional stream metadata. With real metadata
     * (anything but the shared empty instance, compared by identity) the title becomes the item
     * title, a blank line and the stream title, and trackInfoShoutcast gets five lines: online
     * status, current over total listeners, peak, maximum and bit rate. Artist, album and year are
     * emptied every time, so those sections stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item,
                               final StreamMetadata md) {
        if (md != null && md != StreamMetadata.emptyItem()) {
            String nl = System.getProperty("line.separator");
            // An empty stream title keeps just the item title.
            if (md.getTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + md.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value counts as online.
            String onlineStatus =
                    md.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
            String curListeners =
                    getString(R.string.metadata_current_listeners,
                            md.currentListeners, md.totalListeners);
            String peakListeners =
                    getString(R.string.metadata_peak_listeners,
                            md.peakListeners);
            String maxListeners =
                    getString(R.string.metadata_max_listeners,
                            md.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate,
                    md.bitrate);
            trackInfoShoutcast =
                    onlineStatus + nl +
                            curListeners + nl +
                            peakListeners + nl +
                            maxListeners + nl +
                            bitRate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from loader callbacks; clears the lookup state at once, then posts the dialog swap so
     * removing the progress dialog and showing the info dialog run on the main thread, with the
     * description scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata md) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, md);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the shared preference read by
     * getRepeatMode, so all three agree; commit writes synchronously. A non-empty text goes
     * through one reused toast, so quick taps replace the message instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatState = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.prank.sounds.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readSavedRepeatMode parses back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Returns true for handled items; unknown items and repeat choices made with no playlist fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Share text: while the service is active it uses the now-playing text, unless it is
            // empty or equals no_track, plus the URI for remote items; otherwise the playlist's
            // selected item is described; if still empty, the activity name is used.
            case R.id.share: {
                String body = "";
                if (audioService != null && audioService.isActive()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null
                            && itemTitle.length() > 0
                            && !itemTitle.equals(
                                    getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, itemTitle);
                    }
                    // A remote item's URI is appended after a space, or stands alone if no title
                    // text was built.
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += ai.uri;
                    }
                } else {
                    // Without an active service the playlist's selected item is described,
                    // provided something is selected.
                    if (playlist != null
                            && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        AudioItem ai = playlist.getCurrentItem();
                        body = describeItem(ai);
                    }
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            ActivityNames.getActivityName(
                                    this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            // Stop is sent only when a service is attached; the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Scrolls to the service's current index only when it plays this playlist and has a
            // selection; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() >= 0) {
                    recyclerView.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // The row position is saved before expanding so setupAdapter can restore it when the
            // new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a share line from an item: the title, then any of artist, album and year in
     * parentheses separated by commas, then the URI for remote items. Title Boo, artist X and year
     * 1999 give Boo (X, 1999). With no title the URI alone is used. The result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String retval = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            retval += item.title;
            boolean includeArtist =
                    item.artist != null && item.artist.length() > 0;
            boolean includeAlbum =
                    item.album != null && item.album.length() > 0;
            boolean includeYear =
                    item.year != null && item.year.length() > 0;
            if (includeArtist || includeAlbum || includeYear) {
                retval += " (";
                if (includeArtist) {
                    retval += item.artist;
                    if (includeAlbum) {
                        retval += ", " + item.album;
                    }
                    if (includeYear) {
                        retval += ", " + item.year;
                    }
                } else if (includeAlbum) {
                    retval += item.album;
                    if (includeYear) {
                        retval += ", " + item.year;
                    }
                } else if (includeYear) {
                    retval += item.year;
                }
                retval += ")";
            }
            if (item.isRemote()) {
                if (retval.length() > 0) {
                    retval += " ";
                }
                retval += item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                retval += item.uri;
            }
        }
        return getString(R.string.listening_to, retval);
    }

    /**
     * Sets up the list, works out activityIndex, restores dialog and refresh state, and then
     * either builds the playlist from resource arrays or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364136_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Compares this class name with each entry of activity_000_classes prefixed by the package
        // name and a dot; the first match gives the index.
        if (activityIndex == -1) {
            String[] classNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String appClass = getPackageName() + ".";
            int index = -1;
            int i = 0;
            for (String str : classNames) {
                if (className.equals(appClass + str)) {
                    index = i;
                    break;
                }
                ++i;
            }
            activityIndex = index;
        }
        boolean resetCache = false;
        // Keys here mirror onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup item in the saved state means the progress dialog was pending, which feeds
            // resetPrefs below.
            resetCache = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restores whether a spinner was wanted, whether the refresh action exists and whether
            // the playlist is expandable, so the options menu is rebuilt the same way.
            this.refreshInProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // When the info dialog was open or a lookup pending, the playlist is loaded with a maximum
        // age of 0 instead of 86400000 ms, that is 24 hours.
        boolean resetPrefs = showingTrackInfo || resetCache;
        Intent intent = getIntent();
        if (intent != null) {
            // An index from the launching intent is picked up later by setupAdapter or the
            // playback connection.
            autoPlayTrackIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made and the result
        // broadcast reaches the receiver registered in onStart. Otherwise expandable playlists are
        // loaded, and fixed ones are built and shown at once.
        if (!Audio364136_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                loadPlaylist(resetPrefs ? 0L : 86400000L);
            } else {
                // Fixed playlists use the same id, origin, modes and owner as the expansion seed
                // but take their tracks straight from the arrays, passed to setTracks as files,
                // titles, descriptions and types in that order.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.playlistId = "Audio364136/playlist_0";
                playlistBuilder.source = Playlist.Builder.Source.ARRAYS;
                Resources resources = getResources();
                String[] filesArray = resources.getStringArray(R.array.Audio364136_track_files);
                String[] titlesArray = resources.getStringArray(R.array.Audio364136_track_titles);
                String[] descriptionsArray = resources.getStringArray(R.array.Audio364136_track_descriptions);
                String[] typesArray = resources.getStringArray(R.array.Audio364136_track_types);
                playlistBuilder.setTracks(filesArray, titlesArray, descriptionsArray, typesArray);
                playlistBuilder.origin = Playlist.Origin.MANUAL;
                playlistBuilder.shuffleState = getShuffleMode();
                playlistBuilder.repeatState = getRepeatMode();
                playlistBuilder.ownerClass = getClass().getName();
                playlist = playlistBuilder.build();
                setupAdapter();
            }
        } else {
            // Expandable state is recomputed only on a fresh start; after recreation the restored
            // values stand, and an expansion still running restarts the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio364136_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation for the comparison in onPause.
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Reloads the ad into the same layout when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent lookup uses the same class-name array as activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; the description scroll offset is taken from the live
     * scroll view, and saved, only while the info dialog is showing.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View dv = trackInfoView.findViewById(R.id.scrollview);
            if (dv != null) {
                trackInfoScrollY = dv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the text for saving and shows it in the title view, looking the view up once and
     * reusing it until playTrack or onStop clears it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.LOAD",
                null, this, Audio364136_PlaylistManager.class);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    /**
     * Like setStatusText, the view is looked up once and then cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's private preferences,
     * defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int scrollPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 match those used by requestStorageAndApply and map to ringtone,
     * notification and alarm; the sound is set only when the first result is granted, using
     * pendingTrackIndex. Pending state is cleared afterwards for every code, including those
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsAndApply; its result
     * code is not used, so the grant is checked again.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Both pending values must still be set to continue to the storage step; without
                // the grant the pending choice is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndApply(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For expandable playlists, returning to this screen re-reads the manager's status: EXPANDED
     * expands again, SAVED reloads with a maximum age of 24 hours, other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio364136_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364136_activity_title);
    }

    /**
     * Stops playback when the screen is paused without a rotation change; a pause caused by
     * rotating sees a different rotation and keeps playing. Example: created at rotation 0 and
     * paused after turning to rotation 1, the values differ, so no stop intent is sent.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display =
                    ((WindowManager) getSystemService(WINDOW_SERVICE))
                            .getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent serviceIntent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        // Saves the row position and clears configChanging for the next cycle.
        saveListPosition();
        configChanging = false;
    }

    /**
     * The platform calls this after onStop when the activity is being recreated for a
     * configuration change, so the flag is true by the time onDestroy runs for that recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback unless this destruction is part of a configuration change, cancels any info
     * lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when the user chooses to leave, such as pressing Home; playback is stopped then as
     * well, again except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null) {
            if (!configChanging && this.audioService.isPlaying()) {
                Intent serviceIntent = new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());
                startService(serviceIntent);
            }
        }
    }

    /**
     * Releases what onStart acquired: it saves an expandable playlist, cancels the sync task,
     * unbinds both services, unregisters the three receivers and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second request is started while
        // one is running.
        if (playlistExpandable && !Audio364136_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested even if it never completed, matching the bind made in
        // onStart or playTrack.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent navigation depends on themeHelper.isReachable for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Publishes the current playlist through the manager's static setter before starting SAVE,
     * since the intent carries only the file name; PlaylistManagerReceiver listens for
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.evretec.prank.sounds.Audio364136.PlaylistManager.action.SAVE",
                null, this, Audio364136_PlaylistManager.class);
        serviceIntent.putExtra("com.evretec.prank.sounds.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio364136_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A swatch of -1 is ignored and the previous value kept.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items; a spinner
     * request made before the menu existed is started here once the refresh item is found.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            // The item is kept for startRefreshProgress and stopRefreshProgress; when no refresh
            // is needed it is removed and the field nulled so those methods fall back to the flag.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode each time the menu opens, so it
     * reflects changes made with the repeat indicator.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds to the playback and cache services and registers receivers for playback, set-ringtone
     * and playlist-manager broadcasts; each step is skipped when already done, so repeated starts
     * do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to SoundboardService with the START action and player type 1, using
        // BIND_AUTO_CREATE so the service is created if needed; the request flag is set first so
        // onStop unbinds even before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.evretec.prank.sounds.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            serviceIntent.putExtra("com.evretec.prank.sounds.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // cacheBound is set right away so onStop unbinds even if the connection has not arrived.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // The playback receiver hears state, now-playing text, position, track-change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evretec.prank.sounds.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.evretec.prank.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.prank.sounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.prank.sounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.prank.sounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evretec.prank.sounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.prank.sounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // The playlist-manager receiver hears loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Supplies the layout when the superclass asks for the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Transport buttons: play hands the playlist to the service and plays its selected index;
     * pause and stop send the matching actions; previous and next go to the service when it plays
     * this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 1;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The playlist's selected index is sent, or 0 with no playlist; PLAYER_TYPE 1
                    // matches the activePlayerType set above.
                    serviceIntent.putExtra("com.evretec.prank.sounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.evretec.prank.sounds.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Without service playback the buttons only move the local selection, with
                    // previous() or advance(MANUAL), then redraw the list; with no playlist a
                    // toast explains.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.Advance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                }
            } else if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        getString(R.string.audio_shuffle_is_off);
                    }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                String toast = null;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(mode, toast);
            }
        }
    }

    /**
     * Prefers the stored preference; the playlist, then the service, then OFF are fallbacks used
     * only when the preferences object is null, because readSavedRepeatMode otherwise defaults to
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = readSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatState;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant, and setRepeatMode
     * writes name(), so its values round-trip.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.prank.sounds.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(modeName);
        }
        return retval;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = Playlist.ShuffleMode.SEQUENTIAL;
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleState;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Reconciles the cache service's entries with this screen's playlist off the main thread and
     * returns whether anything changed; the activity field must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio364136 activity;

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Storage counts as available when mounted read-write or read-only.
                String extStorageState = Environment.getExternalStorageState();
                boolean externalStorage =
                        Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean connected = NetworkChecker.isConnected();
                // With a playback service the play state also updates the current track's cache
                // status; without one only file flags are fixed.
                if (activity.audioService != null) {
                    boolean playlistCurrent =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // If the service plays another playlist, AudioItem.empty() stands in as the
                    // current item for the comparison below.
                    AudioItem currentItem = playlistCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            boolean playlistItemCurrent = false;
                            if (currentItem != null
                                    && playlistItem.uri != null && currentItem.uri != null) {
                                // Items are compared by the values fileNameOf returns for both
                                // URIs, ignoring case.
                                String playlistItemFileName =
                                        AudioItem.fileNameOf(playlistItem.uri);
                                String currentItemFileName =
                                        AudioItem.fileNameOf(currentItem.uri);
                                playlistItemCurrent =
                                        playlistItemFileName.equalsIgnoreCase(currentItemFileName);
                            }
                            if (activity.audioCacheService.hasItem(playlistItemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(playlistItemUri);
                                // A cached flag survives only if storage is available and the file
                                // exists; otherwise it is cleared. A DOWNLOADED entry with its
                                // file present is flagged cached, and without it is reset to NONE;
                                // both count as a change.
                                if (ci.cached) {
                                    if (externalStorage && activity.isCachedFile(ci.path)) {
                                        // Do nothing.
                                    } else {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorage && activity.isCachedFile(ci.path)) {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Status is read from ci as it was fetched before the updates
                                // above.
                                CacheItem.Status status = ci.status;
                                // Queued entries are queued again when the network is up, for
                                // cacheable non-live items.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!playlistCurrent || !playlistItemCurrent)) {
                                    // An entry left PLAYING or STREAMING for a track that is not
                                    // the one being played is marked STOPPED.
                                    activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track being played gets STREAMING or PLAYING from the service's
                            // state, or PAUSED; each counts as a change so the list redraws.
                            if (playlistCurrent && playlistItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                playlistItemUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                playlistItemUri, CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setItemStatus(
                                            playlistItemUri, CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-presence fixes run.
                    int n = activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(playlistItemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(playlistItemUri);
                                if (ci.cached) {
                                    //noinspection ConstantConditions
                                    if (externalStorage && activity.isCachedFile(ci.path)) {
                                        // Do nothing.
                                    } else {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    //noinspection ConstantConditions
                                    if (externalStorage && activity.isCachedFile(ci.path)) {
                                        activity.audioCacheService.setItemFlag(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the list on the main thread when the Boolean result is true and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled()) {
                if (b.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, passing
     * the item, the playlist folder and the RingtoneManager type. Checks run in order: external
     * storage mounted, a playlist present, a valid index, the item not a live stream, and
     * telephony for ringtones; each failure shows its own toast.
     */
    private void setItemAsSound(int position,
                                int soundContext) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        //noinspection AndroidLintPluralsCandidate
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundContext)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && soundContext == RingtoneManager.TYPE_RINGTONE) {
                        //noinspection AndroidLintShowToast
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.prank.sounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.prank.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.prank.sounds.SetRingtoneService.RINGTONE_TYPE", soundContext);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundContext);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundContext) {
        int id;
        switch (soundContext) {
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundContext);
        }
        return getString(id);
    }


    /**
     * Stores the pending choice, then asks the user to confirm; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult uses to continue.
     * Cancel, back and any other button drop the pending choice.
     */
    private void requestWriteSettingsAndApply(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.prank.sounds"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending choice and makes sure storage write permission is held. Without it, a
     * rationale dialog comes before the system request when the platform asks for one, and the
     * result arrives in onRequestPermissionsResult under the same request code. With it, the sound
     * is set at once and the pending state cleared.
     */
    private void requestStorageAndApply(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio364136.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Acts on playback broadcasts only while the service plays this screen's playlist, so events
     * for another playlist leave this list alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // State and track changes redraw the whole list so row indicators follow the service.
            if ("com.evretec.prank.sounds.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.prank.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text; a missing SEEK_POSITION extra
                // reads as 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.evretec.prank.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.prank.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.prank.sounds.broadcast.TRACK_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.prank.sounds.broadcast.ERROR".equals(action)) {
                // Errors with a message are shown as status text, which is also kept for
                // recreation.
                String errorMessage =
                        intent.getStringExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the current one,
     * keeps the stored repeat and shuffle modes, is merged into the service and shown; a
     * not-loaded result starts an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; also true when the service has no playlist.
                boolean playlistServiceCurrent =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager passes its result through a static getter rather than the intent.
                Playlist savedPlaylist = Audio364136_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatState = savedRepeatMode;
                    playlist.shuffleState = savedShuffleMode;
                    mergePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved again right away; the expanded branch below does
                    // not save.
                    savePlaylist();
                    if (playlistServiceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 1;
                    }
                }
            } else if ("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist the screen falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistServiceCurrent =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio364136_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatState = savedRepeatMode;
                    playlist.shuffleState = savedShuffleMode;
                    mergePlaylist(playlist);
                    setupAdapter();
                    if (playlistServiceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 1;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.prank.sounds.Audio364136.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.evretec.prank.sounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus statusValue =
                            PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.prank.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evretec.prank.sounds.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track.
     * Callers store the loaded playlist in this.playlist first, so the field-by-field comparison
     * is between it and the service's playlist. If they differ and the service playlist does not
     * match the loaded one, nothing is handed over. Otherwise the track the service plays is
     * located in the loaded list and selected, the resume position copied, and the loaded playlist
     * given to the service.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean equal = false;
                Playlist.initialize();
                if (this.playlist != servicePlaylist) {
                    if (this.playlist != null) {
                        // Equality needs every listed field to match per PlaylistComparer, items
                        // and owner class included; a null current playlist leaves equal false.
                        equal =
                                PlaylistComparer.areEqual(
                                        servicePlaylist.origin, playlist.origin) &&
                                        PlaylistComparer.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                        PlaylistComparer.areEqual(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                        PlaylistComparer.areEqual(servicePlaylist.folder, playlist.folder) &&
                                        PlaylistComparer.areEqual(servicePlaylist.shuffleState, playlist.shuffleState) &&
                                        PlaylistComparer.areEqual(servicePlaylist.sortOrder, playlist.sortOrder) &&
                                        PlaylistComparer.areEqual(servicePlaylist.repeatState, playlist.repeatState) &&
                                        PlaylistComparer.areEqual(servicePlaylist.filterMode, playlist.filterMode) &&
                                        PlaylistComparer.areEqual(servicePlaylist.items, playlist.items) &&
                                        PlaylistComparer.areEqual(servicePlaylist.ownerClass, playlist.ownerClass);
                    }
                } else {
                    equal = true;
                }
                if (!equal) {
                    // A service playlist that does not match the loaded one is left alone, and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's selected index is kept if it still holds the item being
                    // played; otherwise that item is searched by equals, then by URI ignoring
                    // case. Example: index 3 no longer holds the playing item, which equals the
                    // loaded item at 5, so index 5 is selected.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                                    this.audioService.getCurrentItem())) {
                        AudioItem serviceCurrentTrack = this.audioService.getCurrentItem();
                        trackIndex = -1;
                        if (serviceCurrentTrack != null) {
                            // Look for the same item first, then for the same URI.
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (serviceCurrentTrack.equals(loadedPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String uri = serviceCurrentTrack.uri;
                                if (loadedPlaylist.items != null && uri != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, from a failed search, leaves the loaded selection as it was.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.selectIndex(trackIndex);
                    }
                }
                // The resume position is copied whenever the service had a playlist, so playback
                // continues from the same point.
                loadedPlaylist.startPosition = this.audioService.getResumePosition();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.activePlayerType = 1;
        }
    }

    /**
     * Long-press actions: the item id is the row position and the group id the action. Groups 1 to
     * 3 set a sound, 4 shares, 6 fetches track info, 14 and 15 play, 16 and 17 pause or stop the
     * current track, 18 resets progress, 12 queues a download, 11 downloads then plays, 19 deletes
     * the cached copy and 13 cancels a queued or running download. Position -1 and other groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean useSuper = true;
        int position = item.getItemId();
        Intent intent;
        if (position != -1) {
            useSuper = false;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant the storage step waits until the
                        // settings screen returns.
                        if (canWriteSettings()) {
                            requestStorageAndApply(1, position);
                        } else {
                            requestWriteSettingsAndApply(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(2, position);
                        } else {
                            requestWriteSettingsAndApply(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(3, position);
                        } else {
                            requestWriteSettingsAndApply(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        // Shares a description of the row's item, falling back to the activity
                        // name; a missing item or playlist shows a toast and no send intent is
                        // started.
                        if (this.playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String content = describeItem(trackItem);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to,
                                            ActivityNames.getActivityName(
                                                    this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The item is stored before showDialog because onPrepareDialog reads
                // gettingTrackInfoItem to start the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            gettingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 14:
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Resetting the track the service is on also resets playback there; in both
                // branches the track's stored progress in the cache goes back to 0 when the cache
                // service is bound, then the list redraws.
                case 18:
                    boolean resetAdapter = false;
                    if (audioService != null && playlist != null) {
                        boolean current =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current) {
                            audioService.activePlayerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            resetAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            resetAdapter = true;
                        }
                        if (resetAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean current =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current) {
                            audioService.activePlayerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean current =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current) {
                            audioService.activePlayerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Queues a download of cacheable non-live tracks through the bound cache service,
                // or by starting it with a DOWNLOAD intent when not bound.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.evretec.prank.sounds.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.evretec.prank.sounds.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.evretec.prank.sounds.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Downloads a track and plays it when done: the play intent for AudioService
                // carries the track index, player type, playlist id, manager prefix, optional
                // title and a nested PendingIntent for the manager's load intent for
                // PLAYLIST_FILENAME. Both PendingIntents take fresh request codes from
                // IdGenerator, so they are not matched with earlier ones whose intents are equal.
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            String title = trackItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.evretec.prank.sounds.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            serviceIntent.putExtra(
                                    "com.evretec.prank.sounds.extra.TRACK_INDEX", position
                            );
                            serviceIntent.putExtra("com.evretec.prank.sounds.extra.PLAYER_TYPE", 1);
                            serviceIntent.putExtra("com.evretec.prank.sounds.extra.PLAYLIST_ID",
                                    playlist.id);
                            serviceIntent.putExtra(
                                    "com.evretec.prank.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio364136_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.evretec.prank.sounds.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent =
                                    Audio364136_PlaylistManager.createLoadIntent(
                                            this, PLAYLIST_FILENAME);
                            serviceIntent.putExtra(
                                    "com.evretec.prank.sounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            playlistLoadIntent,
                                            0));
                            PendingIntent autoPlay = PendingIntent.getService(this,
                                    requestCode,
                                    serviceIntent,
                                    0);
                            // If the PendingIntent could not be made a toast reports it; otherwise
                            // the download goes through the bound service or a DOWNLOAD intent
                            // with AUTOPLAY and the PendingIntent attached.
                            if (autoPlay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, autoPlay);
                                } else {
                                    intent = new Intent(
                                            "com.evretec.prank.sounds.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.evretec.prank.sounds.extra.FROM_URI",
                                            trackItem.uri);
                                    intent.putExtra(
                                            "com.evretec.prank.sounds.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.evretec.prank.sounds.extra.AUTOPLAY_INTENT",
                                            autoPlay);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when bound, or through a DELETE intent when
                // not.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.evretec.prank.sounds.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.evretec.prank.sounds.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service to read the entry's status; only QUEUED
                // or DOWNLOADING entries are cancelled.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = trackItem.uri;
                            // An absent map or an empty or null URI skips the cancel; otherwise
                            // FileDownloader gets a CANCEL intent with the URI, the current time
                            // and the current cache file name.
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.evretec.prank.sounds.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.evretec.prank.sounds.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.evretec.prank.sounds.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    useSuper = true;
                    break;
            }
        }
        // True when a group above handled the item; otherwise the superclass decides.
        return !useSuper || super.onContextItemSelected(item);
    }

}
