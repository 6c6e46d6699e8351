/*
 * Persists the ad-block and DNS sinkhole state in one SharedPreferences file: a master switch with
 * a timed pause, per-category toggles, adaptive and custom domain sets, mute lists, per-app
 * opt-outs, and counters plus a JSON history of blocked domains. No in-memory cache is kept, so
 * every read goes to the preferences and every write rebuilds and stores a full value. Most
 * methods are @Synchronized on the instance, so read-modify-write steps on one store object don't
 * interleave. recordBlockedDomain is the main write path: it bumps the counters, moves or inserts
 * the domain at the front of a capped history, and reports first-time domains to the optional
 * telemetry recorder. The per-app queries later scan that same history by package name.
 */
package de.melsatro.sentinel.data.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import java.util.HashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preference-backed store for the AdBlock / DNS-Sinkhole settings, counters and
 * blocked-domain history.
 */
class AdBlockPolicyStore(
    context: Context?,
    customPrefs: SharedPreferences? = null,
    private val telemetryRecorder: TrafficTelemetryRecorder? = null
) : AdBlockPolicyProvider {

    /**
     * Delegates with customPrefs = null, so the store opens its own preferences file from the
     * given context.
     */
    constructor(context: Context, telemetryRecorder: TrafficTelemetryRecorder? = null) :
        this(context, null, telemetryRecorder)

    /**
     * customPrefs takes precedence; otherwise the application context is used, falling back to the
     * raw context when it has none. If both customPrefs and context are null, the !! throws at
     * construction.
     */
    private val prefs: SharedPreferences = customPrefs
        ?: (context?.applicationContext ?: context)!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /* ─────────────── Master switch + temporary pause ─────────────── */

    @Synchronized override fun isAdBlockEnabled(): Boolean = prefs.getBoolean(KEY_ADBLOCK_ENABLED, true)

    /**
     * Disabling leaves the pause timestamp untouched; both pause checks return early while the
     * switch is off, so a stale timestamp has no effect then.
     */
    @Synchronized override fun setAdBlockEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_ADBLOCK_ENABLED, enabled) }
    }

    /**
     * A value of 0 means no pause is recorded.
     */
    @Synchronized override fun getAdBlockPausedUntilTimestamp(): Long = prefs.getLong(KEY_ADBLOCK_PAUSED_UNTIL, 0L)

    /**
     * Read-only check: an expired timestamp stays stored here, unlike in
     * isAdBlockEffectivelyActive. The switch and timestamp are read in two separately locked
     * calls, so another thread may write between them.
     */
    override fun isAdBlockPaused(): Boolean {
        if (!isAdBlockEnabled()) return false
        val until = adblockPausedUntil
        return until > 0L && System.currentTimeMillis() < until
    }

    /**
     * Shares its key with getAdBlockPausedUntilTimestamp; each get or set locks on its own, not
     * across a caller's sequence.
     */
    var adblockPausedUntil: Long
        @Synchronized get() = prefs.getLong(KEY_ADBLOCK_PAUSED_UNTIL, 0L)
        @Synchronized set(ts) {
            prefs.edit { putLong(KEY_ADBLOCK_PAUSED_UNTIL, ts) }
        }

    /**
     * Example: pausedUntil = 1000 and now = 1500 gives an expired pause, so 0 is written and true
     * returned, and later calls skip the branch; with now = 900 it returns false and keeps the
     * timestamp.
     */
    fun isAdBlockEffectivelyActive(): Boolean {
        if (!isAdBlockEnabled()) return false
        val until = adblockPausedUntil
        if (until > 0L) {
            if (System.currentTimeMillis() < until) return false
            adblockPausedUntil = 0L
        }
        return true
    }

    /**
     * A zero or negative duration gives a pause that has already expired. A durationMs near
     * Long.MAX_VALUE wraps the sum to a negative value, which both checks read as not paused.
     */
    override fun pauseAdBlock(durationMs: Long) {
        adblockPausedUntil = System.currentTimeMillis() + durationMs
    }

    override fun resumeAdBlock() {
        adblockPausedUntil = 0L
    }

    /* ─────────────── Per-category toggles ─────────────── */

    @Synchronized override fun isAdBlockCategoryEnabled(category: String?): Boolean = when (category) {
        "ads" -> prefs.getBoolean(KEY_CATEGORY_ADS, true)
        "trackers" -> prefs.getBoolean(KEY_CATEGORY_TRACKERS, true)
        "malware" -> prefs.getBoolean(KEY_CATEGORY_MALWARE, true)
        "adaptive" -> prefs.getBoolean(KEY_CATEGORY_ADAPTIVE, true)
        else -> true
    }

    /**
     * A null or unknown category is ignored; the getter reports true for those.
     */
    @Synchronized override fun setAdBlockCategoryEnabled(category: String?, enabled: Boolean) {
        when (category) {
            "ads" -> prefs.edit { putBoolean(KEY_CATEGORY_ADS, enabled) }
            "trackers" -> prefs.edit { putBoolean(KEY_CATEGORY_TRACKERS, enabled) }
            "malware" -> prefs.edit { putBoolean(KEY_CATEGORY_MALWARE, enabled) }
            "adaptive" -> prefs.edit { putBoolean(KEY_CATEGORY_ADAPTIVE, enabled) }
        }
    }

    /* ─────────────── Adaptive auto-blocks ─────────────── */

    @Synchronized override fun getAdaptiveBlockedDomains(): Set<String> =
        prefs.getStringSet(KEY_ADAPTIVE_BLOCKED_DOMAINS, emptySet())?.toSet() ?: emptySet()

    /**
     * Entries are trimmed, lowercased with Locale.US and blanks skipped, and any entry in the
     * custom whitelist is dropped. Example: ["  Ads.Example.COM ", "", "ok.net"] with whitelist
     * {ok.net} adds only "ads.example.com". The set is merged with the stored one and rewritten
     * whole.
     */
    @Synchronized override fun addAdaptiveBlockedDomains(domains: Collection<String>?) {
        if (domains.isNullOrEmpty()) return
        val current = getAdaptiveBlockedDomains().toMutableSet()
        val whitelisted = getCustomWhitelistedDomains()
        for (d in domains) {
            if (d.trim().isEmpty()) continue
            val lower = d.trim().lowercase(Locale.US)
            if (!whitelisted.contains(lower)) current.add(lower)
        }
        prefs.edit { putStringSet(KEY_ADAPTIVE_BLOCKED_DOMAINS, current) }
    }

    /**
     * Removing the key makes the getter return an empty set.
     */
    @Synchronized override fun clearAdaptiveBlockedDomains() {
        prefs.edit { remove(KEY_ADAPTIVE_BLOCKED_DOMAINS) }
    }

    /* ─────────────── Custom block / whitelist (mutually exclusive) ─────────────── */

    @Synchronized override fun getCustomBlockedDomains(): Set<String> =
        prefs.getStringSet(KEY_CUSTOM_BLOCKED_DOMAINS, emptySet())?.toSet() ?: emptySet()

    /**
     * Adds to the block list and drops the same domain from the whitelist in one edit, which keeps
     * the two lists disjoint.
     */
    @Synchronized override fun addCustomBlockedDomain(rawDomain: String?) {
        if (rawDomain.isNullOrBlank()) return
        val d = rawDomain.trim().lowercase(Locale.US)
        val nextBlocked = getCustomBlockedDomains().toMutableSet().apply { add(d) }
        val nextWl = getCustomWhitelistedDomains().toMutableSet().apply { remove(d) }
        prefs.edit {
            putStringSet(KEY_CUSTOM_BLOCKED_DOMAINS, nextBlocked)
            putStringSet(KEY_CUSTOM_WHITELISTED_DOMAINS, nextWl)
        }
    }

    /**
     * Only null is rejected; blank input trims to an empty string that is simply not found.
     */
    @Synchronized override fun removeCustomBlockedDomain(rawDomain: String?) {
        if (rawDomain == null) return
        val d = rawDomain.trim().lowercase(Locale.US)
        val next = getCustomBlockedDomains().toMutableSet().apply { remove(d) }
        prefs.edit { putStringSet(KEY_CUSTOM_BLOCKED_DOMAINS, next) }
    }

    @Synchronized override fun getCustomWhitelistedDomains(): Set<String> =
        prefs.getStringSet(KEY_CUSTOM_WHITELISTED_DOMAINS, emptySet())?.toSet() ?: emptySet()

    /**
     * Mirrors addCustomBlockedDomain: adds to the whitelist and removes from the block list in one
     * edit.
     */
    @Synchronized override fun addCustomWhitelistedDomain(rawDomain: String?) {
        if (rawDomain.isNullOrBlank()) return
        val d = rawDomain.trim().lowercase(Locale.US)
        val nextWl = getCustomWhitelistedDomains().toMutableSet().apply { add(d) }
        val nextBl = getCustomBlockedDomains().toMutableSet().apply { remove(d) }
        prefs.edit {
            putStringSet(KEY_CUSTOM_WHITELISTED_DOMAINS, nextWl)
            putStringSet(KEY_CUSTOM_BLOCKED_DOMAINS, nextBl)
        }
    }

    /**
     * Removing from the whitelist does not put the domain back on the block list.
     */
    @Synchronized override fun removeCustomWhitelistedDomain(rawDomain: String?) {
        if (rawDomain == null) return
        val d = rawDomain.trim().lowercase(Locale.US)
        val next = getCustomWhitelistedDomains().toMutableSet().apply { remove(d) }
        prefs.edit { putStringSet(KEY_CUSTOM_WHITELISTED_DOMAINS, next) }
    }

    /* ─────────────── Telemetrics / counters ─────────────── */

    @Synchronized override fun getBlockedAdsCount(): Int = prefs.getInt(KEY_BLOCKED_ADS_COUNT, 0)
    /**
     * The per-category counters are written only by recordBlockedDomain.
     */
    @Synchronized override fun getBlockedAdsOnlyCount(): Int = prefs.getInt(KEY_BLOCKED_ADS_ONLY_COUNT, 0)
    @Synchronized override fun getBlockedTrackersOnlyCount(): Int =
        prefs.getInt(KEY_BLOCKED_TRACKERS_ONLY_COUNT, 0)
    @Synchronized override fun getBlockedMalwareOnlyCount(): Int =
        prefs.getInt(KEY_BLOCKED_MALWARE_ONLY_COUNT, 0)
    @Synchronized override fun getBlockedAdaptiveOnlyCount(): Int =
        prefs.getInt(KEY_BLOCKED_ADAPTIVE_ONLY_COUNT, 0)

    /**
     * Read and write happen under the same lock, so concurrent callers on this instance each get a
     * distinct new total.
     */
    @Synchronized override fun incrementBlockedAdsCount(): Int {
        val newCount = getBlockedAdsCount() + 1
        prefs.edit { putInt(KEY_BLOCKED_ADS_COUNT, newCount) }
        return newCount
    }

    @Synchronized
    override fun recordBlockedDomain(
        domain: String,
        category: String,
        packageName: String?,
        appName: String?,
    ) {
        try {
            // Each call raises the total by one before the category split.
            incrementBlockedAdsCount()
            // Categories are matched case-insensitively; "ads" and any unknown category go to the
            // ads-only counter, while the history stores the category string as given.
            when {
                category.equals("trackers", ignoreCase = true) -> prefs.edit {
                    putInt(KEY_BLOCKED_TRACKERS_ONLY_COUNT, getBlockedTrackersOnlyCount() + 1)
                }
                category.equals("malware", ignoreCase = true) -> prefs.edit {
                    putInt(KEY_BLOCKED_MALWARE_ONLY_COUNT, getBlockedMalwareOnlyCount() + 1)
                }
                category.equals("adaptive", ignoreCase = true) -> prefs.edit {
                    putInt(KEY_BLOCKED_ADAPTIVE_ONLY_COUNT, getBlockedAdaptiveOnlyCount() + 1)
                }
                else -> prefs.edit {
                    putInt(KEY_BLOCKED_ADS_ONLY_COUNT, getBlockedAdsOnlyCount() + 1)
                }
            }

            // A missing key reads as an empty array. Malformed JSON throws and is caught below,
            // after the counters have already been incremented.
            val jsonStr = prefs.getString(KEY_RECENT_BLOCKED_DOMAINS_JSON, "[]") ?: "[]"
            val arr = JSONArray(jsonStr)

            var found = false
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // An exact, case-sensitive compare: domains are not normalized here, so "A.com"
                // and "a.com" become separate history entries.
                if (domain == obj.optString("domain")) {
                    // An entry with no count is treated as 1, so its first repeat stores 2.
                    obj.put("count", obj.optInt("count", 1) + 1)
                    obj.put("last_blocked_at", System.currentTimeMillis())
                    obj.put("category", category)
                    // Package and app are overwritten only when given, so an earlier attribution
                    // survives a later hit with no app.
                    if (!packageName.isNullOrEmpty()) obj.put("package_name", packageName)
                    if (!appName.isNullOrEmpty()) obj.put("app_name", appName)
                    // Move-to-front: the hit entry goes first and the rest keep their order.
                    // Example: [a, b, c] with a hit on b becomes [b, a, c]. The length is
                    // unchanged, so no cap is needed.
                    arr.remove(i)
                    val next = JSONArray()
                    next.put(obj)
                    for (j in 0 until arr.length()) next.put(arr.get(j))
                    prefs.edit { putString(KEY_RECENT_BLOCKED_DOMAINS_JSON, next.toString()) }
                    found = true
                    break
                }
            }

            // Only a domain absent from the history reaches here, so one that was dropped by the
            // cap counts as new again and is reported to telemetry again.
            if (!found) {
                val newObj = JSONObject().apply {
                    put("domain", domain)
                    put("category", category)
                    put("count", 1)
                    put("first_blocked_at", System.currentTimeMillis())
                    put("last_blocked_at", System.currentTimeMillis())
                    if (!packageName.isNullOrEmpty()) put("package_name", packageName)
                    if (!appName.isNullOrEmpty()) put("app_name", appName)
                }
                val next = JSONArray()
                next.put(newObj)
                // Keeps at most MAX - 1 older entries after the new one. Example: with 500 stored,
                // limit = 499, so the oldest entry is dropped and the size stays 500.
                val limit = (arr.length()).coerceAtMost(MAX_BLOCKED_DOMAINS_HISTORY - 1)
                for (i in 0 until limit) next.put(arr.get(i))
                prefs.edit { putString(KEY_RECENT_BLOCKED_DOMAINS_JSON, next.toString()) }

                // Mirror first-time sinkhole hits into the live connection timeline.
                telemetryRecorder?.recordLiveConnectionEvent(
                    packageName = packageName ?: "de.melsatro.sentinel.sinkhole",
                    appName = appName ?: "DNS- & Trackerschutz",
                    reason = "Sinkhole: $category",
                    isBlocked = true,
                    eventType = "dns",
                    dstPort = 53,
                    protocol = "DNS (UDP/53)",
                    domain = domain,
                )
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, and edits already applied earlier in the call
            // stay in place.
            Log.e("AdBlockPolicyStore", "Failed to record blocked domain: ${e.message}")
        }
    }

    /**
     * Not synchronized; corrupt stored JSON yields an empty array instead of throwing.
     */
    override fun getRecentBlockedDomains(): JSONArray {
        return try {
            val jsonStr = prefs.getString(KEY_RECENT_BLOCKED_DOMAINS_JSON, "[]") ?: "[]"
            JSONArray(jsonStr)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * Returns the raw stored string without parsing or validating it.
     */
    @Synchronized override fun getRecentBlockedDomainsJson(): String =
        prefs.getString(KEY_RECENT_BLOCKED_DOMAINS_JSON, "[]") ?: "[]"

    @Synchronized override fun clearRecentBlockedDomains() {
        prefs.edit { remove(KEY_RECENT_BLOCKED_DOMAINS_JSON) }
    }

    /* ─────────────── Mute lists ─────────────── */

    @Synchronized override fun getMutedAdBlockNotifications(): Set<String> =
        prefs.getStringSet(KEY_MUTED_ADBLOCK_NOTIF_PACKAGES, emptySet())?.toSet() ?: emptySet()

    /**
     * Package names are stored as given, without the trim or lowercase that the tracker-domain
     * list applies.
     */
    @Synchronized override fun muteAdBlockNotification(packageName: String?) {
        if (packageName.isNullOrBlank()) return
        val muted = getMutedAdBlockNotifications().toMutableSet().apply { add(packageName) }
        prefs.edit { putStringSet(KEY_MUTED_ADBLOCK_NOTIF_PACKAGES, HashSet(muted)) }
    }

    @Synchronized override fun unmuteAdBlockNotification(packageName: String?) {
        if (packageName.isNullOrBlank()) return
        val muted = getMutedAdBlockNotifications().toMutableSet().apply { remove(packageName) }
        prefs.edit { putStringSet(KEY_MUTED_ADBLOCK_NOTIF_PACKAGES, HashSet(muted)) }
    }

    /**
     * Exact match on the stored package string.
     */
    @Synchronized override fun isAdBlockNotificationMuted(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        return getMutedAdBlockNotifications().contains(packageName)
    }

    @Synchronized override fun clearMutedAdBlockNotifications() {
        prefs.edit { remove(KEY_MUTED_ADBLOCK_NOTIF_PACKAGES) }
    }

    @Synchronized override fun getMutedTrackerDomains(): Set<String> =
        prefs.getStringSet(KEY_MUTED_TRACKER_DOMAINS, emptySet())?.toSet() ?: emptySet()

    /**
     * Normalized with trim and Locale.US lowercase, so lookups match regardless of case or
     * surrounding spaces.
     */
    @Synchronized override fun muteTrackerDomain(domain: String?) {
        if (domain.isNullOrBlank()) return
        val muted = getMutedTrackerDomains().toMutableSet().apply {
            add(domain.trim().lowercase(Locale.US))
        }
        prefs.edit { putStringSet(KEY_MUTED_TRACKER_DOMAINS, HashSet(muted)) }
    }

    @Synchronized override fun unmuteTrackerDomain(domain: String?) {
        if (domain.isNullOrBlank()) return
        val muted = getMutedTrackerDomains().toMutableSet().apply {
            remove(domain.trim().lowercase(Locale.US))
        }
        prefs.edit { putStringSet(KEY_MUTED_TRACKER_DOMAINS, HashSet(muted)) }
    }

    @Synchronized override fun isTrackerDomainMuted(domain: String?): Boolean {
        if (domain.isNullOrBlank()) return false
        return getMutedTrackerDomains().contains(domain.trim().lowercase(Locale.US))
    }

    /**
     * Returns the new muted state. Example: "Ads.X" not yet muted stores "ads.x" and returns true,
     * and a second call unmutes it and returns false.
     */
    @Synchronized override fun toggleTrackerDomainMute(domain: String?): Boolean {
        if (domain.isNullOrBlank()) return false
        val clean = domain.trim().lowercase(Locale.US)
        return if (isTrackerDomainMuted(clean)) {
            unmuteTrackerDomain(clean); false
        } else {
            muteTrackerDomain(clean); true
        }
    }

    @Synchronized override fun clearMutedTrackerDomains() {
        prefs.edit { remove(KEY_MUTED_TRACKER_DOMAINS) }
    }

    /* ─────────────── Per-app tracker telemetry ─────────────── */

    @Synchronized override fun getBlockedDomainsForApp(packageName: String): List<String> {
        // Only the capped history is scanned, so domains that have fallen out of the last
        // MAX_BLOCKED_DOMAINS_HISTORY entries are not listed.
        if (packageName.isBlank()) return emptyList()
        val uniqueDomains = mutableSetOf<String>()
        // A parse error part-way through keeps the domains collected up to that point.
        try {
            val jsonStr = prefs.getString(KEY_RECENT_BLOCKED_DOMAINS_JSON, "[]") ?: "[]"
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                if (packageName == obj.optString("package_name")) {
                    val domain = obj.optString("domain")
                    if (domain.isNotBlank()) uniqueDomains.add(domain)
                }
            }
        } catch (e: Exception) {
            // history may be corrupt; keep the domains collected so far
        }
        return uniqueDomains.toList()
    }

    /**
     * Example: two entries for the package with counts 3 and 2 give Pair(5, 2). Each entry is
     * credited to its latest non-empty package_name, so a domain blocked for several apps counts
     * fully toward the last one recorded.
     */
    @Synchronized override fun getAppTrackerMetrics(packageName: String): kotlin.Pair<Int, Int> {
        if (packageName.isBlank()) return kotlin.Pair(0, 0)
        var totalBlocks = 0
        val uniqueDomains = mutableSetOf<String>()
        try {
            val jsonStr = prefs.getString(KEY_RECENT_BLOCKED_DOMAINS_JSON, "[]") ?: "[]"
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                if (packageName == obj.optString("package_name")) {
                    val domain = obj.optString("domain")
                    if (domain.isNotBlank()) uniqueDomains.add(domain)
                    totalBlocks += obj.optInt("count", 1)
                }
            }
        } catch (e: Exception) {
            // history may be corrupt; keep the metrics collected so far
        }
        return kotlin.Pair(totalBlocks, uniqueDomains.size)
    }

    /* ─────────────── Per-app override ─────────────── */

    @Synchronized override fun isAppAdBlockEnabled(packageName: String?): Boolean {
        // The stored set lists disabled apps, so a null package or an app absent from the set
        // counts as enabled.
        if (packageName == null) return true
        val disabledApps = prefs.getStringSet(KEY_ADBLOCK_DISABLED_APPS, emptySet())
            ?: return true
        return !disabledApps.contains(packageName)
    }

    /**
     * Enabling removes the package from the disabled set and disabling adds it; a null package
     * changes nothing.
     */
    @Synchronized override fun setAppAdBlockEnabled(packageName: String?, enabled: Boolean) {
        if (packageName == null) return
        val current = (prefs.getStringSet(KEY_ADBLOCK_DISABLED_APPS, emptySet()) ?: emptySet()).toMutableSet()
        if (enabled) current.remove(packageName) else current.add(packageName)
        prefs.edit { putStringSet(KEY_ADBLOCK_DISABLED_APPS, current) }
    }

    companion object {
        /**
         * Public upper bound on the number of entries kept in the JSON history.
         */
        const val MAX_BLOCKED_DOMAINS_HISTORY = 500

        private const val PREF_NAME = "sentinel_firewall_rules"

        private const val KEY_ADBLOCK_ENABLED = "adblock_enabled"
        private const val KEY_ADBLOCK_PAUSED_UNTIL = "adblock_paused_until_ts"
        private const val KEY_CATEGORY_ADS = "adblock_category_ads"
        private const val KEY_CATEGORY_TRACKERS = "adblock_category_trackers"
        private const val KEY_CATEGORY_MALWARE = "adblock_category_malware"
        private const val KEY_CATEGORY_ADAPTIVE = "adblock_category_adaptive"
        private const val KEY_ADAPTIVE_BLOCKED_DOMAINS = "adblock_adaptive_blocked_domains"
        private const val KEY_CUSTOM_BLOCKED_DOMAINS = "adblock_custom_blocked_domains"
        private const val KEY_CUSTOM_WHITELISTED_DOMAINS = "adblock_custom_whitelisted_domains"
        private const val KEY_BLOCKED_ADS_COUNT = "adblock_total_blocked_count"
        private const val KEY_BLOCKED_ADS_ONLY_COUNT = "adblock_ads_only_count"
        private const val KEY_BLOCKED_TRACKERS_ONLY_COUNT = "adblock_trackers_only_count"
        private const val KEY_BLOCKED_MALWARE_ONLY_COUNT = "adblock_malware_only_count"
        private const val KEY_BLOCKED_ADAPTIVE_ONLY_COUNT = "adblock_adaptive_only_count"
        private const val KEY_RECENT_BLOCKED_DOMAINS_JSON = "adblock_recent_domains_json"
        private const val KEY_MUTED_ADBLOCK_NOTIF_PACKAGES = "muted_adblock_notif_packages"
        private const val KEY_MUTED_TRACKER_DOMAINS = "muted_tracker_domains"
        private const val KEY_ADBLOCK_DISABLED_APPS = "adblock_disabled_apps"
    }
}
