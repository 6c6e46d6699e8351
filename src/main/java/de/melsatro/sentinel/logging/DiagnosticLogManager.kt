/*
 * Keeps an opt-in diagnostic log. When the preference flag is on, each log call anonymizes the
 * message, timestamps it and appends it to an in-memory deque capped at 2500 entries. Under the
 * same lock it also appends one JSON line to a file in the app's files directory, and that file is
 * halved once it passes 10 MB. Readers use the file and fall back to the in-memory copy only when
 * no file exists. sendDiagnosticsAsync runs on one background thread: it reads every entry, adds
 * device, network, VPN, battery and rule-count details, POSTs the JSON, and clears both stores
 * only when the reply's status is "ok".
 */
package de.melsatro.sentinel.logging

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.sync.SentinelContract
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.sync.UpdateManager
import de.melsatro.sentinel.util.BatteryMetricsHelper
import de.melsatro.sentinel.vpn.SentinelVpnService
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * DiagnosticLogManager: Handles anonymized application logs and diagnostics.
 * Supports opt-in dual-storage (volatile RAM ring buffer and disk persistence).
 * Anonymizes network identifiers, Mac/IP addresses, and secrets automatically.
 */
object DiagnosticLogManager {

    private const val TAG = "DiagnosticLog"
    private const val PREF_NAME = "sentinel_prefs"
    /**
     * All keys below live in the PREF_NAME file; the enabled flag defaults to false, so nothing is
     * recorded until setEnabled(context, true) runs.
     */
    private const val KEY_DIAGNOSTICS_ENABLED = "diagnostic_logs_enabled"
    private const val KEY_ANONYMOUS_DEVICE_ID = "diagnostic_anonymous_device_id"
    private const val KEY_LAST_SYNC_TIME = "diagnostic_last_sync_timestamp"
    private const val KEY_LAST_SYNC_STATUS = "diagnostic_last_sync_status"

    /**
     * Resolved against context.getFilesDir(), the app's internal storage.
     */
    private const val LOG_FILE_NAME = "sentinel_diagnostics.log"
    /**
     * Checked before each append with a strict greater-than, so the file can pass the limit by one
     * line before the next append halves it.
     */
    private const val MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024L // 10 MB limit
    /**
     * Once the deque holds this many entries, log() drops the oldest before adding, so it never
     * holds more.
     */
    private const val MAX_MEMORY_ENTRIES = 2500

    /**
     * Represents a single log entry in the ring buffer and disk storage.
     */
    class LogEntry(
        @JvmField val timestamp: String,
        @JvmField val level: String,
        @JvmField val tag: String,
        @JvmField val message: String
    ) {
        /**
         * Writes four string fields; if building fails, an empty object is returned, which
         * getAllEntries reads back as an entry whose fields are all empty strings.
         */
        fun toJson(): JSONObject {
            return try {
                JSONObject().apply {
                    put("timestamp", timestamp)
                    put("level", level)
                    put("tag", tag)
                    put("message", message)
                }
            } catch (e: Exception) {
                JSONObject()
            }
        }
    }

    // 1. Volatile RAM buffer (circular queue)
    private val sMemoryRingBuffer = ArrayDeque<LogEntry>(MAX_MEMORY_ENTRIES)
    /**
     * Guards the ring buffer and the disk append and truncation done from log(); the file reads in
     * getLogCount and getAllEntries run after it is released.
     */
    private val sLock = Any()

    // 2. Background executor for the diagnostics upload
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // 3. Regular Expressions for Anonymization
    // IPv4 pattern
    private val PATTERN_IPV4 = Pattern.compile("\\b(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\b")
    // Mac address pattern
    private val PATTERN_MAC = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})")
    // API Token / Key pattern: detects tok_, bearer, token=, password=, secret= and key= values
    private val PATTERN_TOKENS = Pattern.compile(
        "(?i)(tok_[a-zA-Z0-9_\\-]{4,}|bearer\\s+[a-zA-Z0-9_\\-.]+|token=[a-zA-Z0-9_\\-]+|pass(word)?=[^&\\s]+|secret=[^&\\s]+|key=[^&\\s]+)"
    )
    // Email address pattern
    private val PATTERN_EMAIL = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+")

    /**
     * Checks whether anonymous diagnostics and file logging is enabled by the user.
     */
    @JvmStatic
    fun isEnabled(context: Context?): Boolean {
        // A null context counts as disabled, which also makes log() a no-op without a context.
        if (context == null) return false
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_DIAGNOSTICS_ENABLED, false)
    }

    /**
     * Toggles diagnostic recording. Must be explicit opt-in.
     */
    @JvmStatic
    fun setEnabled(context: Context?, enabled: Boolean) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // edit {} applies asynchronously, but the in-memory preference map changes at once, so the
        // logInfo call below already sees the flag as true.
        prefs.edit { putBoolean(KEY_DIAGNOSTICS_ENABLED, enabled) }
        // Only enabling writes a log line; after disabling, log() returns early, so nothing would
        // be recorded anyway.
        if (enabled) {
            logInfo(context, "Diagnostics", "Anonymized diagnostic logging was enabled by user.")
        }
    }

    /**
     * Retrieves the timestamp of the last synchronization attempt.
     */
    @JvmStatic
    fun getLastSyncTimestamp(context: Context?): Long {
        // 0 means no sync status has been written yet.
        if (context == null) return 0L
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
    }

    /**
     * Retrieves a human-readable status of the last synchronization status.
     */
    @JvmStatic
    fun getLastSyncStatus(context: Context?): String {
        if (context == null) return ""
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LAST_SYNC_STATUS, "") ?: ""
    }

    /**
     * Called from the upload worker on both success and failure, so the stored time marks when the
     * result was processed, not when the request started.
     */
    private fun updateSyncStatus(context: Context?, status: String) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis())
                .putString(KEY_LAST_SYNC_STATUS, status)
        }
    }

    /**
     * Retrieves or generates an anonymous UUID for this device/installation.
     * This ID contains no Android ID, IMEI, or MAC identifiers.
     */
    @JvmStatic
    fun getAnonymousDeviceId(context: Context?): String {
        // Without a context a fixed placeholder is returned and nothing is persisted.
        if (context == null) return "anonymous_device"
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_ANONYMOUS_DEVICE_ID, null)
        if (id == null) {
            // The first 16 characters of a UUID string are 8 hex digits, a hyphen, 4 hex digits, a
            // hyphen and 2 hex digits, so the id is "sentinel_" plus that fragment.
            id = "sentinel_" + UUID.randomUUID().toString().substring(0, 16) // shorter prefix
            // Stored once and returned unchanged by every later call.
            prefs.edit { putString(KEY_ANONYMOUS_DEVICE_ID, id) }
        }
        return id
    }

    /**
     * Retrieves an anonymized, safe string indicating the network transport in use.
     * e.g. "WIFI", "CELLULAR", "ETHERNET"
     */
    @JvmStatic
    fun getNetworkTransportName(context: Context?): String {
        if (context == null) return "UNKNOWN"
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NO_NETWORK"
            val network = cm.activeNetwork ?: return "NO_NETWORK"
            val caps = cm.getNetworkCapabilities(network) ?: return "NO_NETWORK"
            // Transports are tested in order WIFI, CELLULAR, ETHERNET, so a network reporting both
            // Wi-Fi and cellular yields "WIFI"; any other transport, or any exception, yields
            // "NO_NETWORK".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "NO_NETWORK"
            }
        } catch (e: Throwable) {
            "NO_NETWORK"
        }
    }

    /**
     * Formats the build version details (e.g. "v1.2.3 (code=42)").
     */
    @JvmStatic
    fun getAppVersionInfo(context: Context?): String {
        return "v${UpdateManager.CURRENT_VERSION_NAME} (code=${UpdateManager.CURRENT_VERSION_CODE})"
    }

    /**
     * Anonymizes log messages by masking:
     * - Token headers / codes (tok_..., bearer..., etc.)
     * - Emails
     * - The last IPv4 octet (keeping loopback and the 10.1.10.x subnet)
     * - Mac addresses
     */
    @JvmStatic
    fun anonymize(input: String?): String {
        if (input.isNullOrEmpty()) return ""
        // Order matters: secrets are replaced first, so a value such as password=... is removed
        // whole before the email and IP passes could partly mask it.
        var result = input

        // 1. Mask tokens & passwords
        val matcherTokens = PATTERN_TOKENS.matcher(result)
        // The replacement text has no '$' or backslash, so appendReplacement inserts it literally;
        // matching ignores case, so "Bearer abc.def" becomes "[REDACTED_SECRET]", and "apikey=123"
        // becomes "api[REDACTED_SECRET]" because "key=" matches inside it.
        val sbTokens = StringBuffer()
        while (matcherTokens.find()) {
            matcherTokens.appendReplacement(sbTokens, "[REDACTED_SECRET]")
        }
        matcherTokens.appendTail(sbTokens)
        result = sbTokens.toString()

        // 2. Mask emails
        result = PATTERN_EMAIL.matcher(result).replaceAll("[EMAIL_REDACTED]")

        // 3. Mask Mac Addresses
        val matcherMac = PATTERN_MAC.matcher(result)
        val sbMac = StringBuffer()
        while (matcherMac.find()) {
            val matchedMac = matcherMac.group()
            // Keep first 3 bytes (manufacturer part) and mask the rest to show it's a hardware ID but private
            val maskedMac = matchedMac.substring(0, 8.coerceAtMost(matchedMac.length)) + ":xx:xx:xx"
            matcherMac.appendReplacement(sbMac, maskedMac)
        }
        matcherMac.appendTail(sbMac)
        result = sbMac.toString()

        // 4. Anonymize IPv4 Addresses (keep loopback 127.0.0.1 and the 10.1.10.x subnet)
        val matcherIp = PATTERN_IPV4.matcher(result)
        val sbIp = StringBuffer()
        while (matcherIp.find()) {
            // All four groups are mandatory in the pattern, so group() returns a value for each
            // and the empty-string fallback is never used.
            val sub1 = matcherIp.group(1) ?: ""
            val sub2 = matcherIp.group(2) ?: ""
            val sub3 = matcherIp.group(3) ?: ""
            val sub4 = matcherIp.group(4) ?: ""
            val fullIp = "$sub1.$sub2.$sub3.$sub4"

            // Keep loopback and the 10.1.10.x subnet unmasked
            if (fullIp == "127.0.0.1" || (sub1 == "10" && sub2 == "1" && sub3 == "10")) {
                matcherIp.appendReplacement(sbIp, fullIp)
            } else {
                // Mask last octet for anonymity
                val maskedIp = "$sub1.$sub2.$sub3.xxx"
                matcherIp.appendReplacement(sbIp, maskedIp)
            }
        }
        matcherIp.appendTail(sbIp)
        result = sbIp.toString()

        return result
    }

    /**
     * Null-safe wrapper around [anonymize] for IP address strings.
     */
    @JvmStatic
    fun anonymizeIp(ip: String?): String {
        // Both null and empty input give "", the empty case via anonymize.
        if (ip == null) return ""
        return anonymize(ip)
    }

    @JvmStatic
    fun logInfo(context: Context?, tag: String?, message: String?) {
        // Goes through the Level overload, which stores level.label as the level string.
        log(context, SentinelLogger.Level.INFO, tag, message)
    }

    @JvmStatic
    fun logWarn(context: Context?, tag: String?, message: String?) {
        log(context, SentinelLogger.Level.WARN, tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun logError(context: Context?, tag: String?, message: String?, t: Throwable? = null) {
        // A null message becomes "" so the exception details can still be appended.
        var finalMsg = message ?: ""
        if (t != null) {
            // A null Throwable message is rendered as the text "null"; the combined text is still
            // anonymized later in log().
            finalMsg += " | Exception: ${t.javaClass.simpleName}: ${t.message}"
            // Safe stack trace first element
            val stackTrace = t.stackTrace
            // Only the top stack frame is appended, so a line looks like "msg | Exception:
            // IOException: timeout at Foo.bar(Foo.kt:12)"; causes are not included.
            if (stackTrace != null && stackTrace.isNotEmpty()) {
                finalMsg += " at " + stackTrace[0]
            }
        }
        log(context, SentinelLogger.Level.ERROR, tag, finalMsg)
    }

    @JvmStatic
    fun log(context: Context?, level: SentinelLogger.Level, tag: String?, message: String?) {
        log(context, level.label, tag, message)
    }

    /**
     * Reads the preference on every call, so toggling takes effect on the next log line.
     */
    @JvmStatic
    fun log(context: Context?, level: String?, tag: String?, message: String?) {
        // Dual write if enabled
        if (!isEnabled(context)) return

        // Anonymize message
        val anonMessage = anonymize(message)

        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
        // across logging threads; Locale.US keeps digits ASCII, and the device's default time zone
        // applies.
        val df: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val timestamp = df.format(Date())

        // A null level becomes the INFO label and a null tag becomes "App".
        val entry = LogEntry(
            timestamp = timestamp,
            level = (level ?: SentinelLogger.Level.INFO.label),
            tag = (tag ?: "App"),
            message = anonMessage
        )

        // RAM Ring Buffer
        synchronized(sLock) {
            if (sMemoryRingBuffer.size >= MAX_MEMORY_ENTRIES) {
                sMemoryRingBuffer.pollFirst()
            }
            sMemoryRingBuffer.addLast(entry)

            // Disk Storage (written synchronously while holding the lock)
            if (context != null) {
                // The context is non-null here whenever isEnabled passed; writing under sLock
                // keeps appends and truncation from interleaving, at the cost of blocking the
                // caller on file I/O.
                appendEntryToDisk(context, entry)
            }
        }
    }

    private fun appendEntryToDisk(context: Context, entry: LogEntry) {
        try {
            // If no files directory is available, the entry stays in RAM only.
            val filesDir = context.getFilesDir() ?: return
            val logFile = File(filesDir, LOG_FILE_NAME)

            // Check log rotation threshold
            if (logFile.exists() && logFile.length() > MAX_FILE_SIZE_BYTES) {
                // For example, a 40,001-line file over the limit is rewritten with its last 20,001
                // lines before the new entry is appended.
                truncateDiskLog(logFile)
            }

            // Sequential append write, one JSON object per line
            FileOutputStream(logFile, true).use { fos ->
                val line = entry.toJson().toString() + "\n"
                // JSONObject.toString escapes newlines inside the message, so each entry stays on
                // exactly one line, which the line-based readers rely on.
                fos.write(line.toByteArray(StandardCharsets.UTF_8))
                fos.flush()
            }
        } catch (e: Throwable) {
            // Silently drop disk write failures (e.g. low storage)
        }
    }

    /**
     * Reads the whole file into memory, which near the limit is about 10 MB of text.
     */
    private fun truncateDiskLog(logFile: File) {
        try {
            // Keep the newer half of the lines
            val lines = ArrayList<String>()

            InputStreamReader(FileInputStream(logFile), StandardCharsets.UTF_8).use { isr ->
                BufferedReader(isr).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        lines.add(line)
                    }
                }
            }

            // Integer division: with an odd count the newer, larger half is kept, and a
            // single-line file keeps its one line.
            val keepCount: Int = lines.size / 2
            FileOutputStream(logFile, false).use { fos ->
                for (i in keepCount..<lines.size) {
                    // readLine strips line terminators, so each kept line gets its newline back.
                    val line = lines[i] + "\n"
                    fos.write(line.toByteArray(StandardCharsets.UTF_8))
                }
                fos.flush()
            }
        } catch (e: Throwable) {
            // fail safely
        }
    }

    /**
     * Called while sLock is held; a null context reports no file.
     */
    private fun hasLogFile(context: Context?): Boolean =
        context != null && File(context.getFilesDir(), LOG_FILE_NAME).exists()

    @JvmStatic
    fun getLogCount(context: Context?): Int {
        // Combined check
        synchronized(sLock) {
            // Every entry logged with a context is also in the file, which keeps earlier runs and
            // what the RAM buffer dropped, so the RAM size is used only when there is no file.
            // The file's count includes lines getAllEntries would skip as malformed.
            if (!sMemoryRingBuffer.isEmpty() && !hasLogFile(context)) {
                // Reached only when the file is absent, for example when it was deleted or could
                // not be written, while entries remain in RAM.
                return sMemoryRingBuffer.size
            }
        }

        // An empty buffer with no context gives 0.
        if (context == null) return 0
        return try {
            val logFile = File(context.getFilesDir(), LOG_FILE_NAME)
            if (!logFile.exists()) return 0

            var count = 0
            InputStreamReader(FileInputStream(logFile), StandardCharsets.UTF_8).use { isr ->
                BufferedReader(isr).use { reader ->
                    while (reader.readLine() != null) {
                        count++
                    }
                }
            }
            count
        } catch (e: Exception) {
            // Any read failure reports 0 rather than a partial count.
            0
        }
    }

    @JvmStatic
    fun clearLogs(context: Context?) {
        synchronized(sLock) {
            // RAM is cleared even when context is null; the file is deleted only when a context is
            // given.
            sMemoryRingBuffer.clear()
        }

        if (context == null) return
        try {
            val logFile = File(context.getFilesDir(), LOG_FILE_NAME)
            if (logFile.exists()) {
                // The delete result is not checked; the next logged entry creates a fresh file.
                logFile.delete()
            }
        } catch (e: Exception) {
            // Silent fail
        }
    }

    @JvmStatic
    fun getAllEntries(context: Context?): List<LogEntry> {
        // Always a new list, so callers may modify it without touching the buffer.
        val list: MutableList<LogEntry> = ArrayList<LogEntry>()

        // The RAM copy is used only when there is no file, which holds every entry logged with a
        // context, including earlier runs and entries the RAM buffer dropped.
        synchronized(sLock) {
            if (!sMemoryRingBuffer.isEmpty() && !hasLogFile(context)) {
                // Copied while the lock is held, so later log() calls do not change the returned
                // snapshot.
                list.addAll(sMemoryRingBuffer)
                return list
            }
        }

        if (context == null) return list
        try {
            val filesDir = context.getFilesDir()
            val logFile = File(filesDir, LOG_FILE_NAME)
            if (!logFile.exists()) return list

            InputStreamReader(FileInputStream(logFile), StandardCharsets.UTF_8).use { isr ->
                BufferedReader(isr).use { reader ->
                    var line: String?
                    while ((reader.readLine().also { line = it }) != null) {
                        try {
                            // optString gives "" for missing keys, so a "{}" line becomes an entry
                            // with four empty fields; lines that fail to parse are skipped.
                            val json = JSONObject(line)
                            list.add(
                                LogEntry(
                                    json.optString("timestamp"),
                                    json.optString("level"),
                                    json.optString("tag"),
                                    json.optString("message")
                                )
                            )
                        } catch (e: Exception) {
                            // skip malformed
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // fail safely
        }
        return list
    }

    /**
     * Asynchronously transmits current diagnostic logs and complete telemetry details
     * to the Sentinel Server API (`/api/v1/sentinel/diagnostics`).
     */
    @JvmStatic
    fun sendDiagnosticsAsync(context: Context?, callback: DiagnosticLogManager.SyncCallback?) {
        if (context == null) {
            // Called on the main thread, deliverCallback runs this inline; otherwise it is posted
            // to the main looper.
            deliverCallback {
                if (callback != null) {
                    callback.onResult(false, "Context is null", 0)
                }
            }
            return
        }

        // Only the application context is captured by the background task, so the caller's
        // Activity or Service is not held.
        val appContext = context.getApplicationContext()
        // The executor has one thread, so repeated calls queue and upload one after another.
        executor.execute(Runnable {
            var conn: HttpURLConnection? = null
            var resp: JSONObject
            var logsCount = 0
            try {
                val entries = getAllEntries(appContext)
                // This count is what the success message and callback report as transmitted.
                logsCount = entries.size
                val logsArray = JSONArray()
                for (e in entries) {
                    logsArray.put(e.toJson())
                }

                // Gather comprehensive device info
                val deviceId = getAnonymousDeviceId(appContext)
                // For example, "14 (SDK 34)".
                val osVer = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                val manufacturer = Build.MANUFACTURER
                val modelName = Build.MODEL
                val appVer = UpdateManager.CURRENT_VERSION_NAME
                val appBuild = UpdateManager.CURRENT_VERSION_CODE

                // Network details
                var networkType = "UNKNOWN"
                var hasIpv4 = false
                var hasIpv6 = false
                var dnsCount = 0

                try {
                    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (cm != null) {
                        val activeNetwork = cm.activeNetwork
                        val caps = cm.getNetworkCapabilities(activeNetwork)
                        if (caps != null) {
                            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                networkType = "WIFI"
                            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                networkType = "CELLULAR"
                            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                networkType = "ETHERNET"
                            }
                        }

                        if (activeNetwork != null) {
                            val lp: LinkProperties? = cm.getLinkProperties(activeNetwork)
                            if (lp != null) {
                                // Counts every DNS server of the active network; the family flags
                                // below describe those server addresses, not the device's own
                                // interface addresses.
                                dnsCount = lp.getDnsServers().size

                                for (dns in lp.getDnsServers()) {
                                    if (dns is Inet4Address) {
                                        hasIpv4 = true
                                    } else {
                                        // Any address that is not Inet4Address is counted as IPv6.
                                        hasIpv6 = true
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // safe bounds
                }

                // Firewall / VPN state; the first failing query skips the remaining ones
                var tunnelActive = false
                var lockdownEnabled = false
                var uptimeSeconds = 0L
                var lastErrorCode: String? = null
                try {
                    tunnelActive = SentinelVpnService.isRunning()
                    lockdownEnabled = SentinelVpnService.isVpnLockdownEnabled()
                    uptimeSeconds = SentinelVpnService.getUptimeSeconds()
                    lastErrorCode = SentinelVpnService.getLastErrorCode()
                } catch (e: Throwable) {
                    // ignore
                }

                // Battery & Health info
                val batterySnapshot = BatteryMetricsHelper.getBatterySnapshot(
                    appContext,
                    uptimeSeconds,
                    SentinelVpnService.getTunnelStartBatteryPct()
                )

                var rulesCount = 0
                try {
                    val store = FirewallRuleStore(appContext)
                    // Sum of the store's blocked and foreground-only counts; any failure reports
                    // 0.
                    rulesCount = store.getBlockedCount() + store.getForegroundOnlyCount()
                } catch (e: Throwable) {
                    rulesCount = 0
                }

                // Construct main diagnostics payload JSON object
                val dataRoot = JSONObject()
                dataRoot.put("device_id", deviceId)
                dataRoot.put("app_version", appVer)
                dataRoot.put("app_build", appBuild)
                dataRoot.put("os_version", osVer)
                dataRoot.put("manufacturer", manufacturer)
                dataRoot.put("model", modelName)
                dataRoot.put("network_type", networkType)
                dataRoot.put("network_has_ipv4", hasIpv4)
                dataRoot.put("network_has_ipv6", hasIpv6)
                dataRoot.put("upstream_dns_count", dnsCount)

                dataRoot.put("vpn_tunnel_active", tunnelActive)
                dataRoot.put("vpn_lockdown_mode", lockdownEnabled)
                dataRoot.put("vpn_uptime_seconds", uptimeSeconds)
                if (lastErrorCode != null) {
                    dataRoot.put("vpn_last_error_code", lastErrorCode)
                }

                dataRoot.put("is_ignoring_battery_optimizations", batterySnapshot.isIgnoringBatteryOptimizations)
                dataRoot.put("is_power_save_mode", batterySnapshot.isPowerSaveMode)
                dataRoot.put("battery_level_percent", batterySnapshot.batteryLevelPercent)
                dataRoot.put("is_charging", batterySnapshot.isCharging)
                dataRoot.put("battery_temperature_celsius", batterySnapshot.batteryTemperatureCelsius)
                dataRoot.put("battery_drain_rate_per_hour", batterySnapshot.drainRatePerHour)

                dataRoot.put("rules_count", rulesCount)
                // Fixed text, sent whatever the current DNS setup is.
                dataRoot.put("dns_active_protocol", "UDP_PLAIN")
                // May be an empty array when no entries are stored; the request is still sent.
                dataRoot.put("logs", logsArray)

                // Execute HTTP POST
                val serverUrl = ServerConfig.getServerUrl(appContext)
                // The path is appended to whatever ServerConfig returns, without normalizing
                // slashes.
                val endpoint = "$serverUrl/api/v1/sentinel/diagnostics"
                val requestUrl = URL(endpoint)
                conn = requestUrl.openConnection() as HttpURLConnection
                conn.setRequestMethod("POST")
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("User-Agent", SentinelContract.Http.buildUserAgent(UpdateManager.CURRENT_VERSION_NAME))
                // A 10 s connect and a 15 s read timeout bound how long the worker thread can
                // block.
                conn.setConnectTimeout(10000)
                conn.setReadTimeout(15000)
                conn.setDoOutput(true)

                val postDataBytes: ByteArray = dataRoot.toString().toByteArray(StandardCharsets.UTF_8)
                conn.getOutputStream().use { os ->
                    os.write(postDataBytes)
                    os.flush()
                }

                // Only exactly 200 has its body read; any other code, including other 2xx codes,
                // becomes an error object, for example "HTTP 503".
                val code = conn.getResponseCode()
                if (code == HttpURLConnection.HTTP_OK) {
                    val isr = InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    resp = BufferedReader(isr).use { reader ->
                        val sb = StringBuilder()
                        var line: String?
                        while ((reader.readLine().also { line = it }) != null) {
                            sb.append(line)
                        }
                        // A body that is not valid JSON throws here and is turned into an error
                        // result by the catch below.
                        JSONObject(sb.toString())
                    }
                } else {
                    resp = JSONObject()
                    resp.put("status", "error")
                    resp.put("message", "HTTP " + code)
                }
            } catch (e: Exception) {
                resp = JSONObject()
                resp.put("status", "error")
                // Uses the exception text when there is no message.
                resp.put("message", e.message ?: e.toString())
            } finally {
                // Runs on success and failure, so the connection is released before the result is
                // handled.
                if (conn != null) conn.disconnect()
            }

            // Process results on the background thread
            if ("ok" == resp.optString("status")) {
                // Both RAM and file are cleared only after a confirmed upload; on failure the logs
                // stay for the next attempt.
                clearLogs(appContext)
                val successMsg = appContext.getString(R.string.diag_sync_success, logsCount)
                updateSyncStatus(appContext, successMsg)

                // The server's "message" is preferred; the localized default is used when the key
                // is missing.
                val serverMsg = resp.optString("message", appContext.getString(R.string.diag_sync_ok_msg))

                deliverCallback {
                    if (callback != null) {
                        callback.onResult(true, serverMsg, logsCount)
                    }
                }
            } else {
                val errDefault = appContext.getString(R.string.diag_sync_conn_error)
                val unknownText = appContext.getString(R.string.diag_sync_unknown_error)
                // Without a server message, the connection-error text is used.
                val srvMessage = resp.optString("message", errDefault)

                // The stored status carries the localized error prefix, while the callback below
                // gets the message without it.
                val statusMsg = appContext.getString(R.string.diag_sync_error_prefix, if (srvMessage != null) srvMessage else unknownText)
                updateSyncStatus(appContext, statusMsg)

                val finalErrorMessage: String = if (srvMessage != null) srvMessage else unknownText
                deliverCallback {
                    if (callback != null) {
                        // transmittedCount is 0 on every failure path.
                        callback.onResult(false, finalErrorMessage, 0)
                    }
                }
            }
        })
    }

    /**
     * Posts the block to the main thread, or runs it directly when already on the
     * main thread or when no main looper is available.
     */
    private fun deliverCallback(block: () -> Unit) {
        try {
            val mainLooper: Looper? = Looper.getMainLooper()
            // From a background thread the block is posted to the main looper; on the main thread
            // it runs immediately.
            if (mainLooper != null && Looper.myLooper() !== mainLooper) {
                // A new Handler per call; the block runs later in the main thread's message order.
                Handler(mainLooper).post { block() }
                return
            }
        } catch (e: Throwable) {
            // fail safe
        }
        // Also reached when looking up the looper throws, so the callback is still delivered, on
        // the current thread.
        block()
    }

    /**
     * Async delegate completion handler.
     */
    fun interface SyncCallback {
        /**
         * success is true only for an "ok" reply; transmittedCount is then the number of entries
         * sent, otherwise 0, and message is the server's or an error text.
         */
        fun onResult(success: Boolean, message: String, transmittedCount: Int)
    }
}
