/*
 * Decides whether a domain is blocked and in which category, from hosts-style lists held in three
 * in-memory sets plus the whitelist, custom, category and adaptive rules of a FirewallRuleStore.
 * The reload methods empty and refill the sets under the engine's monitor. checkDomainBlock
 * normalizes the name, answers from an LRU decision cache when it can, and otherwise runs
 * computeDomainBlock, which tests the domain and its parent suffixes in priority order. A
 * rule-store listener clears the cache when relevant keys change.
 */
package de.melsatro.sentinel.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import de.melsatro.sentinel.data.FirewallRuleStore
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale

class AdBlockEngine {
    /**
     * Store injected through the constructor; when null, ruleStore builds its own from the
     * application context.
     */
    private val ruleStoreOnDemand: FirewallRuleStore?

    private val adsDomains = mutableSetOf<String>()
    private val trackerDomains = mutableSetOf<String>()
    private val malwareDomains = mutableSetOf<String>()

    /**
     * Resolved first during the constructor, after appContext is set; with no injected store and
     * no context it stays null, and rule lookups fall back to empty sets and enabled categories.
     */
    private val ruleStore: FirewallRuleStore? by lazy { ruleStoreOnDemand ?: appContext?.let { FirewallRuleStore(it) } }

    /**
     * Access-ordered map capped at 1024 entries: each read moves an entry to the end, so inserting
     * a 1025th evicts the least recently used decision.
     */
    private val decisionCache: MutableMap<String, String> = object : LinkedHashMap<String, String>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
            return size > 1024
        }
    }
    /**
     * Guards every cache access, reads included, because reads in access order reorder the map.
     */
    private val decisionCacheLock = Any()

    /**
     * Rule edits, category switches and settings imports write these keys of the rule store, and
     * each such write clears the cached decisions. Kept in a field because preferences hold their
     * listeners weakly.
     */
    private val ruleChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && (key.startsWith("adblock_custom_") || key.startsWith("adblock_category_") || key == "adblock_adaptive_blocked_domains")) {
            invalidateDecisionCache()
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context?, ruleStore: FirewallRuleStore? = null) {
        this.appContext = context?.applicationContext
        this.ruleStoreOnDemand = ruleStore
        this.ruleStore?.registerChangeListener(ruleChangeListener)
        initCuratedRules()
    }

    private fun initCuratedRules() {
        reloadBlocklists()
    }

    /**
     * Replaces the lists rather than merging them. A non-empty file under filesDir/blocklists wins
     * over the bundled asset; if neither opens, the sets stay empty yet the broadcast is still
     * sent. Without a context nothing is loaded or broadcast.
     */
    @Synchronized
    fun reloadBlocklists() {
        synchronized(decisionCacheLock) { decisionCache.clear() }
        adsDomains.clear()
        trackerDomains.clear()
        malwareDomains.clear()

        val ctx = appContext ?: return
        val customDir = File(ctx.filesDir, "blocklists")
        val customFile = File(customDir, "unified_hosts.txt")

        var inputStream: InputStream? = null
        try {
            inputStream = if (customFile.exists() && customFile.length() > 0) {
                FileInputStream(customFile)
            } else {
                ctx.assets.open("blocklists/unified_hosts.txt")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to open blocklist file: " + e.message)
        }

        if (inputStream != null) {
            parseBlocklistStream(inputStream)
        }

        // broadcast update
        ctx.sendBroadcast(Intent("de.melsatro.sentinel.ACTION_BLOCKLIST_UPDATED"))
    }

    @Synchronized
    fun addAdsDomain(domain: String) {
        adsDomains.add(domain.lowercase(Locale.US))
    }

    @Synchronized
    fun addTrackerDomain(domain: String) {
        trackerDomains.add(domain.lowercase(Locale.US))
    }

    /**
     * Same replacement as reloadBlocklists but from the caller's stream, with no file lookup and
     * no broadcast; the parser closes the stream.
     */
    @Synchronized
    fun loadBlocklistFromStream(inputStream: InputStream) {
        synchronized(decisionCacheLock) { decisionCache.clear() }
        adsDomains.clear()
        trackerDomains.clear()
        malwareDomains.clear()
        parseBlocklistStream(inputStream)
    }

    /**
     * The category starts as ads and changes only on comment headers. A read failure is logged and
     * keeps whatever was added before it.
     */
    private fun parseBlocklistStream(inputStream: InputStream) {
        try {
            BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { br ->
                var currentCategory = CATEGORY_ADS
                while (true) {
                    var line = br.readLine() ?: break
                    line = line.trim()
                    if (line.isEmpty()) continue
                    if (line.startsWith("#")) {
                        val upper = line.uppercase(Locale.US)
                        // Headers match case-insensitively anywhere in a comment, DoH lists file
                        // into trackers, and any other comment leaves the category unchanged.
                        if (upper.contains("CATEGORY: ADS")) currentCategory = CATEGORY_ADS
                        else if (upper.contains("CATEGORY: TRACKERS")) currentCategory = CATEGORY_TRACKERS
                        else if (upper.contains("CATEGORY: MALWARE")) currentCategory = CATEGORY_MALWARE
                        else if (upper.contains("CATEGORY: DOH")) currentCategory = CATEGORY_TRACKERS
                        continue
                    }
                    val parts = line.split("\\s+".toRegex()).toTypedArray()
                    var domain = if (parts.size >= 2) parts[1] else parts[0]
                    domain = domain.lowercase(Locale.US)
                    if (domain.contains(".") && !domain.startsWith("127.0.0.") && !domain.startsWith("0.0.0.0")) {
                        when (currentCategory) {
                            CATEGORY_ADS -> adsDomains.add(domain)
                            CATEGORY_TRACKERS -> trackerDomains.add(domain)
                            CATEGORY_MALWARE -> malwareDomains.add(domain)
                        }
                    }
                }
            }
            Log.i(TAG, "Loaded unified blocklist into memory: " + adsDomains.size + " Ads, " + trackerDomains.size + " Trackers, " + malwareDomains.size + " Malware domains.")
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing blocklist stream: " + e.message)
        }
    }

    /**
     * Clears the cached block decisions.
     */
    fun invalidateDecisionCache() {
        synchronized(decisionCacheLock) { decisionCache.clear() }
    }

    /**
     * Counts list entries plus custom blocked domains; whitelist and adaptive entries are not
     * included.
     */
    val totalRulesCount: Int
        get() {
            val blockCount = adsDomains.size + trackerDomains.size + malwareDomains.size
            return blockCount + (ruleStore?.getCustomBlockedDomains()?.size ?: 0)
        }

    /**
     * Returns the blocking category, or null when allowed. ' Ads.Example.com. ' is lowercased and
     * trimmed, then loses its trailing dot, so its cache key is 'ads.example.com'.
     */
    fun checkDomainBlock(rawDomain: String?): String? {
        if (rawDomain.isNullOrBlank()) return null
        var domain = rawDomain.lowercase(Locale.US).trim()
        if (domain.endsWith(".")) domain = domain.substring(0, domain.length - 1)

        synchronized(decisionCacheLock) {
            val cached = decisionCache[domain]
            // "ALLOW" records a negative result, since a null from the map means not cached.
            if (cached != null) return if (cached == "ALLOW") null else cached
        }

        // Computed and cached under the engine's lock, which the reloads hold, so a lookup never
        // reads the sets while they are refilled or caches a decision made before a reload.
        synchronized(this) {
            val result = computeDomainBlock(domain)

            synchronized(decisionCacheLock) {
                decisionCache[domain] = result ?: "ALLOW"
            }
            return result
        }
    }

    /**
     * Whitelist overrides everything, then custom blocks, then ads, trackers, malware and
     * adaptive. Custom rules ignore category switches; a category counts as enabled unless the
     * store answers false.
     */
    private fun computeDomainBlock(domain: String): String? {
        if (isDomainInSetOrSuffix(domain, ruleStore?.getCustomWhitelistedDomains() ?: emptySet())) return null

        if (isDomainInSetOrSuffix(domain, ruleStore?.getCustomBlockedDomains() ?: emptySet())) return CATEGORY_CUSTOM

        if (ruleStore?.isAdBlockCategoryEnabled(CATEGORY_ADS) != false && isDomainInSetOrSuffix(domain, adsDomains)) return CATEGORY_ADS
        if (ruleStore?.isAdBlockCategoryEnabled(CATEGORY_TRACKERS) != false && isDomainInSetOrSuffix(domain, trackerDomains)) return CATEGORY_TRACKERS
        if (ruleStore?.isAdBlockCategoryEnabled(CATEGORY_MALWARE) != false && isDomainInSetOrSuffix(domain, malwareDomains)) return CATEGORY_MALWARE

        if (ruleStore?.isAdBlockCategoryEnabled(CATEGORY_ADAPTIVE) != false) {
            if (isDomainInSetOrSuffix(domain, ruleStore?.getAdaptiveBlockedDomains() ?: emptySet())) return CATEGORY_ADAPTIVE
        }

        return null
    }

    /**
     * Tests the domain, then each parent made by dropping the leftmost label: 'a.b.example.com'
     * tries 'b.example.com', 'example.com' and 'com', so a listed 'example.com' covers every
     * subdomain.
     */
    private fun isDomainInSetOrSuffix(domain: String, set: Set<String>): Boolean {
        if (set.isEmpty()) return false
        if (set.contains(domain)) return true
        var currentDomain = domain
        var dotIndex = currentDomain.indexOf('.')
        while (dotIndex != -1) {
            currentDomain = currentDomain.substring(dotIndex + 1)
            if (set.contains(currentDomain)) return true
            dotIndex = currentDomain.indexOf('.')
        }
        return false
    }

    companion object {
        private const val TAG = "AdBlockEngine"
        const val CATEGORY_ADS = "ads"
        const val CATEGORY_TRACKERS = "trackers"
        const val CATEGORY_MALWARE = "malware"
        const val CATEGORY_CUSTOM = "custom"
        const val CATEGORY_ADAPTIVE = "adaptive"

        /**
         * Volatile so that the unlocked first check in getInstance sees a fully published engine.
         */
        @Volatile
        private var sInstance: AdBlockEngine? = null

        /**
         * Returns null for a null context; otherwise builds the engine once, and later calls get
         * it back whatever context they pass.
         */
        @JvmStatic
        fun getInstance(context: Context?): AdBlockEngine? {
            if (context == null) return null
            if (sInstance == null) {
                synchronized(AdBlockEngine::class.java) {
                    if (sInstance == null) {
                        sInstance = AdBlockEngine(context)
                    }
                }
            }
            return sInstance
        }
    }

    /**
     * Application context, so the shared engine holds no activity; null when built without a
     * context.
     */
    private val appContext: Context?
}
