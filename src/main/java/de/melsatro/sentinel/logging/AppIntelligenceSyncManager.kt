package de.melsatro.sentinel.logging

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.sync.SentinelApiEndpoints
import de.melsatro.sentinel.sync.SentinelContract
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.sync.UpdateManager
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * App reputations from the server (APPS_REPUTATION), cached as JSON in the rule store's app
 * intelligence cache with its ETag, and the upload of the installed-app list (APPS_TELEMETRY).
 */
object AppIntelligenceSyncManager {

    private const val TAG = "AppIntelligenceSync"
    private const val SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 hours

    /**
     * One server entry, keyed by package name (or "package:versionCode" for one version).
     */
    data class AppReputation(
        val securityScore: Int?,
        val privacyScore: Int?,
        val recommendedMode: String?,
        val plaintextHttpDetected: Boolean,
        val threatLevel: String?,
        val mostPopularMode: String?,
        val acceptanceRate: Double?,
        val appDesc: String?
    )

    private val reputations = MutableStateFlow<Map<String, AppReputation>>(emptyMap())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun getReputationsFlow(): StateFlow<Map<String, AppReputation>> = reputations

    /**
     * Parses the cached reputations and publishes them to the flow.
     */
    fun loadCachedReputations(store: FirewallRuleStore): Map<String, AppReputation> {
        val map = parseReputations(store.appIntelligenceCache)
        reputations.value = map
        return map
    }

    /**
     * Fetches reputations when the last successful fetch (200 or 304) is older than the interval.
     */
    fun checkAndSyncIfNeeded(context: Context) {
        val store = FirewallRuleStore(context)
        if (System.currentTimeMillis() - store.lastAppIntelligenceFetchTimestamp < SYNC_INTERVAL_MS) return
        fetchReputationsAsync(context) { _, _ -> }
    }

    /**
     * The callback runs on the main thread: (true, reputations) after a 200 or 304, else (false, null).
     */
    fun fetchReputationsAsync(context: Context, callback: (Boolean, Map<String, AppReputation>?) -> Unit) {
        val appCtx = context.applicationContext
        executor.execute {
            val result = fetchReputations(appCtx)
            Handler(Looper.getMainLooper()).post { callback(result != null, result) }
        }
    }

    private fun fetchReputations(context: Context): Map<String, AppReputation>? {
        val store = FirewallRuleStore(context)
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(ServerConfig.getServerUrl(context) + SentinelApiEndpoints.APPS_REPUTATION).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", SentinelContract.Http.buildUserAgent(UpdateManager.CURRENT_VERSION_NAME))
            val token = SessionManager.getSavedToken(context)
            if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
            val etag = store.appIntelligenceEtag
            if (etag.isNotEmpty()) conn.setRequestProperty("If-None-Match", etag)

            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    store.lastAppIntelligenceFetchTimestamp = System.currentTimeMillis()
                    loadCachedReputations(store)
                }
                in 200..299 -> {
                    val body = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                    val reps = JSONObject(body).optJSONObject("reputations") ?: JSONObject()
                    store.saveAppIntelligenceCache(reps.toString())
                    store.appIntelligenceEtag = conn.getHeaderField("ETag") ?: ""
                    store.lastAppIntelligenceFetchTimestamp = System.currentTimeMillis()
                    loadCachedReputations(store)
                }
                else -> {
                    Log.w(TAG, "Reputation fetch failed with HTTP $code")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Reputation fetch error: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Uploads the installed-app list (modes included) when telemetry sharing is on.
     */
    fun submitAppTelemetryAsync(context: Context) {
        val appCtx = context.applicationContext
        if (!FirewallRuleStore(appCtx).isTelemetrySharingEnabled) return
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val apps = JSONObject(AppListManager.getInstalledAppsJson(appCtx, false)).optJSONArray("apps") ?: JSONArray()
                val body = JSONObject()
                    .put("device_id", SentinelTelemetryManager.getOrCreateDeviceId(appCtx))
                    .put("apps", apps)
                    .toString().toByteArray(StandardCharsets.UTF_8)
                conn = URL(ServerConfig.getServerUrl(appCtx) + SentinelApiEndpoints.APPS_TELEMETRY).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 10000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("User-Agent", SentinelContract.Http.buildUserAgent(UpdateManager.CURRENT_VERSION_NAME))
                val token = SessionManager.getSavedToken(appCtx)
                if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                Log.d(TAG, "App telemetry upload: HTTP ${conn.responseCode}")
            } catch (e: Exception) {
                Log.w(TAG, "App telemetry upload error: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }
    }

    private fun parseReputations(json: String): Map<String, AppReputation> {
        val root = try { JSONObject(json) } catch (e: Exception) { return emptyMap() }
        val map = HashMap<String, AppReputation>()
        for (key in root.keys()) {
            val o = root.optJSONObject(key) ?: continue
            map[key] = AppReputation(
                securityScore = if (o.has("security_score")) o.optInt("security_score") else null,
                privacyScore = if (o.has("privacy_score")) o.optInt("privacy_score") else null,
                recommendedMode = o.optStringOrNull("recommended_mode"),
                plaintextHttpDetected = o.optBoolean("plaintext_http_detected", false),
                threatLevel = o.optStringOrNull("threat_level"),
                mostPopularMode = o.optStringOrNull("most_popular_mode"),
                acceptanceRate = if (o.has("acceptance_rate")) o.optDouble("acceptance_rate") else null,
                appDesc = o.optStringOrNull("app_desc")
            )
        }
        return map
    }

    private fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null
}
