package com.evretec.prank.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests need of a host: an HTTP server on 127.0.0.1 and the local broadcasts. */
final class Hosts {

    private Hosts() {
    }

    /**
     * LocalBroadcastManager keeps one instance for the process, so receivers of services from
     * earlier tests would still hear this test's broadcasts: each test starts with a new one.
     */
    static void resetBroadcasts() throws Exception {
        // Relies on the support library's private field name. Once it is null, getInstance builds
        // a new manager.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static HttpServer server() throws IOException {
        // Port 0 takes any free port, and url reads the port back. Backlog 0 leaves the queue
        // length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static HttpHandler serve(final int code, final String type, final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The body is sent whatever the code, so a 404 still carries its bytes.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    /** Records the local broadcasts of the given actions, in order. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /**
         * Keeps what follows the last dot: "...broadcast.SAVED" gives "SAVED".
         */
        List<String> actions() {
            List<String> actions = new ArrayList<String>();
            for (Intent intent : intents) {
                String action = intent.getAction();
                actions.add(action.substring(action.lastIndexOf('.') + 1));
            }
            return actions;
        }

        /**
         * Null when no recorded action ends with the suffix.
         */
        Intent last(String suffix) {
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().endsWith(suffix)) {
                    return intents.get(i);
                }
            }
            return null;
        }
    }

    static Recorder record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Senders here add CATEGORY_DEFAULT, and a filter must list every category an intent
        // carries for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Recorder recorder = new Recorder();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    /**
     * The host's part of starting services: each intent started so far goes to the running
     * instance of its service (one is created when none runs), an IntentService's on the
     * calling thread; then the main looper runs. Returns the intents that were run.
     */
    static List<Intent> runStartedServices(Map<Class<?>, Service> running) throws Exception {
        return runStartedServices(running, new ArrayList<Intent.FilterComparison>());
    }

    /** Robolectric lists bind intents among the started ones: those in binds are not run. */
    static List<Intent> runStartedServices(Map<Class<?>, Service> running, List<Intent.FilterComparison> binds) throws Exception {
        List<Intent> run = new ArrayList<Intent>();
        Intent intent;
        // Each call takes an intent off Robolectric's list, so services started while this runs
        // are picked up too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Bind intents are taken off the list but not run.
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            run.add(intent);
            @SuppressWarnings("unchecked")
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null) {
                // Created once and then reused, so a service keeps its state across intents, as it
                // would while running.
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            if (service instanceof IntentService) {
                // Found with getDeclaredMethod, so the service class itself must declare
                // onHandleIntent.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Posted work and broadcasts settle before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return run;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // A timeout returns without failing; the assertions that follow report it.
            if (condition.call() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
