/*
 * Keeps per-app network telemetry in process-wide in-memory caches backed by SharedPreferences: a
 * capped list of recent connection events, per-app destination domains with counts, total and
 * background hit counters, and cleartext-HTTP flags. Each write updates a companion-object cache
 * first and adds the package to a matching dirty set. flushBufferedEvents later copies only the
 * dirty entries into one editor and applies it. checkPeriodicFlush, called from the record
 * methods, runs that flush at most about once every five seconds. Readers check the cache first
 * and fall back to stored values. The event history is loaded lazily on first use, and all
 * instances share the caches.
 */
package de.melsatro.sentinel.data.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import de.melsatro.sentinel.logging.AuditLogFileManager
import de.melsatro.sentinel.vpn.PacketParser
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * At least one of context or customPrefs must be non-null; otherwise the !! in the prefs
 * initializer throws a NullPointerException during construction.
 */
class AppTelemetryMetricsStore(
    context: Context?,
    customPrefs: SharedPreferences? = null
) : TrafficTelemetryRecorder {

    /**
     * Convenience constructor that reads and writes the default preferences file under PREF_NAME.
     */
    constructor(context: Context) : this(context, null)

    companion object {
        private const val TAG = "TelemetryMetricsStore"
        private const val PREF_NAME = "sentinel_firewall_rules"
        
        private const val KEY_BLOCKED_HISTORY_JSON = "blocked_history_json"
        // Per-package keys are built by appending the package name to these prefixes.
        private const val KEY_APP_DESTINATIONS_PREFIX = "app_destinations_"
        private const val KEY_APP_TOTAL_HITS_PREFIX = "app_total_hits_"
        private const val KEY_APP_BG_HITS_PREFIX = "app_bg_hits_"
        private const val KEY_APP_PLAINTEXT_DETECTED_PREFIX = "app_plaintext_"
        private const val KEY_APP_PLAINTEXT_TIMESTAMP_PREFIX = "app_plaintext_ts_"

        private const val KEY_LAST_FG_PACKAGE = "last_fg_package"
        private const val KEY_LAST_FG_TIMESTAMP = "last_fg_timestamp"
        // Cap on sLiveEvents; when it is exceeded, the oldest entries are dropped from the end.
        const val MAX_BLOCKED_EVENTS = 1000
        const val MAX_APP_DESTINATIONS = 200
        // Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
        const val PLAINTEXT_HTTP_TTL_MS = 7L * 24 * 60 * 60 * 1000
        // A saved foreground package older than 30 seconds is reported as unknown.
        private const val MAX_FG_CACHE_AGE_MS = 30_000L

        // Global in-memory buffer for blocked/live connection events
        private val sLiveEventsLock = Any()
        // Kept newest-first, so index 0 is the latest event; every access holds sLiveEventsLock.
        private val sLiveEvents = ArrayDeque<JSONObject>()
        // False until the stored history has been read into sLiveEvents. clearBlockedEvents sets
        // it to true and clearAllCaches sets it back to false.
        @Volatile private var sLiveEventsInitialized = false
        // True while sLiveEvents holds changes not yet written; flushBufferedEvents writes the
        // array and resets it.
        @Volatile private var sLiveEventsDirty = false
        
        // Package to destination list, newest-first; each list also serves as its own lock.
        private val sAppDestinationsCache = java.util.concurrent.ConcurrentHashMap<String, MutableList<JSONObject>>()
        // Dirty sets hold the packages whose cached value must be written at the next flush.
        private val sAppDestinationsDirty = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        
        // Counters are seeded from the stored value on their first increment, so they continue the
        // persisted totals.
        private val sAppTotalHitsCache = java.util.concurrent.ConcurrentHashMap<String, Int>()
        private val sAppBgHitsCache = java.util.concurrent.ConcurrentHashMap<String, Int>()
        // One dirty set covers both the total and the background counter of a package.
        private val sPendingHitsDirty = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        // Holds the last plaintext-HTTP time per package. Removing an entry and marking it dirty
        // makes the next flush delete the stored keys.
        private val sAppPlaintextCache = java.util.concurrent.ConcurrentHashMap<String, Long>()
        private val sAppPlaintextDirty = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        // Both flag caches are only set to true by recording; the read methods also cache a stored
        // false.
        private val sAppSensitiveCleartextCache = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
        private val sAppSensitiveCleartextDirty = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        private val sAppCleartextTrackingCache = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
        private val sAppCleartextTrackingDirty = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        // Shared by all instances; the initial 0 lets the first checkPeriodicFlush call flush at
        // once.
        @Volatile
        private var sLastPeriodicFlushTime = 0L
    }

    /**
     * Uses the application context when there is one, else the given context.
     */
    private val prefs: SharedPreferences = customPrefs ?: (context?.applicationContext ?: context)!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** Application context for the audit log file; null when no context was given. */
    private val appContext: Context? = context?.applicationContext

    /**
     * Builds one JSON event, leaving out empty strings and non-positive ports, and puts it at the
     * front of the shared history. It also appends the event to the audit log. Any exception is
     * logged, not rethrown.
     */
    override fun recordLiveConnectionEvent(
        packageName: String?,
        appName: String?,
        reason: String?,
        isBlocked: Boolean,
        eventType: String,
        dstIp: String?,
        dstPort: Int,
        protocol: String?,
        domain: String?,
        httpMethod: String?,
        httpPath: String?,
        httpHost: String?,
        httpUserAgent: String?,
        httpPayloadPreview: String?,
        hasSensitiveCleartextParam: Boolean,
        hasCleartextTracking: Boolean
    ) {
        // An event needs a package or a domain; domain-only events, such as DNS lookups, get the
        // fallback package and app labels below.
        if (packageName.isNullOrEmpty() && domain.isNullOrEmpty()) return
        try {
            val event = JSONObject()
            event.put("package_name", packageName ?: "de.melsatro.sentinel.dns")
            event.put("app_name", appName ?: domain ?: "Netzwerkdienst")
            event.put("reason", reason ?: if (isBlocked) "Blockiert" else "Erlaubt")
            event.put("is_blocked", isBlocked)
            event.put("event_type", eventType)
            // The timestamp key is set for allowed traffic too, and count always starts at 1.
            event.put("last_blocked_at", System.currentTimeMillis())
            event.put("count", 1)
            if (!dstIp.isNullOrEmpty()) event.put("dst_ip", dstIp)
            if (dstPort > 0) event.put("dst_port", dstPort)
            if (!protocol.isNullOrEmpty()) event.put("protocol", protocol)
            if (!domain.isNullOrEmpty()) event.put("domain", domain)
            if (!httpMethod.isNullOrEmpty()) event.put("http_method", httpMethod)
            if (!httpPath.isNullOrEmpty()) event.put("http_path", httpPath)
            if (!httpHost.isNullOrEmpty()) event.put("http_host", httpHost)
            if (!httpUserAgent.isNullOrEmpty()) event.put("http_user_agent", httpUserAgent)
            if (!httpPayloadPreview.isNullOrEmpty()) event.put("http_payload_preview", httpPayloadPreview)
            if (hasSensitiveCleartextParam) event.put("has_sensitive_cleartext_param", true)
            if (hasCleartextTracking) event.put("has_cleartext_tracking", true)

            // On first use, stored entries are appended in stored order, which keeps newest-first;
            // the new event then goes in front. Example: stored [B, A] plus new C gives [C, B, A].
            // Unreadable stored JSON leaves the history empty but marked loaded, so the next flush
            // overwrites it.
            synchronized(sLiveEventsLock) {
                if (!sLiveEventsInitialized) {
                    try {
                        val jsonText = prefs.getString(KEY_BLOCKED_HISTORY_JSON, "[]") ?: "[]"
                        val array = JSONArray(jsonText)
                        for (i in 0 until array.length()) {
                            sLiveEvents.addLast(array.getJSONObject(i))
                        }
                    } catch (e: Exception) {}
                    sLiveEventsInitialized = true
                }
                sLiveEvents.addFirst(event)
                // At 1000 entries, adding one gives 1001, and the single oldest entry is removed.
                while (sLiveEvents.size > MAX_BLOCKED_EVENTS) {
                    sLiveEvents.removeLast()
                }
                sLiveEventsDirty = true
            }
            // Persist to the audit log file.
            try {
                // Runs outside the lock; any Throwable from the audit log is swallowed so the
                // in-memory record stands.
                appContext?.let { AuditLogFileManager.getInstance(it).appendEventAsync(event) }
            } catch (_: Throwable) {
                // Audit log failures are ignored.
            }
            // May persist everything buffered, including this event, if the five-second gate has
            // passed.
            checkPeriodicFlush()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to record live connection event: ${e.message}")
        }
    }

    /**
     * Turns a parsed packet header into a blocked firewall event; calls without a package name are
     * ignored.
     */
    override fun recordBlockedEvent(
        packageName: String?,
        appName: String?,
        reason: String?,
        requestingPackage: String?,
        header: PacketParser.PacketHeader?
    ) {
        if (packageName.isNullOrEmpty()) return
        
        try {
            val finalReason = reason ?: "Firewall: Blockiert"
            val dstIp = header?.dstIp
            val dstPort = header?.dstPort ?: 0
            // 6 and 17 are the IP protocol numbers for TCP and UDP. Branches are checked in order,
            // so protocol 6 on port 53 is reported as TCP, and any other protocol on port 53 as
            // UDP.
            val protocol = when {
                header?.protocol == 6 -> "TCP"
                header?.protocol == 17 || header?.dstPort == 53 -> "UDP"
                header != null -> "IP"
                else -> "IP"
            }
            // Display domain falls back from the parsed domain to the HTTP host, then to the
            // destination IP.
            val domain = header?.domain ?: header?.httpHost ?: header?.dstIp
            
            recordLiveConnectionEvent(
                packageName = packageName,
                appName = appName,
                reason = finalReason,
                isBlocked = true,
                eventType = "firewall",
                dstIp = dstIp,
                dstPort = dstPort,
                protocol = protocol,
                domain = domain,
                httpMethod = header?.httpMethod,
                httpPath = header?.httpPath,
                httpHost = header?.httpHost,
                httpUserAgent = header?.httpUserAgent,
                httpPayloadPreview = header?.httpPayloadPreview,
                hasSensitiveCleartextParam = header?.hasSensitiveCleartextParam ?: false,
                hasCleartextTracking = header?.hasCleartextTracking ?: false
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to record blocked event: ${e.message}")
        }
    }

    /**
     * Loads the stored history lazily, like recordLiveConnectionEvent, then serializes a
     * newest-first snapshot under the lock, so unflushed events are included.
     */
    override fun getRecentBlockedEventsJson(): String {
        synchronized(sLiveEventsLock) {
            if (!sLiveEventsInitialized) {
                try {
                    val jsonText = prefs.getString(KEY_BLOCKED_HISTORY_JSON, "[]") ?: "[]"
                    val array = JSONArray(jsonText)
                    for (i in 0 until array.length()) {
                        sLiveEvents.addLast(array.getJSONObject(i))
                    }
                } catch (e: Exception) {}
                sLiveEventsInitialized = true
            }
            val array = JSONArray()
            sLiveEvents.forEach { array.put(it) }
            return array.toString()
        }
    }

    /**
     * Locks both this instance and the shared event lock. Clearing the dirty flag keeps a later
     * flush from writing an empty array; the stored key is removed directly instead.
     */
    @Synchronized
    override fun clearBlockedEvents() {
        synchronized(sLiveEventsLock) {
            sLiveEvents.clear()
            sLiveEventsInitialized = true // set to prevent loading from disk
            sLiveEventsDirty = false
        }
        prefs.edit { remove(KEY_BLOCKED_HISTORY_JSON) }
        // Also wipe the on-disk audit archive.
        try {
            appContext?.let { AuditLogFileManager.getInstance(it).clearArchive() }
        } catch (_: Throwable) {}
    }

    /**
     * Written straight to prefs rather than buffered; a null or empty name removes both keys.
     */
    override fun saveLastKnownForegroundPackage(packageName: String?) {
        synchronized(this) {
            if (!packageName.isNullOrEmpty()) {
                prefs.edit {
                    putString(KEY_LAST_FG_PACKAGE, packageName)
                    putLong(KEY_LAST_FG_TIMESTAMP, System.currentTimeMillis())
                }
            } else {
                prefs.edit {
                    remove(KEY_LAST_FG_PACKAGE)
                    remove(KEY_LAST_FG_TIMESTAMP)
                }
            }
        }
    }

    /**
     * A missing timestamp reads as 0, which makes the age huge and returns null. Example: saved at
     * t, read at t + 30,000 returns the package, and read at t + 30,001 returns null.
     */
    override fun getLastKnownForegroundPackage(): String? {
        synchronized(this) {
            val timestamp = prefs.getLong(KEY_LAST_FG_TIMESTAMP, 0L)
            val age = System.currentTimeMillis() - timestamp
            if (age > MAX_FG_CACHE_AGE_MS) {
                return null
            }
            // An empty stored string is reported as null.
            return prefs.getString(KEY_LAST_FG_PACKAGE, null)?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Counts one attempt for the package, updates its cleartext flags and destinations, and for
     * header or plaintext cases also adds an allowed traffic event.
     */
    override fun recordAppConnectionAttempt(
        packageName: String?,
        isForeground: Boolean,
        isPlaintextHttp: Boolean,
        domain: String?,
        header: PacketParser.PacketHeader?
    ) {
        if (packageName.isNullOrEmpty()) return

        // Update cached total hits atomically to make them visible immediately, and mark dirty for flush
        sAppTotalHitsCache.compute(packageName) { _, oldVal ->
            (oldVal ?: prefs.getInt("${KEY_APP_TOTAL_HITS_PREFIX}$packageName", 0)) + 1
        }
        // The compute above adds one to the cached or stored value atomically per key; for
        // example, a stored 41 becomes 42 in the cache. The prefs write waits for the flush.
        sPendingHitsDirty.add(packageName)

        // If background, update background hits
        if (!isForeground) {
            // A background attempt raises both counters, the total one above and this one.
            sAppBgHitsCache.compute(packageName) { _, oldVal ->
                (oldVal ?: prefs.getInt("${KEY_APP_BG_HITS_PREFIX}$packageName", 0)) + 1
            }
        }

        if (isPlaintextHttp) {
            val now = System.currentTimeMillis()
            // Each new plaintext hit moves the timestamp forward and so restarts the seven-day
            // window.
            sAppPlaintextCache[packageName] = now
            sAppPlaintextDirty.add(packageName)
        }

        if (header != null) {
            // These flags are only ever raised here; nothing in this class sets them back to
            // false.
            if (header.hasSensitiveCleartextParam) {
                sAppSensitiveCleartextCache[packageName] = true
                sAppSensitiveCleartextDirty.add(packageName)
            }
            if (header.hasCleartextTracking) {
                sAppCleartextTrackingCache[packageName] = true
                sAppCleartextTrackingDirty.add(packageName)
            }
        }

        // Record destination if provided
        if (!domain.isNullOrBlank()) {
            // Trimmed and lowercased with Locale.US, so " Example.COM " and "example.com" fall
            // into one entry.
            recordAppDestination(packageName, domain.trim().lowercase(Locale.US))
        }

        // Also push a traffic entry for this attempt.
        if (header != null || isPlaintextHttp) {
            // Without a header and without plaintext, no traffic event is added; only counters and
            // destinations change.
            val reason = if (isPlaintextHttp) "HTTP Klartext (Erlaubt)" else "Verbindung erlaubt"
            val dstIp = header?.dstIp
            // Without a header the port is guessed: 80 for plaintext HTTP, 443 otherwise.
            val dstPort = header?.dstPort ?: if (isPlaintextHttp) 80 else 443
            // Any protocol other than 6 or 17, or a missing header, is labelled "TLS".
            val protocol = if (header?.protocol == 6) "TCP" else if (header?.protocol == 17) "UDP" else "TLS"
            val displayDomain = domain ?: header?.domain ?: header?.httpHost ?: header?.dstIp
            recordLiveConnectionEvent(
                packageName = packageName,
                appName = packageName,
                reason = reason,
                isBlocked = false,
                eventType = "traffic",
                dstIp = dstIp,
                dstPort = dstPort,
                protocol = protocol,
                domain = displayDomain,
                httpMethod = header?.httpMethod,
                httpPath = header?.httpPath,
                httpHost = header?.httpHost,
                httpUserAgent = header?.httpUserAgent,
                httpPayloadPreview = header?.httpPayloadPreview,
                hasSensitiveCleartextParam = header?.hasSensitiveCleartextParam ?: false,
                hasCleartextTracking = header?.hasCleartextTracking ?: false
            )
        }

        // Checked again here because the calls above may not have flushed; the time gate makes
        // extra calls cheap.
        checkPeriodicFlush()
    }


    /**
     * Checks the cache, then the stored flag, and caches the stored result, false included. This
     * key must match the one written at flush.
     */
    override fun hasAppSensitiveCleartextParam(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return sAppSensitiveCleartextCache[packageName] ?: prefs.getBoolean("app_sensitive_cleartext_$packageName", false).also {
            sAppSensitiveCleartextCache[packageName] = it
        }
    }

    override fun hasAppCleartextTracking(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return sAppCleartextTrackingCache[packageName] ?: prefs.getBoolean("app_cleartext_tracking_$packageName", false).also {
            sAppCleartextTrackingCache[packageName] = it
        }
    }

    /**
     * computeIfAbsent loads the stored list at most once per cached package; unreadable JSON
     * starts an empty list. A repeat domain moves to the front with its count raised by one.
     * Example: [a(3), b(1)] and recording b gives [b(2), a(3)].
     */
    override fun recordAppDestination(packageName: String, domain: String) {
        val list = sAppDestinationsCache.computeIfAbsent(packageName) { pkg ->
            val newList = mutableListOf<JSONObject>()
            try {
                val jsonText = prefs.getString("$KEY_APP_DESTINATIONS_PREFIX$pkg", "[]") ?: "[]"
                val array = JSONArray(jsonText)
                for (i in 0 until array.length()) {
                    newList.add(array.getJSONObject(i))
                }
            } catch (e: Exception) {}
            newList
        }

        // The list is a plain mutable list, so every reader, writer and flush locks on it.
        synchronized(list) {
            var foundObj: JSONObject? = null
            for (i in list.indices) {
                val obj = list[i]
                if (domain.equals(obj.optString("domain"), ignoreCase = true)) {
                    foundObj = obj
                    list.removeAt(i)
                    break
                }
            }

            if (foundObj != null) {
                // An entry with no count reads as 1, so it becomes 2.
                foundObj.put("count", foundObj.optInt("count", 1) + 1)
                foundObj.put("last_seen", System.currentTimeMillis())
                list.add(0, foundObj)
            } else {
                val obj = JSONObject()
                obj.put("domain", domain)
                obj.put("count", 1)
                obj.put("first_seen", System.currentTimeMillis())
                obj.put("last_seen", System.currentTimeMillis())
                list.add(0, obj)
            }

            // Trimming from the end drops the least recently seen domains.
            while (list.size > MAX_APP_DESTINATIONS) {
                list.removeAt(list.size - 1)
            }
            sAppDestinationsDirty.add(packageName)
        }
        checkPeriodicFlush()
    }

    /**
     * Returns domain to count, newest first, because mutableMapOf keeps insertion order. When the
     * package is not cached, this reads the stored JSON without caching it. Entries with an empty
     * domain are skipped.
     */
    override fun getAppDestinationsMap(packageName: String?): Map<String, Int> {
        if (packageName.isNullOrEmpty()) return emptyMap()

        val list = sAppDestinationsCache[packageName]
        val map = mutableMapOf<String, Int>()
        if (list != null) {
            synchronized(list) {
                list.forEach { obj ->
                    val domain = obj.optString("domain")
                    val count = obj.optInt("count", 1)
                    if (domain.isNotEmpty()) {
                        map[domain] = count
                    }
                }
            }
        } else {
            try {
                val jsonText = prefs.getString("$KEY_APP_DESTINATIONS_PREFIX$packageName", "[]") ?: "[]"
                val array = JSONArray(jsonText)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val domain = obj.optString("domain")
                    val count = obj.optInt("count", 1)
                    if (domain.isNotEmpty()) {
                        map[domain] = count
                    }
                }
            } catch (e: Exception) {}
        }
        return map
    }

    /**
     * Cached entries are deep-copied via toString; a stored array is parsed and returned as is,
     * and bad JSON yields an empty array.
     */
    override fun getAppRecentDestinations(packageName: String?): JSONArray {
        if (packageName.isNullOrEmpty()) return JSONArray()

        // The cached list and its entries are copied under its lock, so the result does not change
        // with later updates.
        val list = sAppDestinationsCache[packageName]
        if (list != null) {
            val array = JSONArray()
            synchronized(list) {
                list.forEach { array.put(JSONObject(it.toString())) }
            }
            return array
        }

        return try {
            val jsonText = prefs.getString("$KEY_APP_DESTINATIONS_PREFIX$packageName", "[]") ?: "[]"
            JSONArray(jsonText)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * A positive timestamp counts only within seven days; an expired one is dropped and marked
     * dirty, so the next flush removes the stored keys. Example: a hit eight days ago returns
     * false. A zero timestamp falls back to the stored boolean flag.
     */
    override fun hasAppPlaintextHttp(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        val timestamp = sAppPlaintextCache[packageName] ?: prefs.getLong("$KEY_APP_PLAINTEXT_TIMESTAMP_PREFIX$packageName", 0L)
        return if (timestamp > 0L) {
            val isValid = (System.currentTimeMillis() - timestamp) <= PLAINTEXT_HTTP_TTL_MS
            if (!isValid) {
                sAppPlaintextCache.remove(packageName)
                sAppPlaintextDirty.add(packageName)
            }
            isValid
        } else {
            prefs.getBoolean("$KEY_APP_PLAINTEXT_DETECTED_PREFIX$packageName", false)
        }
    }

    /**
     * Removes the marker from memory and prefs at once; the dirty mark makes the next flush write
     * the same removal.
     */
    override fun clearPlaintextHttpMarker(packageName: String?) {
        if (packageName.isNullOrEmpty()) return
        sAppPlaintextCache.remove(packageName)
        sAppPlaintextDirty.add(packageName)
        prefs.edit {
            remove("$KEY_APP_PLAINTEXT_DETECTED_PREFIX$packageName")
            remove("$KEY_APP_PLAINTEXT_TIMESTAMP_PREFIX$packageName")
        }
    }

    /**
     * Background share of all counted attempts, for example 3 of 12 gives 0.25. It is 0 for a null
     * package or no hits. The cap of 1.0 covers counts read from different sources.
     */
    override fun getAppBackgroundDrainRatio(packageName: String?): Float {
        if (packageName == null) return 0.0f
        val totalHits = sAppTotalHitsCache[packageName] ?: prefs.getInt("${KEY_APP_TOTAL_HITS_PREFIX}$packageName", 0)
        if (totalHits == 0) return 0.0f
        val bgHits = sAppBgHitsCache[packageName] ?: prefs.getInt("${KEY_APP_BG_HITS_PREFIX}$packageName", 0)
        val ratio = bgHits.toFloat() / totalHits.toFloat()
        return ratio.coerceAtMost(1.0f)
    }

    /**
     * Writes every dirty part through one editor and applies it once. Each section copies its
     * dirty set, removes those names, then reads the current cache values. A package marked again
     * meanwhile stays dirty for the next flush. Failures are logged as warnings.
     */
    override fun flushBufferedEvents() {
        try {
            val editor = prefs.edit()
            var changed = false

            // Flush blocked/live events
            synchronized(sLiveEventsLock) {
                // Serialized under the lock so no event is added while the array is built.
                if (sLiveEventsDirty) {
                    val array = JSONArray()
                    sLiveEvents.forEach { array.put(it) }
                    editor.putString(KEY_BLOCKED_HISTORY_JSON, array.toString())
                    sLiveEventsDirty = false
                    changed = true
                }
            }

            // Flush app destinations
            val destinationsToFlush = HashSet(sAppDestinationsDirty)
            // Only the copied names are removed, so marks added after the copy survive.
            sAppDestinationsDirty.removeAll(destinationsToFlush)
            destinationsToFlush.forEach { pkg ->
                val list = sAppDestinationsCache[pkg]
                // The list is null after clearAllCaches, and then nothing is written for that
                // package.
                if (list != null) {
                    val array = JSONArray()
                    synchronized(list) {
                        list.forEach { array.put(it) }
                    }
                    editor.putString("$KEY_APP_DESTINATIONS_PREFIX$pkg", array.toString())
                    changed = true
                }
            }

            // Flush hit counters
            val hitsToFlush = HashSet(sPendingHitsDirty)
            sPendingHitsDirty.removeAll(hitsToFlush)
            hitsToFlush.forEach { pkg ->
                val total = sAppTotalHitsCache[pkg]
                // Only counters present in the cache are written.
                if (total != null) {
                    editor.putInt("${KEY_APP_TOTAL_HITS_PREFIX}$pkg", total)
                }
                val bg = sAppBgHitsCache[pkg]
                if (bg != null) {
                    editor.putInt("${KEY_APP_BG_HITS_PREFIX}$pkg", bg)
                }
                changed = true
            }

            // Flush plaintext flags
            val plainDirty = HashSet(sAppPlaintextDirty)
            sAppPlaintextDirty.removeAll(plainDirty)
            plainDirty.forEach { pkg ->
                val timestamp = sAppPlaintextCache[pkg]
                // A missing or non-positive timestamp removes both stored keys; this is how expiry
                // and clearing reach storage.
                if (timestamp != null && timestamp > 0L) {
                    editor.putBoolean("$KEY_APP_PLAINTEXT_DETECTED_PREFIX$pkg", true)
                    editor.putLong("$KEY_APP_PLAINTEXT_TIMESTAMP_PREFIX$pkg", timestamp)
                } else {
                    editor.remove("$KEY_APP_PLAINTEXT_DETECTED_PREFIX$pkg")
                    editor.remove("$KEY_APP_PLAINTEXT_TIMESTAMP_PREFIX$pkg")
                }
                changed = true
            }

            val sensitiveDirty = HashSet(sAppSensitiveCleartextDirty)
            sAppSensitiveCleartextDirty.removeAll(sensitiveDirty)
            sensitiveDirty.forEach { pkg ->
                val detected = sAppSensitiveCleartextCache[pkg]
                // Written under the same literal keys that hasAppSensitiveCleartextParam and
                // hasAppCleartextTracking read.
                if (detected != null) {
                    editor.putBoolean("app_sensitive_cleartext_$pkg", detected)
                }
                changed = true
            }

            val trackingDirty = HashSet(sAppCleartextTrackingDirty)
            sAppCleartextTrackingDirty.removeAll(trackingDirty)
            trackingDirty.forEach { pkg ->
                val detected = sAppCleartextTrackingCache[pkg]
                if (detected != null) {
                    editor.putBoolean("app_cleartext_tracking_$pkg", detected)
                }
                changed = true
            }

            // Applies only if at least one section produced a write.
            if (changed) {
                editor.apply()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to flush buffered events: ${e.message}")
        }
    }

    /**
     * Flushes when more than 5000 ms have passed since the last periodic flush. Example: after a
     * flush at 10,000, a call at 15,000 does nothing and a call at 15,001 flushes.
     */
    private fun checkPeriodicFlush() {
        val now = System.currentTimeMillis()
        if (now - sLastPeriodicFlushTime > 5000L) {
            sLastPeriodicFlushTime = now
            flushBufferedEvents()
        }
    }

    // Clears all in-memory caches and dirty markers without touching persisted data. The stored
    // history is loaded again on next use, so a later flush keeps it.
    fun clearAllCaches() {
        // Clearing the dirty sets also drops any updates made since the last flush.
        synchronized(sLiveEventsLock) {
            sLiveEvents.clear()
            sLiveEventsInitialized = false
            sLiveEventsDirty = false
        }
        sAppDestinationsCache.clear()
        sAppDestinationsDirty.clear()
        sAppTotalHitsCache.clear()
        sAppBgHitsCache.clear()
        sPendingHitsDirty.clear()
        sAppPlaintextCache.clear()
        sAppPlaintextDirty.clear()
        sAppSensitiveCleartextCache.clear()
        sAppSensitiveCleartextDirty.clear()
        sAppCleartextTrackingCache.clear()
        sAppCleartextTrackingDirty.clear()
    }
}
