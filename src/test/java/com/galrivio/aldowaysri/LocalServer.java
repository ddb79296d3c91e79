/*
 * Runs a JDK HttpServer on a fixed loopback port for tests. It answers each path from a concurrent
 * map that serve and hold fill, so pages can be added or replaced while the server runs. One
 * handler takes every path. It marks the requested latch and answers 404 with no body for an
 * unknown path. Otherwise it waits on the page's hold latch, if the page has one, and then writes
 * the page's status, type and body. Use it in try-with-resources so that close stops the server.
 */
package com.galrivio.aldowaysri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.Map;

/** Serves a test's content on 127.0.0.1:18089, the port the resource arrays name. */
final class LocalServer implements AutoCloseable {

    static final String BASE = "http://127.0.0.1:18089";

    /**
     * One canned response; a null hold means the page is answered at once.
     */
    private static final class Page {
        final int status;
        final String type;
        final byte[] body;
        final CountDownLatch hold;

        Page(int status, String type, byte[] body, CountDownLatch hold) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.hold = hold;
        }
    }

    private final HttpServer server;
    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    /** Counted down each time a request arrives. */
    final CountDownLatch requested = new CountDownLatch(1);

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        // "/" is the root context, so this single handler receives every path on the server.
        server.createContext("/", exchange -> {
            requested.countDown();
            Page page = pages.get(exchange.getRequestURI().getPath());
            try {
                if (page == null) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (page.hold != null) {
                    // Blocks the handler until the test counts the latch down, which lets a test
                    // catch a client in the middle of a request.
                    page.hold.await();
                }
                exchange.getResponseHeaders().set("Content-Type", page.type);
                exchange.sendResponseHeaders(page.status, page.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page.body);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            } finally {
                // Runs on every path, including the 404 and a swallowed exception, so each
                // exchange is ended.
                exchange.close();
            }
        });
        server.start();
    }

    LocalServer serve(String path, int status, String type, byte[] body) {
        // A later call with the same path replaces the earlier page.
        pages.put(path, new Page(status, type, body, null));
        return this;
    }

    LocalServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the path only once the latch opens. */
    LocalServer hold(String path, CountDownLatch latch) {
        // Sends an empty 200 body. Replacing this page with serve later does not release a request
        // that is already waiting on the latch, because the handler holds the old page.
        pages.put(path, new Page(200, "text/xml", new byte[0], latch));
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
