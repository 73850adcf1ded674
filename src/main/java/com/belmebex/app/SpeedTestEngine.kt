/*
 * Measures latency, download and upload speed against a speed-test server over a chosen network
 * (the default network when none is given). A run resolves the server host through
 * NetworkHostResolver on that network and probes every address in parallel with ProbeTask: the
 * best connect time is the latency and the addresses that answered become the only candidates the
 * transfers may use. Each phase then runs PATHS parallel TransferTask paths over an OkHttp client
 * bound to the network, each repeating requests until the phase's duration; only bytes after the
 * warm-up count towards the speed. Events are maps with "type" and "tool" keys sent through the
 * SpeedCallback. cancel() stops every loop and upload body at once, and no done event follows.
 */
package com.belmebex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.round

class SpeedTestEngine(context: Context) {
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val workers = Executors.newCachedThreadPool()
    private val running = AtomicBoolean(false)

    /**
     * The server the caller chooses. A download request asks for N bytes with the query parameter
     * bytes=N; an upload request POSTs its body to uploadUrl, which reads and counts it.
     */
    class Endpoints(@JvmField val downloadUrl: String, @JvmField val uploadUrl: String)

    /** Set by cancel(); every probe, transfer loop and upload body checks it. */
    @JvmField
    val cancelled = AtomicBoolean(false)

    /** The current phase's client: bound to the run's network, lookups pinned to its candidates. */
    @Volatile
    private var pathClient: OkHttpClient? = null

    /**
     * Starts a run on a worker thread. While a run is active another start only gets an error
     * event.
     */
    fun start(endpoints: Endpoints, network: Network?, callback: SpeedCallback) {
        if (!running.compareAndSet(false, true)) {
            callback.onEvent(errorEvent("A speed test is already running."))
            return
        }
        cancelled.set(false)
        workers.execute {
            try {
                run(endpoints, network, callback)
            } catch (e: Exception) {
                if (!cancelled.get()) callback.onEvent(errorEvent(e.message ?: "Speed test failed."))
            } finally {
                pathClient = null
                running.set(false)
            }
        }
    }

    fun cancel() {
        cancelled.set(true)
    }

    private fun run(endpoints: Endpoints, network: Network?, callback: SpeedCallback) {
        val net = network ?: cm.activeNetwork
            ?: return callback.onEvent(errorEvent("No network is available."))
        val latencyMs = probe(MODE_DOWNLOAD, net, endpoints, callback) ?: return
        callback.onEvent(mapOf("type" to "latency", "tool" to TOOL, "latencyMs" to latencyMs))
        val download = runPhase(MODE_DOWNLOAD, endpoints, callback) ?: return
        probe(MODE_UPLOAD, net, endpoints, callback) ?: return
        val upload = runPhase(MODE_UPLOAD, endpoints, callback) ?: return
        callback.onEvent(
            mapOf(
                "type" to "done",
                "tool" to TOOL,
                "latencyMs" to latencyMs,
                "downloadMbps" to download.first,
                "uploadMbps" to upload.first,
                "downloadBytes" to download.second,
                "uploadBytes" to upload.second,
            ),
        )
    }

    /**
     * Resolves the phase's server host over the network and probes each address in parallel.
     * Returns the best connect time in ms and sets pathClient, or sends an error event and returns
     * null when nothing resolves or answers, or the run was cancelled.
     */
    private fun probe(mode: Int, net: Network, endpoints: Endpoints, callback: SpeedCallback): Int? {
        val host = (if (mode == MODE_DOWNLOAD) endpoints.downloadUrl else endpoints.uploadUrl).toHttpUrl().host
        val addresses =
            try {
                NetworkHostResolver(net).lookup(host)
            } catch (_: IOException) {
                emptyList()
            }
        if (addresses.isEmpty()) {
            callback.onEvent(errorEvent("Could not resolve $host."))
            return null
        }
        val anyOk = AtomicBoolean(false)
        val connectLatencyMs = AtomicInteger(Int.MAX_VALUE)
        val candidates = Collections.synchronizedList(ArrayList<InetAddress>())
        val latch = CountDownLatch(addresses.size)
        for (address in addresses) {
            workers.execute(
                ProbeTask(address, anyOk, this, connectLatencyMs, net, endpoints, callback, candidates, latch, mode),
            )
        }
        latch.await(PROBE_TIMEOUT_MS + 1_000L, TimeUnit.MILLISECONDS)
        if (cancelled.get()) return null
        if (!anyOk.get()) {
            callback.onEvent(errorEvent("The speed test server at $host did not answer."))
            return null
        }
        val pinned = candidates.toList()
        pathClient =
            OkHttpClient.Builder()
                .socketFactory(net.socketFactory)
                .dns(object : Dns {
                    override fun lookup(hostname: String) = pinned
                })
                .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
        return connectLatencyMs.get()
    }

    /**
     * Runs PATHS transfer paths for one phase and sends a progress event every PROGRESS_MS.
     * Returns (Mbps, bytes), or null when the run was cancelled or no request succeeded.
     */
    private fun runPhase(mode: Int, endpoints: Endpoints, callback: SpeedCallback): Pair<Double, Long>? {
        val phase = if (mode == MODE_DOWNLOAD) "download" else "upload"
        val done = AtomicBoolean(false)
        val connectCounter = AtomicInteger(0)
        val totals = LongArray(PATHS)
        val bytes = AtomicLong(0L)
        val steadyBytes = AtomicLong(0L)
        val startNs = System.nanoTime()
        val lastByteNs = AtomicLong(startNs)
        val latch = CountDownLatch(PATHS)
        for (i in 0 until PATHS) {
            // The two constructors differ only in argument order, which picks the routine.
            workers.execute(
                if (mode == MODE_DOWNLOAD) {
                    TransferTask(i, done, this, connectCounter, totals, endpoints, callback, latch, bytes, lastByteNs, startNs, steadyBytes, DOWNLOAD_REQUEST_BYTES)
                } else {
                    TransferTask(i, done, this, connectCounter, totals, endpoints, callback, bytes, lastByteNs, latch, steadyBytes, startNs, UPLOAD_REQUEST_BYTES)
                },
            )
        }
        while (!latch.await(PROGRESS_MS, TimeUnit.MILLISECONDS)) {
            if (cancelled.get()) continue
            val now = System.nanoTime()
            callback.onEvent(
                mapOf(
                    "type" to "progress",
                    "tool" to TOOL,
                    "phase" to phase,
                    "bytes" to bytes.get(),
                    "mbps" to mbps(bytes.get(), now - startNs),
                    "elapsedMs" to (now - startNs) / 1_000_000L,
                    "paths" to totals.toList(),
                ),
            )
        }
        if (cancelled.get()) return null
        if (connectCounter.get() == 0) {
            callback.onEvent(errorEvent("The $phase failed: the server accepted no request."))
            return null
        }
        return phaseMbps(bytes.get(), steadyBytes.get(), startNs, lastByteNs.get()) to bytes.get()
    }

    companion object {
        private const val TOOL = "speedtest"
        private const val MODE_DOWNLOAD = 0
        private const val MODE_UPLOAD = 1
        private const val PATHS = 4
        const val PHASE_MS = 6_000L
        const val WARMUP_MS = 1_000L
        private const val PROGRESS_MS = 250L
        private const val PROBE_TIMEOUT_MS = 3_000L
        private const val READ_TIMEOUT_MS = 5_000L
        private const val DOWNLOAD_REQUEST_BYTES = 25_000_000L
        private const val UPLOAD_REQUEST_BYTES = 8_000_000L

        /** The block every upload body sends slices of. */
        @JvmField
        val UPLOAD_BLOCK = ByteArray(65_536)

        @JvmField
        val OCTET_MEDIA: MediaType = "application/octet-stream".toMediaType()

        @JvmStatic
        fun probeAddressForDownload(
            probeAddress: InetAddress, anyOk: AtomicBoolean, engine: SpeedTestEngine, connectLatencyMs: AtomicInteger,
            targetNet: Network, endpoints: Endpoints, callback: SpeedCallback, candidates: MutableList<InetAddress>,
            latch: CountDownLatch,
        ) = probeAddress(endpoints.downloadUrl, "download", probeAddress, anyOk, engine, connectLatencyMs, targetNet, callback, candidates, latch)

        @JvmStatic
        fun probeAddressForUpload(
            probeAddress: InetAddress, anyOk: AtomicBoolean, engine: SpeedTestEngine, connectLatencyMs: AtomicInteger,
            targetNet: Network, endpoints: Endpoints, callback: SpeedCallback, candidates: MutableList<InetAddress>,
            latch: CountDownLatch,
        ) = probeAddress(endpoints.uploadUrl, "upload", probeAddress, anyOk, engine, connectLatencyMs, targetNet, callback, candidates, latch)

        /**
         * Times one TCP connect to the address on the URL's port through the network. A success
         * adds the address to the candidates and keeps the lowest connect time.
         */
        private fun probeAddress(
            url: String, phase: String, probeAddress: InetAddress, anyOk: AtomicBoolean, engine: SpeedTestEngine,
            connectLatencyMs: AtomicInteger, targetNet: Network, callback: SpeedCallback,
            candidates: MutableList<InetAddress>, latch: CountDownLatch,
        ) {
            try {
                if (engine.cancelled.get()) return
                val port = url.toHttpUrl().port
                val t0 = System.nanoTime()
                targetNet.socketFactory.createSocket().use { socket ->
                    socket.connect(InetSocketAddress(probeAddress, port), PROBE_TIMEOUT_MS.toInt())
                }
                val ms = ((System.nanoTime() - t0) / 1_000_000L).toInt()
                candidates.add(probeAddress)
                connectLatencyMs.accumulateAndGet(ms) { a, b -> minOf(a, b) }
                anyOk.set(true)
                callback.onEvent(probeEvent(phase, probeAddress, true, ms))
            } catch (_: Exception) {
                callback.onEvent(probeEvent(phase, probeAddress, false, null))
            } finally {
                latch.countDown()
            }
        }

        /**
         * Repeats GETs of totalToSend bytes until the phase is done or the engine is cancelled,
         * counting every byte read, per path in totals[index], and after the warm-up as steady.
         */
        @JvmStatic
        fun downloadOnPath(
            index: Int, done: AtomicBoolean, engine: SpeedTestEngine, connectCounter: AtomicInteger, totals: LongArray,
            endpoints: Endpoints, callback: SpeedCallback, latch: CountDownLatch, downloadedBytes: AtomicLong,
            lastByteNs: AtomicLong, startNs: Long, steadyBytes: AtomicLong, totalToSend: Long,
        ) {
            try {
                val client = engine.pathClient ?: return
                val url = endpoints.downloadUrl.toHttpUrl().newBuilder()
                    .setQueryParameter("bytes", totalToSend.toString())
                    .build()
                val buffer = ByteArray(65_536)
                while (!done.get() && !engine.cancelled.get()) {
                    val request = Request.Builder().url(url).header("Cache-Control", "no-store").build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        connectCounter.incrementAndGet()
                        val stream = response.body!!.byteStream()
                        while (!done.get() && !engine.cancelled.get()) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            val now = System.nanoTime()
                            lastByteNs.set(now)
                            downloadedBytes.addAndGet(read.toLong())
                            totals[index] += read.toLong()
                            val msInTest = (now - startNs) / 1_000_000L
                            if (msInTest >= WARMUP_MS) steadyBytes.addAndGet(read.toLong())
                            if (msInTest >= PHASE_MS) done.set(true)
                        }
                    }
                }
            } catch (e: Exception) {
                if (!done.get() && !engine.cancelled.get()) callback.onEvent(pathErrorEvent("download", index, e))
            } finally {
                latch.countDown()
            }
        }

        /**
         * Repeats POSTs of an UploadBody of totalToSend bytes until the phase is done or the
         * engine is cancelled. A request that fails before then takes its bytes back out of the
         * totals, since the server did not accept them.
         */
        @JvmStatic
        fun uploadOnPath(
            index: Int, done: AtomicBoolean, engine: SpeedTestEngine, connectCounter: AtomicInteger, totals: LongArray,
            endpoints: Endpoints, callback: SpeedCallback, latch: CountDownLatch, uploadedBytes: AtomicLong,
            lastByteNs: AtomicLong, startNs: Long, steadyBytes: AtomicLong, totalToSend: Long,
        ) {
            try {
                val client = engine.pathClient ?: return
                while (!done.get() && !engine.cancelled.get()) {
                    val sentThisReq = AtomicLong(0L)
                    val steadySentThisReq = AtomicLong(0L)
                    val body = UploadBody(
                        totalToSend, done, engine, lastByteNs, uploadedBytes, sentThisReq, startNs, WARMUP_MS,
                        steadyBytes, steadySentThisReq, PHASE_MS,
                    )
                    val request = Request.Builder().url(endpoints.uploadUrl).post(body).build()
                    try {
                        client.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                            connectCounter.incrementAndGet()
                        }
                    } catch (e: IOException) {
                        // A body cut short by the end of the phase or a cancel fails its call too;
                        // its bytes were sent and still count.
                        if (done.get() || engine.cancelled.get()) break
                        uploadedBytes.addAndGet(-sentThisReq.get())
                        steadyBytes.addAndGet(-steadySentThisReq.get())
                        throw e
                    } finally {
                        totals[index] += sentThisReq.get()
                    }
                }
            } catch (e: Exception) {
                if (!done.get() && !engine.cancelled.get()) callback.onEvent(pathErrorEvent("upload", index, e))
            } finally {
                latch.countDown()
            }
        }

        /** Megabits per second for bytes moved in nanos: 1,250,000 bytes in one second is 10.0. */
        fun mbps(bytes: Long, nanos: Long): Double =
            if (bytes <= 0L || nanos <= 0L) 0.0 else round(bytes * 8_000.0 / nanos * 100.0) / 100.0

        /**
         * Speed from the steady bytes over the time from the end of the warm-up to the last byte;
         * a phase with no steady time falls back to every byte over the whole phase.
         */
        fun phaseMbps(bytes: Long, steadyBytes: Long, startNs: Long, lastByteNs: Long): Double {
            val steadyNs = lastByteNs - (startNs + WARMUP_MS * 1_000_000L)
            return if (steadyBytes > 0L && steadyNs > 0L) mbps(steadyBytes, steadyNs) else mbps(bytes, lastByteNs - startNs)
        }

        private fun errorEvent(message: String): Map<String, Any?> =
            mapOf("type" to "error", "tool" to TOOL, "message" to message)

        private fun probeEvent(phase: String, address: InetAddress, ok: Boolean, connectMs: Int?): Map<String, Any?> =
            mapOf(
                "type" to "probe",
                "tool" to TOOL,
                "phase" to phase,
                "address" to address.hostAddress,
                "ok" to ok,
                "connectMs" to connectMs,
            )

        private fun pathErrorEvent(phase: String, index: Int, e: Exception): Map<String, Any?> =
            mapOf("type" to "path_error", "tool" to TOOL, "phase" to phase, "path" to index, "message" to (e.message ?: e.toString()))
    }
}
