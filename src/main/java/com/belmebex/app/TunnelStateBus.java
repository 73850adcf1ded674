/*
 * Keeps one process-wide copy of the latest tunnel state and fans it out to registered sinks.
 * publish replaces the state and posts it to each sink, and attach registers a sink and posts the
 * current state to it. Every delivery is a separate task on the main looper, so sinks receive
 * events in posting order.
 */
package com.belmebex.app;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Singleton holding the latest tunnel state and the set of attached sinks. Delivery is posted to the main
 * thread. A new sink immediately receives the latest state.
 */
public final class TunnelStateBus {
    public static final TunnelStateBus INSTANCE = new TunnelStateBus();
    private TunnelStateBus() {}

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final CopyOnWriteArrayList<StateSink> sinks = new CopyOnWriteArrayList<>();
    /**
     * Starting state before any publish: idle status, with an empty string or zero for every other
     * key.
     */
    private static volatile Map<String, ?> latestState = MapsKt.mapOf(new Pair[]{
            new Pair("status", "idle"), new Pair("gatewayIp", ""),
            new Pair("transportMode", ""), new Pair("remainingSeconds", 0),
            new Pair("bytesUp", 0L), new Pair("bytesDown", 0L),
            new Pair("connectedDevicesCount", 0), new Pair("message", ""),
            new Pair("error", "")
    });

    public void attach(StateSink sink) {
        sinks.add(sink);
        emitToSink(sink, latestState);    // catch the new listener up immediately
    }

    public void detach(StateSink sink) { sinks.remove(sink); }

    public Map<String, Object> getLatestState() { return (Map<String, Object>) latestState; }

    public void publish(Map<String, ?> event) {
        // The whole map reference is replaced, not merged, so each event must carry every key that
        // listeners rely on.
        latestState = event;
        for (StateSink sink : sinks) emitToSink(sink, event);
    }

    private void emitToSink(StateSink sink, Map<String, ?> event) {
        // Any exception from deliver is swallowed inside that one task, so a failing sink does not
        // stop the others.
        mainHandler.post(() -> { try { sink.deliver(event); } catch (Exception ignore) {} });
    }
}
