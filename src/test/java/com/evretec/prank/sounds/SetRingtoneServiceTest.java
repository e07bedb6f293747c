/*
 * Tests SetRingtoneService inside Robolectric without starting it through the system. Each test
 * builds an intent carrying an audio item, an empty folder and a ringtone type, and calls
 * onHandleIntent directly. It then drains the main looper so that queued broadcasts reach the
 * recorder before any assertion runs. Each test checks three things: which broadcast action came
 * first, what the system default for that ringtone type is, and which media store rows exist.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's extra keys and broadcast action names; for example, S +
     * "ERROR" becomes "com.evretec.prank.sounds.SetRingtoneService.ERROR".
     */
    private static final String S = "com.evretec.prank.sounds.SetRingtoneService.";

    private SetRingtoneService service;
    private MediaStoreHost mediaStore;
    private Hosts.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Hosts.resetBroadcasts();
        mediaStore = MediaStoreHost.install();
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        recorder = Hosts.record(S + "RINGTONE_SET", S + "ERROR");
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", "");
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // Calling the handler directly runs the copy on the test thread, so it has finished before
        // the looper is drained.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheSoundAndMakesItTheDefaultAlarm() throws Exception {
        AudioItem item = PlaybackTest.appPlaylist().getItem(0);
        set(item, RingtoneManager.TYPE_ALARM);

        assertEquals("RINGTONE_SET", recorder.actions().get(0));
        // The new default alarm URI has to resolve to a row that the service inserted into the
        // fake media store.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
        ContentValues row = mediaStore.row(uri);
        File file = new File(row.getAsString("_data"));
        assertEquals("Alarms", file.getParentFile().getName());
        assertEquals(item.title, row.getAsString("title"));
        assertEquals(Boolean.TRUE, row.getAsBoolean("is_alarm"));
        InputStream asset = service.getAssets().open(item.uri);
        // The asset's available() count is used as its full length, and those bytes must match the
        // copied file exactly.
        byte[] expected = new byte[asset.available()];
        asset.read(expected);
        asset.close();
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingSoundEndsInErrorAndSetsNothing() {
        AudioItem item = new AudioItem();
        item.uri = "no_such_sound.wav";
        set(item, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("ERROR", recorder.actions().get(0));
        // The error broadcast's message must name the asset path that failed to open.
        assertTrue(recorder.last("ERROR").getStringExtra("com.evretec.prank.sounds.extra.ERROR_MESSAGE").contains("no_such_sound.wav"));
        // A failed copy must leave the notification default unset and must insert no media store
        // rows.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(mediaStore.rows.isEmpty());
    }
}
