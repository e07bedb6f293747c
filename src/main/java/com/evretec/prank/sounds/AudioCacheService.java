/*
 * Keeps an in-memory cache of downloaded audio files for the selected cache file, and runs
 * downloads, saves and loads of that cache through separate services it starts with intents.
 * Results come back as local broadcasts to four inner receivers, which update the current map,
 * adjust shared bookkeeping and re-broadcast the outcome under AudioCache actions for the rest of
 * the app. A static registry maps cache file names to maps, so a map can be found by name and
 * survives switching files. A counter of active downloads keeps the service in the foreground
 * while they run; when it drops to zero the cache is saved if changed and the notification is
 * removed. The broadcast manager and receivers are set up in onCreate, so API calls and broadcasts
 * depend on it having run.
 */
package com.evretec.prank.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service: bound clients get this instance through LocalBinder and call the
 * AudioCacheApi methods, while started callers send actions to onStartCommand. Receivers
 * registered through LocalBroadcastManager run on the main thread.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi {

    /**
     * Static registry from cache file name to its map, shared by all instances and by callers of
     * registerCache and getCache; it is created lazily on first registration and can be read and
     * written from several threads without external locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to; empty until selectCache sets it. Download
     * results tagged with another name are treated as belonging to a different cache file.
     */
    String currentFilename = "";
    /**
     * Name of the file a save is running for; startSaver drops a second save of the same name
     * until a saver broadcast for it resets this to "".
     */
    private String savingFilename;
    /**
     * Name of the file a load is running for; startLoader drops a repeat of the same name, and
     * most loader results are acted on only when they match it.
     */
    private String loadingFilename;
    /**
     * A file waiting to be loaded after the running save ends; each saver outcome starts its
     * loader and clears it, and startLoader clears it when that name is loaded directly.
     */
    private String pendingFilename = "";

    /**
     * Together with lastSaveTime this drives isUpdated: it moves on every status change and after
     * a load is applied, while lastSaveTime moves only when a save of savingFilename succeeds.
     * Both start at 0.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    /**
     * Keys of downloads tracked as running; null rather than empty, so every reader checks for
     * null and every removal resets an emptied set to null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheApi.StatusListener listener;
    /**
     * Downloads keeping the service in the foreground; raised once per download started by
     * download() and lowered by the finish handlers, which clamp it at 0 so it never goes
     * negative.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; every broadcast sent and received here goes through this process-local
     * manager, so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Capacity handed to every AudioCacheMap this service builds: the initial field value and the
     * replacements in selectCache and onCreate.
     */
    @SuppressWarnings("SameReturnValue")
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Uses the same notification id that the PROGRESS handler later posts to, so progress updates
     * replace this foreground notification instead of adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        // Counted before startForeground so the matching decrement in a finish handler keeps the
        // count balanced. Only a download handed to FileDownloader counts, once.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored; a null cache removes the name instead, so
     * registerCache(name, null) unregisters it. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the marker that markNotFound writes under "notfound_" plus the name, so it returns
     * true only after markNotFound recorded that name. The name must not be null; an empty name
     * returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean found = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                found = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return found;
    }

    /**
     * Hands a map to AudioCacheSaver by name: the map is registered first so getCache finds it
     * under the name put in the FILENAME extra. Returns early for an empty name, a null map, or a
     * save of that name already running; the saver is started as a foreground service, unlike the
     * loader.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }

        if ((cache == null) || (filename.equals(savingFilename))) {
            return;
        }

        Intent intent_saver = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.registerCache(filename, cache);

        intent_saver.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent_saver);
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * apply updates the shared preferences in memory at once and writes to disk later, so a later
     * isNotFound in this process already sees the marker. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename only when something changed since the last successful save;
     * called when the last active download ends and on destroy.
     */
    private void saveCurrentCache() {
        if (isUpdated()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the key's file is already on disk, with the key in
     * FROM_URI and the path in TO_PATH, the same layout as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at time 1000 and a save at 2000 give false; a further change at
     * 2500 gives true again. A failed or cancelled save leaves lastSaveTime behind, so the next
     * check still reports a change.
     */
    private boolean isUpdated() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Built once and kept, so each later call edits the same builder: the PROGRESS handler
     * overwrites content text and progress on it, and download() resets the text to "" before each
     * foreground start. The channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Recreates the set after a finish handler reset it to null; adding a key already present
     * changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }


    // ============================================================
    // AudioCacheApi implementation
    // ============================================================

    @Override
    public final void setItemFlag(String key, boolean flag) {
        // Each AudioCacheApi call here delegates to the current map and does nothing, or returns
        // an empty value, while cacheMap is null, as it is after onDestroy.
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        // With no map this returns CacheItem.empty() rather than null.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    final boolean isPending(String key) {
        // True only for keys added through addPendingDownload and not yet removed; a null key or a
        // null set gives false.
        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    @Override
    public final boolean isSaved(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String key) {
        // A plain queued download: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // A key already downloading returns true without starting a second transfer or raising the
        // counter.
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                // With overwrite set, an existing file is not reused and a fresh download is
                // started.
                if (!overwrite) {
                    if (cacheMap.isCached(key)) {
                        String filepath = cacheMap.getFilePath(key);

                        // The map can report a key as cached while its file is gone from disk; in
                        // that case the download runs again.
                        if (new File(filepath).exists()) {
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastAlreadyInCache(key, filepath);
                            return true;
                        }
                    }
                }
                // Without a network nothing is queued and false is returned, as for a null map or
                // an empty key.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                    // Creates the cache directory if it is missing so the downloader has somewhere
                    // to write; the result of mkdirs is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();

                    String temp_fp = cacheMap.getTempPath(key);

                    // The temporary path is stored in the map before TO_PATH is read back from the
                    // map below.
                    cacheMap.setPath(key, temp_fp);

                    Intent download_intent = new Intent(this, FileDownloader.class);

                    download_intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", key);
                    download_intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", cacheMap.getFilePath(key));
                    download_intent.putExtra("com.evretec.prank.sounds.extra.ACCEPT_HEADER", "audio/*");
                    download_intent.putExtra("com.evretec.prank.sounds.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver reads an extra of this name from result broadcasts
                    // and compares it with currentFilename to tell whether a result belongs to the
                    // cache that was current at start.
                    download_intent.putExtra("com.evretec.prank.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    download_intent.putExtra("com.evretec.prank.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplay_intent != null) {
                        download_intent.putExtra("com.evretec.prank.sounds.extra.AUTOPLAY_INTENT", autoplay_intent);
                    }
                    download_intent.putExtra("com.evretec.prank.sounds.extra.OVERWRITE", false);

                    ArrayList<String> list = new ArrayList<String>();

                    list.add("text/html");
                    download_intent.putStringArrayListExtra("com.evretec.prank.sounds.extra.UNACCEPTABLE_MIME_TYPES", list);
                    // The counter and foreground state are set before the downloader starts, and
                    // the key is marked pending right after, so a finish handler for this key
                    // finds both in place.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(download_intent);
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCached(final String key) {
        // Returns true for any cached key once deletion has been started or the entry reset; the
        // outcome of an asynchronous delete arrives only as a DELETED or ERROR broadcast.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (cacheMap.isCached(key)) {
                final String filepath = cacheMap.getFilePath(key);

                if ((filepath != null) && (filepath.length() > 0)) {
                    File dest = new File(filepath);

                    if (dest.exists()) {
                        // On success the flag that DOWNLOADED sets true is cleared and the status
                        // returns to READY; on failure an ERROR broadcast carries a message naming
                        // the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean result) {
                                if (result) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filepath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                                }
                            }
                        });

                        task.execute(filepath);
                    } else {
                        // The file is already gone, so the entry is reset the same way but no
                        // DELETED broadcast is sent.
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Absolute path of a file kept in the cache directory, by its name there.
     */
    final String getCachedFilePath(String filename) {
        // The name is resolved against getCacheDirectory(), which is "" while no map exists.
        return new File(getCacheDirectory(), filename).getAbsolutePath();
    }


    // ============================================================
    // Internal methods
    // ============================================================

    private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener() {
        // Given to every map this service builds or adopts, so deletions reported by the map go
        // out through the same DELETED and ERROR broadcasts as deleteCached.
        @Override
        public void onDeleteResult(String key, String filepath, boolean result) {
            if (result) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set here while
     * statusListener, declared further down, is still null; onCreate attaches statusListener to
     * this map afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Saves without checking isUpdated, unlike saveCurrentCache; the name is used as given, so the
     * current map can be saved under a name other than currentFilename.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A repeat request for the name already loading is dropped; the loader receiver clears
     * loadingFilename on LOADED for the current file and on CANCELLED, FILE_NOT_FOUND and ERROR.
     */
    void startLoader(String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }

        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent intent_loader = new Intent(this, AudioCacheLoader.class);

        intent_loader.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent_loader);
        // A direct load supersedes a load queued to run after a save of the same name.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * With no registered map for filename a fresh empty one is registered and a load started, so
     * the map fills only when LOADED arrives. With a registered map its listeners are pointed at
     * this service and, if delete is true and it differs from the current map, the current map's
     * entries are merged into it through mergeFrom before it becomes current. currentFilename is
     * set last in both branches.
     */
    void selectCache(String filename, boolean delete) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);

        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            if ((delete) && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Attached to each map that becomes current: every status change marks the cache changed for
     * isUpdated, broadcasts STATUS_CHANGE with the status name and the key, then forwards to the
     * external listener when one is set.
     */
    private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evretec.prank.sounds.extra.STATUS", status.name());
            intent.putExtra("com.evretec.prank.sounds.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Used by the downloader and updater receivers; same extras layout as ALREADY_IN_CACHE and
     * DELETED.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a LOADED result has been applied, so anyone reading through the API already gets
     * the new map.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item failed;
     * broadcastErrorMessage uses the same action with both filled.
     */
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.evretec.prank.sounds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; FILENAME holds the cache file name, not an
     * item key.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * deleteCached and deleteCallback pass the item key; the cache file removed after a merge load
     * is reported with an empty key.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies loader results. Outside merge-and-delete mode, results are used only when they match
     * loadingFilename or, for LOADED, currentFilename; in that mode a second cache file is folded
     * into the current one.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.prank.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    // Merge mode: the map registered under filename gets the current map's entries
                    // merged in, becomes current and is re-registered under currentFilename; the
                    // source file is then deleted, marked not found and dropped from the registry.
                    // Example: with current "a" and loaded "b", the "b" map absorbs a's entries,
                    // is registered as "a", file "b" is deleted and "notfound_b" is set.
                    if (intent.getBooleanExtra("com.evretec.prank.sounds.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap fromCache = null;

                        // Leaving fromCache null skips a merge of the current file into itself.
                        if (!filename.equals(currentFilename)) {
                            fromCache = AudioCacheService.getCache(filename);
                        }
                        if (fromCache != null) {
                            fromCache.deleteListener = deleteCallback;
                            fromCache.statusListener = statusListener;
                            if ((fromCache != cacheMap) && (cacheMap != null)) {
                                fromCache.mergeFrom(cacheMap);
                            }
                            cacheMap = fromCache;
                            AudioCacheService.registerCache(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, which is where the saved cache file of that name is
                            // deleted from.
                            File dest = getFileStreamPath(filename);
                            final String filepath = dest.getAbsolutePath();

                            if (dest.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean result) {
                                        if (result) {
                                            broadcastDeleted("", filepath);
                                        } else {
                                            broadcastErrorMessage("", getString(R.string.unable_to_delete_file, filepath));
                                        }
                                    }
                                });

                                task.execute(filepath);
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            // The merged map differs from what was last saved, so lastUpdateTime
                            // marks it for the next saveCurrentCache.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Normal load: only the current file is applied, and selectCache with
                        // delete true merges entries gathered while loading into the loaded map
                        // when the registry now holds a different one.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                if (filename != null) {
                    // Only the load in flight is reported as cancelled.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                // In merge mode a missing source file is only recorded for isNotFound and produces
                // no broadcast.
                if (intent.getBooleanExtra("com.evretec.prank.sounds.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                // Loader errors in merge mode are ignored; otherwise only the load in flight
                // reports one.
                if (!intent.getBooleanExtra("com.evretec.prank.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver results for the save in flight only; after any outcome savingFilename is
     * cleared and a load queued in pendingFilename is started.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.prank.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Only a successful save advances lastSaveTime, which makes isUpdated false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved_intent = new Intent();

                    saved_intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved_intent);
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                // Cancel and error leave lastSaveTime unchanged, so the changes still count as
                // unsaved and a later saveCurrentCache tries again.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. A result tagged with currentFilename is always applied;
     * otherwise an item is updated only if the current map holds its key, and the finished file is
     * handed to AudioCacheUpdater for its own cache file.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cache_filename = intent.getStringExtra("com.evretec.prank.sounds.extra.AUDIO_CACHE_FILENAME");
            final boolean in_cache = ((cache_filename != null) && (cache_filename.equals(currentFilename)));

            if ("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    // Also marks as pending downloads that this service did not start through
                    // download(), so later finish handlers find them; the counter is not raised
                    // here.
                    if (in_cache || cacheMap.hasItem(from_uri)) {
                        final String to_path = intent.getStringExtra("com.evretec.prank.sounds.extra.TO_PATH");

                        cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(from_uri);

                        Intent downloading_intent = new Intent();

                        downloading_intent.setAction("com.evretec.prank.sounds.AudioCache.broadcast.DOWNLOADING");
                        downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading_intent.putExtra("com.evretec.prank.sounds.extra.FROM_URI", from_uri);
                        downloading_intent.putExtra("com.evretec.prank.sounds.extra.TO_PATH", to_path);
                        broadcastManager.sendBroadcast(downloading_intent);
                    }
                }
            }

            if ("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (in_cache || cacheMap.hasItem(from_uri)) {
                        final String to_path = intent.getStringExtra("com.evretec.prank.sounds.extra.TO_PATH");

                        cacheMap.setFlag(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when requested and a PendingIntent came with the
                        // result; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.evretec.prank.sounds.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.evretec.prank.sounds.extra.AUTOPLAY_INTENT");

                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // no action if intent was cancelled
                                }
                            }
                        }

                        // Read before the key is removed from pendingDownloads below; read after,
                        // it would be false for every pending key of another cache file and the
                        // counter would not come down.
                        boolean showing = (in_cache || isPending(from_uri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // When the last active download ends, the cache is saved if it changed and
                        // the foreground state is dropped along with its notification.
                        if (showing) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Result for another cache file: AudioCacheUpdater gets every extra of this
                    // result copied over, including AUTOPLAY and AUTOPLAY_INTENT, then the cache
                    // name, KEY and PATH set explicitly. This runs even when the current map also
                    // held the key.
                    if (!in_cache) {
                        final String to_path = intent.getStringExtra("com.evretec.prank.sounds.extra.TO_PATH");

                        if ((cache_filename != null) &&
                            (cache_filename.length() > 0) &&
                            (from_uri != null) &&
                            (from_uri.length() > 0) &&
                            (to_path != null) &&
                            (to_path.length() > 0)) {
                            Intent index_intent = new Intent("com.evretec.prank.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                index_intent.putExtras(intent.getExtras());
                            }
                            index_intent.putExtra("com.evretec.prank.sounds.extra.AUDIO_CACHE_FILENAME", cache_filename);
                            index_intent.putExtra("com.evretec.prank.sounds.extra.KEY", from_uri);
                            index_intent.putExtra("com.evretec.prank.sounds.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, index_intent);
                        }
                    }
                }
            } else if ("com.evretec.prank.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (in_cache || cacheMap.hasItem(from_uri)) {
                        // Byte counts arrive as longs and are narrowed to int for setProgress;
                        // missing extras default to 0.
                        long progress = intent.getLongExtra("com.evretec.prank.sounds.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.evretec.prank.sounds.extra.TOTAL_BYTES", 0L);
                        String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.TO_PATH");

                        if (filename == null) {
                            filename = "";
                        } else {
                            // Keeps only the last path segment, trying '/' first and '\\' only
                            // when no '/' exists. Example: "/data/cache/clip.mp3" gives
                            // "clip.mp3"; a name with no separator is kept whole.
                            int index = filename.lastIndexOf('/');

                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }

                        Notification noti = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, noti);
                    }
                }
            } else if ("com.evretec.prank.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    // The status is set for any key the current map holds, but the counter moves
                    // only for downloads of the current cache or ones tracked as pending.
                    if (in_cache || cacheMap.hasItem(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    }
                    if (in_cache || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.prank.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (in_cache || cacheMap.hasItem(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);

                        // A non-empty message goes out in ERROR_MESSAGE with the key in FILE;
                        // with no message, broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0)) {
                            broadcastErrorMessage(from_uri, message);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same bookkeeping as CANCELLED: a failed download still counts as finished
                    // for the foreground counter.
                    if (in_cache || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file; only
     * keys still pending here affect the foreground counter.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evretec.prank.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.prank.sounds.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.evretec.prank.sounds.extra.PATH");

                    // Same autoplay handling as the downloader receiver, for results that arrive
                    // through the updater.
                    if (intent.getBooleanExtra("com.evretec.prank.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.evretec.prank.sounds.extra.AUTOPLAY_INTENT");

                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // no action if intent was cancelled
                            }
                        }
                    }
                    // The DOWNLOADED handler removes a key and lowers the counter only when the
                    // current map held it; otherwise the key is still pending here and is settled
                    // now, so one download is counted down only once.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.prank.sounds.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Updater cancellations and errors only settle pending bookkeeping; no status
                    // change and no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.prank.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.prank.sounds.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onCreate together with the other three receivers.
     */
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder per bind, wrapping this instance so clients in the same process call
        // it directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything broadcasts; statusListener and every handler send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are needed from Android O on; the id matches "audio_cache" in
        // getNotificationBuilder, and low importance with no badge, lights or vibration keeps the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or AudioCacheMap.defaultCache is replaced with a fresh one before
        // statusListener is attached, since the field initializer built the map while
        // statusListener was still null.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.defaultCache)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once; the null checks keep a repeated call from adding a
        // second copy. Each filter includes CATEGORY_DEFAULT, so broadcasts carrying that category
        // still match.
        if (downloaderReceiver == null) {
            IntentFilter receiver_filter = new IntentFilter("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADED");
            receiver_filter.addAction("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADING");
            receiver_filter.addAction("com.evretec.prank.sounds.FileDownloader.broadcast.PROGRESS");
            receiver_filter.addAction("com.evretec.prank.sounds.FileDownloader.broadcast.CANCELLED");
            receiver_filter.addAction("com.evretec.prank.sounds.FileDownloader.broadcast.ERROR");
            receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiver_filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saver_receiver_filter = new IntentFilter("com.evretec.prank.sounds.AudioCacheSaver.broadcast.SAVED");

            saver_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheSaver.broadcast.CANCELLED");
            saver_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheSaver.broadcast.ERROR");
            saver_receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saver_receiver_filter);
                // Resets the in-flight marker so no save is treated as running at start; the
                // loader marker below is reset the same way.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loader_receiver_filter = new IntentFilter("com.evretec.prank.sounds.AudioCacheLoader.broadcast.LOADED");

            loader_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheLoader.broadcast.CANCELLED");
            loader_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheLoader.broadcast.ERROR");
            loader_receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loader_receiver_filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updater_receiver_filter = new IntentFilter("com.evretec.prank.sounds.AudioCacheUpdater.broadcast.SAVED");

            updater_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updater_receiver_filter.addAction("com.evretec.prank.sounds.AudioCacheUpdater.broadcast.ERROR");
            updater_receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updater_receiver_filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late result reaches the map after it is released
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, since startSaver returns early for a null map.
        saveCurrentCache();

        // The map can stay in the static registry after the service is gone, so its listeners back
        // into this instance are removed.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches started-service actions, so the intent must carry an action. START_NOT_STICKY
        // means the system does not restart the service with a null intent after killing it.
        final String action = intent.getAction();

        if (action.equals("com.evretec.prank.sounds.AudioCache.action.START")) {
            // starting only brings the service up

        } else if (action.equals("com.evretec.prank.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

            // Falls back to currentFilename when no name is given; if both are empty, saveCache
            // reaches startSaver with a null or empty name and nothing happens. LOAD_CACHE below
            // works the same way.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean only_if_changed = intent.getBooleanExtra("com.evretec.prank.sounds.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
            // successful save.
            if (only_if_changed) {
                if (isUpdated()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }

        } else if (action.equals("com.evretec.prank.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);

        } else if (action.equals("com.evretec.prank.sounds.AudioCache.action.SET_ITEM")) {
            // not handled here

        } else if (action.equals("com.evretec.prank.sounds.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.prank.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.prank.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.evretec.prank.sounds.extra.AUTOPLAY_INTENT");

            // The result of download is dropped here; outcomes reach callers only through
            // broadcasts, and deletion below works the same way.
            download(uri, overwrite, autoplay, autoplay_intent);

        } else if (action.equals("com.evretec.prank.sounds.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI");

            deleteCached(uri);
        }
        return START_NOT_STICKY;
    }
}
