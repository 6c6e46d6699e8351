/*
 * Presents one object that implements the five provider interfaces for firewall, ad-block,
 * telemetry, app-intelligence and UI preferences, forwarding almost every call unchanged to one of
 * five component stores built from the same context and optional SharedPreferences. The ad-block
 * store is handed the telemetry store at construction, so with default arguments both work with
 * that one telemetry object. Apart from forwarding, the class reads and writes a few keys in its
 * own preference file (the VPN flag and blocklist sync metadata), lets callers listen to that
 * file, and runs a full local wipe across several preference files and the cache directory. The
 * companion object holds mode and feedback constants, static helpers that compare and label
 * firewall modes, and process-wide caches.
 */
package de.melsatro.sentinel.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.store.AdBlockPolicyProvider
import de.melsatro.sentinel.data.store.AdBlockPolicyStore
import de.melsatro.sentinel.data.store.AppFirewallPolicyProvider
import de.melsatro.sentinel.data.store.AppFirewallPolicyStore
import de.melsatro.sentinel.data.store.AppIntelligenceCacheProvider
import de.melsatro.sentinel.data.store.AppIntelligenceCacheStore
import de.melsatro.sentinel.data.store.AppTelemetryMetricsStore
import de.melsatro.sentinel.data.store.TrafficTelemetryRecorder
import de.melsatro.sentinel.data.store.UiPreferenceProvider
import de.melsatro.sentinel.data.store.UiPreferenceStore
import de.melsatro.sentinel.vpn.PacketParser

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * FirewallRuleStore delegates local storage preferences to specialized component stores:
 * 1. [AppFirewallPolicyStore]: Manages package block lists, default app modes, recommendations and delegated helpers.
 * 2. [AdBlockPolicyStore]: Manages ad-block toggles, category selectors, custom domains and blocked counters.
 * 3. [AppTelemetryMetricsStore]: Manages connection telemetry, app destinations and blocked events.
 * 4. [AppIntelligenceCacheStore]: Manages the app intelligence cache and telemetry sync timestamps.
 * 5. [UiPreferenceStore]: Manages UI state, notification settings and coachmark dismisses.
 */
class FirewallRuleStore(
    context: Context?,
    customPrefs: SharedPreferences? = null,
    private val appFirewallStore: AppFirewallPolicyStore = AppFirewallPolicyStore(context, customPrefs),
    private val telemetryStore: AppTelemetryMetricsStore = AppTelemetryMetricsStore(context, customPrefs),
    private val adBlockStore: AdBlockPolicyStore = AdBlockPolicyStore(
        context,
        customPrefs,
        telemetryStore
    ),
    private val appIntelStore: AppIntelligenceCacheStore = AppIntelligenceCacheStore(context, customPrefs),
    private val uiPrefStore: UiPreferenceStore = UiPreferenceStore(context, customPrefs)
) : AppFirewallPolicyProvider,
    AdBlockPolicyProvider,
    TrafficTelemetryRecorder,
    AppIntelligenceCacheProvider,
    UiPreferenceProvider {

    /**
     * Secondary constructor with a non-null context and no injected preferences; every
     * default-argument store is then built from this context with customPrefs null, and prefs
     * falls back to the PREF_NAME file of the application context.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Application context taken at construction; null when the primary constructor received a null
     * context.
     */
    private val mAppContext: Context? = context?.applicationContext

    /**
     * Registers on prefs only, so callbacks fire for keys written to this instance's preference
     * file, such as the VPN flag and the blocklist keys below. SharedPreferences keeps listeners
     * through weak references, so the caller has to hold its own strong reference or callbacks can
     * silently stop.
     */
    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Takes the same listener instance that was registered; a listener that was never registered
     * is ignored.
     */
    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * An injected customPrefs always wins; otherwise the PREF_NAME file is opened from the
     * application context, falling back to context itself if that is null. With both customPrefs
     * and context null the !! throws NullPointerException during construction, so one of them must
     * be supplied.
     */
    private val prefs: SharedPreferences = customPrefs ?: (context?.getApplicationContext() ?: context)!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Synchronized on this instance together with setVpnEnabled; returns false until a value has
     * been stored, and again after a wipe.
     */
    @Synchronized fun isVpnEnabled(): Boolean = prefs.getBoolean(KEY_VPN_ENABLED, false)
    /**
     * The KTX edit block applies asynchronously by default: the new value is visible to
     * isVpnEnabled at once, but the disk write may finish later.
     */
    @Synchronized fun setVpnEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_VPN_ENABLED, enabled)
        }
    }

    // Delegation & Blocked Events

    override fun recordDelegationEvent(requestingPackage: String?, helperPackage: String?, destination: String?, isBlocked: Boolean) =
        appFirewallStore.recordDelegationEvent(requestingPackage, helperPackage, destination, isBlocked)

    /**
     * Helper links go to appFirewallStore like recordDelegationEvent, whereas blocked-event
     * telemetry goes to telemetryStore.
     */
    override fun recordDelegatedHelper(requestingPackage: String?, helperPackage: String?) =
        appFirewallStore.recordDelegatedHelper(requestingPackage, helperPackage)

    /**
     * Blocked events go to telemetryStore, the same store that clearBlockedEvents and
     * getRecentBlockedEventsJson below read and reset.
     */
    override fun recordBlockedEvent(packageName: String?, appName: String?, reason: String?, requestingPackage: String?, header: PacketParser.PacketHeader?) =
        telemetryStore.recordBlockedEvent(packageName, appName, reason, requestingPackage, header)

    /**
     * All sixteen arguments are passed positionally in declaration order, so any change to the
     * interface's parameter list has to be mirrored in the argument list below; two String?
     * parameters such as httpHost and httpUserAgent could otherwise swap without a compile error.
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
    ) = telemetryStore.recordLiveConnectionEvent(
        packageName, appName, reason, isBlocked, eventType, dstIp,
        dstPort, protocol, domain, httpMethod, httpPath, httpHost,
        httpUserAgent, httpPayloadPreview, hasSensitiveCleartextParam, hasCleartextTracking
    )

    /**
     * Not an override, so it is reachable only through a FirewallRuleStore reference; it returns a
     * JSONArray where getDelegationEventsJson returns a String.
     */
    fun getRecentDelegationsJsonArray(): JSONArray = appFirewallStore.getRecentDelegationsJsonArray()

    override fun getDelegationEventsJson(): String = appFirewallStore.getDelegationEventsJson()

    /**
     * Resets delegation history in appFirewallStore only; blocked events live in telemetryStore
     * and are cleared through clearBlockedEvents.
     */
    override fun clearDelegationEvents() = appFirewallStore.clearDelegationEvents()

    override fun clearBlockedEvents() = telemetryStore.clearBlockedEvents()

    override fun getRecentBlockedEventsJson(): String = telemetryStore.getRecentBlockedEventsJson()

    /**
     * Both pending counters come from appFirewallStore, which also receives
     * recordRecommendationApplied and clearPendingRecommendationInteractions.
     */
    override fun getPendingApplyCount(packageName: String?): Int =
        appFirewallStore.getPendingApplyCount(packageName)

    override fun getPendingDismissCount(packageName: String?): Int =
        appFirewallStore.getPendingDismissCount(packageName)

    override fun recordRecommendationApplied(packageName: String?, targetMode: String?) =
        appFirewallStore.recordRecommendationApplied(packageName, targetMode)

    override fun getDelegatedHelpersForApp(packageName: String?): Set<String> =
        appFirewallStore.getDelegatedHelpersForApp(packageName)

    /**
     * Two helper-cache calls exist: this one maps to invalidateHelperCache, while clearHelperCache
     * further down maps to a different store method; keep the two mappings distinct when editing.
     */
    override fun invalidateHelperCache() = appFirewallStore.invalidateHelperCache()

    // Core Firewall Rules
    
    override fun getFirewallNotifyMode(): String = uiPrefStore.getFirewallNotifyMode()
    /**
     * Firewall notification settings are kept by uiPrefStore even though they sit under the core
     * rules heading.
     */
    override fun setFirewallNotifyMode(mode: String) = uiPrefStore.setFirewallNotifyMode(mode)

    override fun isNotifyFirewallEnabled(): Boolean = uiPrefStore.isNotifyFirewallEnabled()
    override fun setNotifyFirewallEnabled(enabled: Boolean) = uiPrefStore.setNotifyFirewallEnabled(enabled)

    override fun isSoundFirewallEnabled(): Boolean = uiPrefStore.isSoundFirewallEnabled()
    override fun setSoundFirewallEnabled(enabled: Boolean) = uiPrefStore.setSoundFirewallEnabled(enabled)

    /**
     * This and the three count and foreground-only accessors below are not overrides, so callers
     * typed against AppFirewallPolicyProvider cannot see them.
     */
    fun getBlockedPackages(): Set<String> = appFirewallStore.getBlockedPackages()

    fun getForegroundOnlyPackages(): Set<String> = appFirewallStore.getForegroundOnlyPackages()

    override fun getDefaultAppMode(): String = appFirewallStore.getDefaultAppMode()
    override fun setDefaultAppMode(mode: String) = appFirewallStore.setDefaultAppMode(mode)

    fun getBlockedCount(): Int = appFirewallStore.getBlockedCount()
    fun getForegroundOnlyCount(): Int = appFirewallStore.getForegroundOnlyCount()

    /**
     * Mode strings read here can be passed to isUnderProtected, isOverProtected and
     * getModeDisplayLabel in the companion, which compare them without regard to letter case.
     */
    override fun getAppMode(packageName: String?): String = appFirewallStore.getAppMode(packageName)

    override fun setAppMode(packageName: String?, mode: String?) =
        appFirewallStore.setAppMode(packageName, mode)

    /**
     * Hands the whole map to appFirewallStore in one call rather than looping over setAppMode
     * here.
     */
    override fun setAppModesBatch(appModes: Map<String, String>) =
        appFirewallStore.setAppModesBatch(appModes)

    override fun isPackageBlocked(packageName: String?): Boolean =
        appFirewallStore.isPackageBlocked(packageName)

    override fun setPackageBlocked(packageName: String?, isBlocked: Boolean) =
        appFirewallStore.setPackageBlocked(packageName, isBlocked)

    override fun hasUserConfiguredApp(packageName: String?): Boolean =
        appFirewallStore.hasUserConfiguredApp(packageName)

    /**
     * Three overloads per resolver: one foreground package, the same with a usage-stats flag, and
     * a set of packages with the flag; each forwards to the matching store overload unchanged.
     */
    override fun resolveAllowedPackages(activeForegroundPackage: String?): Set<String> =
        appFirewallStore.resolveAllowedPackages(activeForegroundPackage)

    override fun resolveAllowedPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveAllowedPackages(activeForegroundPackage, hasUsageStats)

    override fun resolveAllowedPackages(activeForegroundPackages: Set<String?>?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveAllowedPackages(activeForegroundPackages, hasUsageStats)

    /**
     * Same three-overload shape as resolveAllowedPackages, forwarded to the matching
     * resolveActiveSinkPackages overloads.
     */
    override fun resolveActiveSinkPackages(activeForegroundPackage: String?): Set<String> =
        appFirewallStore.resolveActiveSinkPackages(activeForegroundPackage)

    override fun resolveActiveSinkPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveActiveSinkPackages(activeForegroundPackage, hasUsageStats)

    override fun resolveActiveSinkPackages(activeForegroundPackages: Set<String?>?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveActiveSinkPackages(activeForegroundPackages, hasUsageStats)

    override fun clearHelperCache() = appFirewallStore.clearHelperCache()

    override fun isGenuineHelperPackage(helperPackage: String?): Boolean =
        appFirewallStore.isGenuineHelperPackage(helperPackage)

    /**
     * Only appFirewallStore is reset; the VPN flag, blocklist keys, ad-block settings, telemetry
     * and UI preferences are untouched here, unlike in clearAllLocalDataAndSettings.
     */
    override fun clearAllRules() = appFirewallStore.clearAllRules()

    /**
     * Kept directly in prefs under a literal key that is not among the companion constants, and
     * not synchronized, unlike the VPN flag. Reads null when never stored; assigning null removes
     * the key, since SharedPreferences treats a null string as removal.
     */
    var blocklistEtag: String?
        get() = prefs.getString("blocklist_etag", null)
        set(value) {
            prefs.edit { putString("blocklist_etag", value) }
        }

    /**
     * Returns 0L until written and again after a wipe; stored in the same file as blocklistEtag.
     */
    var lastBlocklistSyncTime: Long
        get() = prefs.getLong("blocklist_sync_time", 0L)
        set(value) {
            prefs.edit { putLong("blocklist_sync_time", value) }
        }

    /**
     * Synchronized on this instance, so it cannot interleave with isVpnEnabled or setVpnEnabled.
     * Without a context only the telemetry store and this store's prefs are reset; with one, the
     * session, four named preference files and the whole cache directory are cleared too.
     */
    @Synchronized
    fun clearAllLocalDataAndSettings(context: Context?) {
        // Runs before the prefs wipe and outside the try block, so an exception here propagates
        // and skips every step below.
        telemetryStore.clearAllCaches()
        // Removes every key in prefs, whether that is the default file or an injected one; written
        // asynchronously through the KTX edit default.
        prefs.edit {
            clear()
        }
        if (context != null) {
            // All remaining steps share one try block: if any throws, the later ones are skipped,
            // so their order decides what still gets cleared.
            try {
                SessionManager.clearSession(context)
                context.getSharedPreferences("sentinel_preferences", Context.MODE_PRIVATE).edit {
                    clear()
                }
                context.getSharedPreferences("sentinel_diagnostics", Context.MODE_PRIVATE).edit {
                    clear()
                }
                // Clears the PREF_NAME file by name; this repeats the wipe above when prefs is
                // that file, and reaches the default file when customPrefs was injected and prefs
                // is a different object.
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit {
                    clear()
                }
                context.getSharedPreferences("sentinel_scan_cache", Context.MODE_PRIVATE).edit {
                    clear()
                }
                // The null and isDirectory checks keep deleteRecursive off a missing path; the
                // cache directory itself, not only its contents, is passed in and deleted last.
                val cacheDir = context.cacheDir
                if (cacheDir != null && cacheDir.isDirectory) {
                    deleteRecursive(cacheDir)
                }
            } catch (e: Exception) {
                // Clearing is best effort; failures are ignored.
            }
        }
    }

    /**
     * Depth-first delete: children go before their parent because File.delete fails on a non-empty
     * directory. listFiles returns null on an I/O error, in which case the children are skipped
     * and the parent's delete then fails. Every delete result is ignored, so partial failure is
     * never reported.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            val files = fileOrDirectory.listFiles()
            if (files != null) {
                for (file in files) {
                    deleteRecursive(file)
                }
            }
        }
        fileOrDirectory.delete()
    }

    // Ad Blocking Rules

    override fun isAdBlockEnabled(): Boolean = adBlockStore.isAdBlockEnabled()
    override fun setAdBlockEnabled(enabled: Boolean) = adBlockStore.setAdBlockEnabled(enabled)

    /**
     * Forwards to a different adBlockStore member than the adblockPausedUntil property below; only
     * the property also offers a setter.
     */
    override fun getAdBlockPausedUntilTimestamp(): Long = adBlockStore.getAdBlockPausedUntilTimestamp()

    override fun isAdBlockPaused(): Boolean = adBlockStore.isAdBlockPaused()

    /**
     * No validation happens here; a zero or negative durationMs reaches adBlockStore as given.
     */
    override fun pauseAdBlock(durationMs: Long) = adBlockStore.pauseAdBlock(durationMs)

    override fun resumeAdBlock() = adBlockStore.resumeAdBlock()

    /**
     * Not an override, so only code holding a FirewallRuleStore can call it.
     */
    fun isAdBlockEffectivelyActive(): Boolean = adBlockStore.isAdBlockEffectivelyActive()

    var adblockPausedUntil: Long
        get() = adBlockStore.adblockPausedUntil
        set(value) {
            adBlockStore.adblockPausedUntil = value
        }

    /**
     * category is nullable and passed through unchanged; how category names map to stored flags is
     * decided inside adBlockStore.
     */
    override fun isAdBlockCategoryEnabled(category: String?): Boolean = adBlockStore.isAdBlockCategoryEnabled(category)

    override fun setAdBlockCategoryEnabled(category: String?, enabled: Boolean) = adBlockStore.setAdBlockCategoryEnabled(category, enabled)

    override fun getAdaptiveBlockedDomains(): Set<String> = adBlockStore.getAdaptiveBlockedDomains()

    override fun getCustomBlockedDomains(): Set<String> = adBlockStore.getCustomBlockedDomains()

    /**
     * Adaptive domains arrive as a nullable collection and are cleared as a whole, while custom
     * domains below are added and removed one raw string at a time; none of the input is altered
     * here.
     */
    override fun addAdaptiveBlockedDomains(domains: Collection<String>?) = adBlockStore.addAdaptiveBlockedDomains(domains)

    override fun clearAdaptiveBlockedDomains() = adBlockStore.clearAdaptiveBlockedDomains()

    override fun addCustomBlockedDomain(rawDomain: String?) = adBlockStore.addCustomBlockedDomain(rawDomain)

    override fun removeCustomBlockedDomain(rawDomain: String?) = adBlockStore.removeCustomBlockedDomain(rawDomain)

    override fun isAppAdBlockEnabled(packageName: String?): Boolean = adBlockStore.isAppAdBlockEnabled(packageName)

    override fun setAppAdBlockEnabled(packageName: String?, enabled: Boolean) = adBlockStore.setAppAdBlockEnabled(packageName, enabled)

    /**
     * The total and the four per-category counters below are separate forwarded reads; none is
     * derived from the others in this class.
     */
    override fun getBlockedAdsCount(): Int = adBlockStore.getBlockedAdsCount()

    override fun getBlockedAdsOnlyCount(): Int = adBlockStore.getBlockedAdsOnlyCount()

    override fun getBlockedTrackersOnlyCount(): Int = adBlockStore.getBlockedTrackersOnlyCount()

    override fun getBlockedMalwareOnlyCount(): Int = adBlockStore.getBlockedMalwareOnlyCount()

    override fun getBlockedAdaptiveOnlyCount(): Int = adBlockStore.getBlockedAdaptiveOnlyCount()

    /**
     * Returns the store's result unchanged.
     */
    override fun incrementBlockedAdsCount(): Int = adBlockStore.incrementBlockedAdsCount()

    /**
     * String and JSONArray forms of the recent blocked domains come from two separate store
     * methods.
     */
    override fun getRecentBlockedDomainsJson(): String = adBlockStore.getRecentBlockedDomainsJson()

    override fun getRecentBlockedDomains(): JSONArray = adBlockStore.getRecentBlockedDomains()

    override fun getCustomWhitelistedDomains(): Set<String> = adBlockStore.getCustomWhitelistedDomains()

    override fun addCustomWhitelistedDomain(rawDomain: String?) = adBlockStore.addCustomWhitelistedDomain(rawDomain)

    override fun removeCustomWhitelistedDomain(rawDomain: String?) = adBlockStore.removeCustomWhitelistedDomain(rawDomain)

    /**
     * domain and category are non-null, unlike most parameters in this class, so Kotlin callers
     * cannot pass null for them.
     */
    override fun recordBlockedDomain(domain: String, category: String, packageName: String?, appName: String?) = adBlockStore.recordBlockedDomain(domain, category, packageName, appName)

    override fun clearRecentBlockedDomains() = adBlockStore.clearRecentBlockedDomains()

    override fun getAppTrackerMetrics(packageName: String): Pair<Int, Int> = adBlockStore.getAppTrackerMetrics(packageName)

    override fun getBlockedDomainsForApp(packageName: String): List<String> = adBlockStore.getBlockedDomainsForApp(packageName)

    /**
     * Package mutes and tracker-domain mutes below go through separate store methods, each with
     * its own clear and list call.
     */
    override fun isAdBlockNotificationMuted(packageName: String?): Boolean = adBlockStore.isAdBlockNotificationMuted(packageName)

    override fun muteAdBlockNotification(packageName: String?) = adBlockStore.muteAdBlockNotification(packageName)

    override fun unmuteAdBlockNotification(packageName: String?) = adBlockStore.unmuteAdBlockNotification(packageName)

    override fun clearMutedAdBlockNotifications() = adBlockStore.clearMutedAdBlockNotifications()

    override fun getMutedAdBlockNotifications(): Set<String> = adBlockStore.getMutedAdBlockNotifications()

    override fun isTrackerDomainMuted(domain: String?): Boolean = adBlockStore.isTrackerDomainMuted(domain)

    override fun muteTrackerDomain(domain: String?) = adBlockStore.muteTrackerDomain(domain)

    override fun unmuteTrackerDomain(domain: String?) = adBlockStore.unmuteTrackerDomain(domain)

    /**
     * Returns whatever adBlockStore reports after toggling.
     */
    override fun toggleTrackerDomainMute(domain: String?): Boolean = adBlockStore.toggleTrackerDomainMute(domain)

    override fun clearMutedTrackerDomains() = adBlockStore.clearMutedTrackerDomains()

    override fun getMutedTrackerDomains(): Set<String> = adBlockStore.getMutedTrackerDomains()

    // GUI Events & Coachmark Flags

    override fun isGlobalBlockNotificationsEnabled(): Boolean = uiPrefStore.isGlobalBlockNotificationsEnabled()
    /**
     * Per-category notification toggles, modes and sound flags from here down forward one-to-one
     * to uiPrefStore.
     */
    override fun setGlobalBlockNotificationsEnabled(enabled: Boolean) = uiPrefStore.setGlobalBlockNotificationsEnabled(enabled)

    override fun getAdsNotifyMode(): String = uiPrefStore.getAdsNotifyMode()
    override fun setAdsNotifyMode(mode: String) = uiPrefStore.setAdsNotifyMode(mode)

    override fun isNotifyAdsEnabled(): Boolean = uiPrefStore.isNotifyAdsEnabled()
    override fun setNotifyAdsEnabled(enabled: Boolean) = uiPrefStore.setNotifyAdsEnabled(enabled)

    override fun isSoundAdsEnabled(): Boolean = uiPrefStore.isSoundAdsEnabled()
    override fun setSoundAdsEnabled(enabled: Boolean) = uiPrefStore.setSoundAdsEnabled(enabled)

    override fun getTrackersNotifyMode(): String = uiPrefStore.getTrackersNotifyMode()
    override fun setTrackersNotifyMode(mode: String) = uiPrefStore.setTrackersNotifyMode(mode)

    override fun isNotifyTrackersEnabled(): Boolean = uiPrefStore.isNotifyTrackersEnabled()
    override fun setNotifyTrackersEnabled(enabled: Boolean) = uiPrefStore.setNotifyTrackersEnabled(enabled)

    override fun isSoundTrackersEnabled(): Boolean = uiPrefStore.isSoundTrackersEnabled()
    override fun setSoundTrackersEnabled(enabled: Boolean) = uiPrefStore.setSoundTrackersEnabled(enabled)

    override fun getMalwareNotifyMode(): String = uiPrefStore.getMalwareNotifyMode()
    override fun setMalwareNotifyMode(mode: String) = uiPrefStore.setMalwareNotifyMode(mode)

    override fun isNotifyMalwareEnabled(): Boolean = uiPrefStore.isNotifyMalwareEnabled()
    override fun setNotifyMalwareEnabled(enabled: Boolean) = uiPrefStore.setNotifyMalwareEnabled(enabled)

    override fun isInboundThreatNotificationsEnabled(): Boolean = uiPrefStore.isInboundThreatNotificationsEnabled()
    override fun setInboundThreatNotificationsEnabled(enabled: Boolean) = uiPrefStore.setInboundThreatNotificationsEnabled(enabled)

    override fun isSoundMalwareEnabled(): Boolean = uiPrefStore.isSoundMalwareEnabled()
    override fun setSoundMalwareEnabled(enabled: Boolean) = uiPrefStore.setSoundMalwareEnabled(enabled)

    override fun isAdvancedModeEnabled(): Boolean = uiPrefStore.isAdvancedModeEnabled()
    override fun setAdvancedModeEnabled(enabled: Boolean) = uiPrefStore.setAdvancedModeEnabled(enabled)

    override fun isFirstLaunchDone(): Boolean = uiPrefStore.isFirstLaunchDone()
    override fun setFirstLaunchDone(done: Boolean) = uiPrefStore.setFirstLaunchDone(done)

    /**
     * Tabs are stored as an Int id and sub-tabs as a String; both forward to uiPrefStore.
     */
    override fun getLastActiveTab(): Int = uiPrefStore.getLastActiveTab()
    override fun setLastActiveTab(tabId: Int) = uiPrefStore.setLastActiveTab(tabId)

    override fun getLastActiveSubTab(): String = uiPrefStore.getLastActiveSubTab()
    override fun setLastActiveSubTab(subTab: String) = uiPrefStore.setLastActiveSubTab(subTab)

    /**
     * Resets coachmarks through uiPrefStore; the hub coachmark and firewall info flags below also
     * have their own setters.
     */
    override fun resetAllCoachmarks() = uiPrefStore.resetAllCoachmarks()

    /**
     * Plaintext markers live in telemetryStore; PLAINTEXT_HTTP_TTL_MS in the companion is a
     * seven-day span (604,800,000 ms = 7 × 24 × 3,600 × 1,000).
     */
    override fun hasAppPlaintextHttp(packageName: String?): Boolean =
        telemetryStore.hasAppPlaintextHttp(packageName)

    override fun clearPlaintextHttpMarker(packageName: String?) =
        telemetryStore.clearPlaintextHttpMarker(packageName)

    override fun hasAppSensitiveCleartextParam(packageName: String?): Boolean =
        telemetryStore.hasAppSensitiveCleartextParam(packageName)

    override fun hasAppCleartextTracking(packageName: String?): Boolean =
        telemetryStore.hasAppCleartextTracking(packageName)

    /**
     * Five arguments forwarded in order; header may be null.
     */
    override fun recordAppConnectionAttempt(packageName: String?, isForeground: Boolean, isPlaintextHttp: Boolean, domain: String?, header: PacketParser.PacketHeader?) =
        telemetryStore.recordAppConnectionAttempt(packageName, isForeground, isPlaintextHttp, domain, header)

    override fun isHubCoachmarkDismissed(): Boolean = uiPrefStore.isHubCoachmarkDismissed()
    override fun setHubCoachmarkDismissed(dismissed: Boolean) = uiPrefStore.setHubCoachmarkDismissed(dismissed)

    /**
     * Ignored recommendations are handled by appFirewallStore through their own ignore, unignore,
     * query and clear calls.
     */
    override fun ignoreRecommendation(packageName: String?) =
        appFirewallStore.ignoreRecommendation(packageName)

    override fun unignoreRecommendation(packageName: String?) =
        appFirewallStore.unignoreRecommendation(packageName)

    override fun isRecommendationIgnored(packageName: String?): Boolean =
        appFirewallStore.isRecommendationIgnored(packageName)

    override fun getIgnoredRecommendations(): Set<String> = appFirewallStore.getIgnoredRecommendations()

    override fun clearIgnoredRecommendations() =
        appFirewallStore.clearIgnoredRecommendations()

    override fun clearPendingRecommendationInteractions(packageName: String?) =
        appFirewallStore.clearPendingRecommendationInteractions(packageName)

    /**
     * Writes the cache through a method taking a nullable String, while the appIntelligenceCache
     * property below offers a second, non-null write path into appIntelStore.
     */
    override fun saveAppIntelligenceCache(json: String?) =
        appIntelStore.saveAppIntelligenceCache(json)

    /**
     * Read from telemetryStore, which is also where saveLastKnownForegroundPackage writes.
     */
    override fun getLastKnownForegroundPackage(): String? = telemetryStore.getLastKnownForegroundPackage()

    override fun isFirewallInfoDismissed(): Boolean = uiPrefStore.isFirewallInfoDismissed()
    override fun setFirewallInfoDismissed(dismissed: Boolean) = uiPrefStore.setFirewallInfoDismissed(dismissed)

    override fun isAppNotificationEnabled(packageName: String?): Boolean =
        uiPrefStore.isAppNotificationEnabled(packageName)

    override fun setAppNotificationEnabled(packageName: String?, enabled: Boolean) =
        uiPrefStore.setAppNotificationEnabled(packageName, enabled)

    override fun getAppNotificationMode(packageName: String?): String =
        uiPrefStore.getAppNotificationMode(packageName)

    override fun setAppNotificationMode(packageName: String?, mode: String?) =
        uiPrefStore.setAppNotificationMode(packageName, mode)

    /**
     * Both parameters are non-null, so callers must have a package name and domain before
     * recording.
     */
    override fun recordAppDestination(packageName: String, domain: String) =
        telemetryStore.recordAppDestination(packageName, domain)

    /**
     * Map from destination to an Int, as returned by telemetryStore for a nullable package name.
     */
    override fun getAppDestinationsMap(packageName: String?): Map<String, Int> =
        telemetryStore.getAppDestinationsMap(packageName)

    override fun getAppRecentDestinations(packageName: String?): JSONArray =
        telemetryStore.getAppRecentDestinations(packageName)

    override fun getAppBackgroundDrainRatio(packageName: String?): Float =
        telemetryStore.getAppBackgroundDrainRatio(packageName)

    override fun saveLastKnownForegroundPackage(packageName: String?) =
        telemetryStore.saveLastKnownForegroundPackage(packageName)

    override fun flushBufferedEvents() =
        telemetryStore.flushBufferedEvents()

    /**
     * The companion defines FEEDBACK_NONE, FEEDBACK_SUSPICIOUS and FEEDBACK_TRUSTED, but feedback
     * arrives at setAppUserFeedback as a plain nullable String and is not checked against them
     * here.
     */
    override fun getAllUserFeedbacksJsonArray(): JSONArray = uiPrefStore.getAllUserFeedbacksJsonArray()

    override fun getAppUserFeedback(packageName: String?): String =
        uiPrefStore.getAppUserFeedback(packageName)

    override fun setAppUserFeedback(packageName: String?, feedback: String?) =
        uiPrefStore.setAppUserFeedback(packageName, feedback)

    /**
     * Each telemetry and intelligence property below reads and writes straight through to
     * appIntelStore; nothing is held in this class.
     */
    override var isTelemetrySharingEnabled: Boolean
        get() = appIntelStore.isTelemetrySharingEnabled
        set(enabled) {
            appIntelStore.isTelemetrySharingEnabled = enabled
        }

    override var nextTelemetryDueTimestamp: Long
        get() = appIntelStore.nextTelemetryDueTimestamp
        set(timestamp) {
            appIntelStore.nextTelemetryDueTimestamp = timestamp
        }

    override var lastTelemetrySyncTimestamp: Long
        get() = appIntelStore.lastTelemetrySyncTimestamp
        set(timestamp) {
            appIntelStore.lastTelemetrySyncTimestamp = timestamp
        }

    override var appIntelligenceCache: String
        get() = appIntelStore.appIntelligenceCache
        set(value) {
            appIntelStore.appIntelligenceCache = value
        }

    /**
     * Non-null String here, whereas blocklistEtag above is nullable and stored by this class
     * itself.
     */
    override var appIntelligenceEtag: String
        get() = appIntelStore.appIntelligenceEtag
        set(value) {
            appIntelStore.appIntelligenceEtag = value
        }

    override var lastAppIntelligenceFetchTimestamp: Long
        get() = appIntelStore.lastAppIntelligenceFetchTimestamp
        set(value) {
            appIntelStore.lastAppIntelligenceFetchTimestamp = value
        }

    /**
     * Quiet-hour start and end are Strings; no format is checked here.
     */
    override fun isQuietHoursEnabled(): Boolean = uiPrefStore.isQuietHoursEnabled()
    override fun setQuietHoursEnabled(enabled: Boolean) = uiPrefStore.setQuietHoursEnabled(enabled)

    override fun getQuietHoursStart(): String = uiPrefStore.getQuietHoursStart()
    override fun setQuietHoursStart(time: String) = uiPrefStore.setQuietHoursStart(time)

    override fun getQuietHoursEnd(): String = uiPrefStore.getQuietHoursEnd()
    override fun setQuietHoursEnd(time: String) = uiPrefStore.setQuietHoursEnd(time)

    /**
     * Members here need no instance and are shared by every FirewallRuleStore in the process.
     */
    companion object {
        // Public key names, visible to other classes.
        const val KEY_CONFIGURED_PACKAGES = "configured_packages"
        const val KEY_BLOCKED_PACKAGES = "blocked_packages"
        const val KEY_FG_ONLY_PACKAGES = "foreground_only_packages"

        // Firewall mode values. The companion helpers lowercase their inputs with Locale.ROOT
        // before comparing, so callers may pass any letter case.
        const val MODE_ALLOW = "allow"
        const val MODE_BLOCK = "block"
        const val MODE_FOREGROUND_ONLY = "foreground_only"
        // NOTIFY_FG_ONLY has the same text as MODE_FOREGROUND_ONLY, so a stored value alone cannot
        // tell a notification mode from an app mode.
        const val NOTIFY_DISABLED = "disabled"
        const val NOTIFY_ALWAYS = "always"
        const val NOTIFY_FG_ONLY = "foreground_only"

        const val FEEDBACK_NONE = "none"
        const val FEEDBACK_SUSPICIOUS = "suspicious"
        const val FEEDBACK_TRUSTED = "trusted"

        // Public size caps; nothing in this class enforces them itself.
        const val MAX_APP_DESTINATIONS = 200
        const val MAX_BLOCKED_DOMAINS_HISTORY = 500
        const val MAX_BLOCKED_EVENTS = 1000
        const val MAX_DELEGATION_EVENTS = 250
        const val PLAINTEXT_HTTP_TTL_MS = 604800000L

        // Name of the default file opened for prefs and wiped again by name in
        // clearAllLocalDataAndSettings.
        private const val PREF_NAME = "sentinel_firewall_rules"
        private const val KEY_VPN_ENABLED = "vpn_enabled"
        private const val KEY_ADAPTIVE_BLOCKED_DOMAINS = "adblock_adaptive_blocked_domains"
        private const val KEY_ADBLOCK_DISABLED_APPS = "adblock_disabled_apps"
        private const val KEY_ADBLOCK_ENABLED = "adblock_enabled"
        private const val KEY_ADBLOCK_PAUSED_UNTIL = "adblock_paused_until_ts"
        private const val KEY_ADVANCED_MODE = "advanced_mode"
        private const val KEY_APP_BG_HITS_PREFIX = "app_bg_hits_"
        private const val KEY_APP_DESTINATIONS_PREFIX = "app_destinations_"
        private const val KEY_APP_INTELLIGENCE_CACHE = "app_intelligence_cache_json"
        private const val KEY_APP_PLAINTEXT_DETECTED_PREFIX = "app_plaintext_"
        // This prefix begins with KEY_APP_PLAINTEXT_DETECTED_PREFIX, so a scan for keys starting
        // with "app_plaintext_" also matches the timestamp keys.
        private const val KEY_APP_PLAINTEXT_TIMESTAMP_PREFIX = "app_plaintext_ts_"
        private const val KEY_APP_TOTAL_HITS_PREFIX = "app_total_hits_"
        private const val KEY_BLOCKED_ADAPTIVE_ONLY_COUNT = "adblock_adaptive_only_count"
        private const val KEY_BLOCKED_ADS_COUNT = "adblock_total_blocked_count"
        private const val KEY_BLOCKED_ADS_ONLY_COUNT = "adblock_ads_only_count"
        private const val KEY_BLOCKED_HISTORY_JSON = "blocked_history_json"
        private const val KEY_BLOCKED_MALWARE_ONLY_COUNT = "adblock_malware_only_count"
        private const val KEY_BLOCKED_TRACKERS_ONLY_COUNT = "adblock_trackers_only_count"
        private const val KEY_CATEGORY_ADAPTIVE = "adblock_category_adaptive"
        private const val KEY_CATEGORY_ADS = "adblock_category_ads"
        private const val KEY_CATEGORY_MALWARE = "adblock_category_malware"
        private const val KEY_CATEGORY_TRACKERS = "adblock_category_trackers"
        private const val KEY_CUSTOM_BLOCKED_DOMAINS = "adblock_custom_blocked_domains"
        private const val KEY_CUSTOM_WHITELISTED_DOMAINS = "adblock_custom_whitelisted_domains"
        private const val KEY_DEFAULT_APP_MODE = "default_app_mode"
        private const val KEY_DELEGATION_EVENTS_JSON = "delegation_events_json"
        private const val KEY_FEEDBACK_PREFIX = "user_feedback_"
        private const val KEY_FIREWALL_INFO_DISMISSED = "firewall_info_dismissed"
        private const val KEY_FIRST_LAUNCH_DONE = "is_first_launch_done"
        private const val KEY_GLOBAL_BLOCK_NOTIFICATIONS_ENABLED = "global_block_notifications_enabled"
        private const val KEY_HUB_COACHMARK_DISMISSED = "hub_coachmark_dismissed"
        private const val KEY_IGNORED_RECOMMENDATIONS = "ignored_recommendations"
        private const val KEY_INBOUND_THREAT_NOTIFICATIONS_ENABLED = "inbound_threat_notifications_enabled"
        private const val KEY_LAST_ACTIVE_SUBTAB = "last_active_subtab"
        private const val KEY_LAST_ACTIVE_TAB = "last_active_tab"
        private const val KEY_LAST_APP_INTEL_FETCH = "app_intel_last_fetch_timestamp"
        private const val KEY_LAST_FG_PACKAGE = "last_fg_package"
        private const val KEY_LAST_FG_TIMESTAMP = "last_fg_timestamp"
        private const val KEY_LAST_TELEMETRY_SYNC = "telemetry_last_sync_timestamp"
        private const val KEY_MUTED_ADBLOCK_NOTIF_PACKAGES = "muted_adblock_notif_packages"
        private const val KEY_MUTED_TRACKER_DOMAINS = "muted_tracker_domains"
        private const val KEY_NOTIFY_BLOCKED_PREFIX = "notify_block_"
        private const val KEY_NOTIFY_MODE_PREFIX = "notify_mode_"
        private const val KEY_RECENT_BLOCKED_DOMAINS_JSON = "adblock_recent_domains_json"
        private const val KEY_REC_APPLY_PREFIX = "rec_apply_"
        private const val KEY_REC_DISMISS_PREFIX = "rec_dismiss_"
        private const val KEY_REC_MODE_PREFIX = "rec_mode_"
        private const val KEY_TELEMETRY_SHARING_ENABLED = "telemetry_sharing_enabled"
        // 30,000 ms, i.e. 30 seconds.
        private const val MAX_FG_CACHE_AGE_MS = 30000L

        // @Volatile makes single reads and writes visible across threads, but a read followed by a
        // write on these fields is not atomic.
        @Volatile
        private var sLastPeriodicFlushTime: Long = 0L

        @Volatile
        private var sLiveEventsDirty: Boolean = false

        @Volatile
        private var sLiveEventsInitialized: Boolean = false

        // ArrayDeque is not thread-safe, so every access to sLiveEvents has to hold one common
        // monitor.
        private val sLiveEventsLock = Any()
        private val sLiveEvents = ArrayDeque<JSONObject>()
        // Each per-package cache below is a ConcurrentHashMap paired with a key set from
        // ConcurrentHashMap.newKeySet; single operations are thread-safe, but updating a cache and
        // its set takes two separate steps.
        private val sAppDestinationsCache = ConcurrentHashMap<String, List<JSONObject>>()
        private val sAppDestinationsDirty = ConcurrentHashMap.newKeySet<String>()
        private val sAppTotalHitsCache = ConcurrentHashMap<String, Int>()
        private val sAppBgHitsCache = ConcurrentHashMap<String, Int>()
        private val sPendingHitsDirty = ConcurrentHashMap.newKeySet<String>()
        private val sAppPlaintextCache = ConcurrentHashMap<String, Long>()
        private val sAppPlaintextDirty = ConcurrentHashMap.newKeySet<String>()
        private val sAppSensitiveCleartextCache = ConcurrentHashMap<String, Boolean>()
        private val sAppSensitiveCleartextDirty = ConcurrentHashMap.newKeySet<String>()
        private val sAppCleartextTrackingCache = ConcurrentHashMap<String, Boolean>()
        private val sAppCleartextTrackingDirty = ConcurrentHashMap.newKeySet<String>()

        // True when currentMode is weaker than targetMode. A null target gives false and a null
        // current counts as allow. Target block is met only by block; target foreground_only is
        // missed only by allow; target allow or any other text gives false. Example: (null,
        // "BLOCK") becomes allow versus block and returns true, while ("foreground_only",
        // "FOREGROUND_ONLY") returns false.
        @JvmStatic
        fun isUnderProtected(currentMode: String?, targetMode: String?): Boolean {
            if (targetMode == null) {
                return false
            }
            val current = currentMode?.lowercase(Locale.ROOT) ?: MODE_ALLOW
            val target = targetMode.lowercase(Locale.ROOT)
            if (target == MODE_BLOCK) {
                return current != MODE_BLOCK
            }
            return if (target == MODE_FOREGROUND_ONLY) current == MODE_ALLOW else false
        }

        // Mirror of isUnderProtected: true when currentMode is stricter than targetMode. A current
        // of block is over-protected against any target other than block, including unrecognised
        // text, so ("block", "xyz") returns true; foreground_only is over-protected only against
        // allow; an allow or unknown current never is. A null target gives false.
        @JvmStatic
        fun isOverProtected(currentMode: String?, targetMode: String?): Boolean {
            if (targetMode == null) {
                return false
            }
            val current = currentMode?.lowercase(Locale.ROOT) ?: MODE_ALLOW
            val target = targetMode.lowercase(Locale.ROOT)
            if (current == MODE_BLOCK) {
                return target != MODE_BLOCK
            }
            return if (current == MODE_FOREGROUND_ONLY) target == MODE_ALLOW else false
        }

        // Only the reputation's recommended mode decides; the other signals are currently ignored.
        @JvmStatic
        fun resolveRecommendedMode(
            riskScore: Int,
            isSystemApp: Boolean = false,
            hasPlaintextHttp: Boolean = false,
            repRecommendedMode: String? = null,
            repThreatLevel: String? = null,
            repPrivacyScore: Int? = null,
            repKnownTrackersCount: Int = 0
        ): String? = resolveRecommendedMode(repRecommendedMode)

        // Maps the reputation string case-insensitively onto the three mode constants:
        // "foreground_only" uppercases to FOREGROUND_ONLY and returns MODE_FOREGROUND_ONLY, while
        // null, blank or any other spelling such as "FOREGROUND-ONLY" returns null.
        @JvmStatic
        fun resolveRecommendedMode(repRecommendedMode: String?): String? {
            if (repRecommendedMode.isNullOrBlank()) {
                return null
            }
            return when (repRecommendedMode.uppercase(Locale.ROOT)) {
                "ALLOW" -> MODE_ALLOW
                "BLOCK" -> MODE_BLOCK
                "FOREGROUND_ONLY" -> MODE_FOREGROUND_ONLY
                else -> null
            }
        }

        // Null yields an empty string; the three known modes in any letter case map to localized
        // labels, and any other value is returned unchanged, so an unknown mode shows as its raw
        // text.
        @JvmStatic
        fun getModeDisplayLabel(context: Context, mode: String?): String {
            if (mode == null) {
                return ""
            }
            return when (mode.lowercase(Locale.ROOT)) {
                MODE_BLOCK -> context.getString(R.string.btn_mode_block)
                MODE_ALLOW -> context.getString(R.string.btn_mode_allow)
                MODE_FOREGROUND_ONLY -> context.getString(R.string.btn_mode_foreground)
                else -> mode
            }
        }

        // Joins the localized recommendation prefix and the mode label with one space; for mode
        // "block" that is the prefix, a space and the block label, and an unknown mode appears raw
        // after the prefix.
        @JvmStatic
        fun getRecommendationLabel(context: Context, mode: String): String {
            val modeDisplayLabel = getModeDisplayLabel(context, mode)
            return context.getString(R.string.status_recommendation_prefix) + " " + modeDisplayLabel
        }
    }
}
