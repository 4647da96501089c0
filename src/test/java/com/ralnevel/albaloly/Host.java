/*
 * Gives each Robolectric test the host side of the app. The constructor resets chosen static
 * fields by reflection, so one test's state does not carry into the next. It then creates the
 * AudioCacheService instance and registers its binder, so a bind reaches that object. Tests start
 * services through the application, and waitUntil keeps passing queued start intents to cached
 * service instances and idling the main looper until a condition holds or ten seconds pass. listen
 * gathers local broadcasts into a list that callers poll. serve adds fixed responses to one HTTP
 * server that every Host in the JVM shares.
 */
package com.ralnevel.albaloly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app under Robolectric: a fresh process's statics, the services the app
 * starts run in turn (one instance per class, as Android keeps them), AudioCacheService's binder
 * handed to a bind, and a loopback HTTP server.
 */
final class Host {
    /**
     * Static, so it is created on the first serve call and reused by every later call and test.
     */
    private static HttpServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /**
     * Keyed by class name, so repeated starts of one service call onStartCommand on the same
     * object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each start, so the first start id passed is 1.
     */
    private int startId;

    Host() {
        // With the singleton cleared, getInstance builds a new manager for this test's
        // application, and receivers registered by earlier tests no longer get broadcasts.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMapsByName", null);
        setStatic(PlaylistManager.class, "currentPlaylist", null);
        setStatic(ConnectivityChecker.class, "available", true);
        // Going through service() puts this instance in the map, so later starts of
        // AudioCacheService reach the same object whose binder is registered next.
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * The target is null, so only static fields work; a missing field fails the test as an
     * AssertionError.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    Service service(String className) {
        // create() runs the service's onCreate before the instance is cached and returned.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    void runStartedServices() {
        // Each call removes the intent from the shadow queue, so the loop ends when the queue is
        // empty, and starts queued during onStartCommand are handled in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            // Robolectric records a bind as a start; AudioCacheService is only started with an action.
            if ((intent.getAction() == null) && className.equals(AudioCacheService.class.getName())) continue;
            service(className).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs the started services and the main looper until the condition holds.
     */
    void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            runStartedServices();
            // Runs tasks posted to the main thread, which is how local broadcasts reach receivers
            // registered by listen.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives background threads time to progress between checks of the
                // condition.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    List<Intent> listen(String... actions) {
        // Returned live: it grows while waitUntil idles the main looper, so callers poll its size
        // rather than copying it.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches only if the filter holds all its categories, so adding DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Serves body under /name on loopback and returns its address.
     */
    static synchronized String serve(String name, int code, String contentType, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; the real port is read back when the
            // address is built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Registering the same path twice throws, so each name can be served only once per JVM.
        server.createContext("/" + name, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which HttpServer treats as a chunked response rather
            // than one with no body.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
}
