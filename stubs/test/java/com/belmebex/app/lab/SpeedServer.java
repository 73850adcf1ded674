/*
 * STAND-IN for a speed-test server, on 127.0.0.1. GET /download?bytes=N sends N bytes; POST
 * /upload reads and counts every byte of the body. bytesSent and bytesReceived count what it
 * really wrote and read, including what a client cut short.
 */
package com.belmebex.app.lab;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Download writes the same 64 KiB block until the requested count is reached, and upload drains
 * the request body; each handler adds the bytes it moved to its own atomic counter.
 */
public final class SpeedServer implements AutoCloseable {
    private static final byte[] BLOCK = new byte[65_536];
    private final HttpServer server;
    public final AtomicLong bytesSent = new AtomicLong();
    public final AtomicLong bytesReceived = new AtomicLong();

    public SpeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/download", ex -> {
            String query = ex.getRequestURI().getQuery();
            long n = query != null && query.startsWith("bytes=") ? Long.parseLong(query.substring(6)) : 0L;
            ex.sendResponseHeaders(200, n);
            try (OutputStream out = ex.getResponseBody()) {
                for (long left = n; left > 0; ) {
                    int chunk = (int) Math.min(left, BLOCK.length);
                    out.write(BLOCK, 0, chunk);
                    bytesSent.addAndGet(chunk);
                    left -= chunk;
                }
            } finally {
                ex.close();
            }
        });
        server.createContext("/upload", ex -> {
            byte[] buffer = new byte[65_536];
            try (InputStream in = ex.getRequestBody()) {
                for (int read; (read = in.read(buffer)) > 0; ) bytesReceived.addAndGet(read);
            }
            GeoServer.reply(ex, "text/plain", "ok");
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
