/*
 * STAND-IN for the geo/IP lookup service (ipwho.is style) and the two public IP echo endpoints,
 * on 127.0.0.1 unless told another local address. GET /{ip} answers from the records the start or a test puts in, GET / answers for
 * the caller's own address, /echo/json answers {"ip": caller} and /echo/text the caller's address
 * as plain text. An address without a record gets success false.
 */
package com.belmebex.app.lab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeoServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> records = new ConcurrentHashMap<>();
    /** Geo lookups answered so far (the echo endpoints not counted). */
    public final AtomicInteger lookups = new AtomicInteger();

    public GeoServer() throws IOException {
        this("127.0.0.1");
    }

    /** Listening on another of the phone's addresses, callers are seen from that address. */
    public GeoServer(String host) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo/json", ex -> reply(ex, "application/json", "{\"ip\":\"" + caller(ex) + "\"}"));
        server.createContext("/echo/text", ex -> reply(ex, "text/plain", caller(ex) + "\n"));
        server.createContext("/", ex -> {
            lookups.incrementAndGet();
            String path = ex.getRequestURI().getPath().substring(1);
            String ip = path.isEmpty() ? caller(ex) : path;
            JSONObject record = records.get(ip);
            try {
                JSONObject body = record != null
                        ? new JSONObject(record.toString()).put("ip", ip).put("success", true)
                        : new JSONObject().put("ip", ip).put("success", false).put("message", "No data for " + ip);
                reply(ex, "application/json", body.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    /** What the service knows of one address. */
    public void put(String ip, String city, String country, String countryCode, String isp, int asn) throws JSONException {
        records.put(ip, new JSONObject()
                .put("city", city).put("country", country).put("country_code", countryCode)
                .put("connection", new JSONObject().put("asn", asn).put("isp", isp).put("org", isp)));
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public List<String> echoUrls() {
        return Arrays.asList(baseUrl() + "/echo/json?format=json", baseUrl() + "/echo/text");
    }

    private static String caller(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
