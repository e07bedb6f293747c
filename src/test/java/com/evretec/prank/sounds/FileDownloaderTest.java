/*
 * Tests FileDownloader under Robolectric against a local HTTP server, calling onHandleIntent
 * directly on the test thread or on a worker thread, or queuing intents through onStartCommand.
 * Each request carries the source URL, a target path and text/html as a refused MIME type. The
 * recorder captures DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts in order.
 * LocalBroadcastManager delivers through the main looper, so each test idles it until the expected
 * broadcasts arrive before asserting.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String P = "com.evretec.prank.sounds.";
    private static final byte[] SOUND = "RIFF-not-really-a-wave".getBytes();

    private HttpServer server;
    private FileDownloader service;
    private Hosts.Recorder recorder;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Hosts.resetBroadcasts();
        server = Hosts.server();
        server.createContext("/horn.wav", Hosts.serve(200, "audio/wav", SOUND));
        // /page.wav answers 200 with an HTML type, so only the refused-type check can stop it.
        server.createContext("/page.wav", Hosts.serve(200, "text/html; charset=utf-8", "<html/>".getBytes()));
        service = Robolectric.buildService(FileDownloader.class).create().get();
        recorder = Hosts.record(P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED",
                P + "FileDownloader.broadcast.ERROR");
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String path, String to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", Hosts.url(server, path));
        intent.putExtra(P + "extra.TO_PATH", to);
        // Every request refuses text/html, which is what makes the /page.wav download fail.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsIntoFolderAndBroadcastsInOrder() throws Exception {
        // TO_PATH names a folder here, so the file is saved inside it under the URL's last
        // segment, horn.wav.
        service.onHandleIntent(download("/horn.wav", dir.getPath()));
        // Waits for three broadcasts: DOWNLOADING, a single PROGRESS and DOWNLOADED.
        Hosts.idleUntil(() -> recorder.intents.size() >= 3);

        File file = new File(dir, "horn.wav");
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions());
        assertEquals(file.getAbsolutePath(), recorder.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // TOTAL_BYTES equals the body length the server announced, 22 bytes for this body.
        assertEquals(SOUND.length, recorder.last("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void errorStatusAndRefusedTypeEndInErrorWithNoFile() throws Exception {
        File missing = new File(dir, "missing.wav");
        // No context is registered for /missing.wav, so the server answers 404.
        service.onHandleIntent(download("/missing.wav", missing.getPath()));
        File page = new File(dir, "page.wav");
        service.onHandleIntent(download("/page.wav", page.getPath()));
        // The first ERROR sits at index 1, so lastIndexOf greater than 1 waits for the second.
        Hosts.idleUntil(() -> recorder.actions().lastIndexOf("ERROR") > 1);

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), recorder.actions());
        assertTrue(recorder.intents.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(recorder.intents.get(3).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // Neither failure leaves a file at its target path.
        assertFalse(missing.exists());
        assertFalse(page.exists());
    }

    @Test
    public void keepsExistingFileAndRefusesMissingExtras() throws Exception {
        File kept = new File(dir, "kept.wav");
        Files.write(kept.toPath(), "old".getBytes());
        Intent intent = download("/horn.wav", kept.getPath());
        // With OVERWRITE false and an existing target, the old bytes stay and DOWNLOADED is sent
        // without a DOWNLOADING before it.
        intent.putExtra(P + "extra.OVERWRITE", false);
        service.onHandleIntent(intent);
        // A null TO_PATH is refused at once with error_invalid_parameters and no DOWNLOADING.
        Intent noPath = download("/horn.wav", null);
        service.onHandleIntent(noPath);
        Hosts.idleUntil(() -> recorder.intents.size() >= 2);

        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
        assertEquals(Arrays.asList("DOWNLOADED", "ERROR"), recorder.actions());
        assertEquals(service.getString(R.string.error_invalid_parameters),
                recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelForAnotherDownloadStopsNothingAndEndsNoDownload() throws Exception {
        // Through onStartCommand the three intents go onto the IntentService's worker queue and
        // run one after another in order.
        service.onStartCommand(download("/horn.wav", dir.getPath()), 0, 1);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        // The cancel names /page.wav, which nothing is downloading, so the horn download
        // completes.
        cancel.putExtra(P + "extra.FROM_URI", Hosts.url(server, "/page.wav"));
        service.onStartCommand(cancel, 0, 2);
        // Queued last, it shows the cancel was handled before it.
        service.onStartCommand(download("/end.wav", null), 0, 3);
        // The wait ends on the ERROR for /end.wav, whose null path fails at once.
        Hosts.idleUntil(() -> recorder.actions().contains("ERROR")
                && recorder.last("ERROR").getStringExtra(P + "extra.FROM_URI").endsWith("/end.wav"));

        // No CANCELLED appears, so a cancel for a URL not being downloaded broadcasts nothing.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"), recorder.actions());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/long.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // Announces 2000 bytes but sends 1000 and then blocks until released, so the
                // download is caught partway through.
                exchange.sendResponseHeaders(200, 2000);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[1000]);
                out.flush();
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(new byte[1000]);
                out.close();
            }
        });
        final File target = new File(dir, "long.wav");
        final Intent intent = download("/long.wav", target.getPath());
        // onHandleIntent runs on its own thread so this thread can send the cancel while the
        // worker reads.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(intent);
            }
        });
        worker.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", Hosts.url(server, "/long.wav"));
        // The cancel is delivered while the server is still blocked; releasing it afterwards lets
        // the worker read on and end as cancelled.
        service.onStartCommand(cancel, 0, 2);
        release.countDown();
        worker.join(5000);
        Hosts.idleUntil(() -> recorder.actions().lastIndexOf("CANCELLED") > 1);

        assertFalse(recorder.actions().contains("DOWNLOADED"));
        assertTrue(recorder.actions().lastIndexOf("CANCELLED") > recorder.actions().indexOf("DOWNLOADING"));
        // The cancelled download leaves no partial file at its target.
        assertFalse(target.exists());
    }
}
