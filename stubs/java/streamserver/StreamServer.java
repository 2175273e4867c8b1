/*
 * Stand-in for the live-stream server that the playlists' remote entries name (the real one is
 * outside this project). It runs on this machine and serves:
 *   /stream              an endless live tone (8 kHz, 8-bit mono WAV), paced in real time;
 *   /7.html              the stream's status line, counted from the /stream connections it holds:
 *                        current listeners, status, peak, max, unique listeners, bitrate, song title;
 *   /files/NAME          the remote track files in stubs/data/files;
 *   /playlists/more.m3u  an M3U list of those files, with their lengths.
 * Usage: java streamserver.StreamServer [port] (8765 by default, which the playlists name).
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds to the loopback address, so only clients on this machine can connect, and runs every
 * request on daemon threads from a cached pool, so open streams never keep the process alive. Each
 * /stream connection holds its thread until the client drops, and adds itself to the listener
 * count, peak and host set under the server's lock.
 */
public class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    static final int RATE = 8000, MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Live Tone";

    private final HttpServer server;
    private final File files;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> listenerHosts = new HashSet<>();
    private int peak;

    public StreamServer(final int port, final File dataDir) throws IOException {
        files = new File(dataDir, "files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "stream-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
        server.createContext("/playlists/more.m3u", this::playlist);
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(final HttpExchange ex, final int code, final String type, final byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void status(final HttpExchange ex) throws IOException {
        final String line;
        synchronized (this) {
            // The status field is always 1, the title always Live Tone and the bitrate always 8000
            // * 8 / 1000 = 64, whatever is playing; the host set is never cleared, so unique
            // listeners counts every address since start.
            line = listeners.get() + ",1," + peak + "," + MAX_LISTENERS + "," + listenerHosts.size() + ","
                + RATE * 8 / 1000 + "," + SONG_TITLE;
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void stream(final HttpExchange ex) throws IOException {
        synchronized (this) {
            peak = Math.max(peak, listeners.incrementAndGet());
            listenerHosts.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.getResponseHeaders().set("icy-name", SONG_TITLE);
            ex.sendResponseHeaders(200, 0);
            final OutputStream out = ex.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            final byte[] second = tone(660, RATE);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (final IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
            ex.close();
        }
    }

    private void file(final HttpExchange ex) throws IOException {
        final File f = new File(files, new File(ex.getRequestURI().getPath()).getName());
        if (f.isFile()) {
            send(ex, 200, "audio/x-wav", Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void playlist(final HttpExchange ex) throws IOException {
        final String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        final StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        final File[] list = files.listFiles();
        Arrays.sort(list);
        for (final File f : list) {
            final String name = f.getName().replaceFirst("\\.wav$", "");
            m3u.append("#EXTINF:").append((f.length() - 44) / RATE).append(',')
                .append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append('\n')
                .append(base).append(f.getName()).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] wavHeader(final int dataLength) {
        final byte[] h = new byte[44];
        final int[][] fields = {{4, 36 + dataLength}, {16, 16}, {20, 1}, {22, 1}, {24, RATE}, {28, RATE}, {32, 1}, {34, 8}, {40, dataLength}};
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, h, 8, 8);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, h, 36, 4);
        for (final int[] f : fields) {
            final int size = f[0] == 20 || f[0] == 22 || f[0] == 32 || f[0] == 34 ? 2 : 4;
            for (int i = 0; i < size; i++) {
                h[f[0] + i] = (byte) (f[1] >>> (8 * i));
            }
        }
        return h;
    }

    static byte[] tone(final int frequency, final int samples) {
        final byte[] b = new byte[samples];
        for (int i = 0; i < samples; i++) {
            b[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return b;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StreamServer(port, new File(System.getProperty("stubs.data", "stubs/data"))).start();
        System.out.println("Stream server on http://localhost:" + port + "/");
    }
}
