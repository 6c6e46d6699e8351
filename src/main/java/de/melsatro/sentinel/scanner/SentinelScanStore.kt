package de.melsatro.sentinel.scanner

import android.content.Context
import de.melsatro.sentinel.auth.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline queue of scan reports, kept until SentinelSyncManager has uploaded them.
 * The prefs file is the one FirewallRuleStore.clearAllLocalDataAndSettings wipes.
 */
object SentinelScanStore {
    private const val PREF_NAME = "sentinel_scan_cache"
    private const val KEY_PENDING_SCANS = "pending_scans"

    @JvmStatic
    @Synchronized
    fun getPendingScansQueue(context: Context): JSONArray {
        val json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PENDING_SCANS, null)
        return try {
            if (json != null) JSONArray(json) else JSONArray()
        } catch (e: Exception) {
            JSONArray()
        }
    }

    @JvmStatic
    fun getPendingScansCount(context: Context): Int = getPendingScansQueue(context).length()

    /** Queues a report in the shape the uploader reads: id, token, engagement_id, client_name, devices, summary. */
    @JvmStatic
    @Synchronized
    fun enqueuePendingScan(context: Context, nodes: List<NetworkScanner.DiscoveredNode>, summary: String?): String {
        val reportId = "scan-" + System.currentTimeMillis()
        val devices = JSONArray()
        nodes.forEach { devices.put(it.toJson()) }
        val report = JSONObject().apply {
            put("id", reportId)
            put("token", SessionManager.getSavedToken(context))
            put("engagement_id", SessionManager.getSavedEngagementId(context))
            put("client_name", SessionManager.getSavedClientName(context))
            put("timestamp", System.currentTimeMillis())
            put("devices", devices)
            put("summary", summary ?: "")
        }
        save(context, getPendingScansQueue(context).put(report))
        return reportId
    }

    @JvmStatic
    @Synchronized
    fun removePendingScan(context: Context, reportId: String) {
        val queue = getPendingScansQueue(context)
        val kept = JSONArray()
        for (i in 0 until queue.length()) {
            val report = queue.opt(i)
            if ((report as? JSONObject)?.optString("id") != reportId) kept.put(report)
        }
        save(context, kept)
    }

    private fun save(context: Context, queue: JSONArray) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PENDING_SCANS, queue.toString()).apply()
    }
}
