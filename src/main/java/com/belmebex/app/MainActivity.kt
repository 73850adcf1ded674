/*
 * The app's only Flutter screen. configureFlutterEngine creates the native classes once and
 * answers the Dart UI's calls on one method channel; ping, traceroute, LAN scan and speed test
 * events stream to the UI over an event channel on the main thread, and tunnel state over its own
 * event channel through TunnelStateBus. An intent from the incoming-support alert (open, accept or
 * decline), at creation or as a new intent, withdraws the alert and hands the action and session
 * ID to the UI.
 */
package com.belmebex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.FlutterAdInspector
import io.flutter.plugins.googlemobileads.FlutterMobileAdsWrapper
import io.flutter.plugins.googlemobileads.InspectorListener
import java.util.concurrent.Executors

/**
 * Fields are filled in configureFlutterEngine and read by onMethodCall. Replies and stream events
 * are posted to mainHandler so they reach Flutter on the main thread, and blocking calls go to the
 * background pool.
 */
class MainActivity : FlutterActivity() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool starts a new thread whenever every existing one is busy, so several slow
     * replyInBackground calls can run side by side.
     */
    private val background = Executors.newCachedThreadPool()
    private lateinit var diagnostics: NetworkDiagnosticsEngine
    private lateinit var speedTest: SpeedTestEngine
    private lateinit var vault: RouterCredentialVault
    private val mobileAds = FlutterMobileAdsWrapper()
    /**
     * Stays null until configureFlutterEngine runs, and handleIncomingSupport's ?. call sends
     * nothing while it is null.
     */
    private var channel: MethodChannel? = null
    /**
     * Set by the event channel's onListen and cleared by onCancel. emit reads it when a posted
     * task runs, so events emitted after a cancel are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Created before the method handler is registered at the end of this block, so an incoming
        // call never finds a lateinit engine unset.
        diagnostics = NetworkDiagnosticsEngine(this)
        speedTest = SpeedTestEngine(this)
        vault = RouterCredentialVault(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        channel = MethodChannel(messenger, METHOD_CHANNEL).apply { setMethodCallHandler(::onMethodCall) }
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Each listen replaces the previous sink, so only the latest Dart subscription
                    // receives events.
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            },
        )
        EventChannel(messenger, TUNNEL_CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                // Remembers the StateSink currently attached to TunnelStateBus, so it can be
                // detached later.
                private var sink: StateSink? = null

                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Detaches any earlier sink first; without this, a second listen would leave
                    // two sinks attached and each tunnel state would be sent twice.
                    sink?.let { TunnelStateBus.INSTANCE.detach(it) }
                    // events may be null, and then each state is silently skipped.
                    sink = StateSink { state -> events?.success(state) }.also { TunnelStateBus.INSTANCE.attach(it) }
                }

                override fun onCancel(arguments: Any?) {
                    // Detaching on cancel stops the bus from pushing states to a stream Dart has
                    // closed.
                    sink?.let { TunnelStateBus.INSTANCE.detach(it) }
                    sink = null
                }
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers the case where the activity is first started from an alert action.
        handleIncomingSupport(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this intent from now on, instead of the one the activity was
        // created with.
        setIntent(intent)
        handleIncomingSupport(intent)
    }

    private fun handleIncomingSupport(intent: Intent?) {
        // An intent without the action extra did not come from the support alert and is ignored.
        val action = intent?.getStringExtra(SupportWaitService.EXTRA_INCOMING_ACTION) ?: return
        // A missing session ID is sent to Dart as an empty string, not null.
        val sessionId = intent.getStringExtra(SupportWaitService.EXTRA_INCOMING_SESSION_ID).orEmpty()
        SupportWaitService.cancelIncomingAlert(this)
        channel?.invokeMethod("onIncomingSupport", mapOf("action" to action, "sessionId" to sessionId))
    }

    private fun emit(event: Map<String, Any?>) {
        // SpeedTestEngine calls back from its worker threads, so every event is posted to the main
        // looper before it touches the sink.
        mainHandler.post { eventSink?.success(event) }
    }

    /** Runs a blocking call off the main thread and replies on it. */
    private fun replyInBackground(result: MethodChannel.Result, work: () -> Any?) {
        // Catches Exception but not Error. The early return@execute means each call replies
        // exactly once, either with native_error or with success.
        background.execute {
            val value = try {
                work()
            } catch (e: Exception) {
                mainHandler.post { result.error("native_error", e.message, null) }
                return@execute
            }
            mainHandler.post { result.success(value) }
        }
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Read for every method even where unused; a missing wifiOnly means false and a missing
        // routerKey means an empty key.
        val wifiOnly = call.argument<Boolean>("wifiOnly") ?: false
        val routerKey = call.argument<String>("routerKey").orEmpty()
        // Gives null unless overWifi is true; SpeedTestEngine then falls back to the active
        // network.
        fun chosenNetwork() = if (call.argument<Boolean>("overWifi") == true) diagnostics.findCurrentWifiNetwork() else null
        when (call.method) {
            "startPing" -> {
                // Returns to Dart at once; the ping results arrive later as events through emit.
                // Defaults are 4 pings of 56 bytes, 1000 ms apart.
                diagnostics.startPing(
                    host = call.argument<String>("host").orEmpty(),
                    count = call.argument<Int>("count") ?: 4,
                    packetSize = call.argument<Int>("packetSize") ?: 56,
                    intervalMs = call.argument<Int>("intervalMs") ?: 1000,
                    resolveHostname = call.argument<Boolean>("resolveHostname") ?: true,
                    wifiOnly = wifiOnly,
                    onEvent = ::emit,
                )
                result.success(null)
            }
            "startTraceroute" -> {
                // Defaults to 30 hops when maxHops is absent.
                diagnostics.startTraceroute(
                    host = call.argument<String>("host").orEmpty(),
                    maxHops = call.argument<Int>("maxHops") ?: 30,
                    onEvent = ::emit,
                    wifiOnly = wifiOnly,
                )
                result.success(null)
            }
            "stop" -> {
                diagnostics.stop()
                result.success(null)
            }
            "quickPing" -> replyInBackground(result) {
                // Runs on the pool, because quickPingMs blocks until it has a result.
                diagnostics.quickPingMs(call.argument<String>("host").orEmpty(), wifiOnly = wifiOnly)
            }
            "quickCheckHosts" -> replyInBackground(result) {
                diagnostics.quickCheckHostsOverWifi(call.argument<List<String>>("hosts").orEmpty(), null, wifiOnly)
            }
            "getWifiMetrics" -> result.success(diagnostics.getWifiMetrics())
            "getNeighborAps" -> result.success(diagnostics.getNeighborAps())
            "getPublicNetworkInfo" -> replyInBackground(result) {
                diagnostics.getPublicNetworkInfo(chosenNetwork(), call.argument<Boolean>("forceRefresh") ?: false)
            }
            "probePublicIpOnly" -> replyInBackground(result) {
                // Replies null when no current Wi-Fi network is found, without probing.
                diagnostics.findCurrentWifiNetwork()?.let { diagnostics.probePublicIpOnly(it) }
            }
            "getPhoneTrafficStats" ->
                result.success(diagnostics.getPhoneTrafficStats(call.argument<Boolean>("sessionReset") ?: false))
            "startLanDeviceScan" -> {
                diagnostics.startLanDeviceScan(::emit)
                result.success(null)
            }
            "startSpeedTest" -> {
                // Dart gets success even if a run is already active; in that case the only sign is
                // an error event on the stream.
                speedTest.start(
                    SpeedTestEngine.Endpoints(
                        call.argument<String>("downloadUrl").orEmpty(),
                        call.argument<String>("uploadUrl").orEmpty(),
                    ),
                    chosenNetwork(),
                    SpeedCallback { event -> emit(event) },
                )
                result.success(null)
            }
            "cancelSpeedTest" -> {
                speedTest.cancel()
                result.success(null)
            }
            "openRouterPage" -> {
                // Opens the router page in RouterWebViewActivity; isBn picks Bengali dialog titles
                // and the Bengali loading label.
                startActivity(
                    Intent(this, RouterWebViewActivity::class.java)
                        .putExtra(RouterWebViewActivity.EXTRA_URL, call.argument<String>("url").orEmpty())
                        .putExtra(RouterWebViewActivity.EXTRA_IS_BN, call.argument<Boolean>("isBn") ?: false),
                )
                result.success(null)
            }
            "vaultSave" -> result.success(
                vault.save(routerKey, call.argument<String>("username").orEmpty(), call.argument<String>("password").orEmpty()),
            )
            "vaultGet" -> result.success(
                vault.get(routerKey)?.let {
                    // Replies null when nothing is stored for routerKey, otherwise a map with the
                    // saved fields.
                    mapOf("username" to it.username, "password" to it.password, "updatedAtMs" to it.updatedAtMs)
                },
            )
            "vaultDelete" -> {
                vault.delete(routerKey)
                result.success(null)
            }
            "vaultSavePort" -> {
                // The port defaults to 80 and the scheme to an empty string when Dart omits them.
                vault.savePort(routerKey, call.argument<String>("scheme").orEmpty(), call.argument<Int>("port") ?: 80)
                result.success(null)
            }
            "vaultGetPort" -> result.success(vault.getPort(routerKey)?.let { mapOf("scheme" to it.scheme, "port" to it.port) })
            "isAutoSaveEnabled" -> result.success(vault.isAutoSaveEnabled())
            "setAutoSaveEnabled" -> {
                // A missing enabled argument turns auto-save on rather than off.
                vault.setAutoSaveEnabled(call.argument<Boolean>("enabled") ?: true)
                result.success(null)
            }
            "isSyncToCustomerEnabled" -> result.success(vault.isSyncToCustomerEnabled())
            "setSyncToCustomerEnabled" -> {
                // As with auto-save, a missing argument means true.
                vault.setSyncToCustomerEnabled(call.argument<Boolean>("enabled") ?: true)
                result.success(null)
            }
            "startSupportStandby" -> {
                // The standby length defaults to 10 minutes; the strings are passed as-is, empty
                // when absent.
                SupportWaitService.start(
                    this,
                    call.argument<String>("baseUrl").orEmpty(),
                    call.argument<String>("fixedId").orEmpty(),
                    call.argument<String>("deviceSecret").orEmpty(),
                    call.argument<Int>("minutes") ?: 10,
                )
                result.success(null)
            }
            "stopSupportStandby" -> {
                SupportWaitService.stop(this)
                result.success(null)
            }
            "openAdInspector" -> FlutterAdInspector.openAdInspector(
                this,
                mobileAds,
                object : InspectorListener {
                    // Each listener callback completes the pending result, so the Dart call
                    // resolves only when the inspector reports back.
                    override fun onSuccess(value: Any?) = result.success(value)

                    override fun onError(code: String, message: String?, domain: String?) = result.error(code, message, domain)
                },
            )
            else -> result.notImplemented()
        }
    }

    /**
     * These names must match the channel names the Dart side opens, or calls and streams never
     * connect.
     */
    companion object {
        const val METHOD_CHANNEL = "com.belmebex.app/native"
        const val EVENT_CHANNEL = "com.belmebex.app/events"
        const val TUNNEL_CHANNEL = "com.belmebex.app/tunnel"
    }
}
