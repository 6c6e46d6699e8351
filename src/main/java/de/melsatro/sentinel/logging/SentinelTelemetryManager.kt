/*
 * Collects device, firewall, battery and gamification state into one JSON body, uploads it by HTTP
 * POST to the configured server, and applies what the server sends back. Callers use
 * checkAndSendPeriodic, which checks the opt-out flag and a 30-minute interval, or
 * sendTelemetryAsync, which runs the upload on one background thread and hands the outcome to a
 * TelemetryCallback on the main thread. buildTelemetryRequestBody assembles the body and is shared
 * by the preview and the upload, so both carry the same fields. Persisted state (opt-out flag,
 * generated device id, last successful sync time) lives in the "sentinel_prefs" shared
 * preferences, and the sync time advances only after a 2xx reply is handled without an exception.
 */
package de.melsatro.sentinel.logging

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.gamification.CortexGamificationStore
import de.melsatro.sentinel.sync.MiniCortexStore
import de.melsatro.sentinel.sync.SentinelContract
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.sync.UpdateManager
import de.melsatro.sentinel.util.BatteryMetricsHelper
import de.melsatro.sentinel.vpn.AdBlockEngine
import de.melsatro.sentinel.vpn.SentinelVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from the single upload thread it keeps no in-memory state; every persisted value is
 * re-read from shared preferences on each call.
 */
object SentinelTelemetryManager {

    private const val TAG = "SentinelTelemetry"
    private const val PREF_NAME = "sentinel_prefs"
    /**
     * Public so other code can read or write the same preference; an absent value counts as
     * enabled.
     */
    const val KEY_TELEMETRY_ENABLED = "sentinel_telemetry_enabled"
    private const val KEY_TELEMETRY_DEVICE_ID = "sentinel_telemetry_device_id"
    private const val KEY_LAST_TELEMETRY_SYNC = "sentinel_telemetry_last_sync"

    @JvmStatic
    fun isTelemetryEnabled(context: Context?): Boolean {
        // With no context there is no stored choice, so telemetry is reported as enabled, which
        // matches the default when the key is absent.
        if (context == null) return true
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_TELEMETRY_ENABLED, true)
    }

    @JvmStatic
    fun setTelemetryEnabled(context: Context?, enabled: Boolean) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit { putBoolean(KEY_TELEMETRY_ENABLED, enabled) }
    }

    @JvmStatic
    fun getLastSyncTimestamp(context: Context?): Long {
        // 0 means never synced, which makes the interval check in checkAndSendPeriodic pass at
        // once.
        if (context == null) return 0L
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_LAST_TELEMETRY_SYNC, 0L)
    }

    @JvmStatic
    fun updateLastSyncTimestamp(context: Context?) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Stores wall-clock time, so changing the device clock shifts when the next periodic send
        // is due.
        prefs.edit { putLong(KEY_LAST_TELEMETRY_SYNC, System.currentTimeMillis()) }
    }

    @JvmStatic
    fun getOrCreateDeviceId(context: Context?): String {
        // Without preferences nothing can be stored, so this fallback is rebuilt from the
        // unfiltered model name on every call and is not the persisted id.
        if (context == null) return "SENTINEL-NODE-${Build.MODEL}"
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_TELEMETRY_DEVICE_ID, null)
        // The id is created once and then reused. For example, model "Pixel 7" becomes "Pixel7"
        // after stripping characters other than letters, digits, _ and -, giving
        // "SENTINEL-Pixel7-" plus the first eight UUID characters in upper case. An empty stored
        // string is treated like a missing one and replaced.
        if (id.isNullOrEmpty()) {
            val randomShort = UUID.randomUUID().toString().substring(0, 8).uppercase(Locale.ROOT)
            val cleanModel = Build.MODEL.replace("[^a-zA-Z0-9_-]".toRegex(), "")
            id = "SENTINEL-$cleanModel-$randomShort"
            prefs.edit { putString(KEY_TELEMETRY_DEVICE_ID, id) }
        }
        return id
    }

    private const val SYNC_INTERVAL_MS = 30 * 60 * 1000L // 30 min

    /**
     * One worker thread: uploads run one at a time in the order they were queued, never on the
     * caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Schedule a periodic telemetry dispatch if enabled and interval has elapsed.
     */
    @JvmStatic
    fun checkAndSendPeriodic(context: Context?) {
        if (context == null) return
        if (!isTelemetryEnabled(context)) return

        val now = System.currentTimeMillis()
        val lastSync = getLastSyncTimestamp(context)
        // Example: a last sync at 10:00 means calls before 10:30 do nothing. The timestamp
        // advances only on success, so after a failed upload the next call retries at once, and
        // calls made while an upload is still queued or running each queue another.
        if (now - lastSync >= SYNC_INTERVAL_MS) {
            sendTelemetryAsync(context, null)
        }
    }

    /**
     * Safely run the telemetry callback on the main thread.
     */
    private fun deliverCallback(block: () -> Unit) {
        try {
            val mainLooper = Looper.getMainLooper()
            // Off the main thread the block is posted to the main looper; on the main thread it
            // runs inline.
            if (mainLooper != null && Looper.myLooper() != mainLooper) {
                Handler(mainLooper).post { block() }
                return
            }
        } catch (ignored: Throwable) {
        }
        // Also reached when the looper lookup throws, in which case the block runs on the current
        // thread.
        block()
    }

    /**
     * Dispatch local firewall stats and device integrity vectors to the centralized server.
     */
    @JvmStatic
    fun sendTelemetryAsync(context: Context?, callback: TelemetryCallback?) {
        // Every path ends in exactly one deliverCallback call, so a non-null callback hears back
        // once; a null callback makes the result silent.
        if (context == null) {
            deliverCallback { callback?.onResult(false, "Context is null", null) }
            return
        }

        // The application context is kept because the work outlives the caller and runs later on
        // the executor thread.
        val appCtx = context.applicationContext

        if (!isTelemetryEnabled(appCtx)) {
            deliverCallback { callback?.onResult(false, appCtx.getString(R.string.telemetry_disabled_msg), null) }
            return
        }

        executor.execute {
            val res = executeTelemetryDispatch(appCtx)

            // Only a successful dispatch resets the periodic interval.
            if (res.success) {
                updateLastSyncTimestamp(appCtx)
            }

            deliverCallback { callback?.onResult(res.success, res.message, res.batchId) }
        }
    }

    /**
     * Build the exact JSON telemetry payload that the manager uploads to the server.
     */
    @JvmStatic
    fun buildCurrentTelemetryPreview(context: Context): JSONObject {
        // Uses the same builder as the upload, so the preview has the same fields; values such as
        // battery and VPN state are read fresh and may differ from a later upload.
        return buildTelemetryRequestBody(context)
    }

    /**
     * Does its preference, store, file and battery reads on the calling thread. Returns an
     * envelope with device_id, client_name, optional token fields and a nested payload object that
     * holds the metrics.
     */
    @JvmStatic
    fun buildTelemetryRequestBody(context: Context): JSONObject {
        val hwId = getOrCreateDeviceId(context)
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL} (AIA Armor)"
        val securityPatch = Build.VERSION.SECURITY_PATCH
        val rootDetected = checkRootMethod()
        val insecureWifi = checkInsecureWifi(context)

        val store = FirewallRuleStore(context)
        val totalSunkCount = store.getBlockedAdsCount()

        // Build DNS blocked domains arrays from FirewallRuleStore
        val recentDomains = JSONArray()
        val telemetryDnsEvents = JSONArray()
        try {
            // Only the first 30 log entries are examined; entries with an empty domain are skipped
            // but still use up one of the 30 slots. If the stored JSON is malformed, the arrays
            // keep whatever was added before the error and the body is still built.
            val logsArray = JSONArray(store.getRecentBlockedDomainsJson())
            var upperBound = logsArray.length()
            if (upperBound > 30) { upperBound = 30 }
            for (i in 0 until upperBound) {
                val obj = logsArray.getJSONObject(i)
                val domain = obj.optString("domain", "")
                if (domain.isNotEmpty()) {
                    recentDomains.put(domain)
                    val event = JSONObject()
                    event.put("domain", domain)
                    // Missing fields default to category "ad" and count 1.
                    event.put("category", obj.optString("category", "ad"))
                    event.put("count", obj.optInt("count", 1))
                    telemetryDnsEvents.put(event)
                }
            }
        } catch (ignored: Exception) {}

        // Per-category block counters
        var adsCount = store.getBlockedAdsOnlyCount()
        var trackersCount = store.getBlockedTrackersOnlyCount()
        var malwareCount = store.getBlockedMalwareOnlyCount()
        var adaptiveCount = store.getBlockedAdaptiveOnlyCount()

        // Estimate from total if exact counts not yet populated
        if (adsCount == 0 && trackersCount == 0 && totalSunkCount > 0) {
            adsCount = (totalSunkCount * 0.65).roundToInt()
            trackersCount = (totalSunkCount - adsCount).coerceAtLeast(0)
        }

        val requestJson = JSONObject()
        requestJson.put("patch_level", securityPatch)
        requestJson.put("root_detected", rootDetected)
        requestJson.put("insecure_wifi", insecureWifi)
        requestJson.put("dns_blocked_domains", recentDomains)
        requestJson.put("dns_blocked_events", telemetryDnsEvents)
        requestJson.put("smishing_events", JSONArray()) // Empty array

        // Core totals
        requestJson.put("total_sunk_threats", totalSunkCount)
        requestJson.put("blocked_ads_count", adsCount)
        requestJson.put("blocked_trackers_count", trackersCount)
        requestJson.put("blocked_malware_count", malwareCount)
        requestJson.put("blocked_adaptive_count", adaptiveCount)

        // Live telemetry fields
        val tunnelActive = SentinelVpnService.isRunning()
        requestJson.put("vpn_tunnel_active", tunnelActive)
        requestJson.put("app_version", UpdateManager.CURRENT_VERSION_NAME)
        requestJson.put("app_build", UpdateManager.CURRENT_VERSION_CODE)

        // Inter-app delegation events & user feedback
        requestJson.put("inter_app_delegations", store.getRecentDelegationsJsonArray())
        requestJson.put("user_feedbacks", store.getAllUserFeedbacksJsonArray())

        // Battery / energy metrics
        val batterySnapshot = BatteryMetricsHelper.getBatterySnapshot(
            context,
            SentinelVpnService.getUptimeSeconds(),
            SentinelVpnService.getTunnelStartBatteryPct()
        )
        requestJson.put("battery_level_percent", batterySnapshot.batteryLevelPercent)
        requestJson.put("is_charging", batterySnapshot.isCharging)
        requestJson.put("is_power_save_mode", batterySnapshot.isPowerSaveMode)
        requestJson.put("is_ignoring_battery_optimizations", batterySnapshot.isIgnoringBatteryOptimizations)
        requestJson.put("battery_temperature_celsius", batterySnapshot.batteryTemperatureCelsius)
        requestJson.put("battery_drain_rate_per_hour", batterySnapshot.drainRatePerHour)
        // Threat score
        var threatScore = 0
        // Root adds 50, insecure Wi-Fi adds 30, and blocked items add 2 each up to 20, so the
        // formula ranges from 0 to 100; for example, root plus 4 blocked items gives 50 + 8 = 58.
        if (rootDetected) threatScore += 50
        if (insecureWifi) threatScore += 30
        if (totalSunkCount > 0) {
            threatScore += (totalSunkCount * 2).coerceAtMost(20)
        }
        requestJson.put("threat_score", threatScore)

        // Attach active Mini-Cortex hash and gamification state
        var cortexHash = ""
        try {
            // A missing store or an empty hash leaves cortex_hash as an empty string, and any
            // store error is swallowed so the payload still goes out.
            val cortexStore = MiniCortexStore.getInstance(context)
            val snapshot = cortexStore?.getSnapshot()
            if (snapshot != null && snapshot.hash.isNotEmpty()) {
                cortexHash = snapshot.hash
            }
        } catch (ignored: Exception) {}
        requestJson.put("cortex_hash", cortexHash)

        // Gamification: add level/XP to payload
        try {
            // If the store throws partway, the keys already added stay and the rest are left out.
            val xpStore = CortexGamificationStore.getInstance(context)
            requestJson.put("cortex_level", xpStore.currentLevel)
            requestJson.put("cortex_xp", xpStore.currentXp)
            requestJson.put("cortex_total_xp", xpStore.totalXp)
        } catch (ignored: Exception) {
        }

        // Client name context
        val userName = SessionManager.getSavedClientName(context)
        // A saved name is trimmed and followed by the raw model in parentheses; a blank or missing
        // name falls back to manufacturer, model and the fixed suffix.
        val clientName = if (!userName.isNullOrBlank()) "${userName.trim()} (${Build.MODEL})" else deviceName

        // Construct full JSON body
        val requestBody = JSONObject()
        requestBody.put("device_id", hwId)
        requestBody.put("client_name", clientName)
        requestBody.put("payload", requestJson)

        val savedToken = SessionManager.getSavedToken(context)
        // The trimmed token is sent twice in the body under two keys, and again as a Bearer header
        // during the upload.
        if (!savedToken.isNullOrBlank()) {
            requestBody.put("token", savedToken.trim())
            requestBody.put("engagement_token", savedToken.trim())
        }

        return requestBody
    }

    /**
     * Runs on the executor thread. It builds the body, POSTs it, and on a 2xx reply parses the
     * JSON and applies the server-sent domains, cortex snapshot and XP. A non-2xx code returns
     * failure with the code in the message; any exception, including an unparsable reply, returns
     * failure with the exception message, which may be null.
     */
    private fun executeTelemetryDispatch(context: Context): TelemetryResult {
        var conn: HttpURLConnection? = null
        try {
            val store = FirewallRuleStore(context)
            val requestBody = buildTelemetryRequestBody(context)
            val savedToken = SessionManager.getSavedToken(context)
            // The DNS events are taken from the body actually sent, so the XP count below matches
            // what was uploaded.
            val sentDnsEvents = (requestBody.optJSONObject("payload")
                ?.optJSONArray("dns_blocked_events")) ?: JSONArray()

            // Send POST Request to server: POST /api/v1/sentinel/telemetry
            val requestUrl = "${ServerConfig.getServerUrl(context)}/api/v1/sentinel/telemetry"

            val url = URL(requestUrl)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", SentinelContract.Http.buildUserAgent(UpdateManager.CURRENT_VERSION_NAME))
            if (!savedToken.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer ${savedToken.trim()}")
            }
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.doOutput = true

            val jsonString = requestBody.toString()
            val postData = jsonString.toByteArray(StandardCharsets.UTF_8)

            // The length is the UTF-8 byte count, not the character count, so non-ASCII text in
            // the body still matches the declared length.
            conn.setFixedLengthStreamingMode(postData.size)

            conn.outputStream.use { output ->
                output.write(postData)
                output.flush()
            }

            // Reading the code completes the request; the input stream is opened only for 2xx
            // because HttpURLConnection serves error replies through the error stream instead.
            val httpCode = conn.responseCode

            return if (httpCode in 200..299) {
                val responseBuilder = StringBuilder()
                conn.inputStream.use { inputStream ->
                    inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            // Line breaks are dropped, which does not change the parsed JSON
                            // because they can only be whitespace between tokens.
                            responseBuilder.append(line)
                        }
                    }
                }

                val responseJson = JSONObject(responseBuilder.toString())

                // Ingest adaptive blocked domains from server if present
                if (responseJson.has("adaptive_blocked_domains")) {
                    val adaptiveDom = responseJson.optJSONArray("adaptive_blocked_domains")
                    if (adaptiveDom != null && adaptiveDom.length() > 0) {
                        val domainsList = ArrayList<String>()
                        for (i in 0 until adaptiveDom.length()) {
                            // Entries are trimmed and blanks are dropped; only a non-empty result
                            // is stored and triggers a blocklist reload.
                            val d = adaptiveDom.optString(i, "").trim()
                            if (d.isNotEmpty()) domainsList.add(d)
                        }
                        if (domainsList.isNotEmpty()) {
                            store.addAdaptiveBlockedDomains(domainsList)
                            // Reload DNS engine so the new rules apply immediately
                            AdBlockEngine.getInstance(context)?.reloadBlocklists()
                            Log.i(TAG, "Ingested ${domainsList.size} adaptive sinkhole domains from AIA telemetry response and reloaded AdBlockEngine.")
                        }
                    }
                }

                // Ingest AIA Mini-Cortex snapshot from server if present
                if (responseJson.has("mini_cortex")) {
                    val cortexJson = responseJson.optJSONObject("mini_cortex")
                    if (cortexJson != null) {
                        val cortexStore = MiniCortexStore.getInstance(context)
                        cortexStore?.saveSnapshotJson(cortexJson)
                    }
                }

                // Update local gamification XP based on telemetry data points uploaded
                try {
                    val xpStore = CortexGamificationStore.getInstance(context)
                    // Ingest server's gamification state if present
                    if (responseJson.has("cortex_level") && responseJson.has("cortex_total_xp")) {
                        xpStore.syncFromServer(
                            responseJson.optInt("cortex_level", 1),
                            responseJson.optInt("cortex_xp", 0),
                            responseJson.optInt("cortex_total_xp", 0)
                        )
                    }
                    // Delegations and feedbacks are read from the store again after the upload
                    // instead of from the sent body, so their part of the count reflects the store
                    // at this moment.
                    val dataPointsCount = sentDnsEvents.length() +
                            store.getRecentDelegationsJsonArray().length() +
                            store.getAllUserFeedbacksJsonArray().length()
                    if (dataPointsCount > 0) {
                        // Example: 3 data points give 6 XP, clamped between 1 and
                        // XP_REWARD_TELEMETRY_SYNC. An XP failure is swallowed and does not turn
                        // the upload into a failure.
                        val xpGain = (dataPointsCount * 2).coerceIn(1, CortexGamificationStore.XP_REWARD_TELEMETRY_SYNC)
                        xpStore.addXp(xpGain, context.getString(R.string.gamification_xp_reason_telemetry) + " ($dataPointsCount Datenpunkte)")
                    }
                } catch (ignored: Exception) {}

                // Without a batch_id the result carries a value such as "STATUS-200".
                val batchId = responseJson.optString("batch_id", "STATUS-$httpCode")
                TelemetryResult(true, "OK", batchId)
            } else {
                TelemetryResult(false, "Server HTTP $httpCode", null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Telemetry submission error: ${e.message}")
            return TelemetryResult(false, e.message, null)
        } finally {
            // Disconnect runs on success, failure and exception alike.
            conn?.disconnect()
        }
    }

    /**
     * Returns true on the first hit: a build tagged with test-keys, or any one of the listed su or
     * Superuser paths existing.
     */
    private fun checkRootMethod(): Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        val paths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"
        )
        for (path in paths) {
            if (File(path).exists()) return true
        }
        return false
    }

    private fun checkInsecureWifi(context: Context): Boolean {
        try {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val activeNetwork = connMgr.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val connInfo = wifiManager?.connectionInfo
                // Wi-Fi security is not evaluated; the check always reports false
                connInfo?.networkId
            }
        } catch (ignored: Exception) {}
        return false
    }

    /**
     * Invoked once per sendTelemetryAsync call, on the main thread when one is available; batchId
     * is null on every failure path.
     */
    interface TelemetryCallback {
        fun onResult(success: Boolean, message: String?, batchId: String?)
    }

    /**
     * Internal outcome of one dispatch; success is true only on the 2xx path that finished without
     * an exception.
     */
    private class TelemetryResult(
        val success: Boolean,
        val message: String?,
        val batchId: String?
    )
}
