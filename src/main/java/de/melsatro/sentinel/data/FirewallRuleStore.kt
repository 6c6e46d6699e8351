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
     * For callers with a non-null context. customPrefs stays null, so prefs use the PREF_NAME
     * file. In the primary constructor the default adBlockStore is built from telemetryStore,
     * which is declared before it. A telemetryStore passed in is therefore also the one
     * adBlockStore receives.
     */
    constructor(context: Context) : this(context, null)

    private val mAppContext: Context? = context?.applicationContext

    /**
     * Fires only for keys written through prefs. SharedPreferences holds listeners weakly, so the
     * caller must keep a strong reference or callbacks may stop. Unregister with the same
     * instance.
     */
    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * customPrefs takes precedence. Otherwise the PREF_NAME file is opened from the application
     * context, or from context itself when that has no application context. With both customPrefs
     * and context null, the !! throws NullPointerException during construction. Initializers run
     * in declaration order, so no initializer above this one may read prefs.
     */
    private val prefs: SharedPreferences = customPrefs ?: (context?.getApplicationContext() ?: context)!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Both accessors synchronize on this instance. edit applies asynchronously: a read in this
     * process sees the new value at once, and the disk write follows later.
     */
    var isVpnEnabled: Boolean
        @Synchronized get() = prefs.getBoolean(KEY_VPN_ENABLED, false)
        @Synchronized set(enabled) {
            prefs.edit {
                putBoolean(KEY_VPN_ENABLED, enabled)
            }
        }

    // Delegation & Blocked Events

    override fun recordDelegationEvent(requestingPackage: String?, helperPackage: String?, destination: String?, isBlocked: Boolean) =
        appFirewallStore.recordDelegationEvent(requestingPackage, helperPackage, destination, isBlocked)

    override fun recordDelegatedHelper(requestingPackage: String?, helperPackage: String?) =
        appFirewallStore.recordDelegatedHelper(requestingPackage, helperPackage)

    override fun recordBlockedEvent(packageName: String?, appName: String?, reason: String?, requestingPackage: String?, header: PacketParser.PacketHeader?) =
        telemetryStore.recordBlockedEvent(packageName, appName, reason, requestingPackage, header)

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

    val recentDelegationsJsonArray: JSONArray
        get() = appFirewallStore.recentDelegationsJsonArray

    override val delegationEventsJson: String
        get() = appFirewallStore.delegationEventsJson

    override fun clearDelegationEvents() = appFirewallStore.clearDelegationEvents()

    override fun clearBlockedEvents() = telemetryStore.clearBlockedEvents()

    override val recentBlockedEventsJson: String
        get() = telemetryStore.recentBlockedEventsJson

    override fun getPendingApplyCount(packageName: String?): Int =
        appFirewallStore.getPendingApplyCount(packageName)

    override fun getPendingDismissCount(packageName: String?): Int =
        appFirewallStore.getPendingDismissCount(packageName)

    override fun recordRecommendationApplied(packageName: String?, targetMode: String?) =
        appFirewallStore.recordRecommendationApplied(packageName, targetMode)

    override fun getDelegatedHelpersForApp(packageName: String?): Set<String> =
        appFirewallStore.getDelegatedHelpersForApp(packageName)

    override fun invalidateHelperCache() = appFirewallStore.invalidateHelperCache()

    // Core Firewall Rules
    
    override var firewallNotifyMode: String
        get() = uiPrefStore.firewallNotifyMode
        set(mode) {
            uiPrefStore.firewallNotifyMode = mode
        }

    override var isNotifyFirewallEnabled: Boolean
        get() = uiPrefStore.isNotifyFirewallEnabled
        set(enabled) {
            uiPrefStore.isNotifyFirewallEnabled = enabled
        }

    override var isSoundFirewallEnabled: Boolean
        get() = uiPrefStore.isSoundFirewallEnabled
        set(enabled) {
            uiPrefStore.isSoundFirewallEnabled = enabled
        }

    val blockedPackages: Set<String>
        get() = appFirewallStore.blockedPackages

    val foregroundOnlyPackages: Set<String>
        get() = appFirewallStore.foregroundOnlyPackages

    override var defaultAppMode: String
        get() = appFirewallStore.defaultAppMode
        set(mode) {
            appFirewallStore.defaultAppMode = mode
        }

    val blockedCount: Int get() = appFirewallStore.blockedCount
    val foregroundOnlyCount: Int get() = appFirewallStore.foregroundOnlyCount

    override fun getAppMode(packageName: String?): String? = appFirewallStore.getAppMode(packageName)

    override fun setAppMode(packageName: String?, mode: String?) =
        appFirewallStore.setAppMode(packageName, mode)

    override fun setAppModesBatch(appModes: Map<String, String>) =
        appFirewallStore.setAppModesBatch(appModes)

    override fun isPackageBlocked(packageName: String?): Boolean =
        appFirewallStore.isPackageBlocked(packageName)

    override fun setPackageBlocked(packageName: String?, isBlocked: Boolean) =
        appFirewallStore.setPackageBlocked(packageName, isBlocked)

    override fun hasUserConfiguredApp(packageName: String?): Boolean =
        appFirewallStore.hasUserConfiguredApp(packageName)

    override fun resolveAllowedPackages(activeForegroundPackage: String?): Set<String> =
        appFirewallStore.resolveAllowedPackages(activeForegroundPackage)

    override fun resolveAllowedPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveAllowedPackages(activeForegroundPackage, hasUsageStats)

    override fun resolveAllowedPackages(activeForegroundPackages: Set<String>?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveAllowedPackages(activeForegroundPackages, hasUsageStats)

    override fun resolveActiveSinkPackages(activeForegroundPackage: String?): Set<String> =
        appFirewallStore.resolveActiveSinkPackages(activeForegroundPackage)

    override fun resolveActiveSinkPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveActiveSinkPackages(activeForegroundPackage, hasUsageStats)

    override fun resolveActiveSinkPackages(activeForegroundPackages: Set<String>?, hasUsageStats: Boolean): Set<String> =
        appFirewallStore.resolveActiveSinkPackages(activeForegroundPackages, hasUsageStats)

    override fun clearHelperCache() = appFirewallStore.clearHelperCache()

    override fun isGenuineHelperPackage(helperPackage: String?): Boolean =
        appFirewallStore.isGenuineHelperPackage(helperPackage)

    override fun clearAllRules() = appFirewallStore.clearAllRules()

    /**
     * Not synchronized, and stored under literal keys rather than companion constants. Assigning
     * null removes the key, so the getter returns null again.
     */
    var blocklistEtag: String?
        get() = prefs.getString("blocklist_etag", null)
        set(value) {
            prefs.edit { putString("blocklist_etag", value) }
        }

    /**
     * 0 means no sync has been recorded. It is also the value after clearAllLocalDataAndSettings
     * wipes prefs.
     */
    var lastBlocklistSyncTime: Long
        get() = prefs.getLong("blocklist_sync_time", 0L)
        set(value) {
            prefs.edit { putLong("blocklist_sync_time", value) }
        }

    /**
     * Steps run in this order: in-memory telemetry caches, then this store's prefs, then (only
     * with a non-null context) the session, four named preference files and the cache directory.
     * With a null context only the first two steps run. Synchronized on this instance, so it
     * cannot interleave with isVpnEnabled on the same object.
     */
    @Synchronized
    fun clearAllLocalDataAndSettings(context: Context?) {
        telemetryStore.clearAllCaches()
        // This clears whatever prefs points to, which is customPrefs when one was passed. edit
        // applies asynchronously, so the disk write may still be pending when the method returns.
        prefs.edit {
            clear()
        }
        if (context != null) {
            // Any exception aborts every remaining step in this block. For example, a throw from
            // SessionManager.clearSession leaves all four files and the cache directory untouched.
            // The method still returns normally.
            try {
                SessionManager.clearSession(context)
                context.getSharedPreferences("sentinel_preferences", Context.MODE_PRIVATE).edit {
                    clear()
                }
                context.getSharedPreferences("sentinel_diagnostics", Context.MODE_PRIVATE).edit {
                    clear()
                }
                // Clears the default rules file by name even when prefs came from customPrefs.
                // When it did not, this repeats the clear above on the same file.
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit {
                    clear()
                }
                context.getSharedPreferences("sentinel_scan_cache", Context.MODE_PRIVATE).edit {
                    clear()
                }
                // The cache directory itself is deleted, not only its contents.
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
     * Children are deleted first because File.delete fails on a non-empty directory. listFiles
     * returns null on an I/O error, which leaves that subtree in place. delete results are
     * ignored, so failures are silent.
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

    override var isAdBlockEnabled: Boolean
        get() = adBlockStore.isAdBlockEnabled
        set(enabled) {
            adBlockStore.isAdBlockEnabled = enabled
        }

    override val adBlockPausedUntilTimestamp: Long
        get() = adBlockStore.adBlockPausedUntilTimestamp

    override val isAdBlockPaused: Boolean get() = adBlockStore.isAdBlockPaused

    override fun pauseAdBlock(durationMs: Long) = adBlockStore.pauseAdBlock(durationMs)

    override fun resumeAdBlock() = adBlockStore.resumeAdBlock()

    val isAdBlockEffectivelyActive: Boolean
        get() = adBlockStore.isAdBlockEffectivelyActive

    var adblockPausedUntil: Long
        get() = adBlockStore.adblockPausedUntil
        set(value) {
            adBlockStore.adblockPausedUntil = value
        }

    override fun isAdBlockCategoryEnabled(category: String?): Boolean = adBlockStore.isAdBlockCategoryEnabled(category)

    override fun setAdBlockCategoryEnabled(category: String?, enabled: Boolean) = adBlockStore.setAdBlockCategoryEnabled(category, enabled)

    override val adaptiveBlockedDomains: Set<String>
        get() = adBlockStore.adaptiveBlockedDomains

    override val customBlockedDomains: Set<String>
        get() = adBlockStore.customBlockedDomains

    override fun addAdaptiveBlockedDomains(domains: Collection<String>?) = adBlockStore.addAdaptiveBlockedDomains(domains)

    override fun clearAdaptiveBlockedDomains() = adBlockStore.clearAdaptiveBlockedDomains()

    override fun addCustomBlockedDomain(rawDomain: String?) = adBlockStore.addCustomBlockedDomain(rawDomain)

    override fun removeCustomBlockedDomain(rawDomain: String?) = adBlockStore.removeCustomBlockedDomain(rawDomain)

    override fun isAppAdBlockEnabled(packageName: String?): Boolean = adBlockStore.isAppAdBlockEnabled(packageName)

    override fun setAppAdBlockEnabled(packageName: String?, enabled: Boolean) = adBlockStore.setAppAdBlockEnabled(packageName, enabled)

    override val blockedAdsCount: Int
        get() = adBlockStore.blockedAdsCount

    override val blockedAdsOnlyCount: Int
        get() = adBlockStore.blockedAdsOnlyCount

    override val blockedTrackersOnlyCount: Int
        get() = adBlockStore.blockedTrackersOnlyCount

    override val blockedMalwareOnlyCount: Int
        get() = adBlockStore.blockedMalwareOnlyCount

    override val blockedAdaptiveOnlyCount: Int
        get() = adBlockStore.blockedAdaptiveOnlyCount

    override fun incrementBlockedAdsCount(): Int = adBlockStore.incrementBlockedAdsCount()

    override val recentBlockedDomainsJson: String
        get() = adBlockStore.recentBlockedDomainsJson

    override val recentBlockedDomains: JSONArray
        get() = adBlockStore.recentBlockedDomains

    override val customWhitelistedDomains: Set<String>
        get() = adBlockStore.customWhitelistedDomains

    override fun addCustomWhitelistedDomain(rawDomain: String?) = adBlockStore.addCustomWhitelistedDomain(rawDomain)

    override fun removeCustomWhitelistedDomain(rawDomain: String?) = adBlockStore.removeCustomWhitelistedDomain(rawDomain)

    override fun recordBlockedDomain(domain: String, category: String, packageName: String?, appName: String?) = adBlockStore.recordBlockedDomain(domain, category, packageName, appName)

    override fun clearRecentBlockedDomains() = adBlockStore.clearRecentBlockedDomains()

    override fun getAppTrackerMetrics(packageName: String): Pair<Int, Int> = adBlockStore.getAppTrackerMetrics(packageName)

    override fun getBlockedDomainsForApp(packageName: String): List<String> = adBlockStore.getBlockedDomainsForApp(packageName)

    override fun isAdBlockNotificationMuted(packageName: String?): Boolean = adBlockStore.isAdBlockNotificationMuted(packageName)

    override fun muteAdBlockNotification(packageName: String?) = adBlockStore.muteAdBlockNotification(packageName)

    override fun unmuteAdBlockNotification(packageName: String?) = adBlockStore.unmuteAdBlockNotification(packageName)

    override fun clearMutedAdBlockNotifications() = adBlockStore.clearMutedAdBlockNotifications()

    override val mutedAdBlockNotifications: Set<String>
        get() = adBlockStore.mutedAdBlockNotifications

    override fun isTrackerDomainMuted(domain: String?): Boolean = adBlockStore.isTrackerDomainMuted(domain)

    override fun muteTrackerDomain(domain: String?) = adBlockStore.muteTrackerDomain(domain)

    override fun unmuteTrackerDomain(domain: String?) = adBlockStore.unmuteTrackerDomain(domain)

    override fun toggleTrackerDomainMute(domain: String?): Boolean = adBlockStore.toggleTrackerDomainMute(domain)

    override fun clearMutedTrackerDomains() = adBlockStore.clearMutedTrackerDomains()

    override val mutedTrackerDomains: Set<String>
        get() = adBlockStore.mutedTrackerDomains

    // GUI Events & Coachmark Flags

    override var isGlobalBlockNotificationsEnabled: Boolean
        get() = uiPrefStore.isGlobalBlockNotificationsEnabled
        set(enabled) {
            uiPrefStore.isGlobalBlockNotificationsEnabled = enabled
        }

    override var adsNotifyMode: String
        get() = uiPrefStore.adsNotifyMode
        set(mode) {
            uiPrefStore.adsNotifyMode = mode
        }

    override var isNotifyAdsEnabled: Boolean
        get() = uiPrefStore.isNotifyAdsEnabled
        set(enabled) {
            uiPrefStore.isNotifyAdsEnabled = enabled
        }

    override var isSoundAdsEnabled: Boolean
        get() = uiPrefStore.isSoundAdsEnabled
        set(enabled) {
            uiPrefStore.isSoundAdsEnabled = enabled
        }

    override var trackersNotifyMode: String
        get() = uiPrefStore.trackersNotifyMode
        set(mode) {
            uiPrefStore.trackersNotifyMode = mode
        }

    override var isNotifyTrackersEnabled: Boolean
        get() = uiPrefStore.isNotifyTrackersEnabled
        set(enabled) {
            uiPrefStore.isNotifyTrackersEnabled = enabled
        }

    override var isSoundTrackersEnabled: Boolean
        get() = uiPrefStore.isSoundTrackersEnabled
        set(enabled) {
            uiPrefStore.isSoundTrackersEnabled = enabled
        }

    override var malwareNotifyMode: String
        get() = uiPrefStore.malwareNotifyMode
        set(mode) {
            uiPrefStore.malwareNotifyMode = mode
        }

    override var isNotifyMalwareEnabled: Boolean
        get() = uiPrefStore.isNotifyMalwareEnabled
        set(enabled) {
            uiPrefStore.isNotifyMalwareEnabled = enabled
        }

    override var isInboundThreatNotificationsEnabled: Boolean
        get() = uiPrefStore.isInboundThreatNotificationsEnabled
        set(enabled) {
            uiPrefStore.isInboundThreatNotificationsEnabled = enabled
        }

    override var isSoundMalwareEnabled: Boolean
        get() = uiPrefStore.isSoundMalwareEnabled
        set(enabled) {
            uiPrefStore.isSoundMalwareEnabled = enabled
        }

    override var isAdvancedModeEnabled: Boolean
        get() = uiPrefStore.isAdvancedModeEnabled
        set(enabled) {
            uiPrefStore.isAdvancedModeEnabled = enabled
        }

    override var isFirstLaunchDone: Boolean
        get() = uiPrefStore.isFirstLaunchDone
        set(done) {
            uiPrefStore.isFirstLaunchDone = done
        }

    override var lastActiveTab: Int
        get() = uiPrefStore.lastActiveTab
        set(tabId) {
            uiPrefStore.lastActiveTab = tabId
        }

    override var lastActiveSubTab: String
        get() = uiPrefStore.lastActiveSubTab
        set(subTab) {
            uiPrefStore.lastActiveSubTab = subTab
        }

    override fun resetAllCoachmarks() = uiPrefStore.resetAllCoachmarks()

    override fun hasAppPlaintextHttp(packageName: String?): Boolean =
        telemetryStore.hasAppPlaintextHttp(packageName)

    override fun clearPlaintextHttpMarker(packageName: String?) =
        telemetryStore.clearPlaintextHttpMarker(packageName)

    override fun hasAppSensitiveCleartextParam(packageName: String?): Boolean =
        telemetryStore.hasAppSensitiveCleartextParam(packageName)

    override fun hasAppCleartextTracking(packageName: String?): Boolean =
        telemetryStore.hasAppCleartextTracking(packageName)

    override fun recordAppConnectionAttempt(packageName: String?, isForeground: Boolean, isPlaintextHttp: Boolean, domain: String?, header: PacketParser.PacketHeader?) =
        telemetryStore.recordAppConnectionAttempt(packageName, isForeground, isPlaintextHttp, domain, header)

    override var isHubCoachmarkDismissed: Boolean
        get() = uiPrefStore.isHubCoachmarkDismissed
        set(dismissed) {
            uiPrefStore.isHubCoachmarkDismissed = dismissed
        }

    override fun ignoreRecommendation(packageName: String?) =
        appFirewallStore.ignoreRecommendation(packageName)

    override fun unignoreRecommendation(packageName: String?) =
        appFirewallStore.unignoreRecommendation(packageName)

    override fun isRecommendationIgnored(packageName: String?): Boolean =
        appFirewallStore.isRecommendationIgnored(packageName)

    override val ignoredRecommendations: Set<String>
        get() = appFirewallStore.ignoredRecommendations

    override fun clearIgnoredRecommendations() =
        appFirewallStore.clearIgnoredRecommendations()

    override fun clearPendingRecommendationInteractions(packageName: String?) =
        appFirewallStore.clearPendingRecommendationInteractions(packageName)

    override fun saveAppIntelligenceCache(json: String?) =
        appIntelStore.saveAppIntelligenceCache(json)

    override val lastKnownForegroundPackage: String? get() = telemetryStore.lastKnownForegroundPackage

    override var isFirewallInfoDismissed: Boolean
        get() = uiPrefStore.isFirewallInfoDismissed
        set(dismissed) {
            uiPrefStore.isFirewallInfoDismissed = dismissed
        }

    override fun isAppNotificationEnabled(packageName: String?): Boolean =
        uiPrefStore.isAppNotificationEnabled(packageName)

    override fun setAppNotificationEnabled(packageName: String?, enabled: Boolean) =
        uiPrefStore.setAppNotificationEnabled(packageName, enabled)

    override fun getAppNotificationMode(packageName: String?): String? =
        uiPrefStore.getAppNotificationMode(packageName)

    override fun setAppNotificationMode(packageName: String?, mode: String?) =
        uiPrefStore.setAppNotificationMode(packageName, mode)

    override fun recordAppDestination(packageName: String, domain: String) =
        telemetryStore.recordAppDestination(packageName, domain)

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

    override val allUserFeedbacksJsonArray: JSONArray
        get() = uiPrefStore.allUserFeedbacksJsonArray

    override fun getAppUserFeedback(packageName: String?): String? =
        uiPrefStore.getAppUserFeedback(packageName)

    override fun setAppUserFeedback(packageName: String?, feedback: String?) =
        uiPrefStore.setAppUserFeedback(packageName, feedback)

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

    override var isQuietHoursEnabled: Boolean
        get() = uiPrefStore.isQuietHoursEnabled
        set(enabled) {
            uiPrefStore.isQuietHoursEnabled = enabled
        }

    override var quietHoursStart: String
        get() = uiPrefStore.quietHoursStart
        set(time) {
            uiPrefStore.quietHoursStart = time
        }

    override var quietHoursEnd: String
        get() = uiPrefStore.quietHoursEnd
        set(time) {
            uiPrefStore.quietHoursEnd = time
        }

    /**
     * Companion state is static: one copy per process, shared by every FirewallRuleStore instance.
     */
    companion object {
        const val KEY_CONFIGURED_PACKAGES = "configured_packages"
        const val KEY_BLOCKED_PACKAGES = "blocked_packages"
        const val KEY_FG_ONLY_PACKAGES = "foreground_only_packages"

        const val MODE_ALLOW = "allow"
        const val MODE_BLOCK = "block"
        const val MODE_FOREGROUND_ONLY = "foreground_only"
        const val NOTIFY_DISABLED = "disabled"
        const val NOTIFY_ALWAYS = "always"
        /**
         * Same string as MODE_FOREGROUND_ONLY, so a stored value alone does not tell which of the
         * two constants wrote it.
         */
        const val NOTIFY_FG_ONLY = "foreground_only"

        const val FEEDBACK_NONE = "none"
        const val FEEDBACK_SUSPICIOUS = "suspicious"
        const val FEEDBACK_TRUSTED = "trusted"

        const val MAX_APP_DESTINATIONS = 200
        const val MAX_BLOCKED_DOMAINS_HISTORY = 500
        const val MAX_BLOCKED_EVENTS = 1000
        const val MAX_DELEGATION_EVENTS = 250
        /**
         * 604800000 ms = 7 × 24 × 60 × 60 × 1000, i.e. seven days.
         */
        const val PLAINTEXT_HTTP_TTL_MS = 604800000L

        /**
         * The file behind prefs when no customPrefs is passed. clearAllLocalDataAndSettings also
         * clears it by name.
         */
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
        /**
         * "app_plaintext_" is itself a prefix of this key. A scan for keys starting with
         * KEY_APP_PLAINTEXT_DETECTED_PREFIX therefore also matches the timestamp keys.
         */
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
        /**
         * 30000 ms is 30 seconds.
         */
        private const val MAX_FG_CACHE_AGE_MS = 30000L

        @Volatile
        private var sLastPeriodicFlushTime: Long = 0L

        @Volatile
        private var sLiveEventsDirty: Boolean = false

        @Volatile
        private var sLiveEventsInitialized: Boolean = false

        private val sLiveEventsLock = Any()
        private val sLiveEvents = ArrayDeque<JSONObject>()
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

        /**
         * True when target is stricter than current, ignoring case. A null current counts as
         * allow. For example, (allow, foreground_only) and (foreground_only, block) are true,
         * while (block, block) and (foreground_only, allow) are false. A null or unrecognised
         * target is always false.
         */
        @JvmStatic
        fun isUnderProtected(currentMode: String?, targetMode: String?): Boolean {
            if (targetMode == null) {
                return false
            }
            // Locale.ROOT keeps lowercasing independent of the device locale, so mode comparisons
            // behave the same everywhere.
            val current = currentMode?.lowercase(Locale.ROOT) ?: MODE_ALLOW
            val target = targetMode.lowercase(Locale.ROOT)
            if (target == MODE_BLOCK) {
                return current != MODE_BLOCK
            }
            return if (target == MODE_FOREGROUND_ONLY) current == MODE_ALLOW else false
        }

        /**
         * Mirror of isUnderProtected: true when current is stricter than target, ignoring case. A
         * null current counts as allow, so it is never over-protected. When current is block, any
         * target other than block gives true, including an unrecognised string. For example,
         * (block, allow) and (foreground_only, allow) are true, while (foreground_only, block) is
         * false. A null target is false.
         */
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

        /**
         * Maps a reputation value, ignoring case, to a MODE_ constant. For example,
         * "Foreground_Only" gives "foreground_only". Null, blank or any other value gives null.
         */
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

        /**
         * Matching ignores case. Null gives an empty string, and an unrecognised mode is returned
         * unchanged, with its original casing and without localization.
         */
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

        /**
         * Joins the prefix and the mode label with a single space. An unrecognised mode appears as
         * its raw string.
         */
        @JvmStatic
        fun getRecommendationLabel(context: Context, mode: String): String {
            val modeDisplayLabel = getModeDisplayLabel(context, mode)
            return context.getString(R.string.status_recommendation_prefix) + " " + modeDisplayLabel
        }
    }
}
