/*
 * STAND-IN for the ISP's support server, on 127.0.0.1. GET /api/mobile/device/pending-request/
 * answers the device ID and secret it was given (others get 401) with {"pending": {...}} while the
 * ISP has a request up (session_id, isp_name, technician_name and remaining_seconds counting down
 * from what the ISP gave) and {"pending": null} once it is withdrawn or has run out.
 */
package com.belmebex.app.lab;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SupportServer implements AutoCloseable {
    private final HttpServer server;
    private volatile JSONObject pending;
    private volatile long expiresAtMs;
    /** Polls that passed the device check. */
    public final AtomicInteger polls = new AtomicInteger();

    public SupportServer(String deviceId, String deviceSecret) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/mobile/device/pending-request/", ex -> {
            if (!deviceId.equals(ex.getRequestHeaders().getFirst("X-Device-Id"))
                    || !deviceSecret.equals(ex.getRequestHeaders().getFirst("X-Device-Secret"))) {
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            polls.incrementAndGet();
            try {
                JSONObject request = pending;
                long remainingMs = expiresAtMs - System.currentTimeMillis();
                JSONObject body = new JSONObject();
                if (request != null && remainingMs > 0) {
                    body.put("pending", new JSONObject(request.toString())
                            .put("remaining_seconds", (remainingMs + 999) / 1000));
                } else {
                    body.put("pending", JSONObject.NULL);
                }
                GeoServer.reply(ex, "application/json", body.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    /** The ISP puts up a support request for this device. */
    public void putRequest(String sessionId, String ispName, String technicianName, int seconds) throws JSONException {
        expiresAtMs = System.currentTimeMillis() + seconds * 1000L;
        pending = new JSONObject()
                .put("session_id", sessionId).put("isp_name", ispName).put("technician_name", technicianName);
    }

    /** The ISP withdraws its request. */
    public void withdraw() {
        pending = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
