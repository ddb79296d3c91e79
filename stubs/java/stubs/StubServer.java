/*
 * Replacement for the hosts the app's track arrays name, which can't be had here: a file server on
 * 127.0.0.1:18089 for the remote track and the podcast feed with its episodes, and a Shoutcast
 * stand-in whose live stream, /live, sends live.wav and whose stats page, /7.html, counts the
 * listeners connected to it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer implements AutoCloseable {

    public static final int PORT = 18089;
    private static final int MAX_LISTENERS = 100;

    private final HttpServer server;
    private final File root;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int peakListeners;

    public StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStats);
        server.start();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String typeOf(String name) {
        return name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        synchronized (this) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        }
        try {
            send(exchange, 200, "audio/wav", Files.readAllBytes(new File(root, "live.wav").toPath()));
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** Shoutcast's 7.html: listeners, status, peak, max, unique, bitrate and the song. */
    private void serveStats(HttpExchange exchange) throws IOException {
        File live = new File(root, "live.wav");
        // A WAV header holds the byte rate at offset 28, little-endian.
        byte[] header = Files.readAllBytes(live.toPath());
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        int bitrate = byteRate * 8 / 1000;
        String stats;
        synchronized (this) {
            stats = listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + bitrate + "," + live.getName();
        }
        send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
