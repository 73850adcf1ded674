/*
 * Keeps a foreground service running for a limited window of 1 to 30 minutes and polls a server
 * every 2.5 seconds for a pending support request tied to a device ID and secret. The companion
 * start() cleans the inputs and sends ACTION_START. onStartCommand stores them in volatile fields,
 * shows the standby notification and starts a single background thread. Each poll passes a
 * non-empty body to handlePendingBody, which posts an Accept/Decline alert once per session and
 * cancels it when the request disappears. Expiry, the Stop action, task removal and stop() all end
 * in stopInternal.
 */
package com.belmebex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SupportWaitService : Service() {

    private val running = AtomicBoolean(false)
    @Volatile private var expiresAtMs: Long = 0L
    @Volatile private var lastAlertedSessionId: String? = null
    @Volatile private var pollThread: Thread? = null
    @Volatile private var baseUrl: String = ""
    @Volatile private var fixedId: String = ""
    @Volatile private var deviceSecret: String = ""

    // One HTTP client shared across poll cycles.
    private val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(4L, TimeUnit.SECONDS)
        builder.readTimeout(4L, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets the companion stop() reach this live service directly instead of going through
        // stopService.
        instance = this
        // The standby channel is created here, before onStartCommand can post the foreground
        // notification on it.
        createStandbyChannel()
    }

    override fun onDestroy() {
        running.set(false)
        try {
            pollThread?.interrupt()
        } catch (_: Exception) {
        }
        pollThread = null
        // Cleared only if it still points at this object, so a newer service instance is never
        // unregistered by an older one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stop waiting when the app's task is removed.
        stopInternal()
        super.onTaskRemoved(rootIntent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The !! cannot fail here, because ACTION_START only matches when intent is
                // non-null.
                val incomingBase = intent!!.getStringExtra(EXTRA_BASE_URL)?.trim().orEmpty()
                val incomingId = intent.getStringExtra(EXTRA_FIXED_ID)?.trim().orEmpty()
                val incomingSecret = intent.getStringExtra(EXTRA_DEVICE_SECRET)?.trim().orEmpty()
                // Defaults to 10 minutes and is clamped to 1 to 30 minutes, so a request for 45
                // minutes becomes 1,800,000 ms.
                val durationMs = intent.getLongExtra(EXTRA_DURATION_MS, 10L * 60_000L)
                    .coerceIn(1L * 60_000L, 30L * 60_000L)
                // If any credential is missing, the service stops instead of entering the
                // foreground or polling.
                if (incomingBase.isEmpty() || incomingId.isEmpty() || incomingSecret.isEmpty()) {
                    stopInternal()
                    return START_NOT_STICKY
                }
                baseUrl = incomingBase
                fixedId = incomingId
                deviceSecret = incomingSecret
                // A repeated ACTION_START replaces the credentials and restarts the window from
                // now. A running thread sees the new values on its next loop because the fields
                // are volatile.
                expiresAtMs = System.currentTimeMillis() + durationMs
                startForegroundCompat(buildStandbyNotification())
                ensurePollThread()
            }
            ACTION_STOP -> stopInternal()
            else -> stopInternal()
        }
        // START_NOT_STICKY means a killed service is not recreated with a null intent.
        return START_NOT_STICKY
    }

    private fun buildStandbyNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 20 and 21 keep the open and stop PendingIntents distinct, so neither
        // replaces the other.
        val openPendingIntent = PendingIntent.getActivity(
            this, 20, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val stopIntent = Intent(this, SupportWaitService::class.java).apply { action = ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(
            this, 21, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = notificationBuilder(this, STANDBY_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_stat_router)
        builder.setContentTitle("WiFi Care · Ready for Support")
        builder.setContentText("Waiting for your ISP connect request")
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)
        // Below Android 12 the low-importance standby channel already keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setSilent(true)
        builder.setContentIntent(openPendingIntent)
        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            stopPendingIntent,
        )
        return builder.build()
    }

    private fun createStandbyChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                STANDBY_CHANNEL_ID,
                "Support Request Standby",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps WiFi Care ready to alert you immediately when your ISP sends a support request."
                setShowBadge(false)
            }
            // Creating a channel that already exists with the same ID does not add a duplicate, so
            // this can run on every onCreate.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    private fun ensurePollThread() {
        // The compareAndSet lets only one thread start. Later starts only refresh the fields that
        // the running thread already reads.
        if (!running.compareAndSet(false, true)) return
        val thread = Thread(
            {
                while (running.get()) {
                    // Expiry is checked before each poll, so the service stops at most one sleep
                    // plus one request after expiresAtMs.
                    if (System.currentTimeMillis() >= expiresAtMs) {
                        stopInternal()
                        return@Thread
                    }
                    pollOnce()
                    try {
                        // An interrupt from stopInternal or onDestroy wakes this sleep and ends
                        // the loop at once.
                        Thread.sleep(2500L)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            },
            "BelmeBex-SupportWait",
        )
        // As a daemon, the thread does not keep the process alive by itself.
        thread.isDaemon = true
        pollThread = thread
        thread.start()
    }

    private fun pollOnce() {
        // Each volatile field is read once, so the URL and headers of one request do not change
        // partway through even if onStartCommand runs meanwhile.
        val base = baseUrl
        val id = fixedId
        val secret = deviceSecret
        if (base.isEmpty() || id.isEmpty() || secret.isEmpty()) return

        // Network failures and JSON errors thrown by handlePendingBody are swallowed, so one bad
        // response never ends the polling loop.
        try {
            val requestBuilder = Request.Builder()
            // start() strips trailing slashes from the base, so the joined URL has a single slash
            // before the path.
            requestBuilder.url("$base/api/mobile/device/pending-request/")
            requestBuilder.header("X-Device-Id", id)
            requestBuilder.header("X-Device-Secret", secret)
            requestBuilder.header("Accept", "application/json")
            requestBuilder.header("Cache-Control", "no-store")
            requestBuilder.method("GET", null)
            val req = requestBuilder.build()

            httpClient.newCall(req).execute().use { response ->
                val body = if (response.isSuccessful) response.body?.string()?.trim() else null
                // A failed response check or an empty body leaves the current alert state
                // unchanged.
                if (body.isNullOrEmpty()) return
                handlePendingBody(body)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Each session alerts only once, even though it is polled every 2.5 seconds. For example, if
     * three polls return session A, one alert is posted. If a poll then has no "pending", the
     * alert is cancelled and the ID is cleared, so a later A alerts again.
     */
    private fun handlePendingBody(body: String) {
        val pending = JSONObject(body).optJSONObject("pending")
        if (pending == null) {
            if (lastAlertedSessionId != null) {
                lastAlertedSessionId = null
                cancelIncomingAlert(this)
            }
            return
        }

        val sessionId = pending.optString("session_id", "").trim()
        if (sessionId.isEmpty() || sessionId == lastAlertedSessionId) return
        lastAlertedSessionId = sessionId

        val ispName = pending.optString("isp_name", "").trim()
        val technicianName = pending.optString("technician_name", "").trim()
        // A missing value becomes 90 seconds, and zero or negative values become 1.
        val remainingSeconds = pending.optInt("remaining_seconds", 90).coerceAtLeast(1)

        // The label falls back from ISP name to technician name to "ISP Support". The technician
        // is prefixed to the detail only when that name differs from the label, so a request with
        // only a technician name shows it once.
        val mainLabel = ispName.ifEmpty { technicianName.ifEmpty { "ISP Support" } }
        val detail = if (technicianName.isNotEmpty() && !technicianName.equals(mainLabel, ignoreCase = true)) {
            "$technicianName · Tap to Accept or Decline (${remainingSeconds}s)"
        } else {
            "Tap to Accept or Decline (${remainingSeconds}s)"
        }

        showIncomingAlert(this, sessionId, mainLabel, detail, remainingSeconds)
    }

    private fun startForegroundCompat(notification: Notification) {
        // Android 14 and later go through ForegroundServiceHelper, while older versions call
        // startForeground with NOTIF_STANDBY_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceHelper.startForeground(this, notification)
        } else {
            startForeground(NOTIF_STANDBY_ID, notification)
        }
    }

    /**
     * This is the shared exit for timeout, Stop, task removal, invalid starts and stop(). It can
     * run on the poll thread or the main thread, and every step tolerates a repeated call.
     */
    private fun stopInternal() {
        running.set(false)
        try {
            pollThread?.interrupt()
        } catch (_: Exception) {
        }
        pollThread = null
        if (instance === this) instance = null
        try {
            // STOP_FOREGROUND_REMOVE also takes down the standby notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    companion object {
        const val ACTION_START = "com.belmebex.SUPPORT_WAIT_START"
        const val ACTION_STOP = "com.belmebex.SUPPORT_WAIT_STOP"
        const val EXTRA_BASE_URL = "base_url"
        const val EXTRA_FIXED_ID = "fixed_id"
        const val EXTRA_DEVICE_SECRET = "device_secret"
        const val EXTRA_DURATION_MS = "duration_ms"

        /**
         * These extras are put on the open, accept and decline intents aimed at MainActivity.
         */
        const val EXTRA_INCOMING_ACTION = "isptrace_incoming_action"
        const val EXTRA_INCOMING_SESSION_ID = "isptrace_incoming_session_id"

        const val STANDBY_CHANNEL_ID = "isptrace_support_standby"
        const val INCOMING_CHANNEL_ID = "isptrace_incoming_support_v2"
        /**
         * The two IDs differ so the standby and incoming notifications can show together. Reusing
         * NOTIF_INCOMING_ID makes a newer alert replace the older one and lets cancelIncomingAlert
         * remove it.
         */
        const val NOTIF_STANDBY_ID = 7005
        const val NOTIF_INCOMING_ID = 7004

        @Volatile
        private var instance: SupportWaitService? = null

        fun start(
            context: Context,
            baseUrl: String,
            fixedId: String,
            deviceSecret: String,
            minutes: Int = 10,
        ) {
            // Blank inputs make start() return quietly without sending any intent.
            if (baseUrl.isBlank() || fixedId.isBlank() || deviceSecret.isBlank()) return
            // trimEnd removes every trailing slash, so a base ending in two slashes loses both.
            val cleanBase = baseUrl.trim().trimEnd('/')
            val cleanId = fixedId.trim()
            val cleanSecret = deviceSecret.trim()
            // Minutes are clamped like the duration in onStartCommand, so 0 becomes 1 and is sent
            // as 60,000 ms. Multiplying by a Long avoids Int overflow.
            val safeMinutes = minutes.coerceIn(1, 30)
            try {
                val intent = Intent(context, SupportWaitService::class.java).apply {
                    action = ACTION_START
                    putExtra(EXTRA_BASE_URL, cleanBase)
                    putExtra(EXTRA_FIXED_ID, cleanId)
                    putExtra(EXTRA_DEVICE_SECRET, cleanSecret)
                    putExtra(EXTRA_DURATION_MS, safeMinutes * 60_000L)
                }
                ContextHelper.startForegroundService(context, intent)
            } catch (_: Exception) {
            }
        }

        fun stop(context: Context) {
            try {
                // With no live instance, stopService is used instead. Exceptions from either path
                // are swallowed.
                instance?.stopInternal() ?: context.stopService(Intent(context, SupportWaitService::class.java))
            } catch (_: Exception) {
            }
        }

        fun showIncomingAlert(
            context: Context,
            sessionId: String,
            ispName: String,
            message: String,
            remainingSeconds: Int,
        ) {
            try {
                val nm = context.getSystemService(NotificationManager::class.java) ?: return
                // The high-importance channel is re-registered on every alert, so this method
                // works even when called from outside the service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // High-importance channel for incoming support requests.
                    nm.createNotificationChannel(
                        NotificationChannel(
                            INCOMING_CHANNEL_ID,
                            "Incoming Support Requests",
                            NotificationManager.IMPORTANCE_HIGH,
                        ).apply {
                            description = "High-priority heads-up alerts when your ISP requests remote router support."
                            enableVibration(true)
                            enableLights(true)
                            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        },
                    )
                }

                // On Android 13 and later the alert is posted only if POST_NOTIFICATIONS is
                // granted, otherwise it returns silently. Earlier versions always continue.
                val canAlert = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextHelper.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!canAlert) return

                val launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP

                fun actionIntent(action: String, requestCode: Int): PendingIntent {
                    val i = Intent(context, MainActivity::class.java).apply {
                        // For example, "accept" gives an action ending in INCOMING_ACCEPT.
                        // Locale.ROOT keeps uppercasing independent of device language. Distinct
                        // actions and request codes 71 to 73 keep the three PendingIntents
                        // separate, and FLAG_UPDATE_CURRENT refreshes their session ID extra.
                        this.action = "com.belmebex.app.INCOMING_${action.uppercase(Locale.ROOT)}"
                        flags = launchFlags
                        putExtra(EXTRA_INCOMING_ACTION, action)
                        putExtra(EXTRA_INCOMING_SESSION_ID, sessionId)
                    }
                    return PendingIntent.getActivity(
                        context, requestCode, i,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }

                val openIntent = actionIntent("open", 71)
                val acceptIntent = actionIntent("accept", 72)
                val declineIntent = actionIntent("decline", 73)

                val title = ispName.trim().ifEmpty { "ISP Support" }
                // This fallback only applies to callers passing a blank message, because
                // handlePendingBody always supplies a detail.
                val body = message.trim().ifEmpty {
                    "Tap to Accept or Decline (${remainingSeconds.coerceAtLeast(1)}s)"
                }

                val builder = notificationBuilder(context, INCOMING_CHANNEL_ID)
                builder.setSmallIcon(R.drawable.ic_stat_router)
                builder.setContentTitle("Support Request · $title")
                builder.setContentText(body)
                val style = Notification.BigTextStyle()
                style.bigText(body)
                builder.setStyle(style)
                builder.setPriority(Notification.PRIORITY_HIGH)
                builder.setCategory(Notification.CATEGORY_CALL)
                builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                // All defaults; build() also turns on the lights flag for DEFAULT_LIGHTS.
                builder.setDefaults(Notification.DEFAULT_ALL)
                builder.setAutoCancel(true)
                builder.setOnlyAlertOnce(true)
                builder.setContentIntent(openIntent)
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declineIntent)
                builder.addAction(android.R.drawable.ic_menu_send, "Accept", acceptIntent)
                val notification = builder.build()

                // Posting under the fixed ID replaces any alert still showing from an earlier
                // session.
                nm.notify(NOTIF_INCOMING_ID, notification)
            } catch (_: Exception) {
            }
        }

        /** Channels exist from Android 8; before that a notification has none. */
        private fun notificationBuilder(context: Context, channelId: String): Notification.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, channelId)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }

        fun cancelIncomingAlert(context: Context) {
            try {
                // This is called when a poll reports no pending request, removing an alert the
                // server no longer offers.
                context.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_INCOMING_ID)
            } catch (_: Exception) {
            }
        }
    }
}
