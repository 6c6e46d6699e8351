/*
 * Downloads the unified hosts blocklist from the configured server at most once per cooldown
 * window and stores it in app storage. checkAndSyncIfNeeded checks the last sync time kept in
 * FirewallRuleStore and the in-memory isSyncing flag, then runs performSync on a new thread and
 * clears the flag in finally whatever the outcome. performSync sends a GET that carries the stored
 * ETag when there is one. A 304 only refreshes the sync time. A 200 streams the body to a temp
 * file, renames it to unified_hosts.txt, records the time and ETag, and asks AdBlockEngine to
 * reload. Other status codes, small downloads, failed renames and exceptions leave the timestamp
 * unchanged, so the next call tries again.
 */
package de.melsatro.sentinel.sync

import android.content.Context
import android.util.Log
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.vpn.AdBlockEngine
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Handles periodic background synchronization of the unified blocklist (Hosts file).
 * Uses a 24-hour cooldown and ETag caching to minimize network load.
 */
object BlocklistSyncManager {
    private const val TAG = "BlocklistSync"

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val SYNC_COOLDOWN_MS = 24L * 60 * 60 * 1000 // 24 hours

    /**
     * Volatile so the reset made by the worker thread is visible to later callers on other
     * threads.
     */
    @Volatile
    private var isSyncing = false

    fun checkAndSyncIfNeeded(context: Context) {
        val ruleStore = FirewallRuleStore(context)
        val now = System.currentTimeMillis()
        val lastSync = ruleStore.lastBlocklistSyncTime

        // Example: a last sync 10 hours ago gives 36,000,000 < 86,400,000, so the call returns
        // without any network access.
        if (now - lastSync < SYNC_COOLDOWN_MS) {
            Log.d(TAG, "Blocklist sync skipped: Cooldown active (last sync was less than 24h ago)")
            return
        }

        if (isSyncing) {
            Log.d(TAG, "Blocklist sync skipped: Already syncing")
            return
        }

        // Set before the thread starts, so a call made while a download is running returns at the
        // check above.
        isSyncing = true
        thread {
            try {
                // now is captured before the download, so the stored sync time is when the check
                // ran, not when the download finished.
                performSync(context, ruleStore, now)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to sync blocklist: ${e.message}")
            } finally {
                isSyncing = false
            }
        }
    }

    private fun performSync(context: Context, ruleStore: FirewallRuleStore, now: Long) {
        val baseUrl = ServerConfig.getServerUrl(context)
        val targetUrl = "$baseUrl/api/v1/sentinel/system/blocklist/unified"
        Log.i(TAG, "Starting blocklist sync from SSoT Endpoint: $targetUrl")

        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null

        try {
            val url = URL(targetUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000

            // Use ETag for HTTP 304
            ruleStore.blocklistEtag.takeIf { !it.isNullOrEmpty() }?.let { etag ->
                connection.setRequestProperty("If-None-Match", etag)
            }

            connection.connect()
            val responseCode = connection.responseCode

            // 304 means the server's copy matches the stored ETag, so no file is written.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.i(TAG, "Blocklist is up-to-date (HTTP 304). Updating cooldown.")
                ruleStore.lastBlocklistSyncTime = now
                return
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                val newEtag = connection.getHeaderField("ETag")

                val rootDir = File(context.filesDir, "blocklists")
                if (!rootDir.exists()) rootDir.mkdirs()

                val tempFile = File(rootDir, "unified_hosts_tmp.txt")
                val finalFile = File(rootDir, "unified_hosts.txt")

                inputStream = connection.inputStream
                inputStream.use { input ->
                    FileOutputStream(tempFile).use { outputStream ->
                        input!!.copyTo(outputStream)
                    }
                }

                // A body of 1000 bytes or fewer is discarded, and the previous unified_hosts.txt
                // stays in use.
                if (tempFile.exists() && tempFile.length() > 1000) {
                    // Replace the previous blocklist with the downloaded one
                    if (finalFile.exists()) {
                        finalFile.delete()
                    }
                    if (tempFile.renameTo(finalFile)) {
                        Log.i(TAG, "Blocklist downloaded and swapped successfully. Size: ${finalFile.length()} bytes")
                        ruleStore.lastBlocklistSyncTime = now
                        // The stored ETag is replaced only when the response carries a non-empty
                        // one, so a missing header never clears it.
                        if (newEtag.isNullOrEmpty().not()) {
                            ruleStore.blocklistEtag = newEtag
                        }
                        // Reload the running engine's blocklists
                        AdBlockEngine.getInstance(context)?.reloadBlocklists()
                    } else {
                        Log.e(TAG, "Failed to rename temp blocklist file.")
                    }
                } else {
                    Log.e(TAG, "Temp blocklist file is too small or does not exist. Aborting swap.")
                }
            } else {
                // No timestamp is written here, so the next check retries without waiting for the
                // cooldown.
                Log.e(TAG, "Blocklist sync failed with HTTP $responseCode")
            }
        } finally {
            // Both are nullable because an exception can occur before either one is assigned.
            inputStream?.close()
            connection?.disconnect()
        }
    }
}
