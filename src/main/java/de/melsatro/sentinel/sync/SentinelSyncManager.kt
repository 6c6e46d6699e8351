/*
 * Keeps one process-wide instance that watches for internet connectivity and uploads offline scan
 * reports queued in SentinelScanStore. init builds the instance once and registers a
 * ConnectivityManager callback. When a network with internet capability appears, that callback
 * starts the session, support, intelligence and blocklist refreshes, but it does not start an
 * upload. Uploads run only when triggerAutomaticSync is called: it reads the pending queue on a
 * background thread, derives the server root from ServerConfig, passes each report to uploadReport
 * and removes the reports that got a 2xx reply. The isSyncing flag is shared between calls so that
 * only one upload pass runs at a time.
 */
package de.melsatro.sentinel.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.scanner.SentinelScanStore
import de.melsatro.sentinel.ui.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from init; the given context is reduced to
 * its application context so the singleton does not hold an Activity.
 */
class SentinelSyncManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext
    
    /**
     * Holds the most recently registered callback; each call to registerNetworkCallback registers
     * a new one and replaces this reference.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True while an upload pass is running; it is claimed by getAndSet at the start of
     * triggerAutomaticSync and cleared in that thread's finally block, on early returns and
     * failures too.
     */
    private val isSyncing = AtomicBoolean(false)

    companion object {
        private const val TAG = "SentinelSyncManager"

        @Volatile
        private var sInstance: SentinelSyncManager? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context?) {
            // Because the method is synchronized, concurrent callers create at most one instance;
            // later calls, and calls with a null context, do nothing, so this path registers the
            // callback once per process.
            if (sInstance == null && context != null) {
                sInstance = SentinelSyncManager(context)
                sInstance?.registerNetworkCallback()
            }
        }

        @JvmStatic
        fun getInstance(): SentinelSyncManager? {
            // Returns null until init has succeeded, so callers must handle a missing instance.
            return sInstance
        }
    }

    /**
     * Registers a callback to monitor when the device connects to the internet.
     */
    fun registerNetworkCallback() {
        try {
            // If the service is not a ConnectivityManager, the method returns without registering
            // anything.
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // The system invokes these callbacks on its own thread, not the caller's, and
            // onAvailable can fire once for each matching network that becomes available.
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "Network with internet capability available. Refreshing session role & permissions...")
                    
                    // 1. Refresh session status in the background
                    SessionManager.refreshSessionFromServer(appContext)
                    
                    // 2. Fetch new support ticket replies
                    SupportTicketManager.fetchTicketRepliesAsync(appContext)
                    
                    // 3. Check whether background intelligence updates are due and fetch them
                    AppIntelligenceSyncManager.checkAndSyncIfNeeded(appContext)

                    // 4. Check whether a blocklist sync is due
                    BlocklistSyncManager.checkAndSyncIfNeeded(appContext)
                }

                override fun onLost(network: Network) {
                    Log.d(TAG, "Internet connection lost (offline/air-gap mode active).")
                }
            }
            cm.registerNetworkCallback(request, networkCallback!!)
            Log.d(TAG, "Registered Sentinel NetworkCallback (monitoring only, auto-upload disabled).")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    /**
     * Attempts to read any queued offline reports and sync them to the dashboard backend.
     */
    fun triggerAutomaticSync() {
        // getAndSet makes the check and the claim one atomic step: a call that arrives while a
        // pass is running returns at once and is not queued, so its reports wait for the next
        // call.
        if (isSyncing.getAndSet(true)) {
            return // Sync already running
        }

        Thread {
            try {
                val pendingCount = SentinelScanStore.getPendingScansCount(appContext)
                // Returning from the thread lambda still runs the finally block, so the flag is
                // released when the queue is empty.
                if (pendingCount == 0) {
                    return@Thread
                }

                Log.d(TAG, "Starting automatic upload of $pendingCount pending offline scan reports...")
                val pendingQueue = SentinelScanStore.getPendingScansQueue(appContext)
                val baseServerUrl = ServerConfig.getServerUrl(appContext)
                var dashboardBase = ServerConfig.DEFAULT_SERVER_URL
                try {
                    val parsedUrl = URL(baseServerUrl)
                    // Keeps only the protocol, host and any explicit port, dropping any path from
                    // the stored URL; with no explicit port, getPort() returns -1 and no port
                    // suffix is added. A malformed URL leaves DEFAULT_SERVER_URL in place.
                    dashboardBase = "${parsedUrl.protocol}://${parsedUrl.host}${if (parsedUrl.port > 0) ":${parsedUrl.port}" else ""}"
                } catch (e: Exception) {
                    // fallback
                }

                var successfullySyncedCount = 0
                for (i in 0 until pendingQueue.length()) {
                    // Entries that are not JSON objects are skipped and stay in the store.
                    val report = pendingQueue.optJSONObject(i) ?: continue
                    val reportId = report.optString("id")
                    
                    // Reports are uploaded one after another on this worker thread; a failed
                    // upload leaves the report queued for a later pass, and the loop moves on to
                    // the next one.
                    val isSuccess = uploadReport(dashboardBase, report)
                    if (isSuccess) {
                        successfullySyncedCount++
                        // Remove synced report from the offline store
                        SentinelScanStore.removePendingScan(appContext, reportId)
                        Log.d(TAG, "Successfully synced report $reportId")
                    }
                }

                if (successfullySyncedCount > 0) {
                    // Update main thread with Toast and status message
                    Handler(Looper.getMainLooper()).post {
                        val msg = appContext.getString(R.string.sync_toast_success, successfullySyncedCount)
                        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show()
                        MainActivity.instance?.postScanCompleted("Synchronisation abgeschlossen ($successfullySyncedCount Bericht(e) übertragen).")
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error in automatic sync: ${e.message}")
            } finally {
                isSyncing.set(false)
            }
        }.start()
    }

    /**
     * Sends one report and returns true only for an HTTP 2xx response; any exception, such as a
     * malformed URL or a network error, is logged and gives false, so the caller keeps the report
     * queued.
     */
    private fun uploadReport(serverRoot: String, report: JSONObject): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            val token = report.optString("token", "")
            val engagementId = report.optString("engagement_id", "")
            val devices = report.optJSONArray("devices")

            val finalUrl: String
            // A non-empty engagement_id takes precedence over token, and only when both are empty
            // does the report go to the telemetry endpoint; the identifier is URL-encoded because
            // it becomes a path segment.
            if (engagementId.isNotEmpty()) {
                finalUrl = "$serverRoot/api/security/family-guard/${URLEncoder.encode(engagementId, "UTF-8")}/devices/sync"
            } else if (token.isNotEmpty()) {
                finalUrl = "$serverRoot/api/security/family-guard/${URLEncoder.encode(token, "UTF-8")}/devices/sync"
            } else {
                finalUrl = "$serverRoot/api/security/sentinel/telemetry"
            }

            val url = URL(finalUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "AiaSentinelArmor/${UpdateManager.CURRENT_VERSION_NAME}")
            // Timeouts are in milliseconds (8 s to connect, 10 s to read), so a stalled server
            // blocks this worker thread for a bounded time per report.
            connection.connectTimeout = 8000
            connection.readTimeout = 10000
            connection.doOutput = true

            val requestBody = JSONObject()
            // The body shape follows the chosen endpoint: device sync sends only the devices array
            // (empty if missing) with replace_all false, while telemetry wraps the whole report
            // together with a device count and the summary.
            if (finalUrl.contains("/devices/sync")) {
                requestBody.put("devices", devices ?: JSONArray())
                requestBody.put("replace_all", false)
            } else {
                requestBody.put("device_id", "SENTINEL-OFFLINE-${Build.MODEL}")
                requestBody.put("client_name", report.optString("client_name", "Offline Auditor"))
                val payload = JSONObject()
                payload.put("offline_scan_report", report)
                payload.put("scanned_devices_count", devices?.length() ?: 0)
                payload.put("summary", report.optString("summary"))
                requestBody.put("payload", payload)
            }

            val bytes = requestBody.toString().toByteArray(StandardCharsets.UTF_8)
            // The body is serialized first so its exact length can be declared, which lets the
            // connection stream it without buffering; the declared length must match the bytes
            // written.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { os ->
                os.write(bytes)
                os.flush()
            }

            // Reading responseCode completes the request and waits for the status; any code
            // outside 200..299 counts as a failure.
            val responseCode = connection.responseCode
            responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "Failed to upload report to $serverRoot: ${e.message}")
            false
        } finally {
            connection?.disconnect()
        }
    }
}
