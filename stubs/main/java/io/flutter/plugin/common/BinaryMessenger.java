/*
 * STAND-IN for Flutter's binary messenger (not served). The real one carries encoded bytes
 * between Dart and the platform; this one hands the channel objects over directly. The app's
 * channels register their handlers here by channel name, and the host playing the Dart UI reaches
 * them through invokeMethod, listen and cancel, and receives the app's own calls through
 * setDartHandler; calls made before that wait for it.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> buffered = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    /** Dart side: a call on a method channel; with no handler it is not implemented, as in Flutter. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }

    /** Dart side: starts listening on an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onListen(arguments, sink);
    }

    /** Dart side: stops listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    /** Dart side: receives the calls the app makes on a method channel, first those that waited. */
    public synchronized void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
        List<MethodCall> waiting = buffered.remove(channel);
        if (waiting != null) for (MethodCall call : waiting) handler.onMethodCall(call, null);
    }

    /** Like Flutter's channel buffers, a call made before Dart listens waits for its handler. */
    synchronized void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMethodCall(call, null);
        else buffered.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
    }
}
