/*
 * Saves an in-memory audio cache to disk as a foreground IntentService. A request's FILENAME
 * selects the map registered with AudioCacheService and also names the target file in the app's
 * private files directory. The result goes back as a local SAVED or ERROR broadcast carrying the
 * same FILENAME. AudioCacheUpdater reuses startForeground, so both services show the same
 * notification id and channel.
 */
package com.evretec.prank.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, as a foreground
 * service, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it has to go to the foreground itself.
     */
    static void startForeground(IntentService service) {
        // Every start uses the id R.id.audio_cache_notification on channel "audio_cache", so
        // repeated starts update a single notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command before the base class queues the intent, so the service is
        // in the foreground before onHandleIntent runs on the worker thread.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself after its queue is empty, and destruction then removes the
        // notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");
        // When no map is registered under this name, the result stays ERROR and the file is left
        // untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "com.evretec.prank.sounds.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                result = "com.evretec.prank.sounds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
