/*
 * Loads a saved audio cache in the background. Each request names a file in the app's private
 * files directory, and the parsed map is registered with AudioCacheService under that same name.
 * The outcome goes back as a local broadcast whose action is LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.evretec.prank.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file of the app into a map registered under the file's name, and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.prank.sounds.extra.FILENAME");
        String result;
        // A missing or empty FILENAME is reported as FILE_NOT_FOUND, like a file that does not
        // exist.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "com.evretec.prank.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // Any read or parse failure, including a file that is not valid cache JSON, ends
                // up as ERROR and registers nothing.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                result = "com.evretec.prank.sounds.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.evretec.prank.sounds.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.evretec.prank.sounds.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back to the receiver unchanged (false when absent); the
        // loader itself neither merges nor deletes.
        resultIntent.putExtra("com.evretec.prank.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.prank.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
