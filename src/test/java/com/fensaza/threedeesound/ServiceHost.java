package com.fensaza.threedeesound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

/**
 * The host's part that Robolectric leaves out: each service the app starts is created once and
 * given its intents, as Android would.
 */
final class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;
    /** The actions of the intents the host has handed on, in order. */
    final List<String> handled = new ArrayList<>();

    /** The stream server stand-in, started once in the JVM (Robolectric may load a test class more than once). */
    static void startStreamServer() throws IOException {
        if (System.getProperty("stream.server") == null) {
            new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/data")).start();
            System.setProperty("stream.server", "running");
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        return (T) controller(type.getName(), new Intent(RuntimeEnvironment.getApplication(), type)).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(final String name, final Intent intent) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    /** Lets the app bind the service, as the host would once it runs. */
    void bindable(final Class<? extends Service> type) {
        final Service service = service(type);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
    }

    /** Tells Robolectric's player how long the tracks last: a second each, the live stream an hour. */
    static void knowTheTracks() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
            source.toString().endsWith("/stream") ? 3600000 : 1000, 20));
    }

    /** Destroys the services, which lets go of their receivers (LocalBroadcastManager outlives a test). */
    void stopAll() {
        for (final ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Hands each intent the app has started a service with to that service. */
    void runStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            handled.add(intent.getAction());
            controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the app, its services and their worker threads until done holds. */
    void runUntil(final BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; waited < 10000; waited += 10) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
