/*
 * Robolectric tests of the Audio364136 screen working with the real services that ScreenHost
 * binds. Each test starts the activity through ScreenHost and runs a local HTTP server that offers
 * a small wav file for remote sounds. Tests act through view clicks, options menu items and
 * context-menu items whose group picks the action and whose item id is the row position, and they
 * usually call settle before asserting. They cover the first list and saved playlist, playback
 * buttons, repeat cycling across restarts, setting system sounds through the settings and storage
 * permission flows, the track info dialog, and cached downloads.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private ScreenHost host;
    private Audio364136 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.start();
        server = Hosts.server();
        // The served body is the four bytes of "horn", which the download test compares byte for
        // byte with the cached file.
        server.createContext("/horn.wav", Hosts.serve(200, "audio/wav", "horn".getBytes()));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so later tests can bind a new one.
        server.stop(0);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** A context menu item of the group for the row, as the screen's menu hands it on. */
    private void contextAction(int group, int position) throws Exception {
        // Item id 'position' stands for the row, and the group selects what the screen does with
        // it.
        MenuItem item = new ContextMenuBuilder(screen).add(group, position, 0, "action");
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** Settings.System.canWrite answers from this app op. */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    private Playlist playlist() {
        return host.player().getPlaylist();
    }

    /** Makes the row's sound a remote file served by the test. */
    private String remote(int position) {
        String uri = Hosts.url(server, "/horn.wav");
        // Rewrites the playlist item in place, and the screen reads it from the service's
        // playlist.
        playlist().getItem(position).uri = uri;
        return uri;
    }

    @Test
    public void opensWithTheSoundsThroughThePlaylistManagerAndLoadsThemNextTime() throws Exception {
        assertEquals("Prank Sounds", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Air Horn", "Doorbell", "Phone Ring", "Whoopee Cushion"), host.rows());
        // On the first start no saved file exists, so the manager expands the arrays and saves,
        // leaving SAVED and the json file.
        assertEquals(PlaylistStatus.SAVED, Audio364136_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio364136_playlist.json").exists());

        host.list().getChildAt(2).performClick();
        host.settle();
        // The whole activity and host are rebuilt so the next start reads the file saved above.
        host.controller.pause().stop().destroy();
        host = new ScreenHost();
        screen = host.start();
        // Loaded from the saved file, with the track that was current when the screen stopped.
        assertEquals(PlaylistStatus.SAVED, Audio364136_PlaylistManager.readStatus(screen));
        assertEquals(4, host.rows().size());
        // Row 2 was tapped before teardown and comes back as the current index.
        assertEquals(2, playlist().getCurrentIndex());
        assertTrue(screen.getPreferences(Activity.MODE_PRIVATE).contains("listIndex"));
    }

    @Test
    public void tappingARowPlaysItAndMarksTheRow() throws Exception {
        host.list().getChildAt(1).performClick();
        host.settle();
        assertTrue(host.player().isPlaying());
        assertEquals("Doorbell", host.player().getCurrentItem().title);
        // The layout pass rebinds the rows, so the activated flags follow the new current track.
        host.rows();
        assertTrue(host.list().getChildAt(1).isActivated());
        assertFalse(host.list().getChildAt(0).isActivated());

        // A uri that cannot be played makes the status line begin "Unable to play Phone Ring".
        playlist().getItem(2).uri = "gone.wav";
        host.list().getChildAt(2).performClick();
        host.settle();
        String status = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
        assertTrue(status, status.startsWith("Unable to play Phone Ring"));
    }

    @Test
    public void buttonsActOnTheServiceAndRepeatCyclesAcrossRestarts() throws Exception {
        click(R.id.play);
        assertTrue(host.player().isPlaying());
        assertEquals(0, playlist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Doorbell", host.player().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(host.player().isPaused());
        // prev works from the paused state as well, going from 1 back to 0.
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(host.player().isStopped());

        // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS, with one toast per step.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        host.controller.pause().stop().destroy();
        host = new ScreenHost();
        screen = host.start();
        // After the restart one click gives OFF, so ALL_TRACKS survived and wrapped round.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.player().getRepeatMode());
    }

    @Test
    public void nextWhileStoppedMovesTheMarkAndGotoCurrentSoundScrollsToIt() throws Exception {
        host.list().getChildAt(0).performClick();
        host.settle();
        click(R.id.stop);
        // next while stopped still moves the mark from row 0 to row 1.
        click(R.id.next);
        host.rows();
        assertTrue(host.list().getChildAt(1).isActivated());
        assertFalse(host.list().getChildAt(0).isActivated());

        click(R.id.next);
        // Two more steps reach index 3, the last row.
        click(R.id.next);
        RecyclerView list = host.list();
        list.measure(0, 0);
        // A 1-pixel tall layout shows only one row, so the first child shows where the list has
        // scrolled.
        list.layout(0, 0, 480, 1);
        screen.onOptionsItemSelected(new ContextMenuBuilder(screen).add(0, R.id.goto_current_track, 0, "go"));
        list.measure(0, 0);
        list.layout(0, 0, 480, 1);
        // goto_current_track scrolled until the first laid-out child is adapter position 3.
        assertEquals(3, list.getChildAdapterPosition(list.getChildAt(0)));
    }

    @Test
    public void nextMovesTheSelectionWhenTheServicePlaysAnotherList() throws Exception {
        Playlist mine = playlist();
        Playlist other = PlaybackTest.appPlaylist();
        other.id = "another";
        host.player().setPlaylist(other);
        click(R.id.next);
        // next moves the screen's own list to 0 and leaves the service's other list at -1.
        assertEquals(0, mine.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void optionsMenuSetsRepeatStopsAndRefreshesWithASpinner() throws Exception {
        // The menu of an action bar, which holds the refresh item's expanded action view.
        Menu menu = new Toolbar(screen).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.share));
        // Repeat starts OFF, the share item is absent and both shuffle items are hidden.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isVisible());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isVisible());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Nothing is current yet, so goto_current_track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());

        click(R.id.play);
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.settle();
        assertTrue(host.player().isStopped());

        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the reload is pending and collapses
        // once settle has run it.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio364136_PlaylistManager.readStatus(screen));
        assertEquals(4, host.rows().size());
    }

    @Test
    public void longPressOffersTheSoundTypesAndSetsTheNotificationSound() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        host.list().getChildAt(1).createContextMenu(menu);
        // The long-press menu for row 1 is titled with its sound and has three items. The second
        // is group 2 with the row as its item id.
        assertEquals("Doorbell", menu.getHeaderTitle().toString());
        assertEquals(3, menu.size());
        assertEquals(2, menu.getItem(1).getGroupId());
        assertEquals(1, menu.getItem(1).getItemId());

        writeSettings(AppOpsManager.MODE_ERRORED);
        // Write-settings is denied, so the screen asks first through a dialog. Its positive button
        // opens ACTION_MANAGE_WRITE_SETTINGS for a result.
        screen.onContextItemSelected(menu.getItem(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the app op allowed, the result leads to a storage permission request whose code is
        // the group, 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "doorbell.wav");
        // Once storage is granted, the sound is copied to the public notifications folder and
        // becomes the default notification uri, stored through MediaStoreHost.
        assertTrue(file.exists());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedPermissionLiveItemAndMissingStorageSetNothing() throws Exception {
        // Group 3 is alarm. Refusing the permission sets no alarm uri.
        contextAction(3, 0);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        playlist().getItem(0).type = AudioItem.Type.LIVE;
        // A LIVE item cannot be set and only shows a toast.
        contextAction(3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed, setting is refused with the no-storage toast.
        contextAction(3, 1);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // With no phone radio the long-press menu drops one item, and the group 2 entry moves to
        // the front.
        shadowOf(screen.getSystemService(android.telephony.TelephonyManager.class))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        host.list().getChildAt(1).createContextMenu(menu);
        assertEquals(2, menu.size());
        assertEquals(2, menu.getItem(0).getGroupId());
    }

    @Test
    public void trackInfoShowsTheSoundAndSurvivesARotation() throws Exception {
        // Group 6 on row 1 opens the info dialog. The artist and shoutcast headings stay hidden
        // for this sound.
        contextAction(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Doorbell", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Someone at the door.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

        // After recreation the dialog is shown again with the same sound.
        host.controller.recreate();
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Doorbell", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadGroupsFetchPlayCancelAndDelete() throws Exception {
        String uri = remote(1);
        // Group 12 downloads the served file to the path the cache service gives for that uri.
        contextAction(12, 1);
        File file = new File(host.cache().getFilePath(uri));
        assertArrayEquals("horn".getBytes(), Files.readAllBytes(file.toPath()));

        // Group 19 deletes the file and clears the saved state.
        contextAction(19, 1);
        assertFalse(file.exists());
        assertFalse(host.cache().isSaved(uri));

        host.cache().setItemStatus(uri, CacheItem.Status.DOWNLOADING);
        MenuItem cancel = new ContextMenuBuilder(screen).add(13, 1, 0, "cancel");
        // No settle here, so the CANCEL intent is still queued as a started service when it is
        // read back.
        screen.onContextItemSelected(cancel);
        Intent started = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("com.evretec.prank.sounds.FileDownloader.action.CANCEL", started.getAction());
        assertEquals(uri, started.getStringExtra("com.evretec.prank.sounds.extra.FROM_URI"));

        Hosts.Recorder downloads = Hosts.record("com.evretec.prank.sounds.FileDownloader.broadcast.DOWNLOADED");
        // Group 11 downloads and then plays. The DOWNLOADED broadcast carries a PendingIntent
        // naming this playlist, and AudioService ends up playing row 1.
        contextAction(11, 1);
        assertTrue(host.cache().isSaved(uri));
        PendingIntent autoPlay = downloads.last("DOWNLOADED").getParcelableExtra("com.evretec.prank.sounds.extra.AUTOPLAY_INTENT");
        assertEquals("Audio364136/playlist_0", shadowOf(autoPlay).getSavedIntent().getStringExtra("com.evretec.prank.sounds.extra.PLAYLIST_ID"));
        AudioService player = (AudioService) host.running.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playPauseStopAndRewindGroupsActOnTheRow() throws Exception {
        // Group 14 plays row 2 and group 16 pauses it.
        contextAction(14, 2);
        assertEquals("Phone Ring", host.player().getCurrentItem().title);
        assertTrue(host.player().isPlaying());
        contextAction(16, 2);
        assertTrue(host.player().isPaused());
        host.cache().setItemProgress(playlist().getItemUri(2), 700);
        // Group 18 rewinds: the 700 stored as cache progress drops to 0, and so does the player
        // position.
        contextAction(18, 2);
        assertEquals(0, host.cache().getItem(playlist().getItemUri(2)).progress);
        assertEquals(0, host.player().getCurrentPosition());
        // Stop, group 17, on row 1, which is not current, leaves the pause alone. On row 2 it
        // stops.
        contextAction(17, 1);
        assertTrue(host.player().isPaused());
        contextAction(17, 2);
        assertTrue(host.player().isStopped());
    }

    @Test
    public void onStartADownloadedSoundWhoseFileIsGoneIsSetBackToNone() throws Exception {
        String uri = playlist().getItemUri(1);
        // Marked DOWNLOADED although no file was ever written.
        host.cache().setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // Passing through stop and start makes the screen check the file and set the status back
        // to NONE.
        host.controller.pause().stop().start().resume();
        host.settle();
        assertEquals(CacheItem.Status.NONE, host.cache().getItem(uri).status);
    }

    @Test
    public void leavingStopsPlaybackButARotationDoesNot() throws Exception {
        click(R.id.play);
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A rotation recreates the activity and playback carries on.
        host.controller.recreate();
        host.settle();
        assertTrue(host.player().isPlaying());

        // Pausing when not rotating stops the player.
        host.controller.pause();
        host.settle();
        assertTrue(host.player().isStopped());
    }

    @Test
    public void withNoPlaylistYetTheButtonsSaySo() throws Exception {
        ScreenHost fresh = new ScreenHost();
        // The activity is set up without settle, so no playlist has reached the service when next
        // is clicked.
        fresh.controller = org.robolectric.Robolectric.buildActivity(Audio364136.class).setup();
        fresh.controller.get().findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
