/*
 * THE START: launches MainActivity under Robolectric inside the lab with the stand-ins (the phone
 * described from the lab namespace, the geo/IP, support and speed-test servers on 127.0.0.1, the
 * engine's URL settings pointed at them) and plays the Dart UI from standard input, one line each:
 *
 *   METHOD [JSON-ARGUMENTS]        a method channel call, e.g. startPing {"host":"192.168.77.1","count":3};
 *                                  $SUPPORT and $SPEED stand for the support and speed-test servers' URLs
 *   :isp-request {"sessionId":"S-1","isp":"Lab ISP","technician":"Rahim","seconds":90}
 *   :isp-withdraw                  the ISP withdraws its support request
 *   :tap {"id":7004,"action":"Accept"}   taps a notification action (no action: the notification)
 *   :ad-close / :ad-error {"code":1,"message":"...","domain":"..."}   the ad inspector closes
 *   :page-progress {"progress":45} / :page-alert {"message":"..."} / :page-confirm {"message":"..."}
 *   :dialog {"button":"OK"}        presses a button of the dialog on screen
 *   :back                          presses Back on the router page
 *   :wait {"ms":3000}              lets the app run for a while
 *
 * It prints every reply, event, tunnel state, call the app makes to the UI and notification the
 * app posts or removes. At the end of input it waits for the ping, traceroute, LAN scan or speed
 * test still running, and until the app has been quiet for 4 s.
 * Run by StartMain (see README).
 */
package com.belmebex.app.lab;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.belmebex.app.NetworkDiagnosticsEngine;
import com.belmebex.app.R;
import com.belmebex.app.RouterWebViewActivity;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";
    private long lastOutputMs = System.currentTimeMillis();
    private AlertDialog shownDialog;
    private Object announcedPage;
    private JsResult pageResult;
    /** Tools with a run going: from the call that starts one to its done or error event, or a stop. */
    private final java.util.Set<String> running = new java.util.HashSet<>();
    private static final Map<String, String> STARTS = Map.of(
            "startPing", "ping", "startTraceroute", "traceroute", "startLanDeviceScan", "devices", "startSpeedTest", "speedtest");

    @Test
    public void play() throws Exception {
        LabDevice device = LabDevice.install(org.robolectric.RuntimeEnvironment.getApplication());
        try (GeoServer geo = new GeoServer();
             SupportServer support = new SupportServer("lab-device", "lab-secret");
             SpeedServer speed = new SpeedServer()) {
            geo.put("203.0.113.5", "Lab City", "Labland", "LL", "Lab Transit", 64500);
            geo.put("127.0.0.1", "Phone Town", "Labland", "LL", "Lab ISP", 64501);
            NetworkDiagnosticsEngine.Companion.setGeoLookupUrl(geo.baseUrl());
            NetworkDiagnosticsEngine.Companion.setIpEchoUrls(geo.echoUrls());
            DartUi ui = new DartUi();
            ui.printer = this::print;
            ui.listenToTunnel();
            print("lab: phone " + device.localIp + "/" + device.prefixLength + " on " + device.interfaceName
                    + ", gateway " + device.gatewayIp + ", DNS " + device.dnsServers
                    + "; target 203.0.113.5; LAN devices 192.168.77.20 (web), 192.168.77.30 (refuses)");
            print("lab: support server $SUPPORT = " + support.baseUrl() + " (fixedId lab-device, deviceSecret lab-secret)");
            print("lab: speed test server $SPEED = " + speed.baseUrl() + " (/download and /upload)");
            print("lab: geo/IP service " + geo.baseUrl() + " knows 203.0.113.5 and 127.0.0.1 (this phone's address as it sees it)");

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                } finally {
                    lines.add(END);
                }
            }, "stdin");
            reader.setDaemon(true);
            reader.start();

            List<Object[]> pending = new ArrayList<>();
            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                drain(ui, pending);
                if (END.equals(line)) break;
                if (line == null || line.isBlank() || line.startsWith("#")) continue;
                try {
                    handle(line.trim().replace("$SUPPORT", support.baseUrl()).replace("$SPEED", speed.baseUrl()),
                            ui, support, speed, pending);
                } catch (Exception e) {
                    print("host error: " + e);
                }
            }
            while (!pending.isEmpty() || !running.isEmpty() || System.currentTimeMillis() - lastOutputMs < 4_000) {
                Thread.sleep(50);
                drain(ui, pending);
            }
            print("speed test server counted: sent " + speed.bytesSent.get() + " bytes, received " + speed.bytesReceived.get() + " bytes");
        }
    }

    private void handle(String line, DartUi ui, SupportServer support, SpeedServer speed, List<Object[]> pending) throws Exception {
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        JSONObject args = space < 0 ? new JSONObject() : new JSONObject(line.substring(space + 1));
        if (!word.startsWith(":")) {
            print("call " + word + " " + args);
            if (word.matches("stop|startPing|startTraceroute")) running.removeAll(List.of("ping", "traceroute"));
            if (STARTS.containsKey(word)) running.add(STARTS.get(word));
            if (word.equals("cancelSpeedTest")) running.remove("speedtest");
            pending.add(new Object[] {word, ui.send(word, toMap(args))});
            return;
        }
        switch (word) {
            case ":isp-request" -> {
                support.putRequest(args.getString("sessionId"), args.optString("isp"), args.optString("technician"), args.optInt("seconds", 90));
                print("isp: request " + args.getString("sessionId") + " is up");
            }
            case ":isp-withdraw" -> {
                support.withdraw();
                print("isp: request withdrawn");
            }
            case ":tap" -> ui.tap(args.getInt("id"), args.has("action") ? args.getString("action") : null);
            case ":ad-close" -> print("ads: inspector closed " + MobileAds.closeAdInspector(null));
            case ":ad-error" -> print("ads: inspector error " + MobileAds.closeAdInspector(
                    new AdInspectorError(args.getInt("code"), args.optString("message"), args.optString("domain"))));
            case ":page-progress" -> {
                routerWebView(ui).getWebChromeClient().onProgressChanged(routerWebView(ui), args.getInt("progress"));
                printPage(ui);
            }
            case ":page-alert", ":page-confirm" -> {
                WebView view = routerWebView(ui);
                // Robolectric's JsResult tells the receiver of a confirm and records a cancel.
                JsResult result = new JsResult(r -> print("page: script confirmed"));
                pageResult = result;
                if (word.equals(":page-alert")) {
                    view.getWebChromeClient().onJsAlert(view, view.getUrl(), args.optString("message"), result);
                } else {
                    view.getWebChromeClient().onJsConfirm(view, view.getUrl(), args.optString("message"), result);
                }
            }
            case ":dialog" -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                String button = args.optString("button", "OK");
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    if (dialog.getButton(which) != null && button.contentEquals(dialog.getButton(which).getText())) {
                        dialog.getButton(which).performClick();
                    }
                }
                ui.pump();
                if (pageResult != null && shadowOf(pageResult).wasCancelled()) print("page: script cancelled");
            }
            case ":back" -> {
                ui.routerPage.get().onBackPressed();
                print("page: back pressed; finishing " + ui.routerPage.get().isFinishing());
            }
            case ":wait" -> {
                long until = System.currentTimeMillis() + args.optLong("ms", 1000);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                    ui.pump();
                }
            }
            default -> print("host: unknown command " + word);
        }
        ui.pump();
    }

    private WebView routerWebView(DartUi ui) {
        if (ui.routerPage == null) throw new IllegalStateException("the router page is not open");
        return ui.routerPage.get().findViewById(R.id.router_web_view);
    }

    private void printPage(DartUi ui) {
        RouterWebViewActivity page = ui.routerPage.get();
        print("page: url " + routerWebView(ui).getUrl() + ", progress bar "
                + (page.getProgressBar().getVisibility() == android.view.View.VISIBLE ? "at " + page.getProgressBar().getProgress() : "hidden")
                + ", title \"" + page.getTitle() + "\"");
    }

    /** Pumps the app and prints what came out since the last time. */
    private void drain(DartUi ui, List<Object[]> pending) {
        ui.pump();
        for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
            Object[] p = it.next();
            DartUi.Reply reply = (DartUi.Reply) p[1];
            if (!reply.done) continue;
            it.remove();
            if (reply.notImplemented) print("reply " + p[0] + ": not implemented");
            else if (reply.errorCode != null) print("reply " + p[0] + ": error " + reply.errorCode + " \"" + reply.errorMessage + "\" " + reply.errorDetails);
            else print("reply " + p[0] + ": " + json(reply.value));
        }
        drainList(ui.events, "event");
        drainList(ui.tunnelStates, "tunnel");
        synchronized (ui.callsFromApp) {
            for (MethodCall call : ui.callsFromApp) print("ui <- " + call.method + " " + json(call.arguments));
            ui.callsFromApp.clear();
        }
        if (ui.routerPage != null && ui.routerPage != announcedPage) {
            announcedPage = ui.routerPage;
            print("page: opened on " + routerWebView(ui).getUrl() + (ui.routerPage.get().isBn() ? " (Bengali)" : ""));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            print("dialog: \"" + shadowOf(dialog).getTitle() + "\" — \"" + shadowOf(dialog).getMessage() + "\"");
        }
    }

    private void drainList(List<Map<String, Object>> list, String label) {
        synchronized (list) {
            for (Map<String, Object> m : list) {
                print(label + " " + json(m));
                String type = String.valueOf(m.get("type"));
                if (type.matches("(device_scan_)?(done|error)")) running.remove(String.valueOf(m.get("tool")));
            }
            list.clear();
        }
    }

    private void print(String text) {
        lastOutputMs = System.currentTimeMillis();
        System.out.println(text);
        System.out.flush();
    }

    private static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped.toString();
    }

    private static Map<String, Object> toMap(JSONObject o) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(o.get(key)));
        }
        return map;
    }

    private static Object toJava(Object v) throws Exception {
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(toJava(((JSONArray) v).get(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
