/*
 * Tests AudioCacheService against a local HTTP server under Robolectric, with
 * Hosts.runStartedServices playing the host's part in starting services. Before each test the
 * local broadcasts are reset, AsyncTasks run inline, the cache file is registered again and a
 * bound service instance is created. The cache's broadcasts are then recorded so tests can check
 * actions and STATUS_CHANGE values in order. The cases cover downloading and reloading the cache
 * map, failed downloads, deletion, merging an old cache file, downloads recorded into another
 * cache file, and saving only when something changed.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action and extra name used below.
     */
    private static final String P = "com.evretec.prank.sounds.";
    private static final String CACHE = "audio_cache.dat";
    private static final byte[] HORN = "horn-bytes".getBytes();

    private HttpServer server;
    private AudioCacheService service;
    private Hosts.Recorder recorder;
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

    @Before
    public void setUp() throws Exception {
        Hosts.resetBroadcasts();
        // Background work of AsyncTasks runs directly on the calling thread; whatever it posts
        // back still needs the main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Hosts.server();
        server.createContext("/horn.wav", Hosts.serve(200, "audio/wav", HORN));
        server.createContext("/bell.wav", Hosts.serve(200, "audio/wav", "bell".getBytes()));
        AudioCacheService.registerCache(CACHE, null);
        service = newService();
        recorder = Hosts.record(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Bound as the screen binds it, with the cache file selected as the screen selects it. */
    private AudioCacheService newService() throws Exception {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a LocalBinder whose serviceReference holds the service; the test works
        // through that reference, as a bound screen would.
        AudioCacheService bound = (AudioCacheService) ((LocalBinder) created.onBind(new Intent())).serviceReference.get();
        // Kept in running so runStartedServices hands later intents for this class to this
        // instance instead of building a second one.
        running.put(AudioCacheService.class, bound);
        bound.selectCache(CACHE, true);
        // Runs whatever selectCache started, such as loading the cache file, before the service is
        // handed to the test.
        Hosts.runStartedServices(running);
        return bound;
    }

    private String url(String path) {
        return Hosts.url(server, path);
    }

    /**
     * Collects the STATUS extra of STATUS_CHANGE broadcasts only, in arrival order.
     */
    private List<String> statuses() {
        List<String> statuses = new java.util.ArrayList<String>();
        for (Intent intent : recorder.intents) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadKeepsTheFileSavesTheMapAndLoadsItBack() throws Exception {
        // Both calls queue an item, so each reports QUEUED first; the two downloads then run one
        // after the other, which gives the six statuses checked below.
        assertTrue(service.queueDownload(url("/horn.wav")));
        assertTrue(service.download(url("/bell.wav"), false, false, null));
        Hosts.runStartedServices(running);

        String path = service.getFilePath(url("/horn.wav"));
        assertEquals(new File(service.getCacheDirectory(), "horn.wav").getAbsolutePath(), path);
        assertArrayEquals(HORN, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isSaved(url("/horn.wav")) && service.isSaved(url("/bell.wav")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/horn.wav")).status);
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // SAVED as the last action shows the map was written after the second download ended.
        assertEquals("SAVED", recorder.actions().get(recorder.actions().size() - 1));
        assertTrue(service.getFileStreamPath(CACHE).exists());

        // A file already kept is not fetched again.
        assertTrue(service.queueDownload(url("/horn.wav")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getItem(url("/horn.wav")).status);
        assertEquals("ALREADY_IN_CACHE", recorder.actions().get(recorder.actions().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new service over the same file name must rebuild its map from the saved file, and its
        // LOADED broadcast confirms that.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService fresh = newService();
        assertTrue(fresh.isSaved(url("/horn.wav")));
        assertEquals(path, fresh.getFilePath(url("/horn.wav")));
        assertEquals("LOADED", recorder.actions().get(recorder.actions().size() - 1));
    }

    @Test
    public void failedDownloadEndsInError() throws Exception {
        service.queueDownload(url("/missing.wav"));
        Hosts.runStartedServices(running);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.wav")).status);
        assertFalse(service.isSaved(url("/missing.wav")));
        assertEquals(url("/missing.wav"), recorder.last("ERROR").getStringExtra(P + "extra.FILE"));
        // The server has no /missing.wav context, so it answers 404 and the error message carries
        // that code.
        assertTrue(recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        // One that fails after another cache file was made active frees its key all the same.
        service.queueDownload(url("/missing.wav"));
        // Switching the active cache before the queued download runs checks that the failure still
        // frees the URL: the next queueDownload starts FileDownloader again.
        service.selectCache("other.dat", false);
        Hosts.runStartedServices(running);
        assertTrue(shadowOf(service).isForegroundStopped());
        service.queueDownload(url("/missing.wav"));
        assertEquals(FileDownloader.class.getName(),
                shadowOf(service.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        service.queueDownload(url("/horn.wav"));
        Hosts.runStartedServices(running);
        File file = new File(service.getFilePath(url("/horn.wav")));
        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", url("/horn.wav"));
        // The DELETE command is handed straight to onStartCommand, as the host would deliver a
        // started intent.
        service.onStartCommand(delete, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isSaved(url("/horn.wav")));
        assertEquals(file.getAbsolutePath(), recorder.last("DELETED").getStringExtra(P + "extra.TO_PATH"));

        // A folder with a file in it cannot be removed.
        File folder = new File(service.getCacheDirectory(), "folder");
        // The cached path now names a folder that holds another entry, so deleting it fails, ERROR
        // carries unable_to_delete_file, and the key stays saved.
        new File(folder, "inside").mkdirs();
        service.setItemFlag("key", true);
        service.cacheMap.setPath("key", "folder");
        // true means the delete was accepted; its outcome arrives later as a broadcast once the
        // looper idles.
        assertTrue(service.deleteCached("key"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isSaved("key"));
    }

    @Test
    public void oldCacheFileIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://old/a.wav", true);
        old.setPath("http://old/a.wav", "a.wav");
        // A cache map with one saved entry is written under its own file name for the loader to
        // merge.
        File oldFile = service.getFileStreamPath("Audio364136_cache.dat");
        old.write(oldFile);

        // AudioCacheLoader with MERGE_AND_DELETE adds that file's entries to the active map, then
        // removes the file and its registration.
        Intent merge = new Intent(service, AudioCacheLoader.class);
        merge.putExtra(P + "extra.FILENAME", "Audio364136_cache.dat");
        merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
        service.startService(merge);
        Hosts.runStartedServices(running);

        assertTrue(service.isSaved("http://old/a.wav"));
        assertFalse(oldFile.exists());
        assertTrue(AudioCacheService.isNotFound(service, "Audio364136_cache.dat"));
        assertNull(AudioCacheService.getCache("Audio364136_cache.dat"));
        // The list must match exactly, so the merge sends no broadcast besides LOADED and DELETED.
        assertEquals(Arrays.asList("LOADED", "DELETED"), recorder.actions());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // Stands in for FileDownloader's DOWNLOADED broadcast for a file whose cache file is
        // other.dat, not the active one.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.putExtra(P + "extra.FROM_URI", "http://x/b.wav");
        downloaded.putExtra(P + "extra.TO_PATH", "/somewhere/b.wav");
        downloaded.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        service.broadcastManager.sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> run = Hosts.runStartedServices(running);

        // Exactly one service is started, with the URL as its KEY; it records the entry in
        // other.dat and leaves the active map without it.
        assertEquals(1, run.size());
        assertEquals("http://x/b.wav", run.get(0).getStringExtra(P + "extra.KEY"));
        AudioCacheMap other = AudioCacheMap.read(service.getFileStreamPath("other.dat"));
        assertTrue(other.isCached("http://x/b.wav"));
        assertEquals("b.wav", other.getFileName("http://x/b.wav"));
        assertEquals("/somewhere/b.wav", recorder.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.hasItem("http://x/b.wav"));
    }

    @Test
    public void saveOnlyIfChangedAndSettersBroadcastStatusChanges() throws Exception {
        // With ONLY_IF_CHANGED, SAVE_CACHE starts nothing while the map is unchanged.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        assertTrue(Hosts.runStartedServices(running).isEmpty());

        service.setItemFlag("k", true);
        // Setting the flag and progress alone sends no STATUS_CHANGE, while the two PAUSED updates
        // that follow produce exactly one PAUSED broadcast between them.
        service.setItemProgress("k", 1500);
        assertTrue(statuses().isEmpty());
        service.setItemProgressStatus("k", 2000, CacheItem.Status.PAUSED);
        service.setItemStatus("k", CacheItem.Status.PAUSED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PAUSED"), statuses());

        // The map has changed, so SAVE_CACHE now starts one saver that answers SAVED; a third
        // request with no change in between starts none.
        service.onStartCommand(save, 0, 2);
        assertEquals(1, Hosts.runStartedServices(running).size());
        assertEquals("SAVED", recorder.actions().get(recorder.actions().size() - 1));
        service.onStartCommand(save, 0, 3);
        assertTrue(Hosts.runStartedServices(running).isEmpty());
    }
}
