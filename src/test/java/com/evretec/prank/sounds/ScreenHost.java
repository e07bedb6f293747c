/*
 * Prepares the Robolectric environment the Audio364136 screen needs. The constructor clears
 * broadcasts, makes AsyncTasks run inline and gives every media source a one-second length. It
 * also installs MediaStoreHost, mounts external storage, and creates SoundboardService and
 * AudioCacheService so that binding with their intents returns their real binders. start builds
 * and sets up the activity, then settle alternates between idling the main looper and having Hosts
 * run started services, passing it the running map and the bind intents.
 */
package com.evretec.prank.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the screen: the services it binds are created and bound, the services it
 * starts are run, the media store keeps rows, and every bundled sound lasts a second.
 */
final class ScreenHost {

    /**
     * Services keyed by class. It is handed to Hosts.runStartedServices, and ScreenTest also looks
     * up AudioService here.
     */
    final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Wrapped in FilterComparison so that two intents compare by Intent.filterEquals rather than
     * by identity.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();
    ActivityController<Audio364136> controller;
    Audio364136 screen;

    ScreenHost() throws Exception {
        Hosts.resetBroadcasts();
        // Each AsyncTask runs on the calling thread, so its work is done before the looper is next
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaStoreHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // ShadowApplication matches bindService calls by intent, so this action and component must
        // match the intent the screen binds with.
        bind(SoundboardService.class, new Intent("com.evretec.prank.sounds.soundboard.action.START", null, app, SoundboardService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type, intent).create().get();
        running.put(type, service);
        binds.add(new Intent.FilterComparison(intent));
        // From now on, bindService with an equal intent connects the caller to this instance's
        // onBind binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
    }

    SoundboardService player() {
        return (SoundboardService) running.get(SoundboardService.class);
    }

    AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class);
    }

    Audio364136 start() throws Exception {
        controller = Robolectric.buildActivity(Audio364136.class).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** Runs what the screen started until nothing more is started. */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // A pass can start further services or post more work, so the loop stops only once a pass
        // returns an empty list.
        while (!Hosts.runStartedServices(running, binds).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles the list's rows show. */
    List<String> rows() {
        RecyclerView list = list();
        // Robolectric does not lay out views on its own. This measure and a 480 by 2000 layout
        // make the RecyclerView create and bind its row views before they are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }
}
