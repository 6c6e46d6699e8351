/*
 * Keeps per-app firewall modes, the default mode, recommendation feedback and delegated-helper
 * records in one SharedPreferences file, and works out from them which packages' traffic to sink.
 * Every mode change goes through setAppModesBatch, which keeps the blocked and foreground-only
 * sets disjoint and adds each package to the configured set. getAppMode and
 * resolveActiveSinkPackages read those three sets back, and resolveAllowedPackages returns the
 * installed apps left over after the sinks are removed. Delegated helpers combine stored records
 * with helpers inferred from PackageManager, and the results are held in in-memory caches that
 * invalidateHelperCache and clearHelperCache reset. Most methods are synchronized on the store
 * instance, but the cache-clearing and delegation-event accessors are not.
 */
package de.melsatro.sentinel.data.store

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.core.content.edit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Firewall app-mode policy store backed by a single preferences file.
 *
 *  - [setAppModesBatch] records every package it assigns a mode to as user-configured.
 *  - [resolveActiveSinkPackages] computes the set of packages whose traffic is sunk.
 *
 * Semantics:
 *  - default mode [MODE_ALLOW]  → blocked apps and backgrounded foreground-only apps sink.
 *  - default mode [MODE_BLOCK]  → additionally every installed package except this app and the
 *    user-configured apps sinks.
 *  Configured apps that are neither blocked nor foreground-only never sink.
 *
 * When given, customPrefs replaces the default preferences file.
 */
class AppFirewallPolicyStore(
    context: Context?,
    customPrefs: SharedPreferences? = null,
) : AppFirewallPolicyProvider {

    /**
     * With a non-null context and no custom preferences, this always uses the private preferences
     * file named PREF_NAME.
     */
    constructor(context: Context) : this(context, null)

    /**
     * customPrefs wins when given. Otherwise the application context is preferred over the passed
     * context, and a null context without customPrefs ends in a NullPointerException from the !!
     * operator.
     */
    private val prefs: SharedPreferences = customPrefs ?: (
        context?.applicationContext ?: context
    )!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Null when the store was built from customPrefs alone. In that case default-block expansion,
     * resolveAllowedPackages and helper inference all skip their PackageManager work.
     */
    private val mAppContext: Context? = context?.applicationContext
    /**
     * Holds the result of getDelegatedHelpersForApp for each requesting package.
     * recordDelegatedHelper drops an entry when it adds a new helper for that package.
     */
    private val helperCache = java.util.concurrent.ConcurrentHashMap<String, Set<String>>()
    /**
     * The full installed-package list, fetched once for shared-user lookups. Only clearHelperCache
     * resets it, so apps installed later are not seen until then.
     */
    @Volatile private var cachedAllInstalledPackages: List<PackageInfo>? = null
    /**
     * Remembers both positive and negative results of isPackageInstalled for each package name.
     */
    private val packageExistenceCache = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    @Synchronized
    override fun getDefaultAppMode(): String {
        // An absent key reads as MODE_ALLOW. setDefaultAppMode stores any string it is given,
        // without checking it.
        return prefs.getString(KEY_DEFAULT_APP_MODE, MODE_ALLOW) ?: MODE_ALLOW
    }

    @Synchronized
    override fun setDefaultAppMode(mode: String) {
        prefs.edit { putString(KEY_DEFAULT_APP_MODE, mode) }
    }

    @Synchronized
    override fun getIgnoredRecommendations(): Set<String> {
        // toSet copies the set, so callers never hold the instance that SharedPreferences
        // returned.
        return prefs.getStringSet(KEY_IGNORED_RECOMMENDATIONS, emptySet())?.toSet() ?: emptySet()
    }

    @Synchronized
    fun getBlockedPackages(): Set<String> {
        return prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet())?.toSet() ?: emptySet()
    }

    @Synchronized
    fun getForegroundOnlyPackages(): Set<String> {
        return prefs.getStringSet(KEY_FG_ONLY_PACKAGES, emptySet())?.toSet() ?: emptySet()
    }

    @Synchronized
    fun getBlockedCount(): Int {
        // Counts entries directly, without copying the set.
        return prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet())?.size ?: 0
    }

    @Synchronized
    fun getForegroundOnlyCount(): Int {
        return prefs.getStringSet(KEY_FG_ONLY_PACKAGES, emptySet())?.size ?: 0
    }

    @Synchronized
    override fun hasUserConfiguredApp(packageName: String?): Boolean {
        // Reading with a null default means a missing key gives false for every package, including
        // a null name.
        val configured = prefs.getStringSet(KEY_CONFIGURED_PACKAGES, null)
        return configured != null && configured.contains(packageName)
    }

    /**
     * Precedence is blocked, then foreground-only, then configured, then the default mode. With
     * default "block", a configured package in neither set gets "allow", while an unconfigured
     * package gets "block".
     */
    @Synchronized
    override fun getAppMode(packageName: String?): String {
        val blocked = prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet())
        if (blocked != null && blocked.contains(packageName)) return MODE_BLOCK

        val fgOnly = prefs.getStringSet(KEY_FG_ONLY_PACKAGES, emptySet())
        if (fgOnly != null && fgOnly.contains(packageName)) return MODE_FOREGROUND_ONLY

        val configured = prefs.getStringSet(KEY_CONFIGURED_PACKAGES, emptySet())
        if (configured != null && configured.contains(packageName)) return MODE_ALLOW

        return getDefaultAppMode()
    }

    @Synchronized
    override fun setAppModesBatch(appModes: Map<String, String>) {
        // An empty map returns early, so nothing is written.
        if (appModes.isEmpty()) return
        // The sets are copied into mutable ones because the instances returned by
        // SharedPreferences must not be modified.
        val blocked = prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()).orEmpty().toMutableSet()
        val foregroundOnly = prefs.getStringSet(KEY_FG_ONLY_PACKAGES, emptySet()).orEmpty().toMutableSet()
        val configured = prefs.getStringSet(KEY_CONFIGURED_PACKAGES, emptySet()).orEmpty().toMutableSet()
        // Each package becomes configured even when its mode is unknown. Unknown strings fall into
        // the else branch and are removed from both sets, so they behave like allow. For example,
        // {a→block, b→foreground_only} adds a to blocked, b to foregroundOnly, and both to
        // configured.
        for ((pkgName, pkgMode) in appModes) {
            configured.add(pkgName)
            when (pkgMode) {
                MODE_BLOCK -> {
                    blocked.add(pkgName)
                    foregroundOnly.remove(pkgName)
                }
                MODE_FOREGROUND_ONLY -> {
                    foregroundOnly.add(pkgName)
                    blocked.remove(pkgName)
                }
                else -> {
                    blocked.remove(pkgName)
                    foregroundOnly.remove(pkgName)
                }
            }
        }
        // commit = false applies the change asynchronously. Each set is written as a fresh
        // HashSet, so no preferences instance is reused.
        prefs.edit(commit = false) {
            putStringSet(KEY_BLOCKED_PACKAGES, HashSet(blocked))
            putStringSet(KEY_FG_ONLY_PACKAGES, HashSet(foregroundOnly))
            putStringSet(KEY_CONFIGURED_PACKAGES, HashSet(configured))
        }
    }

    @Synchronized
    override fun setAppMode(packageName: String?, mode: String?) {
        // A null package name is ignored, and a null mode is stored as MODE_ALLOW.
        if (packageName == null) return
        setAppModesBatch(mapOf(packageName to (mode ?: MODE_ALLOW)))
    }

    @Synchronized
    override fun isPackageBlocked(packageName: String?): Boolean {
        return MODE_BLOCK == getAppMode(packageName)
    }

    @Synchronized
    override fun setPackageBlocked(packageName: String?, isBlocked: Boolean) {
        // Unblocking stores an explicit allow rather than falling back to the default, so the
        // package stays configured.
        setAppMode(packageName, if (isBlocked) MODE_BLOCK else MODE_ALLOW)
    }

    /**
     * Builds the sink set in three passes: foreground-only apps not currently in the foreground,
     * then (under default block) installed apps not configured, then removal of configured apps
     * set to allow. Example: blocked {B}, foreground-only {C}, configured {B,C,D}, default block,
     * installed {B,C,D,E,self}, foreground {C}. The passes give {B}, then {B,E}, and the final
     * pass leaves {B,E}.
     */
    @Synchronized
    override fun resolveActiveSinkPackages(activeForegroundPackages: Set<String?>?, hasUsageStats: Boolean): Set<String> {
        val blocklist = getBlockedPackages().toMutableSet()
        val foregroundOnly = getForegroundOnlyPackages()
        val defaultMode = getDefaultAppMode()

        // A null foreground set makes every foreground-only package sink.
        for (pkg in foregroundOnly) {
            if (activeForegroundPackages != null && activeForegroundPackages.contains(pkg)) {
                continue // Allow this foreground-only app to fall through to actual assigned allow-mode
            }
            blocklist.add(pkg) // Blackhole it
        }

        if (defaultMode == MODE_BLOCK) {
            // Allowlist mode: every installed app except this one and the user-configured apps sinks.
            val appCtx = mAppContext
            // Without an app context this expansion is skipped, and only explicit rules apply.
            if (appCtx != null) {
                try {
                    // Any exception from the listing is swallowed, so the result keeps only the
                    // sinks gathered so far.
                    val installedApps = appCtx.packageManager.getInstalledApplications(0)
                    val configured = prefs.getStringSet(KEY_CONFIGURED_PACKAGES, emptySet()) ?: emptySet()
                    val ourPkg = appCtx.packageName
                    for (app in installedApps) {
                        val pkg = app.packageName
                        // The default rule skips this app's own package, but an explicit block
                        // added earlier still stays in the set.
                        if (pkg != ourPkg && !configured.contains(pkg)) {
                            blocklist.add(pkg)
                        }
                    }
                } catch (_: Exception) {}
            }
        }

        // Configured apps that are neither blocked nor foreground-only never sink
        val configured = prefs.getStringSet(KEY_CONFIGURED_PACKAGES, emptySet()) ?: emptySet()
        // The sets are read again here for the final pass. It only removes configured allow-mode
        // packages, whether the earlier passes added them or not.
        val blocked = prefs.getStringSet(KEY_BLOCKED_PACKAGES, emptySet()) ?: emptySet()
        val fgOnly = prefs.getStringSet(KEY_FG_ONLY_PACKAGES, emptySet()) ?: emptySet()
        for (pkg in configured) {
            if (!blocked.contains(pkg) && !fgOnly.contains(pkg)) {
                blocklist.remove(pkg)
            }
        }

        return blocklist
    }

    @Synchronized
    override fun resolveActiveSinkPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String> {
        // A null or empty name gives an empty foreground set, so every foreground-only package
        // sinks.
        val activeForegroundPackages = mutableSetOf<String?>()
        if (!activeForegroundPackage.isNullOrEmpty()) {
            activeForegroundPackages.add(activeForegroundPackage)
        }
        return resolveActiveSinkPackages(activeForegroundPackages, hasUsageStats)
    }

    @Synchronized
    override fun resolveActiveSinkPackages(activeForegroundPackage: String?): Set<String> {
        // Passes true for hasUsageStats.
        return resolveActiveSinkPackages(activeForegroundPackage, true)
    }

    @Synchronized
    override fun resolveAllowedPackages(activeForegroundPackages: Set<String?>?, hasUsageStats: Boolean): Set<String> {
        // Takes the sink set first, then keeps the installed apps from
        // AppListManager.getInstalledApps that are not in it. Without an app context the result is
        // always empty.
        val blocked = resolveActiveSinkPackages(activeForegroundPackages, hasUsageStats)
        val appCtx = mAppContext
        if (appCtx == null) return emptySet()
        val allInstalled = de.melsatro.sentinel.data.AppListManager.getInstalledApps(appCtx, false)
        return allInstalled.map { it.packageName }.filter { !blocked.contains(it) }.toSet()
    }

    @Synchronized
    override fun resolveAllowedPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String> {
        val activeForegroundPackages = mutableSetOf<String?>()
        if (!activeForegroundPackage.isNullOrEmpty()) {
            activeForegroundPackages.add(activeForegroundPackage)
        }
        return resolveAllowedPackages(activeForegroundPackages, hasUsageStats)
    }

    @Synchronized
    override fun resolveAllowedPackages(activeForegroundPackage: String?): Set<String> {
        return resolveAllowedPackages(activeForegroundPackage, true)
    }

    @Synchronized
    override fun clearAllRules() {
        // The configured set and default mode survive. Formerly configured packages therefore read
        // as MODE_ALLOW through getAppMode's configured branch.
        prefs.edit {
            remove(KEY_BLOCKED_PACKAGES)
            remove(KEY_FG_ONLY_PACKAGES)
        }
    }

    override fun invalidateHelperCache() {
        // Clears only the per-app helper results. The installed-package list and the existence
        // cache are kept.
        helperCache.clear()
    }

    override fun isGenuineHelperPackage(helperPackage: String?): Boolean {
        // Matching is purely by name, is case-insensitive, and does no PackageManager lookup.
        // "com.android.chrome", for example, matches both "chrome" and the "com.android." prefix.
        if (helperPackage.isNullOrEmpty()) return false
        val pkg = helperPackage.lowercase()
        return pkg.contains("webview") ||
            pkg.contains("download") ||
            pkg.contains("providers.media") ||
            pkg.contains("google.android.gms") ||
            pkg.contains("android.vending") ||
            pkg.contains("chrome") ||
            pkg.contains("firefox") ||
            pkg.contains("browser") ||
            pkg.contains("webapk") ||
            pkg.startsWith("android.") ||
            pkg.startsWith("com.android.") ||
            pkg.startsWith("com.google.android.")
    }

    @Synchronized
    override fun recordDelegatedHelper(requestingPackage: String?, helperPackage: String?) {
        // Empty names and an app delegating to itself are ignored.
        if (requestingPackage.isNullOrEmpty() || helperPackage.isNullOrEmpty() || requestingPackage == helperPackage) return
        if (!isGenuineHelperPackage(helperPackage)) {
            // Only genuine helper packages are remembered
            return
        }

        try {
            // Each requesting package has its own string set under this prefixed key.
            val key = "delegated_helpers_$requestingPackage"
            val stored = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
            // Writes only when the helper is new. The cache entry is then dropped so that the next
            // getDelegatedHelpersForApp rebuilds it.
            if (!stored.contains(helperPackage)) {
                stored.add(helperPackage)
                prefs.edit { putStringSet(key, stored) }
                helperCache.remove(requestingPackage)
            }
        } catch (e: Exception) {
            android.util.Log.e("AppFirewallPolicyStore", "Failed to record delegated helper: ${e.message}")
        }
    }

    /**
     * Also records the helper itself, then keeps a JSON array of events ordered most recent first.
     * Events are merged on the tuple (requesting app, helper app, destination).
     */
    @Synchronized
    override fun recordDelegationEvent(requestingPackage: String?, helperPackage: String?, destination: String?, isBlocked: Boolean) {
        if (requestingPackage.isNullOrEmpty() || helperPackage.isNullOrEmpty() || requestingPackage == helperPackage) return

        // Also remember the helper for the requesting app
        recordDelegatedHelper(requestingPackage, helperPackage)

        try {
            // A null or blank destination is stored as "any", so all such events merge into one
            // tuple.
            val cleanDest = destination?.trim().let { if (it.isNullOrEmpty()) "any" else it }
            val raw = prefs.getString(KEY_DELEGATION_EVENTS_JSON, "[]") ?: "[]"
            // A malformed stored string makes this constructor throw. The catch below then logs
            // it, and the event is not saved.
            var array = JSONArray(raw)
            var merged = false

            // Try to merge with existing tuple
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                if (requestingPackage == obj.optString("requesting_app") &&
                    helperPackage == obj.optString("helper_app") &&
                    cleanDest == obj.optString("destination")
                ) {
                    // A missing count is treated as 1. first_seen is kept, while last_seen and
                    // is_blocked take the latest values.
                    val count = obj.optInt("count", 1)
                    obj.put("count", count + 1)
                    obj.put("last_seen", System.currentTimeMillis())
                    obj.put("is_blocked", isBlocked)
                    // Move element to front
                    array.remove(i)
                    val newArray = JSONArray()
                    newArray.put(obj)
                    for (j in 0 until array.length()) {
                        newArray.put(array.get(j))
                    }
                    array = newArray
                    merged = true
                    break
                }
            }

            if (!merged) {
                // Prepend new entry, cap at MAX_DELEGATION_EVENTS
                val newEvent = JSONObject().apply {
                    put("requesting_app", requestingPackage)
                    put("helper_app", helperPackage)
                    put("destination", cleanDest)
                    put("count", 1)
                    put("first_seen", System.currentTimeMillis())
                    put("last_seen", System.currentTimeMillis())
                    put("is_blocked", isBlocked)
                }
                val newArray = JSONArray()
                newArray.put(newEvent)
                // Copy limit
                for (i in 0 until minOf(array.length(), MAX_DELEGATION_EVENTS - 1)) {
                    newArray.put(array.get(i))
                }
                array = newArray
            }
            // The whole array is serialized and rewritten on every event.
            prefs.edit { putString(KEY_DELEGATION_EVENTS_JSON, array.toString()) }
        } catch (e: Exception) {
            android.util.Log.e("AppFirewallPolicyStore", "Failed to record delegation event: ${e.message}")
        }
    }

    @Synchronized
    fun getRecentDelegationsJsonArray(): JSONArray {
        // A missing value parses as "[]", and a malformed one yields an empty array instead of
        // throwing.
        return try {
            val raw = prefs.getString(KEY_DELEGATION_EVENTS_JSON, "[]") ?: "[]"
            JSONArray(raw)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    override fun getDelegationEventsJson(): String {
        // Returns the stored string without parsing it.
        return prefs.getString(KEY_DELEGATION_EVENTS_JSON, "[]") ?: "[]"
    }

    override fun clearDelegationEvents() {
        prefs.edit { remove(KEY_DELEGATION_EVENTS_JSON) }
    }

    override fun clearHelperCache() {
        // Resets all three in-memory caches, unlike invalidateHelperCache.
        helperCache.clear()
        cachedAllInstalledPackages = null
        packageExistenceCache.clear()
    }

    /**
     * Starts from stored helpers that still pass isGenuineHelperPackage and removes failing ones
     * from storage. It then adds packages with the same shared user ID and system helpers implied
     * by the requested permissions, and caches the result.
     */
    @Synchronized
    override fun getDelegatedHelpersForApp(packageName: String?): Set<String> {
        if (packageName.isNullOrEmpty()) return emptySet()
        // A cache hit skips both storage and PackageManager, so later installs or permission
        // changes stay unseen until a cache is cleared.
        helperCache[packageName]?.let { return it }

        val stored = prefs.getStringSet("delegated_helpers_$packageName", emptySet()).orEmpty()
        val helpers = mutableSetOf<String>()
        var filteredAny = false

        for (s in stored) {
            if (isGenuineHelperPackage(s)) {
                helpers.add(s)
            } else {
                filteredAny = true
            }
        }

        // Writes the pruned set back only when something was filtered out.
        if (filteredAny) {
            prefs.edit { putStringSet("delegated_helpers_$packageName", helpers) }
        }

        val appCtx = mAppContext
        if (appCtx != null) {
            val pm = appCtx.packageManager
            try {
                // For an uninstalled package this throws, and the catch at the end leaves only the
                // stored helpers. That partial set is still cached below.
                val info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_SHARED_LIBRARY_FILES)

                // 1. Packages sharing the same user ID, excluding the app itself.
                val sharedUser = info.sharedUserId
                if (!sharedUser.isNullOrEmpty()) {
                    // A failed listing yields an empty list that is not cached, so the next call
                    // tries again.
                    val allInstalled = cachedAllInstalledPackages ?: try {
                        pm.getInstalledPackages(0).also { cachedAllInstalledPackages = it }
                    } catch (e: Exception) {
                        emptyList()
                    }
                    for (pkg in allInstalled) {
                        if (info.sharedUserId == pkg.sharedUserId && packageName != pkg.packageName) {
                            helpers.add(pkg.packageName)
                        }
                    }
                }

                // 2. System helpers implied by the requested permissions
                info.requestedPermissions?.forEach { perm ->
                    if (perm != null) {
                        // For each permission, the first group whose helper is installed adds that
                        // helper, and return@forEach skips the remaining groups for that
                        // permission only. "com.google.android.c2dm.permission.RECEIVE", for
                        // example, adds com.google.android.gms when it is installed.
                        if (perm.contains("com.google.android.c2dm") || perm.contains("com.google.android.gms")) {
                            if (isPackageInstalled(pm, "com.google.android.gms") && packageName != "com.google.android.gms") {
                                helpers.add("com.google.android.gms")
                                return@forEach
                            }
                        }
                        if (perm.contains("ACCESS_DOWNLOAD_MANAGER") || perm.contains("DOWNLOAD_WITHOUT_NOTIFICATION") || perm.contains("com.android.providers.downloads")) {
                            // Download manager helper for apps that use downloads
                            if (isPackageInstalled(pm, "com.android.providers.downloads") && packageName != "com.android.providers.downloads") {
                                helpers.add("com.android.providers.downloads")
                                return@forEach
                            }
                        }
                        if (perm.contains("com.android.vending.BILLING") || perm.contains("CHECK_LICENSE")) {
                            if (isPackageInstalled(pm, "com.android.vending") && packageName != "com.android.vending") {
                                helpers.add("com.android.vending")
                                return@forEach
                            }
                        }
                        // As the last group, it needs no early return.
                        if (perm.contains("READ_MEDIA_") || perm.contains("ACCESS_MEDIA_LOCATION") || perm.contains("MANAGE_EXTERNAL_STORAGE")) {
                            if (isPackageInstalled(pm, "com.android.providers.media") && packageName != "com.android.providers.media") {
                                helpers.add("com.android.providers.media")
                            }
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        // Cached even when the PackageManager lookup failed partway through.
        helperCache[packageName] = helpers
        return helpers
    }

    private fun isPackageInstalled(pm: PackageManager, pkg: String): Boolean {
        // getOrPut also stores false. A package installed later therefore stays reported as
        // missing until clearHelperCache runs.
        return packageExistenceCache.getOrPut(pkg) {
            try {
                pm.getApplicationInfo(pkg, 0)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    @Synchronized
    override fun ignoreRecommendation(packageName: String?) {
        // Blank names are ignored. Adding a name already in the ignored set leaves the set
        // unchanged, but the dismiss counter below still rises.
        if (packageName.isNullOrBlank()) return
        val current = getIgnoredRecommendations().toMutableSet()
        current.add(packageName)
        prefs.edit {
            putStringSet(KEY_IGNORED_RECOMMENDATIONS, HashSet(current))
            // The counter is read from the current stored value inside the same edit, and it grows
            // by one on every call.
            putInt(KEY_REC_DISMISS_PREFIX + packageName, prefs.getInt(KEY_REC_DISMISS_PREFIX + packageName, 0) + 1)
        }
    }

    @Synchronized
    override fun recordRecommendationApplied(packageName: String?, targetMode: String?) {
        if (packageName.isNullOrBlank()) return
        prefs.edit {
            // The apply counter grows by one per call, and the target mode is stored only when it
            // is not blank.
            putInt(KEY_REC_APPLY_PREFIX + packageName, prefs.getInt(KEY_REC_APPLY_PREFIX + packageName, 0) + 1)
            if (!targetMode.isNullOrBlank()) {
                putString(KEY_REC_MODE_PREFIX + packageName, targetMode)
            }
        }
    }

    @Synchronized
    override fun getPendingApplyCount(packageName: String?): Int {
        // Both counters default to 0 and keep growing until clearPendingRecommendationInteractions
        // removes them.
        return if (packageName.isNullOrBlank()) 0 else prefs.getInt(KEY_REC_APPLY_PREFIX + packageName, 0)
    }

    @Synchronized
    override fun getPendingDismissCount(packageName: String?): Int {
        return if (packageName.isNullOrBlank()) 0 else prefs.getInt(KEY_REC_DISMISS_PREFIX + packageName, 0)
    }

    @Synchronized
    override fun clearPendingRecommendationInteractions(packageName: String?) {
        if (packageName.isNullOrBlank()) return
        prefs.edit {
            // Removes all three per-package counter and mode keys, but leaves the ignored set
            // untouched.
            remove(KEY_REC_APPLY_PREFIX + packageName)
            remove(KEY_REC_DISMISS_PREFIX + packageName)
            remove(KEY_REC_MODE_PREFIX + packageName)
        }
    }

    @Synchronized
    override fun unignoreRecommendation(packageName: String?) {
        if (packageName.isNullOrBlank()) return
        // Removing a name that is not in the set still rewrites the same set.
        val current = getIgnoredRecommendations().toMutableSet()
        current.remove(packageName)
        prefs.edit {
            putStringSet(KEY_IGNORED_RECOMMENDATIONS, HashSet(current))
        }
    }

    @Synchronized
    override fun isRecommendationIgnored(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        return getIgnoredRecommendations().contains(packageName)
    }

    @Synchronized
    override fun clearIgnoredRecommendations() {
        prefs.edit { remove(KEY_IGNORED_RECOMMENDATIONS) }
    }

    companion object {
        /**
         * The preferences file used when no customPrefs is given.
         */
        private const val PREF_NAME = "sentinel_firewall_rules"

        /**
         * The public keys name the three string sets that setAppModesBatch keeps in step.
         */
        const val KEY_BLOCKED_PACKAGES = "blocked_packages"
        const val KEY_FG_ONLY_PACKAGES = "foreground_only_packages"
        const val KEY_CONFIGURED_PACKAGES = "configured_packages"
        private const val KEY_DEFAULT_APP_MODE = "default_app_mode"
        private const val KEY_IGNORED_RECOMMENDATIONS = "ignored_recommendations"
        /**
         * The prefixes are concatenated directly with a package name to form per-package keys.
         */
        private const val KEY_REC_DISMISS_PREFIX = "rec_dismiss_"
        private const val KEY_REC_APPLY_PREFIX = "rec_apply_"
        private const val KEY_REC_MODE_PREFIX = "rec_mode_"
        private const val KEY_DELEGATION_EVENTS_JSON = "delegation_events_json"
        /**
         * Upper bound on the length of the stored delegation-event array.
         */
        const val MAX_DELEGATION_EVENTS = 250

        /**
         * The mode strings compared by getAppMode and setAppModesBatch. Any other string acts as
         * allow in setAppModesBatch.
         */
        const val MODE_ALLOW = "allow"
        const val MODE_BLOCK = "block"
        const val MODE_FOREGROUND_ONLY = "foreground_only"
    }
}
