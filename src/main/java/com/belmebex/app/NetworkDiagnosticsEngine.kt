/*
 * Runs Wi-Fi diagnostics from an Android phone by calling the system ping binary and the
 * connectivity APIs. It covers streaming ping and traceroute sessions, one-shot latency checks,
 * Wi-Fi link metrics, public IP lookup, phone traffic rates and a sweep of the local /24 for
 * devices. Ping and traceroute share one single-thread executor and report through an onEvent
 * callback. Each event is a map whose "type" key marks a started, per-reply or per-hop, done or
 * error event. Each start bumps runGeneration, and every loop and callback compares it with the
 * generation it captured, so stop() or a newer run silences an older one without waiting for it.
 * When Wi-Fi lacks validated internet, pings can be bound to its local IPv4 with -I so they leave
 * through Wi-Fi rather than the default route.
 */
package com.belmebex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Holds only application-context references, so an instance does not keep an activity alive. All
 * tools share the generation counter and running flag below, so starting any ping or traceroute
 * cancels whichever one was active.
 */
class NetworkDiagnosticsEngine(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Source of the network list, capabilities and link properties used by every tool.
     */
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Nullable cast. Wi-Fi info falls back to this manager only below Android S, and a missing
     * service leaves the link metrics at zero.
     */
    @Suppress("DEPRECATION")
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    /**
     * Used only for extractGatewayIp on Wi-Fi link properties.
     */
    private val dualController = DualNetworkController(appContext)
    /**
     * Ping and traceroute share this one thread. A new run queues until the previous run's loop
     * notices the generation change and returns.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from executor so a LAN sweep can run alongside a ping or traceroute.
     */
    private val scanExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs reverse DNS and geo lookups for traceroute hops. With three threads, at most three hop
     * lookups are in flight and the rest queue.
     */
    private val enrichPool = Executors.newFixedThreadPool(3)
    /**
     * Per-IP hop metadata, kept for the engine's lifetime with no eviction. Empty results are
     * stored too, so an IP whose lookup failed is not queried again.
     */
    private val geoCache = ConcurrentHashMap<String, HopMeta>()
    /**
     * Shared default client with the 2500 ms and 3000 ms values. Used for hop enrichment, and for
     * public info when no Wi-Fi network is given.
     */
    private val geoHttp =
        OkHttpClient.Builder().apply {
            connectTimeout(2500L, TimeUnit.MILLISECONDS)
            readTimeout(3000L, TimeUnit.MILLISECONDS)
        }.build()

    /**
     * Enrichment result for one hop. Fields hold empty strings rather than null when a lookup
     * finds nothing, and networkTag is always empty when enrichHopAsync builds it.
     */
    data class HopMeta(
        val hostname: String,
        val city: String,
        val countryCode: String,
        val isp: String,
        val asn: String,
        val networkTag: String,
    )

    /**
     * Parsed outcome of one ping process. reachedTarget needs exit code 0, a time= value and no
     * TTL-exceeded text, and ttlExceeded marks a traceroute hop reply. execFailed means the binary
     * itself failed rather than the host staying silent, which triggers the retries in
     * runSingleIcmpPing.
     */
    data class SinglePingResult(
        val reachedTarget: Boolean,
        val responderIp: String?,
        val rttMs: Double?,
        val ttl: Int?,
        val replyBytes: Int? = null,
        val ttlExceeded: Boolean,
        val execFailed: Boolean,
    )

    /**
     * True while a ping or traceroute loop should keep going. stop() clears it, and a run's
     * finally block clears it only if that run is still current.
     */
    private val running = AtomicBoolean(false)
    /**
     * Process of the current tracked ping, so stop() can destroy it from another thread. Quick
     * checks pass trackActive = false and never touch it.
     */
    @Volatile
    private var activeProcess: Process? = null
    /**
     * Incremented by stop() and by each start. A worker keeps the value it received and drops all
     * further events once the counter moves on.
     */
    private val runGeneration = AtomicInteger(0)
    /**
     * Guards startLanDeviceScan so only one sweep runs at a time.
     */
    private val scanningDevices = AtomicBoolean(false)

    /**
     * Last counter values and sample time used for the rate; -1 and 0 mean no sample yet. Every
     * traffic field is read and written only under trafficLock.
     */
    private var trafficLastRx = -1L
    private var trafficLastTx = -1L
    private var trafficLastSampleMs = 0L
    private var trafficLastRxBps = 0L
    private var trafficLastTxBps = 0L
    /**
     * Counter values when the session began; session totals are measured from here.
     */
    private var trafficSessionStartRx = -1L
    private var trafficSessionStartTx = -1L
    private val trafficLock = Any()

    /**
     * Returns the phone-wide receive and transmit rates in bytes per second, plus bytes since the
     * session start, from TrafficStats totals. Meant to be polled: the first call, or one with
     * sessionReset, only stores a baseline and reports rates of zero.
     */
    fun getPhoneTrafficStats(sessionReset: Boolean = false): Map<String, Any> {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        // Devices without counter support get a fixed all-zero map with supported = false, and no
        // state is touched.
        if (rx == TrafficStats.UNSUPPORTED.toLong() || tx == TrafficStats.UNSUPPORTED.toLong()) {
            return mapOf(
                "supported" to false,
                "rxBps" to 0L,
                "txBps" to 0L,
                "sessionRxBytes" to 0L,
                "sessionTxBytes" to 0L,
            )
        }
        val now = System.currentTimeMillis()
        synchronized(trafficLock) {
            // Restarts the session on request, on the first call, or when a counter is below its
            // session start. This keeps session totals from going negative after the counters
            // drop.
            if (sessionReset || trafficSessionStartRx < 0L ||
                rx < trafficSessionStartRx || tx < trafficSessionStartTx
            ) {
                trafficSessionStartRx = rx
                trafficSessionStartTx = tx
            }
            // First sample or reset: store the baseline and report zero, because a rate needs two
            // samples.
            if (sessionReset || trafficLastSampleMs == 0L) {
                trafficLastRx = rx
                trafficLastTx = tx
                trafficLastSampleMs = now
                trafficLastRxBps = 0L
                trafficLastTxBps = 0L
            } else {
                val intervalMs = now - trafficLastSampleMs
                // Samples less than 400 ms apart keep the previous rate and baseline, so fast
                // polling does not divide small deltas by tiny intervals. Example: 500,000 bytes
                // received over 500 ms gives 500000 * 1000 / 500 = 1,000,000 B/s.
                if (intervalMs >= 400L) {
                    // Clamped at zero so a falling counter shows no throughput rather than a
                    // negative rate.
                    val rxDelta = (rx - trafficLastRx).coerceAtLeast(0L)
                    val txDelta = (tx - trafficLastTx).coerceAtLeast(0L)
                    trafficLastRxBps = rxDelta * 1000L / intervalMs
                    trafficLastTxBps = txDelta * 1000L / intervalMs
                    trafficLastRx = rx
                    trafficLastTx = tx
                    trafficLastSampleMs = now
                }
            }
            // Session totals are computed on every call, even when the rate was not refreshed.
            val sessionRx = (rx - trafficSessionStartRx).coerceAtLeast(0L)
            val sessionTx = (tx - trafficSessionStartTx).coerceAtLeast(0L)
            return mapOf(
                "supported" to true,
                "rxBps" to trafficLastRxBps,
                "txBps" to trafficLastTxBps,
                "sessionRxBytes" to sessionRx,
                "sessionTxBytes" to sessionTx,
            )
        }
    }

    /**
     * The generation is bumped first, so any running loop or late callback sees it is stale before
     * the process dies. Destroying the process also ends the blocked ping that loop is waiting on.
     */
    fun stop() {
        runGeneration.incrementAndGet()
        running.set(false)
        try {
            activeProcess?.destroy()
        } catch (_: Exception) {}
        activeProcess = null
    }

    /**
     * Streams pings to host on the shared executor. It reports started, then one ping_reply per
     * probe with running statistics, then done. An invalid host gets an immediate error on the
     * caller's thread and nothing is queued.
     */
    fun startPing(
        host: String,
        count: Int,
        packetSize: Int = 56,
        intervalMs: Int = 1000,
        resolveHostname: Boolean = true,
        networkHandle: Network? = null,
        wifiOnly: Boolean = false,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        val trimmed = sanitizeHost(host)
        if (!isValidHost(trimmed)) {
            onEvent(
                mapOf(
                    "type" to "error",
                    "tool" to "ping",
                    "message" to "Invalid hostname or IP address.",
                ),
            )
            return
        }
        // Cancels any active ping or traceroute before this run takes a new generation.
        stop()
        // A count of zero or less means ping until stopped
        val continuous = count <= 0
        // Clamps the inputs to 1–500 probes, a 16–1400 byte payload and 200 ms to 10 s between
        // probes. Continuous runs report a count of 0.
        val safeCount = if (continuous) 0 else count.coerceIn(1, 500)
        val safeSize = packetSize.coerceIn(16, 1400)
        val safeInterval = intervalMs.coerceIn(200, 10_000).toLong()
        val generation = runGeneration.incrementAndGet()
        running.set(true)
        executor.execute {
            try {
                // LAN status is judged from the host text, so a hostname that resolves to a
                // private address counts as non-LAN here.
                val targetIsLan = ItpProtocol.isPrivateIPv4(trimmed)
                // Without an explicit handle, the first non-VPN Wi-Fi network is used; this is
                // null when there is no Wi-Fi.
                val wifi = networkHandle ?: findCurrentWifiNetwork()
                val wifiIsPublic = isWifiValidated(wifi)
                // Chooses the -I source address. wifiOnly mode always uses the Wi-Fi IPv4, and LAN
                // targets use it when Wi-Fi is not validated. Otherwise the source is null, so the
                // system picks the route.
                val sourceIp =
                    when {
                        wifi == null -> null
                        wifiOnly -> getWifiLocalIPv4(wifi)
                        targetIsLan && !wifiIsPublic -> getWifiLocalIPv4(wifi)
                        else -> null
                    }
                // In wifiOnly mode a public target must resolve over Wi-Fi and answer one 2-second
                // ping sent from the Wi-Fi address. Otherwise the run ends with an error and no
                // started event.
                if (wifiOnly && !targetIsLan) {
                    val wifiPublicIp = wifi?.let { resolveIPv4OverNetwork(trimmed, it) }
                    val verifyPing = wifiPublicIp?.let { publicIp ->
                        if (sourceIp != null) runSingleIcmpPing(publicIp, null, 2, sourceIp = sourceIp) else null
                    }
                    // A null sourceIp also lands here, because verifyPing is then null.
                    if (wifiPublicIp == null || verifyPing?.reachedTarget != true) {
                        onEvent(
                            mapOf(
                                "type" to "error",
                                "tool" to "ping",
                                "message" to "Customer's Wi-Fi router has no internet access (Tunnel active via Customer's 4G). Local Router Login, Gateway Ping, and LAN Devices still work.",
                            ),
                        )
                        return@execute
                    }
                }
                // A failed lookup is not fatal: the sanitized host text is pinged as it stands.
                val ip =
                    (
                        try {
                            if (wifi != null) {
                                resolveIPv4OverNetwork(trimmed, wifi)
                            } else {
                                resolveIPv4(trimmed)
                            }
                        } catch (_: Exception) {
                            null
                        }
                    ) ?: trimmed
                var resolvedName = ""
                // Reverse lookup runs only for a typed IPv4 literal with no explicit network. A
                // name equal to the IP counts as no name, and a failed lookup leaves resolvedName
                // empty.
                if (resolveHostname && networkHandle == null && IPV4_LITERAL_REGEX.matches(trimmed)) {
                    try {
                        val canon = InetAddress.getByName(ip).canonicalHostName
                        if (!canon.isNullOrBlank() && canon != ip) {
                            resolvedName = canon
                        }
                    } catch (_: Exception) {}
                }

                onEvent(
                    mapOf(
                        "type" to "started",
                        "tool" to "ping",
                        "host" to trimmed,
                        "ip" to ip,
                        "resolvedHostname" to resolvedName,
                        "count" to safeCount,
                        "packetSize" to safeSize,
                        "intervalMs" to safeInterval,
                        "continuous" to continuous,
                    ),
                )

                // Running statistics for this run. min starts at Double.MAX_VALUE so the first
                // successful reply sets it. The reported loss, min and max are recomputed after
                // every probe.
                var sent = 0
                var received = 0
                var lossPercent = 0.0
                var minMs = 0.0
                var maxMs = 0.0
                var sumMs = 0.0
                var jitterSum = 0.0
                var jitterCount = 0
                var lastRtt: Double? = null
                var seq = 0
                var min = Double.MAX_VALUE
                var max = 0.0

                // Ends on stop(), on a newer run, or after safeCount probes unless the run is
                // continuous.
                while (running.get() && runGeneration.get() == generation &&
                    (continuous || seq < safeCount)
                ) {
                    // seq and sent move together; both count probes attempted, including timeouts.
                    seq++
                    sent++
                    val result = runSingleIcmpPing(
                        destinationIp = ip,
                        ttl = null,
                        timeoutSeconds = 2,
                        packetSizeBytes = safeSize,
                        sourceIp = sourceIp,
                    )
                    // A probe counts as received only when the target was reached and a time was
                    // parsed. TTL-exceeded or unparsed replies count as lost.
                    val success = result.reachedTarget && result.rttMs != null
                    if (success) {
                        val rtt = result.rttMs!!
                        received++
                        sumMs += rtt
                        if (rtt < min) min = rtt
                        if (rtt > max) max = rtt
                        // Jitter is the mean absolute change between consecutive successful RTTs.
                        // Example: 10, 14 and 12 ms give (4 + 2) / 2 = 3.0 ms. A timeout in
                        // between does not reset lastRtt.
                        val previous = lastRtt
                        if (previous != null) {
                            jitterSum += abs(rtt - previous)
                            jitterCount++
                        }
                        lastRtt = rtt
                    }
                    // Example: 3 sent and 2 received gives 1 / 3 * 100 = 33.33, rounded to 33.3.
                    // Min, max and average stay 0.0 until the first reply.
                    lossPercent = if (sent > 0) round1((sent - received).toDouble() / sent * 100.0) else 0.0
                    minMs = if (received > 0) round1(min) else 0.0
                    maxMs = if (received > 0) round1(max) else 0.0
                    val avg = if (received > 0) round1(sumMs / received) else 0.0
                    val jitter = if (jitterCount > 0) round1(jitterSum / jitterCount) else 0.0

                    // Re-checked after the probe, which can block for seconds, so a stopped run
                    // does not emit a late reply.
                    if (runGeneration.get() != generation) break
                    // ip prefers the address that actually replied. packetSize subtracts the
                    // 8-byte ICMP header from the parsed reply size, so 64 becomes 56, and
                    // otherwise falls back to the requested size. wireBytes falls back to the
                    // requested size plus 8.
                    onEvent(
                        mapOf(
                            "type" to "ping_reply",
                            "tool" to "ping",
                            "seq" to seq,
                            "host" to trimmed,
                            "ip" to (result.responderIp ?: ip),
                            "ttl" to (result.ttl ?: 0),
                            "packetSize" to (
                                if (success && result.replyBytes != null && result.replyBytes > 8) {
                                    result.replyBytes - 8
                                } else {
                                    safeSize
                                }
                            ),
                            "wireBytes" to (result.replyBytes ?: (safeSize + 8)),
                            "rttMs" to result.rttMs?.let { round1(it) },
                            "timedOut" to !success,
                            "sent" to sent,
                            "received" to received,
                            "lossPercent" to lossPercent,
                            "minMs" to minMs,
                            "avgMs" to avg,
                            "maxMs" to maxMs,
                            "jitterMs" to jitter,
                        ),
                    )

                    // Checked before sleeping so a finite run ends right after its last reply,
                    // without waiting one more interval.
                    if (!continuous && seq >= safeCount) break
                    // Skips the sleep and lets the loop condition end a stopped run.
                    if (!running.get() || runGeneration.get() != generation) continue
                    try {
                        Thread.sleep(safeInterval)
                    } catch (_: InterruptedException) {
                        // The loop condition re-checks the run state
                    }
                }

                // done is sent only if no stop() or newer run came in, so a cancelled run ends
                // silently.
                if (runGeneration.get() == generation) {
                    onEvent(
                        mapOf(
                            "type" to "done",
                            "tool" to "ping",
                            "host" to trimmed,
                            "ip" to ip,
                        ),
                    )
                }
            } catch (e: Exception) {
                // Errors from a cancelled run are dropped, since the process was destroyed on
                // purpose.
                if (runGeneration.get() == generation) {
                    onEvent(
                        mapOf(
                            "type" to "error",
                            "tool" to "ping",
                            "message" to (e.message ?: "Ping failed."),
                        ),
                    )
                }
            } finally {
                // Only the current run clears the flag, so a stale run cannot switch off the run
                // that replaced it.
                if (runGeneration.get() == generation) {
                    running.set(false)
                }
            }
        }
    }

    /**
     * Sends one probe per TTL from 1 up to maxHops, clamped to 1–30, and emits a trace_hop for
     * each TTL. It ends at the target, after a run of silent hops, or at the hop limit.
     */
    fun startTraceroute(
        host: String,
        maxHops: Int,
        onEvent: (Map<String, Any?>) -> Unit,
        networkHandle: Network? = null,
        wifiOnly: Boolean = false,
    ) {
        val trimmed = sanitizeHost(host)
        if (!isValidHost(trimmed)) {
            onEvent(
                mapOf(
                    "type" to "error",
                    "tool" to "traceroute",
                    "message" to "Invalid hostname or IP address.",
                ),
            )
            return
        }
        stop()
        val safeMaxHops = maxHops.coerceIn(1, 30)
        val generation = runGeneration.incrementAndGet()
        running.set(true)
        executor.execute {
            try {
                val targetIsLan = ItpProtocol.isPrivateIPv4(trimmed)
                val wifi = networkHandle ?: findCurrentWifiNetwork()
                val wifiIsPublic = isWifiValidated(wifi)
                // In wifiOnly mode any non-LAN target ends with an error before resolution, so a
                // wifiOnly traceroute can only reach private targets.
                if (wifiOnly && !targetIsLan) {
                    onEvent(
                        mapOf(
                            "type" to "error",
                            "tool" to "traceroute",
                            "message" to "Customer's Wi-Fi router currently has no internet access (Tunnel running over Customer's 4G). Restore router internet to trace external hops.",
                        ),
                    )
                    return@execute
                }
                // Unlike ping, the Wi-Fi address is the source for any target whenever Wi-Fi is
                // not validated, not only for LAN targets.
                val sourceIp =
                    when {
                        wifi == null -> null
                        wifiOnly -> getWifiLocalIPv4(wifi)
                        !wifiIsPublic -> getWifiLocalIPv4(wifi)
                        else -> null
                    }
                // Unlike ping, a host that cannot be resolved is an error here, because hop
                // replies are compared with this IP.
                val ip =
                    (
                        if (wifi != null) {
                            resolveIPv4OverNetwork(trimmed, wifi)
                        } else {
                            resolveIPv4(trimmed)
                        }
                    ) ?: run {
                        onEvent(
                            mapOf(
                                "type" to "error",
                                "tool" to "traceroute",
                                "message" to "Could not resolve IPv4 address for $trimmed.",
                            ),
                        )
                        return@execute
                    }
                onEvent(
                    mapOf(
                        "type" to "started",
                        "tool" to "traceroute",
                        "host" to trimmed,
                        "ip" to ip,
                        "maxHops" to safeMaxHops,
                    ),
                )

                // Counts consecutive silent hops; reset whenever a hop answers with TTL exceeded.
                var silentHopCount = 0
                for (hop in 1..safeMaxHops) {
                    if (!running.get() || runGeneration.get() != generation) break

                    val t0 = System.nanoTime()
                    // The elapsed time measured around this probe includes process start-up. It is
                    // used only when no time= value is parsed.
                    val hopResult = runSingleIcmpPing(ip, hop, 2, sourceIp = sourceIp)
                    var rtt = (System.nanoTime() - t0) / 1_000_000.0
                    if (runGeneration.get() != generation) break

                    // The destination answered at this TTL, so this is the final hop.
                    if (hopResult.reachedTarget) {
                        val hopIp = hopResult.responderIp ?: ip
                        rtt = round1(hopResult.rttMs ?: rtt)
                        emitHopWithEnrichment(hop, hopIp, rtt, timedOut = false, reachedTarget = true, generation, onEvent)
                        break
                    }

                    val hopIp = hopResult.responderIp
                    // No TTL-exceeded reply, or no responder address: the hop shows as * and the
                    // loop moves on.
                    if (!hopResult.ttlExceeded || hopIp.isNullOrBlank()) {
                        silentHopCount++
                        onEvent(
                            mapOf(
                                "type" to "trace_hop",
                                "tool" to "traceroute",
                                "hop" to hop,
                                "ip" to "*",
                                "rttMs" to null,
                                "timedOut" to true,
                                "reachedTarget" to false,
                            ),
                        )
                        // Gives up after four silent hops in a row, but only from hop 10 on.
                        // Example: silent hops 7 to 10 reach a silentHopCount of 4 at hop 10 and
                        // the trace ends, while the same gap at hops 3 to 6 keeps going.
                        if (hop >= 10 && silentHopCount >= 4) break
                        if (hop == safeMaxHops) break
                        continue
                    }

                    // The TTL-exceeded reply rarely carries a usable time, so the hop address is
                    // pinged directly for its RTT. If that ping times out, the earlier elapsed
                    // time is kept.
                    silentHopCount = 0
                    // Ping the hop itself for its round-trip time
                    val hopPingResult = runSingleIcmpPing(
                        destinationIp = hopIp,
                        ttl = null,
                        timeoutSeconds = 1,
                        sourceIp = sourceIp,
                    )
                    // A TTL-exceeded reply from the target's own IP also ends the trace.
                    val reachedFinal = hopIp == ip
                    rtt = round1(hopPingResult.rttMs ?: rtt)
                    emitHopWithEnrichment(hop, hopIp, rtt, timedOut = false, reachedTarget = reachedFinal, generation, onEvent)

                    if (reachedFinal) break
                }

                // As with ping, done and errors are suppressed once the run is stale.
                if (runGeneration.get() == generation) {
                    onEvent(
                        mapOf(
                            "type" to "done",
                            "tool" to "traceroute",
                            "host" to trimmed,
                            "ip" to ip,
                        ),
                    )
                }
            } catch (e: Exception) {
                if (runGeneration.get() == generation) {
                    onEvent(
                        mapOf(
                            "type" to "error",
                            "tool" to "traceroute",
                            "message" to (e.message ?: "Traceroute failed."),
                        ),
                    )
                }
            } finally {
                if (runGeneration.get() == generation) {
                    running.set(false)
                }
            }
        }
    }

    /**
     * Emits the hop at once with any local network tag. Only hops without a tag later get a
     * trace_hop_meta event from the background lookup.
     */
    private fun emitHopWithEnrichment(
        hop: Int,
        ip: String,
        rttMs: Double,
        timedOut: Boolean,
        reachedTarget: Boolean,
        generation: Int,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        val networkTag = classifyLocalIp(ip, hop)
        onEvent(
            mapOf(
                "type" to "trace_hop",
                "tool" to "traceroute",
                "hop" to hop,
                "ip" to ip,
                "rttMs" to rttMs,
                "timedOut" to timedOut,
                "reachedTarget" to reachedTarget,
                "networkTag" to networkTag,
            ),
        )
        if (networkTag.isNotEmpty()) return
        enrichHopAsync(hop, ip, generation, onEvent)
    }

    private fun classifyLocalIp(ip: String, hop: Int): String =
        when {
            ItpProtocol.isPrivateIPv4(ip) -> {
                if (hop == 1) {
                    "Local Router (LAN)"
                } else {
                    "Private Network (LAN)"
                }
            }
            isCgnatIPv4(ip) -> "ISP Private Network (CGNAT)"
            ip.startsWith("127.") || ip.startsWith("169.254.") -> "Local Network"
            else -> ""
        }

    /**
     * A cached hop is emitted on the calling thread at once. Others are looked up on enrichPool,
     * so meta events may arrive in any order and after later hops.
     */
    private fun enrichHopAsync(
        hop: Int,
        ip: String,
        generation: Int,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        geoCache[ip]?.let { cached ->
            emitMeta(hop, ip, cached, generation, onEvent)
            return
        }
        enrichPool.execute {
            // Skips queued work for a run that was stopped or replaced before the task started.
            if (runGeneration.get() != generation) return@execute
            var hostname = ""
            try {
                // Reverse DNS comes first; a name equal to the IP, or any failure, leaves hostname
                // empty.
                val canon = InetAddress.getByName(ip).canonicalHostName
                if (!canon.isNullOrBlank() && canon != ip) hostname = canon
            } catch (_: Exception) {}
            var city = ""
            var countryCode = ""
            var isp = ""
            var asn = ""
            // Geo lookup over the shared default client. Any network or JSON failure leaves the
            // remaining fields empty, and the hostname found above still counts.
            try {
                val req =
                    Request.Builder().apply {
                        url("$geoLookupUrl/$ip")
                        header("User-Agent", "ISPTrace/1.1")
                    }.build()
                geoHttp.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string() ?: ""
                        if (body.isNotEmpty()) {
                            val json = JSONObject(body)
                            // Fields are read only when the response reports success. ISP falls
                            // back to the organisation field, and the ASN is shown as AS plus the
                            // number only when it is positive.
                            if (json.optBoolean("success", false)) {
                                city = json.optString("city", "").trim()
                                countryCode = json.optString("country_code", "").trim()
                                val conn = json.optJSONObject("connection")
                                if (conn != null) {
                                    isp = conn.optString("isp", "").trim()
                                    if (isp.isEmpty()) {
                                        isp = conn.optString("org", "").trim()
                                    }
                                    val asnNum = conn.optInt("asn", 0)
                                    if (asnNum > 0) asn = "AS$asnNum"
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
            val meta =
                HopMeta(
                    hostname = hostname,
                    city = city,
                    countryCode = countryCode,
                    isp = isp,
                    asn = asn,
                    networkTag = "",
                )
            // Cached even when every field is empty, so a failed IP is not queried again during
            // the engine's lifetime.
            geoCache[ip] = meta
            emitMeta(hop, ip, meta, generation, onEvent)
        }
    }

    /**
     * Drops events from stale runs and from hops where nothing was found. An ASN alone does not
     * count as metadata.
     */
    private fun emitMeta(
        hop: Int,
        ip: String,
        meta: HopMeta,
        generation: Int,
        onEvent: (Map<String, Any?>) -> Unit,
    ) {
        if (runGeneration.get() != generation) return
        val hasMeta = meta.hostname.isNotEmpty() ||
            meta.city.isNotEmpty() ||
            meta.countryCode.isNotEmpty() ||
            meta.isp.isNotEmpty()
        if (!hasMeta) return
        onEvent(
            mapOf(
                "type" to "trace_hop_meta",
                "tool" to "traceroute",
                "hop" to hop,
                "ip" to ip,
                "hostname" to meta.hostname,
                "city" to meta.city,
                "countryCode" to meta.countryCode,
                "isp" to meta.isp,
                "asn" to meta.asn,
                "networkTag" to meta.networkTag,
            ),
        )
    }

    /**
     * Returns the RTT of one untracked 2-second ping rounded to 0.1 ms, or null for an invalid
     * host, a failure or a timeout. Runs on the caller's thread and is not cancelled by stop().
     */
    fun quickPingMs(host: String, networkHandle: Network? = null, wifiOnly: Boolean = false): Double? {
        val trimmed = sanitizeHost(host)
        if (!isValidHost(trimmed)) return null
        val targetIsLan = ItpProtocol.isPrivateIPv4(trimmed)
        val wifi = networkHandle ?: findCurrentWifiNetwork()
        val wifiIsPublic = isWifiValidated(wifi)
        // A public target in wifiOnly mode must resolve over Wi-Fi and ping from the Wi-Fi
        // address; any missing piece returns null.
        if (wifiOnly && !targetIsLan) {
            if (wifi == null) return null
            val resolved = resolveIPv4OverNetwork(trimmed, wifi) ?: return null
            val sourceIp = getWifiLocalIPv4(wifi) ?: return null
            val pinged = runSingleIcmpPing(resolved, null, 2, sourceIp = sourceIp, trackActive = false).rttMs
            return if (pinged != null) round1(pinged) else null
        }
        // LAN targets use the Wi-Fi address in wifiOnly mode, or when Wi-Fi is not validated.
        // Public targets here always use default routing.
        val sourceIp =
            when {
                !targetIsLan -> null
                wifi == null -> null
                wifiOnly -> getWifiLocalIPv4(wifi)
                !wifiIsPublic -> getWifiLocalIPv4(wifi)
                else -> null
            }
        // Public hosts resolve over Wi-Fi when it is present, falling back to the raw text. LAN
        // hosts are pinged as typed.
        val resolved =
            when {
                !targetIsLan && wifi != null -> resolveIPv4OverNetwork(trimmed, wifi) ?: trimmed
                else -> trimmed
            }
        val pinged = runSingleIcmpPing(resolved, null, 2, sourceIp = sourceIp, trackActive = false).rttMs
        return if (pinged != null) round1(pinged) else null
    }

    /**
     * Allows only letters, digits, dots and hyphens, up to 120 characters. A leading hyphen is
     * rejected because the host is passed to ping as a command argument, where it would be read as
     * an option.
     */
    private fun isValidHost(value: String): Boolean {
        if (value.isBlank()) return false
        if (!SAFE_HOST_REGEX.matches(value)) return false
        if (value.startsWith("-")) return false
        return true
    }

    private fun sanitizeHost(raw: String): String {
        var h = raw.trim().lowercase()
        if (h.startsWith("https://")) h = h.removePrefix("https://")
        if (h.startsWith("http://")) h = h.removePrefix("http://")
        val slash = h.indexOf('/')
        if (slash >= 0) h = h.substring(0, slash)
        val colon = h.indexOf(':')
        if (colon >= 0) h = h.substring(0, colon)
        return h.trim()
    }

    /**
     * Uses the system resolver and prefers an IPv4 result, else the first address of any family.
     * Unlike resolveIPv4OverNetwork, it lets lookup exceptions reach the caller.
     */
    private fun resolveIPv4(host: String): String? {
        val addresses = InetAddress.getAllByName(host)
        return addresses.firstOrNull { it is Inet4Address }?.hostAddress
            ?: addresses.firstOrNull()?.hostAddress
    }

    /**
     * IPv4 literals come back unchanged. Names resolve through the given network's DNS, and any
     * failure returns null.
     */
    private fun resolveIPv4OverNetwork(host: String, network: Network): String? {
        if (IPV4_LITERAL_REGEX.matches(host)) return host
        return try {
            val addresses = network.getAllByName(host)
            addresses.firstOrNull { it is Inet4Address }?.hostAddress
                ?: addresses.firstOrNull()?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True only when Wi-Fi has both the internet and the validated capabilities. A null network or
     * missing capabilities gives false.
     */
    private fun isWifiValidated(wifi: Network?): Boolean =
        wifi != null &&
            cm.getNetworkCapabilities(wifi)?.let { caps ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true

    /**
     * Runs one ping with -c 1 and -W timeout, using ping6 for addresses containing a colon when
     * that binary exists. The source address is kept only if it is an IPv4 literal and the target
     * is not IPv6.
     */
    private fun runSingleIcmpPing(
        destinationIp: String,
        ttl: Int?,
        timeoutSeconds: Int,
        packetSizeBytes: Int? = null,
        sourceIp: String? = null,
        trackActive: Boolean = true,
    ): SinglePingResult {
        val looksIpv6 = destinationIp.contains(":")
        val basePing =
            if (looksIpv6 && File("/system/bin/ping6").exists()) "/system/bin/ping6" else "/system/bin/ping"
        val usableSourceIp =
            if (!looksIpv6 && !sourceIp.isNullOrBlank() && IPV4_LITERAL_REGEX.matches(sourceIp)) {
                sourceIp
            } else {
                null
            }

        // The first attempt passes every option. The retries below each drop options, so one call
        // can start up to three processes.
        var result = execPingCommand(
            buildPingArgs(basePing, timeoutSeconds, usableSourceIp, packetSizeBytes, ttl, destinationIp, true, true),
            trackActive,
            timeoutSeconds,
        )
        // Retry without -s, then without -I, when the ping binary rejects an option
        if (result.execFailed && packetSizeBytes != null) {
            result = execPingCommand(
                buildPingArgs(basePing, timeoutSeconds, usableSourceIp, packetSizeBytes, ttl, destinationIp, false, true),
                trackActive,
                timeoutSeconds,
            )
        }
        // The last retry omits both -s and -I, so that probe may leave by the default route
        // instead of the Wi-Fi address.
        if (result.execFailed && usableSourceIp != null) {
            result = execPingCommand(
                buildPingArgs(basePing, timeoutSeconds, usableSourceIp, packetSizeBytes, ttl, destinationIp, false, false),
                trackActive,
                timeoutSeconds,
            )
        }
        return result
    }

    /**
     * Builds the arguments in a fixed order; -s is added only for sizes within 16–1400, and -t
     * only for traceroute probes. Example: ping -c 1 -W 2 -I src -s 56 target.
     */
    private fun buildPingArgs(
        pingBinary: String,
        timeoutSeconds: Int,
        sourceIp: String?,
        packetSizeBytes: Int?,
        ttl: Int?,
        destinationIp: String,
        includePacketSize: Boolean,
        useSourceIp: Boolean,
    ): List<String> {
        val args = mutableListOf(pingBinary, "-c", "1", "-W", timeoutSeconds.toString())
        if (useSourceIp && sourceIp != null) {
            args.add("-I")
            args.add(sourceIp)
        }
        if (includePacketSize && packetSizeBytes != null) {
            if (packetSizeBytes in 16..1400) {
                args.add("-s")
                args.add(packetSizeBytes.toString())
            }
        }
        if (ttl != null) {
            args.add("-t")
            args.add(ttl.toString())
        }
        args.add(destinationIp)
        return args
    }

    /**
     * Runs one ping process, reads its merged stdout and stderr to the end, and parses the text.
     * Any exception during start or reading yields a result marked execFailed.
     */
    private fun execPingCommand(
        command: List<String>,
        trackActive: Boolean = true,
        timeoutSeconds: Int = 2,
    ): SinglePingResult {
        var process: Process? = null
        var watchdog: Thread? = null
        return try {
            val started = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            process = started
            // Only tracked runs expose the process to stop(), so untracked quick checks cannot
            // overwrite a running session's process.
            if (trackActive) {
                activeProcess = started
            }
            // Kill the ping if it outlives its own timeout
            val watchdogMs = (timeoutSeconds.coerceIn(1, 5) + 2) * 1000L
            // Example: a timeoutSeconds of 2 gives (2 + 2) * 1000 = 4000 ms. The clamp keeps the
            // watchdog between 3 and 7 seconds.
            val timer = Thread {
                try {
                    Thread.sleep(watchdogMs)
                    if (started.isAlive) {
                        started.destroyForcibly()
                    }
                } catch (_: Exception) {}
            }
            watchdog = timer
            // Daemon so a sleeping watchdog never keeps the app process alive; it is interrupted
            // once the ping exits.
            timer.isDaemon = true
            timer.start()
            val out = StringBuilder()
            // Reading to the end of the stream before waitFor keeps the child from blocking on a
            // full output pipe.
            BufferedReader(InputStreamReader(started.inputStream)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    out.appendLine(line)
                    line = reader.readLine()
                }
            }
            val exitCode = started.waitFor()
            timer.interrupt()
            if (trackActive) {
                activeProcess = null
            }

            val rawOutput = out.toString()
            // Each pattern takes its first match in the output; with -c 1 that is the single reply
            // line or the error text.
            val timeMatch = TIME_PATTERN.matcher(rawOutput)
            val rttMs =
                if (timeMatch.find()) {
                    timeMatch.group(1)?.toDoubleOrNull()
                } else {
                    null
                }
            val ttlMatch = TTL_PATTERN.matcher(rawOutput)
            val ttl =
                if (ttlMatch.find()) {
                    ttlMatch.group(1)?.toIntOrNull()
                } else {
                    null
                }
            val bytesMatch = BYTES_PATTERN.matcher(rawOutput)
            val replyBytes =
                if (bytesMatch.find()) {
                    bytesMatch.group(1)?.toIntOrNull()
                } else {
                    null
                }
            val fromMatch = FROM_IP_PATTERN.matcher(rawOutput)
            val responderIp =
                if (fromMatch.find()) {
                    fromMatch.group(1)
                } else {
                    null
                }
            val lowerOutput = rawOutput.lowercase()
            // Compared against the lowercased text, so any capitalisation matches.
            val ttlExceeded =
                "time to live exceeded" in lowerOutput ||
                    "time exceeded" in lowerOutput
            // Exit code 0 alone is not enough; a time= value is required too.
            val reachedTarget = exitCode == 0 && rttMs != null && !ttlExceeded
            // The ping binary itself failed (bad option, no permission) rather than the host not answering
            val execFailed =
                !reachedTarget &&
                    (
                        !ttlExceeded &&
                            (
                                exitCode == 2 ||
                                    "operation not permitted" in lowerOutput ||
                                    "permission denied" in lowerOutput ||
                                    "socket:" in lowerOutput ||
                                    "invalid option" in lowerOutput ||
                                    "usage:" in lowerOutput
                            )
                    )
            SinglePingResult(
                reachedTarget = reachedTarget,
                responderIp = responderIp,
                rttMs = rttMs,
                ttl = ttl,
                replyBytes = replyBytes,
                ttlExceeded = ttlExceeded,
                execFailed = execFailed,
            )
        } catch (_: Exception) {
            // Stops the watchdog and kills the process if start-up or reading threw.
            watchdog?.interrupt()
            try {
                process?.destroyForcibly()
            } catch (_: Exception) {}
            if (trackActive) {
                activeProcess = null
            }
            SinglePingResult(
                reachedTarget = false,
                responderIp = null,
                rttMs = null,
                ttl = null,
                ttlExceeded = false,
                execFailed = true,
            )
        }
    }

    /**
     * Rounds to one decimal place. Example: 12.34 * 10 = 123.4, rounded to 123, gives 12.3.
     */
    private fun round1(value: Double): Double = kotlin.math.round(value * 10.0) / 10.0

    /**
     * Picks the first non-VPN network with Wi-Fi transport, in the order the platform lists them.
     */
    internal fun findCurrentWifiNetwork(): Network? =
        cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps != null &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

    /**
     * Returns the first IPv4 address on the network's link, which the ping tools use as the -I
     * source. Null when the network or its link properties are gone.
     */
    private fun getWifiLocalIPv4(network: Network?): String? {
        if (network == null) return null
        val lp = cm.getLinkProperties(network) ?: return null
        return lp.linkAddresses
            .find { it.address is Inet4Address }
            ?.address
            ?.hostAddress
    }

    private fun isCgnatIPv4(value: String): Boolean =
        try {
            val address = InetAddress.getByName(value)
            if (address !is Inet4Address) {
                false
            } else {
                val bytes = address.address
                val b0 = bytes[0].toInt() and 0xFF
                val b1 = bytes[1].toInt() and 0xFF
                b0 == 100 && b1 in 64..127
            }
        } catch (_: Exception) {
            false
        }

    private fun computeSubnetCidr(localIp: String, prefix: Int): String {
        val parts = localIp.split(".")
        if (parts.size != 4) return ""
        val cidr = prefix.coerceIn(8, 32)
        return try {
            val b0 = parts[0].toInt() shl 24
            val b1 = parts[1].toInt() shl 16
            val b2 = parts[2].toInt() shl 8
            val b3 = parts[3].toInt()
            val ip = b0 or b1 or b2 or b3
            val mask = if (cidr == 0) 0 else (-1 shl (32 - cidr))
            val net = ip and mask
            // ushr keeps the sign bit from spreading when the first octet is 128 or more.
            val o1 = (net ushr 24) and 0xFF
            val o2 = (net ushr 16) and 0xFF
            val o3 = (net ushr 8) and 0xFF
            val o4 = net and 0xFF
            "$o1.$o2.$o3.$o4/$cidr"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Maps a centre frequency to a band and channel. Examples: 2437 gives (2437 - 2407) / 5 = 6,
     * 5180 gives 36, and 5955 gives channel 1 on 6 GHz. 2484 is the special channel 14, and
     * unknown frequencies give an empty band and channel 0.
     */
    private fun frequencyToBandAndChannel(freqMhz: Int): Pair<String, Int> =
        when {
            freqMhz == 2484 -> "2.4 GHz" to 14
            freqMhz in 2412..2472 -> "2.4 GHz" to ((freqMhz - 2407) / 5)
            freqMhz in 5180..5885 -> "5 GHz" to ((freqMhz - 5000) / 5)
            freqMhz in 5955..7115 -> "6 GHz" to ((freqMhz - 5950) / 5)
            else -> "" to 0
        }

    /**
     * Tries a TCP connect to two ports over the given network with a 160 ms limit, then an
     * isReachable check of 150 ms. Any success marks the host alive.
     */
    private fun isLanHostAlive(network: Network, ip: String): Boolean {
        val timeoutMs = 160
        for (port in intArrayOf(62078, 80)) {
            val start = System.nanoTime()
            try {
                network.socketFactory.createSocket().use { socket ->
                    socket.tcpNoDelay = true
                    socket.connect(InetSocketAddress(ip, port), timeoutMs)
                }
                return true
            } catch (_: ConnectException) {
                // A quick refusal still means a host answered
                val ms = (System.nanoTime() - start) / 1_000_000.0
                // The cutoff is 160 - 10 = 150 ms; a refusal that took nearly the whole timeout is
                // treated like silence.
                if (ms < timeoutMs - 10) return true
            } catch (_: Exception) {}
        }
        return try {
            InetAddress.getByName(ip).isReachable(150)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Pings twice with a 1-second timeout and keeps the lower RTT. A miss on the first ping
     * returns null without a second try. Example: 3.4 and 2.9 ms gives 2.9.
     */
    private fun measurePureIcmpLanRttMs(destinationIp: String, sourceIp: String?): Double? {
        val first =
            runSingleIcmpPing(
                destinationIp,
                ttl = null,
                timeoutSeconds = 1,
                sourceIp = sourceIp,
                trackActive = false,
            )
        if (first.rttMs == null) return null
        val second =
            runSingleIcmpPing(
                destinationIp,
                ttl = null,
                timeoutSeconds = 1,
                sourceIp = sourceIp,
                trackActive = false,
            )
        val best =
            if (second.rttMs != null) {
                minOf(first.rttMs!!, second.rttMs!!)
            } else {
                first.rttMs
            }
        return round1(best!!)
    }

    /**
     * Reads the kernel ARP table into a map from IP to uppercase MAC. It skips the header line,
     * entries with flags 0x0, all-zero MACs and any MAC not 17 characters long. An unreadable file
     * gives an empty map.
     */
    private fun readArpTableSafe(): Map<String, String> {
        val map = HashMap<String, String>()
        try {
            val file = File("/proc/net/arp")
            if (!file.canRead()) return map
            file.bufferedReader().useLines { lines ->
                lines.drop(1).forEach { line ->
                    val parts = line.trim().split("\\s+".toRegex())
                    if (parts.size >= 4) {
                        val ip = parts[0]
                        val flags = parts[2]
                        val mac = parts[3].lowercase()
                        if (flags != "0x0" && mac != "00:00:00:00:00:00" && mac.length == 17) {
                            map[ip] = mac.uppercase()
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return map
    }

    /**
     * Asks two public IP echo services in turn, through a client bound to the given Wi-Fi network.
     * Returns the first public IPv4 literal found, or null if every endpoint fails.
     */
    fun probePublicIpOnly(wifiNetwork: Network): String? {
        val probeHttp =
            OkHttpClient.Builder().apply {
                socketFactory(wifiNetwork.socketFactory)
                dns(NetworkHostResolver(wifiNetwork))
                connectTimeout(2_000L, TimeUnit.MILLISECONDS)
                readTimeout(2_200L, TimeUnit.MILLISECONDS)
            }.build()
        for (url in ipEchoUrls) {
            try {
                val req =
                    Request.Builder().apply {
                        url(url)
                        header("User-Agent", "ISPTrace/1.5")
                    }.build()
                probeHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val body = resp.body?.string()?.trim().orEmpty()
                    // One endpoint answers with JSON holding an ip field, the other with plain
                    // text, whose first line is used.
                    val ip =
                        if (body.startsWith("{")) {
                            JSONObject(body).optString("ip", "").trim()
                        } else {
                            body.lines().firstOrNull()?.trim().orEmpty()
                        }
                    // Private or non-literal answers are ignored and the next endpoint is tried.
                    if (IPV4_LITERAL_REGEX.matches(ip) && !ItpProtocol.isPrivateIPv4(ip)) {
                        return ip
                    }
                }
            } catch (_: Exception) {
                // try next endpoint
            }
        }
        return null
    }

    /**
     * Returns public IP, ISP, ASN and location from a geo lookup. Only calls without a network are
     * cached, for 60 seconds unless forceRefresh is set. With a network the request goes through
     * it, and on failure falls back to an IP-only probe with empty location fields.
     */
    fun getPublicNetworkInfo(wifiNetwork: Network? = null, forceRefresh: Boolean = false): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val cached = cachedPublicInfo
        if (!forceRefresh && wifiNetwork == null && cached != null && now - cachedPublicInfoAtMs < 60_000L) {
            return cached
        }
        val requestHttp =
            if (wifiNetwork != null) {
                OkHttpClient.Builder().apply {
                    socketFactory(wifiNetwork.socketFactory)
                    dns(NetworkHostResolver(wifiNetwork))
                    connectTimeout(2_800L, TimeUnit.MILLISECONDS)
                    readTimeout(3_200L, TimeUnit.MILLISECONDS)
                }.build()
            } else {
                geoHttp
            }
        try {
            val req =
                Request.Builder().apply {
                    url("$geoLookupUrl/")
                    header("User-Agent", "ISPTrace/1.5")
                }.build()
            // A return inside the use block leaves the whole function with the result. return@use
            // only leaves the block and falls through to the fallbacks below.
            requestHttp.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful || body.isEmpty()) {
                    return@use
                }
                val json = JSONObject(body)
                if (!json.optBoolean("success", false)) {
                    return@use
                }
                val publicIp = json.optString("ip", "").trim()
                // A private or malformed address is treated as a failed lookup.
                if (!IPV4_LITERAL_REGEX.matches(publicIp) || ItpProtocol.isPrivateIPv4(publicIp)) {
                    return@use
                }
                val conn = json.optJSONObject("connection")
                var isp = conn?.optString("isp", "")?.trim().orEmpty()
                if (isp.isEmpty()) {
                    isp = conn?.optString("org", "")?.trim().orEmpty()
                }
                val asnNum = conn?.optInt("asn", 0) ?: 0
                val asn = if (asnNum > 0) "AS$asnNum" else ""
                val city = json.optString("city", "").trim()
                val country = json.optString("country", "").trim()
                val countryCode = json.optString("country_code", "").trim()
                val result =
                    mapOf(
                        "success" to true,
                        "publicIp" to publicIp,
                        "isp" to isp,
                        "asn" to asn,
                        "city" to city,
                        "country" to country,
                        "countryCode" to countryCode,
                    )
                // Results fetched over a specific network are not cached, so they never answer a
                // later default-route call.
                if (wifiNetwork == null) {
                    cachedPublicInfo = result
                    cachedPublicInfoAtMs = now
                }
                return result
            }
        } catch (_: Exception) {
            // Offline or API unavailable.
        }
        if (wifiNetwork != null) {
            val publicIpOnly = probePublicIpOnly(wifiNetwork)
            if (publicIpOnly != null) {
                return mapOf(
                    "success" to true,
                    "publicIp" to publicIpOnly,
                    "isp" to "",
                    "asn" to "",
                    "city" to "",
                    "country" to "",
                    "countryCode" to "",
                )
            }
        }
        // On total failure the map holds only success = false.
        return mapOf("success" to false)
    }

    /**
     * Collects Wi-Fi link details and connectivity state into one map. Every key is always
     * present, with 0 or an empty string when Wi-Fi is absent.
     */
    fun getWifiMetrics(): Map<String, Any> {
        var wifi: Network? = null
        var wifiCaps: NetworkCapabilities? = null
        var wifiHasInternet = false
        var cellularAvailable = false
        // Scans all non-VPN networks. If several have Wi-Fi transport, the last one seen wins.
        // Cellular counts when it has the internet capability, even without validation.
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifiHasInternet =
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                wifi = network
                wifiCaps = caps
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                cellularAvailable = true
            }
        }
        val linkProps = wifi?.let { cm.getLinkProperties(it) }
        val gatewayIp = dualController.extractGatewayIp(linkProps).orEmpty()
        var localIp = ""
        // Stays 24 when the link has no IPv4 address, though subnetCidr is then empty.
        var prefixLength = 24
        for (la in linkProps?.linkAddresses.orEmpty()) {
            if (la.address is Inet4Address) {
                localIp = la.address.hostAddress.orEmpty()
                prefixLength = la.prefixLength
                break
            }
        }
        val subnetCidr =
            if (localIp.isEmpty()) {
                ""
            } else {
                computeSubnetCidr(localIp, prefixLength)
            }
        val dnsServers =
            linkProps?.dnsServers
                ?.filterIsInstance<Inet4Address>()
                ?.mapNotNull { it.hostAddress }
                ?.distinct()
                ?.joinToString(", ")
                .orEmpty()

        // From Android S on, Wi-Fi details come from the capabilities' transport info; before
        // that, from the deprecated connection info.
        val transportInfo = connectedWifiInfo(wifiCaps)
        // An RSSI outside -120 to -1 dBm is treated as unknown and reported as 0, which
        // signalQuality reads as Offline.
        val rssi =
            transportInfo?.let { info ->
                val d = info.rssi
                if (d in -120..-1) d else 0
            } ?: 0
        val linkSpeed =
            transportInfo?.let { info ->
                val base = info.linkSpeed
                if (base > 0) base else 0
            } ?: 0
        // Directional speeds exist from Android Q; a non-positive value falls back to the overall
        // link speed.
        val txLinkSpeedMbps =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                transportInfo?.txLinkSpeedMbps?.let { if (it > 0) it else linkSpeed } ?: linkSpeed
            } else {
                linkSpeed
            }
        val rxLinkSpeedMbps =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                transportInfo?.rxLinkSpeedMbps?.let { if (it > 0) it else linkSpeed } ?: linkSpeed
            } else {
                linkSpeed
            }
        val frequencyMhz =
            transportInfo?.let { info ->
                val f = info.frequency
                if (f > 0) f else 0
            } ?: 0
        val band = frequencyToBandAndChannel(frequencyMhz)
        val bandLabel = band.first
        val channel = band.second
        // Uses the reported standard from Android R on. For unknown values and older versions it
        // guesses from band and speed: 5 GHz reads as Wi-Fi 5, and 65 Mbps or more as Wi-Fi 4.
        val wifiStandard =
            when {
                wifi == null -> ""
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    when (transportInfo?.wifiStandard) {
                        ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                        ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
                        ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                        ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
                        ScanResult.WIFI_STANDARD_LEGACY -> "Wi-Fi 3"
                        else -> when {
                            bandLabel == "5 GHz" -> "Wi-Fi 5"
                            linkSpeed >= 65 -> "Wi-Fi 4"
                            else -> ""
                        }
                    }
                }
                bandLabel == "5 GHz" -> "Wi-Fi 5"
                linkSpeed >= 65 -> "Wi-Fi 4"
                else -> ""
            }

        // Thresholds are in dBm. Example: -60 fails the -55 test but passes -67, so it is Good,
        // while -80 is Weak.
        val signalQuality =
            when {
                wifi == null || rssi == 0 -> "Offline"
                rssi >= -55 -> "Excellent"
                rssi >= -67 -> "Good"
                rssi >= -75 -> "Fair"
                else -> "Weak"
            }
        // Order matters: validated Wi-Fi wins, then Wi-Fi alongside cellular internet, then Wi-Fi
        // alone, then cellular alone.
        val connectionMode =
            when {
                wifi != null && wifiHasInternet -> "Wi-Fi"
                wifi != null && cellularAvailable -> "Dual Mode (Wi-Fi + Cellular)"
                wifi != null -> "Wi-Fi (No Internet)"
                cellularAvailable -> "Mobile Data"
                else -> "Offline"
            }

        return mapOf(
            "wifiConnected" to (wifi != null),
            "wifiHasInternet" to wifiHasInternet,
            "cellularAvailable" to cellularAvailable,
            "connectionMode" to connectionMode,
            "rssiDbm" to rssi,
            "signalQuality" to signalQuality,
            "linkSpeedMbps" to linkSpeed,
            "txLinkSpeedMbps" to txLinkSpeedMbps,
            "rxLinkSpeedMbps" to rxLinkSpeedMbps,
            "wifiStandard" to wifiStandard,
            "frequencyMhz" to frequencyMhz,
            "band" to bandLabel,
            "channel" to channel,
            "localIp" to localIp,
            "gatewayIp" to gatewayIp,
            "subnetCidr" to subnetCidr,
            "prefixLength" to prefixLength,
            "dnsServers" to dnsServers,
        )
    }

    /**
     * The connected access point's details: from Android S on, the Wi-Fi capabilities' transport
     * info; before that, the deprecated connection info.
     */
    private fun connectedWifiInfo(wifiCaps: NetworkCapabilities?): WifiInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wifiCaps?.transportInfo as? WifiInfo
        } else {
            @Suppress("DEPRECATION")
            wifiManager?.connectionInfo
        }

    /**
     * Turns the last Wi-Fi scan results into NeighborAp values and hands them on as maps,
     * strongest first. isSelf marks the access point this phone is connected to; a 20 MHz result
     * without a centre frequency is centred on its own frequency.
     */
    @Suppress("DEPRECATION")
    fun getNeighborAps(): List<Map<String, Any>> {
        val connected = connectedWifiInfo(findCurrentWifiNetwork()?.let { cm.getNetworkCapabilities(it) })
        return wifiManager?.scanResults.orEmpty()
            .map { r ->
                val (band, channel) = frequencyToBandAndChannel(r.frequency)
                NeighborAp(
                    ssid = r.SSID.orEmpty(),
                    bssid = r.BSSID.orEmpty(),
                    band = band,
                    channel = channel,
                    freqMhz = r.frequency,
                    centerFreqMhz = if (r.centerFreq0 > 0) r.centerFreq0 else r.frequency,
                    widthMhz = when (r.channelWidth) {
                        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
                        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
                        ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
                        ScanResult.CHANNEL_WIDTH_320MHZ -> 320
                        else -> 20
                    },
                    rssiDbm = r.level,
                    isSelf = connected?.bssid != null && r.BSSID.equals(connected.bssid, ignoreCase = true),
                )
            }
            .map { ap ->
                mapOf(
                    "ssid" to ap.ssid,
                    "bssid" to ap.bssid,
                    "band" to ap.band,
                    "channel" to ap.channel,
                    "freq_mhz" to ap.freqMhz,
                    "center_freq_mhz" to ap.centerFreqMhz,
                    "width_mhz" to ap.widthMhz,
                    "rssi_dbm" to ap.rssiDbm,
                    "is_self" to ap.isSelf,
                )
            }
            .sortedWith(RssiDescendingComparator())
    }

    /**
     * Sanitizes, validates and dedupes up to 16 hosts, then checks them in parallel on a private
     * pool of at most 6 threads. It waits at most 4.5 seconds, and entries unfinished by then stay
     * null. The list follows the deduped order, not the input order.
     */
    fun quickCheckHostsOverWifi(
        hosts: List<String>,
        networkHandle: Network?,
        wifiOnly: Boolean,
    ): List<Map<String, Any?>?> {
        val unique =
            hosts
                .map { sanitizeHost(it) }
                .filter { isValidHost(it) }
                .distinct()
                .take(16)
        if (unique.isEmpty()) return emptyList()
        val wifi = networkHandle ?: findCurrentWifiNetwork()
        val pool = Executors.newFixedThreadPool(unique.size.coerceAtMost(6))
        val results = arrayOfNulls<Map<String, Any?>>(unique.size)
        val latch = CountDownLatch(unique.size)
        unique.forEachIndexed { index, host ->
            pool.execute {
                try {
                    val isLan = ItpProtocol.isPrivateIPv4(host)
                    val ip =
                        when {
                            // A LAN host that fails to resolve over Wi-Fi still shows its own
                            // text; a public host shows an empty IP.
                            wifi != null -> resolveIPv4OverNetwork(host, wifi) ?: (if (isLan) host else "")
                            else ->
                                try {
                                    resolveIPv4(host).orEmpty()
                                } catch (_: Exception) {
                                    ""
                                }
                        }
                    // The resolution above is for display only; quickPingMs resolves the host
                    // again and applies its own source-address rules.
                    val rtt = quickPingMs(host, wifi, wifiOnly)
                    // A failed public check in wifiOnly mode is labelled as missing Wi-Fi
                    // internet, because quickPingMs forces such pings through Wi-Fi.
                    val note =
                        when {
                            rtt != null -> ""
                            wifiOnly && !isLan -> "No Wi-Fi Internet"
                            else -> "Timeout"
                        }
                    results[index] =
                        mapOf(
                            "host" to host,
                            "ip" to ip,
                            "rttMs" to rtt,
                            "ok" to (rtt != null),
                            "isLan" to isLan,
                            "note" to note,
                        )
                } catch (_: Exception) {
                    results[index] =
                        mapOf(
                            "host" to host,
                            "ip" to "",
                            "rttMs" to null,
                            "ok" to false,
                            "isLan" to ItpProtocol.isPrivateIPv4(host),
                            "note" to "Error",
                        )
                } finally {
                    latch.countDown()
                }
            }
        }
        // The result of the wait is ignored. shutdownNow interrupts workers still running, and
        // their slots stay null.
        latch.await(4500, TimeUnit.MILLISECONDS)
        pool.shutdownNow()
        return results.toList()
    }

    /**
     * Last default-route public info and the time it was fetched; volatile because
     * getPublicNetworkInfo may be called from several threads.
     */
    @Volatile
    private var cachedPublicInfo: Map<String, Any?>? = null
    @Volatile
    private var cachedPublicInfoAtMs = 0L

    /**
     * Runs scanLanDevices on scanExecutor and relays progress, the final device list or an error
     * as events. A call made while a scan is active returns without any event.
     */
    fun startLanDeviceScan(onEvent: (Map<String, Any?>) -> Unit) {
        if (!scanningDevices.compareAndSet(false, true)) return
        scanExecutor.execute {
            try {
                onEvent(mapOf("type" to "device_scan_started", "tool" to "devices"))
                val devices = scanLanDevices(null) { scanned, total ->
                    onEvent(
                        mapOf(
                            "type" to "device_scan_progress",
                            "tool" to "devices",
                            "scanned" to scanned,
                            "total" to total,
                        ),
                    )
                }
                onEvent(
                    mapOf(
                        "type" to "device_scan_done",
                        "tool" to "devices",
                        "count" to devices.size,
                        "devices" to devices,
                    ),
                )
            } catch (e: Exception) {
                onEvent(
                    mapOf(
                        "type" to "device_scan_error",
                        "tool" to "devices",
                        "message" to (e.message ?: "Failed to scan router LAN."),
                    ),
                )
            } finally {
                // Cleared in finally so a failed scan does not block later ones.
                scanningDevices.set(false)
            }
        }
    }

    /**
     * Sweeps the /24 of the Wi-Fi address with 40 threads and marks hosts alive by TCP probe or
     * ARP entry. It then adds ICMP RTTs and resolver names, and returns an unmodifiable list.
     * Blocks the caller and returns empty when there is no Wi-Fi, no link properties or no private
     * IPv4 to scan from.
     */
    fun scanLanDevices(
        networkHandle: Network? = null,
        onProgress: ((Int, Int) -> Unit)? = null,
    ): List<Map<String, Any?>> {
        val wifiNetwork = networkHandle ?: findCurrentWifiNetwork() ?: return emptyList()
        val wifiLp = cm.getLinkProperties(wifiNetwork) ?: return emptyList()
        val gatewayIpRaw = dualController.extractGatewayIp(wifiLp).orEmpty()
        var localIpRaw = ""
        for (la in wifiLp.linkAddresses) {
            if (la.address is Inet4Address) {
                val hostAddress = la.address.hostAddress
                // Only a private IPv4 on the link is used; otherwise the gateway address picks the
                // subnet.
                if (hostAddress != null && ItpProtocol.isPrivateIPv4(hostAddress)) {
                    localIpRaw = hostAddress
                    break
                }
            }
        }
        val discoveryIpRaw = localIpRaw.ifEmpty { gatewayIpRaw }
        if (!ItpProtocol.isPrivateIPv4(discoveryIpRaw)) return emptyList()
        val parts = discoveryIpRaw.split(".")
        if (parts.size != 4) return emptyList()
        // The first three octets fix the range swept, whatever the real prefix length is.
        val subnet = "${parts[0]}.${parts[1]}.${parts[2]}"
        // ARP is read once before probing, so devices already known to the phone are listed even
        // if they ignore the TCP probes.
        val arpMap = readArpTableSafe()
        val found = ConcurrentHashMap<String, MutableMap<String, Any?>>()

        val scanPool = Executors.newFixedThreadPool(40)
        val total = 254
        val scanned = AtomicInteger(0)

        // Reports every 16th finished address and the 254th. Progress calls come from pool
        // threads, not the caller's thread.
        fun maybeProgress() {
            val count = scanned.incrementAndGet()
            if (onProgress != null && (count % 16 == 0 || count == total)) {
                onProgress(count, total)
            }
        }
        val latch = CountDownLatch(total)

        for (i in 1..total) {
            val ip = "$subnet.$i"
            scanPool.execute {
                try {
                    val isGateway = ip == gatewayIpRaw
                    val isSelf = ip == localIpRaw
                    val mac = arpMap[ip].orEmpty()

                    when {
                        isSelf -> {
                            // The phone's own entry uses the device model as its name and is never
                            // probed.
                            found[ip] = linkedMapOf<String, Any?>(
                                "ip" to ip,
                                "hostname" to Build.MODEL,
                                "rtt_ms" to null,
                                "role" to "This Phone",
                                "mac" to mac,
                                "is_gateway" to false,
                                "is_self" to true,
                            )
                        }
                        isGateway -> {
                            found[ip] = linkedMapOf<String, Any?>(
                                "ip" to ip,
                                "hostname" to "Router Gateway",
                                "rtt_ms" to null,
                                "role" to "Router",
                                "mac" to mac,
                                "is_gateway" to true,
                                "is_self" to false,
                            )
                        }
                        // A client counts if a probe answers or the ARP table already has its MAC.
                        isLanHostAlive(wifiNetwork, ip) ||
                            (mac.isNotEmpty()) ->
                            found[ip] = linkedMapOf<String, Any?>(
                                "ip" to ip,
                                "hostname" to "",
                                "rtt_ms" to null,
                                "role" to "Client",
                                "mac" to mac,
                                "is_gateway" to false,
                                "is_self" to false,
                            )
                    }
                } catch (_: Exception) {
                } finally {
                    // Runs in finally so progress and the latch advance even when a probe throws.
                    maybeProgress()
                    latch.countDown()
                }
            }
        }

        // Waits at most 12 seconds; probes still running after that are not waited for.
        latch.await(12, TimeUnit.SECONDS)
        val list = found.values.toList()
        if (list.isNotEmpty()) {
            try {
                Thread.sleep(120)
            } catch (_: InterruptedException) {}
            // The Wi-Fi address is the ping source only when Wi-Fi is not validated, as in the
            // ping tool's LAN rule.
            val sourceIp = if (!isWifiValidated(wifiNetwork)) getWifiLocalIPv4(wifiNetwork) else null
            // Measure the ICMP round-trip time of every device except this phone
            for (d in list) {
                if (d["is_self"] == true) continue
                val ip = d["ip"] as? String ?: continue
                // Entries are mutable linked maps, so the RTT is written in place. Pings run one
                // device at a time; a silent host costs one 1-second ping, since the second ping
                // is skipped.
                d["rtt_ms"] = measurePureIcmpLanRttMs(ip, sourceIp)
            }
            // The scan pool is handed to the resolver and shut down only after this call returns.
            LanDeviceResolver.resolveDevicesInParallel(wifiNetwork, gatewayIpRaw, list, scanPool)
        }
        scanPool.shutdownNow()
        // Sort keys are gateway 0, phone 1 and others 2, then the last octet as a number, so .10
        // follows .9. An unparsable octet sorts last as 999.
        return Collections.unmodifiableList(
            list.sortedWith(
                compareBy<Map<String, Any?>>(
                    {
                        when {
                            it["is_gateway"] == true -> 0
                            it["is_self"] == true -> 1
                            else -> 2
                        }
                    },
                    { (it["ip"] as? String)?.substringAfterLast('.')?.toIntOrNull() ?: 999 },
                ),
            ),
        )
    }

    companion object {
        /**
         * Settings for the geo/IP lookup service (ipwho.is style: /{ip} and /) and the two public
         * IP echo endpoints (JSON with an ip field, then plain text). The defaults are the public
         * services; a test or lab run points them elsewhere.
         */
        @Volatile
        var geoLookupUrl = "https://ipwho.is"
        @Volatile
        var ipEchoUrls =
            listOf(
                "https://api.ipify.org?format=json",
                "https://checkip.amazonaws.com/",
            )

        /**
         * Host names or IPv4 literals only; there are no colons, so IPv6 literals never pass.
         */
        private val SAFE_HOST_REGEX = Regex("^[a-zA-Z0-9.-]{1,120}$")
        /**
         * Captures the RTT in text such as time=12.3 ms or time=3 ms, ignoring case.
         */
        private val TIME_PATTERN = Pattern.compile("time=([0-9]+(?:\\.[0-9]+)?)\\s*ms", Pattern.CASE_INSENSITIVE)
        private val TTL_PATTERN = Pattern.compile("ttl=([0-9]+)", Pattern.CASE_INSENSITIVE)
        /**
         * Captures the reply size from text such as 64 bytes from.
         */
        private val BYTES_PATTERN = Pattern.compile("([0-9]+)\\s+bytes\\s+from", Pattern.CASE_INSENSITIVE)
        /**
         * Captures the IPv4 after "bytes from" (a reply) or "From" (an ICMP error), including when a
         * name comes first and the address is in parentheses; the header's "from" source is skipped.
         */
        private val FROM_IP_PATTERN = Pattern.compile("(?:bytes from|From)\\s+(?:[^\\s(]+\\s*\\()?([0-9]{1,3}(?:\\.[0-9]{1,3}){3})\\)?")
        /**
         * Checks shape only: four dot-separated groups of one to three digits.
         */
        private val IPV4_LITERAL_REGEX = Regex("^\\d{1,3}(?:\\.\\d{1,3}){3}$")
    }
}
