/*
 * STAND-IN for the app's Dart UI and for Android's part around it, under Robolectric (Flutter and
 * a phone are not here). Launches MainActivity, sends method calls through its channel as the UI
 * would, records every reply, event, tunnel state and call the app makes to the UI, and on each
 * pump idles the main looper and does what Android would for what the app started: builds the
 * activities, runs the support service's start commands, destroys it once stopped, and lets the
 * user tap a notification or one of its actions. A printer, when set, hears of every posted or
 * removed notification.
 */
package com.belmebex.app.lab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.belmebex.app.MainActivity;
import com.belmebex.app.RouterWebViewActivity;
import com.belmebex.app.SupportWaitService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class DartUi {
    /** One reply of the method channel. */
    public static final class Reply {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main;
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> tunnelStates = Collections.synchronizedList(new ArrayList<>());
    public final List<MethodCall> callsFromApp = Collections.synchronizedList(new ArrayList<>());
    public ActivityController<RouterWebViewActivity> routerPage;
    public ServiceController<SupportWaitService> supportService;
    /** Hears of notifications posted and removed, when set. */
    public Consumer<String> printer;
    private final BinaryMessenger messenger;
    private final EventChannel.EventSink tunnelSink;
    private Map<Integer, Notification> shownNotifications = new HashMap<>();
    private int startId;

    public DartUi() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Launches MainActivity with the given intent, as the launcher or a notification would. */
    public DartUi(Intent launch) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        messenger = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartHandler(MainActivity.METHOD_CHANNEL, (call, result) -> callsFromApp.add(call));
        messenger.listen(MainActivity.EVENT_CHANNEL, null, sink(events));
        tunnelSink = sink(tunnelStates);
        pump();
    }

    @SuppressWarnings("unchecked")
    private static EventChannel.EventSink sink(List<Map<String, Object>> into) {
        return new EventChannel.EventSink() {
            @Override public void success(Object event) { into.add((Map<String, Object>) event); }
            @Override public void error(String code, String message, Object details) {
                into.add(Map.of("type", "stream_error", "code", code));
            }
            @Override public void endOfStream() {}
        };
    }

    public void listenToTunnel() {
        messenger.listen(MainActivity.TUNNEL_CHANNEL, null, tunnelSink);
    }

    public void cancelTunnel() {
        messenger.cancel(MainActivity.TUNNEL_CHANNEL, null);
    }

    /** Sends a call as the UI would and returns at once; the reply fills in as the looper runs. */
    public Reply send(String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(MainActivity.METHOD_CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { reply.value = result; reply.done = true; }
            @Override public void error(String code, String message, Object details) {
                reply.errorCode = code;
                reply.errorMessage = message;
                reply.errorDetails = details;
                reply.done = true;
            }
            @Override public void notImplemented() { reply.notImplemented = true; reply.done = true; }
        });
        return reply;
    }

    /** Sends a call and pumps until it is answered (at most 30 s). */
    public Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Reply reply = send(method, arguments);
        if (!waitFor(() -> reply.done, 30_000)) throw new AssertionError("no reply to " + method);
        return reply;
    }

    /** Pumps until the condition holds or the time runs out; says whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Idles the main looper and does Android's part for what the app started or stopped. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (supportService == null) {
                supportService = Robolectric.buildService(SupportWaitService.class, started).create();
            }
            supportService.withIntent(started).startCommand(0, ++startId);
        }
        boolean stopAsked = shadowOf(app).getNextStoppedService() != null;
        if (supportService != null && (stopAsked || shadowOf(supportService.get()).isStoppedBySelf())) {
            supportService.destroy();
            supportService = null;
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (target.equals(MainActivity.class.getName())) {
                main.newIntent(started);
            } else if (target.equals(RouterWebViewActivity.class.getName())) {
                routerPage = Robolectric.buildActivity(RouterWebViewActivity.class, started).setup();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (printer != null) printNotificationChanges();
    }

    public Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The user taps the notification (actionTitle null) or one of its actions. */
    public void tap(int id, String actionTitle) throws PendingIntent.CanceledException {
        Notification n = notification(id);
        if (n == null) throw new IllegalStateException("no notification " + id);
        PendingIntent target = n.contentIntent;
        if (actionTitle != null) {
            target = null;
            for (Notification.Action action : n.actions) {
                if (action.title.toString().equalsIgnoreCase(actionTitle)) target = action.actionIntent;
            }
            if (target == null) throw new IllegalStateException("notification " + id + " has no action " + actionTitle);
        }
        target.send();
        pump();
    }

    private void printNotificationChanges() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            now.put(sbn.getId(), sbn.getNotification());
        }
        for (Map.Entry<Integer, Notification> e : now.entrySet()) {
            if (shownNotifications.get(e.getKey()) != e.getValue()) printer.accept("notification " + e.getKey() + " posted: " + describe(e.getValue()));
        }
        for (Integer id : shownNotifications.keySet()) {
            if (!now.containsKey(id)) printer.accept("notification " + id + " removed");
        }
        shownNotifications = now;
    }

    public static String describe(Notification n) {
        StringBuilder s = new StringBuilder()
                .append('"').append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" — \"")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
        if (n.actions != null) for (Notification.Action a : n.actions) s.append(" [").append(a.title).append(']');
        return s.toString();
    }
}
