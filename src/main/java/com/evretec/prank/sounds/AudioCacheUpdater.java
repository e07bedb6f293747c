/*
 * Marks one finished download in a given cache file, as a foreground IntentService. The map used
 * is the one registered under AUDIO_CACHE_FILENAME, or else the file's contents, or a new empty
 * map when no file exists. The item for KEY is set as kept with status DOWNLOADED, and the whole
 * map is then written back to that file. A local SAVED or ERROR broadcast follows, carrying the
 * request's extras.
 */
package com.evretec.prank.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the active one
 * (AUDIO_CACHE_FILENAME), as a foreground service, and answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped quietly, with no broadcast.
        if (!"com.evretec.prank.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.prank.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.prank.sounds.extra.PATH");
        String result = "com.evretec.prank.sounds.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file starts an empty map. A corrupt file throws, and the request then
                // ends as ERROR with nothing written.
                cache = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Marking the item as kept means that a later eviction from this map deletes its file.
            cache.setFlag(key, true);
            // Only the file name is stored, because AudioCacheMap resolves it against its own
            // cache directory; "/a/b/horn.mp3" becomes "horn.mp3".
            cache.setPath(key, new File(path).getName());
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
            result = "com.evretec.prank.sounds.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra comes back (file name, KEY, PATH), so a receiver can tell which
        // download was recorded.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
