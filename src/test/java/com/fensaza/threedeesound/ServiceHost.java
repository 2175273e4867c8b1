/*
 * Plays the Android host's part under Robolectric: it keeps one ServiceController per service
 * class name, created on first use, and hands those services the intents the app starts, numbering
 * each start. runUntil repeatedly delivers started intents and advances the main looper until a
 * condition holds. The static methods set JVM-wide state the services rely on: one shared stream
 * server, and what the shadow player and tag reader report for each source. stopAll should run
 * last so the services let go of their receivers.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import streamserver.StreamServer;

/**
 * The host's part that Robolectric leaves out: each service the app starts is created once and
 * given its intents, as Android would.
 */
final class ServiceHost {
    /**
     * Keyed by class name, so service, bindable and runStartedServices all reach the same
     * instance; only stopAll clears it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Pre-incremented before each start, so the first start gets id 1.
     */
    private int startId;
    /** The actions of the intents the host has handed on, in order. */
    final List<String> handled = new ArrayList<>();

    /**
     * The stream server stand-in, one in the JVM: Robolectric may load a test class more than
     * once, so it is kept in the system properties.
     */
    static void startStreamServer() throws IOException {
        if (System.getProperties().get("stream.server") == null) {
            // The data directory is a relative path, so it resolves against the directory the
            // tests run from.
            System.getProperties().put("stream.server", new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/data")).start());
        }
    }

    static void stopStreamServer() throws ReflectiveOperationException {
        // Removing before stopping makes a second call do nothing; stop is invoked reflectively
        // because the stored object may belong to another loading of the classes, where a cast
        // would fail.
        final Object server = System.getProperties().remove("stream.server");
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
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
                // Only onCreate runs here, and onStartCommand comes later from runStartedServices
                // with each started intent.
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
        // Going through service means the bound instance is the one that also receives started
        // intents.
        final Service service = service(type);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Registers the binder onBind returned for this component, so the app's bindService gets
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
    }

    /**
     * Tells Robolectric's player how long the tracks last (a second each, the live stream an hour),
     * and its tag reader the placeholder files' tags: a file descriptor stands for the name of the
     * file it is open on.
     */
    static void knowTheTracks() {
        // Sources whose text ends in /stream last 3600000 ms, and every other source lasts 1000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
            source.toString().endsWith("/stream") ? 3600000 : 1000, 20));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The descriptor's number comes from its private fd field, and /proc/self/fd/N
                // then names the file it is open on, which needs a Linux procfs.
                final Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                final byte[] head = new byte[512];
                try (RandomAccessFile file = new RandomAccessFile(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toFile(), "r")) {
                    // Reading from the offset lets an asset be matched even when it sits inside a
                    // larger packed file.
                    file.seek(offset);
                    file.readFully(head);
                }
                // The assets are packed with the resources: the one read there is found by its bytes.
                try (Stream<Path> assets = Files.walk(Paths.get("src/main/assets"))) {
                    // The first asset whose zero-padded first 512 bytes equal these bytes gives
                    // its file name, such as tone1.wav, which matches a key in tags; with no match
                    // the source becomes descriptor@offset and has no tags.
                    return assets.filter(Files::isRegularFile).filter(asset -> Arrays.equals(head, headOf(asset))).findFirst()
                        .map(asset -> asset.getFileName().toString()).orElse(fd + "@" + offset);
                }
            } catch (final ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        });
        final String[][] tags = {
            {"tone1.wav", "Low Tone", "The Placeholders", "Tones", "2026"},
            {"tone2.wav", "High Tone", "The Placeholders", "Tones", "2026"},
            {"http://localhost:8765/files/remote1.wav", "Remote Tone", "The Stream Server", "Remote Tones", "2025"}};
        // Each row holds the source, title, artist, album and year, and the source must equal what
        // the tag reader is given: a file name or a URI.
        for (final String[] tag : tags) {
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_TITLE, tag[1]);
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, tag[2]);
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, tag[3]);
            ShadowMediaMetadataRetriever.addMetadata(tag[0], MediaMetadataRetriever.METADATA_KEY_YEAR, tag[4]);
        }
    }

    private static byte[] headOf(final Path file) {
        try {
            // Shorter files are padded with zeros and longer ones cut, so every head is 512 bytes,
            // like the bytes read.
            return Arrays.copyOf(Files.readAllBytes(file), 512);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the services, which lets go of their receivers (LocalBroadcastManager outlives a test). */
    void stopAll() {
        for (final ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Clearing after destroying makes the next request create a fresh service.
        running.clear();
    }

    /** Hands each intent the app has started a service with to that service. */
    void runStartedServices() {
        // Loops until the shadow queue is empty, so intents started while one is being handled are
        // delivered in the same pass.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            handled.add(intent.getAction());
            // Picks the controller by the intent's component, creating that service on its first
            // intent, and starts it with flags 0 and the next id.
            controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the app, its services and their worker threads until done holds. */
    void runUntil(final BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each advancing the looper 10 ms and sleeping 10 ms real time so
        // worker threads can progress.
        for (int waited = 0; waited < 10000; waited += 10) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // One last check after the loop, so a condition that became true during the final sleep
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
