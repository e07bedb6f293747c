/*
 * Tests the metadata loaders with AsyncTask's executor replaced by an inline runner, so execute()
 * does the background work on the calling thread. Idling the main looper then delivers the result
 * to the listener, which stores it in the result field. A local HTTP server serves a
 * comma-separated status page at /live/7.html. A stream under /live/ therefore gets parsed stats,
 * while an unserved path or a dead port yields the shared empty item.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private StreamMetadata result;
    private final MetadataLoader.MetadataListener listener = new MetadataLoader.MetadataListener() {
        @Override
        public void onLoadComplete(StreamMetadata md) {
            result = md;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runnable::run makes each background step run synchronously inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Hosts.server();
        // Field order, as the assertions read it: 12 current, 1 online, 40 peak, 100 max, 30 total
        // listeners, 128 bitrate; the rest, commas included, is the title "Some Song, Live".
        server.createContext("/live/7.html", Hosts.serve(200, "text/html",
                "<html><body>12,1,40,100,30,128,Some Song, Live</body></html>".getBytes()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private StreamMetadata icecast(String uri) {
        // Clearing first means a load that never reaches the listener returns null rather than an
        // earlier test's value.
        result = null;
        new IcecastTask(listener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void icecastReadsTheStatusPageBesideTheStream() throws Exception {
        StreamMetadata md = icecast(Hosts.url(server, "/live/stream"));
        assertEquals("Some Song, Live", md.getTitle());
        assertEquals(12, md.currentListeners);
        assertEquals(1, md.online);
        assertEquals(40, md.peakListeners);
        assertEquals(100, md.maxListeners);
        assertEquals(30, md.totalListeners);
        assertEquals(128, md.bitrate);

        // assertSame requires the very instance returned by emptyItem(), not just an equal one.
        assertSame(StreamMetadata.emptyItem(), icecast(Hosts.url(server, "/other/stream")));
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertSame(StreamMetadata.emptyItem(), icecast("http://127.0.0.1:" + closed.getLocalPort() + "/stream"));
    }

    @Test
    public void assetLoaderReadsTheBundledFilesTitle() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("doorbell.wav");
        // The host's part: Robolectric's retriever is told the file's embedded title.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding Dong");
        // The retriever's shadow matches on the same descriptor, offset and length registered
        // above.
        new AssetTrackInfoLoader(listener).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ding Dong", result.getTitle());
    }

    @Test
    public void cancelledTaskCallsNoListener() {
        IcecastTask task = new IcecastTask(listener);
        task.execute(Hosts.url(server, "/live/stream"));
        // With the inline executor the background work is already done, but cancel(true) makes the
        // looper run onCancelled instead of onPostExecute, so the listener never fires.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result);
    }
}
