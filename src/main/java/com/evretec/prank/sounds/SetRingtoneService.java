/*
 * Handles one request at a time on the IntentService worker thread. It reads the sound, the asset
 * folder and the ringtone type from the intent extras, and copies the asset into the public
 * directory for that type. It then inserts a MediaStore audio row flagged for that type and makes
 * the new row the system default. The outcome goes back as a local broadcast with the default
 * category, and an IOException along the way turns the reply into ERROR carrying the exception's
 * text.
 */
package com.evretec.prank.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled sound the phone's ringtone, notification sound or alarm: copies it into the
 * shared folder for that type, registers it with the MediaStore and sets it as the default.
 * Answers RINGTONE_SET, or ERROR with a message when nothing could be set.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name passed up labels the worker thread that IntentService starts for onHandleIntent.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evretec.prank.sounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evretec.prank.sounds.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE, which also picks the Ringtones folder
        // below and sets IS_RINGTONE.
        int type = intent.getIntExtra("com.evretec.prank.sounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Built as the success reply up front; the catch block swaps it for the ERROR intent when
        // an IOException is thrown.
        Intent result = new Intent("com.evretec.prank.sounds.SetRingtoneService.RINGTONE_SET");
        try {
            String name = AudioItem.fileNameOf(item.uri);
            // Assets are read by relative path: with folder "sounds" and uri "horn.wav" the asset
            // is "sounds/horn.wav"; a null or empty folder reads item.uri from the asset root.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // Alarm and notification types get their own public folders; any other type value, the
            // default included, lands in Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            // Creates the type's folder when absent; a folder that cannot be made surfaces as an
            // IOException when copy opens the file.
            dir.mkdirs();
            // A file of the same name already in that folder is truncated and rewritten by copy.
            File file = new File(dir, name);
            // copy closes both the asset stream opened here and the output file before returning
            // or throwing.
            copy(getAssets().open(asset), file);

            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one of these flags is true; any other type value
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row URI is turned into an IOException so it takes the same ERROR path as a
            // failed copy.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // Runs only after both the file and the row exist, so a failed copy or insert leaves
            // the default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result = new Intent("com.evretec.prank.sounds.SetRingtoneService.ERROR");
            result.putExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE", e.toString());
        }
        // IntentFilter matching requires every category on the intent to be in the filter, so
        // receivers must list DEFAULT to hear this reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Streams in 8192-byte chunks until read returns -1; the nested finally blocks close out and
     * then in even when a read or write throws, and in is closed even when opening the file fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
