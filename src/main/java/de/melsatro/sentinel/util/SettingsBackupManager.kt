/*
 * Turns the app's firewall, ad-block and interface settings into one indented JSON document and
 * writes such a document back. Export reads values from FirewallRuleStore, from the
 * "sentinel_firewall_rules" shared preferences and from helper objects. It groups them under
 * "firewall", "adblock" and "preferences", below a header with the schema id, backup version and
 * app version. Import checks that header, then writes each section back, many sets straight into
 * that preferences file by key. If the VPN service is running it is asked to reload its rules, and
 * the outcome is returned as an ImportSummary.
 */
package de.melsatro.sentinel.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import de.melsatro.sentinel.sync.MiniCortexStore
import de.melsatro.sentinel.sync.UpdateManager
import de.melsatro.sentinel.vpn.SentinelVpnService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from its constants, so both functions can be called from anywhere with a
 * Context; each call builds its own FirewallRuleStore.
 */
object SettingsBackupManager {

    private const val TAG = "SettingsBackupManager"
    /**
     * Import rejects any document whose "schema" field differs from this value, including
     * documents with no schema field.
     */
    const val SCHEMA_ID = "aia_sentinel_backup"
    /**
     * Import refuses a backup whose "backup_version" is above this value; a missing version reads
     * as 0 and is accepted.
     */
    const val CURRENT_BACKUP_VERSION = 1

    /**
     * Result of importSettingsFromJson: message is the German text for the user and error the
     * technical detail. Counts stay 0 on failure, and appVersion is null when the backup carries
     * no version name.
     */
    data class ImportSummary(
        val success: Boolean,
        val message: String,
        val rulesCount: Int = 0,
        val domainsCount: Int = 0,
        val appVersion: String? = null,
        val error: String? = null
    )

    /**
     * Builds a fresh JSONObject on every call and returns it as text; it only reads settings and
     * writes nothing.
     */
    fun exportSettingsToJson(context: Context): String {
        val ruleStore = FirewallRuleStore(context)
        /**
         * Read directly for "configured_packages" and "adblock_disabled_apps", which are not taken
         * from rule store getters here.
         */
        val prefs = context.getSharedPreferences("sentinel_firewall_rules", Context.MODE_PRIVATE)

        val rootObject = JSONObject()
        
        // Header / Meta-Data
        rootObject.put("schema", SCHEMA_ID)
        rootObject.put("backup_version", CURRENT_BACKUP_VERSION)
        rootObject.put("app_version_name", UpdateManager.CURRENT_VERSION_NAME)
        rootObject.put("app_version_code", UpdateManager.CURRENT_VERSION_CODE)
        /**
         * One timestamp feeds both the millisecond and the formatted field, so the two always
         * describe the same instant.
         */
        val currentTime = System.currentTimeMillis()
        rootObject.put("exported_at_ms", currentTime)
        /**
         * Formatted with the device's default locale and time zone; if formatting throws, an empty
         * string is stored and the export goes on.
         */
        val formattedTime = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(currentTime))
        } catch (e: Exception) {
            ""
        }
        rootObject.put("exported_at_formatted", formattedTime)

        // 1. Firewall Configuration
        val firewallObj = JSONObject()
        firewallObj.put("default_app_mode", ruleStore.getDefaultAppMode())
        firewallObj.put("is_advanced_mode", ruleStore.isAdvancedModeEnabled())
        firewallObj.put("is_global_block_notifications_enabled", ruleStore.isGlobalBlockNotificationsEnabled())
        firewallObj.put("is_inbound_threat_notifications_enabled", ruleStore.isInboundThreatNotificationsEnabled())
        /**
         * Telemetry is read from SentinelTelemetryManager rather than the rule store; import
         * writes the value to both.
         */
        firewallObj.put("is_telemetry_sharing_enabled", SentinelTelemetryManager.isTelemetryEnabled(context))

        val blockedSet = ruleStore.getBlockedPackages()
        val blockedArray = JSONArray()
        for (pkg in blockedSet) blockedArray.put(pkg)
        firewallObj.put("blocked_packages", blockedArray)

        val foregroundSet = ruleStore.getForegroundOnlyPackages()
        val foregroundArray = JSONArray()
        for (pkg in foregroundSet) foregroundArray.put(pkg)
        firewallObj.put("foreground_only_packages", foregroundArray)

        /**
         * getStringSet can return null, so the elvis fallback keeps the loop below working on a
         * fresh install; the set is only read here.
         */
        val configuredSet = prefs.getStringSet("configured_packages", emptySet()) ?: emptySet()
        val configuredArray = JSONArray()
        for (pkg in configuredSet) configuredArray.put(pkg)
        firewallObj.put("configured_packages", configuredArray)

        val ignoredSet = ruleStore.getIgnoredRecommendations()
        val ignoredArray = JSONArray()
        for (pkg in ignoredSet) ignoredArray.put(pkg)
        firewallObj.put("ignored_recommendations", ignoredArray)

        // Per-app notification modes
        val notifObj = JSONObject()
        /**
         * Only packages in the configured set are checked, so a mode stored for any other package
         * is not exported. Modes equal to "always" are left out; for example, with configured {a,
         * b} where only b has a non-"always" mode, the object holds just b.
         */
        for (pkg in configuredSet) {
            val mode = ruleStore.getAppNotificationMode(pkg)
            if (mode != "always") {
                notifObj.put(pkg, mode)
            }
        }
        firewallObj.put("per_app_notifications", notifObj)

        // Per-app feedback
        val feedbackObj = JSONObject()
        /**
         * Entries with no package name or an empty feedback are dropped; if a package appears
         * twice, the later entry overwrites the earlier one in feedbackObj.
         */
        val allFeedbacks = ruleStore.getAllUserFeedbacksJsonArray()
        for (i in 0 until allFeedbacks.length()) {
            val obj = allFeedbacks.optJSONObject(i)
            if (obj != null) {
                val pkg = obj.optString("package_name")
                val feedback = obj.optString("feedback")
                if (pkg.isNotEmpty() && feedback.isNotEmpty()) {
                    feedbackObj.put(pkg, feedback)
                }
            }
        }
        firewallObj.put("user_feedbacks", feedbackObj)
        rootObject.put("firewall", firewallObj)

        // 2. Ad-Block Domain Configuration
        val adBlockObj = JSONObject()
        adBlockObj.put("is_adblock_enabled", ruleStore.isAdBlockEnabled())
        /**
         * Each of the four ad-block categories is stored as its own boolean field, matching the
         * four category keys import looks for.
         */
        adBlockObj.put("category_ads", ruleStore.isAdBlockCategoryEnabled("ads"))
        adBlockObj.put("category_trackers", ruleStore.isAdBlockCategoryEnabled("trackers"))
        adBlockObj.put("category_malware", ruleStore.isAdBlockCategoryEnabled("malware"))
        adBlockObj.put("category_adaptive", ruleStore.isAdBlockCategoryEnabled("adaptive"))

        val disabledApps = prefs.getStringSet("adblock_disabled_apps", emptySet()) ?: emptySet()
        val disabledAppsArray = JSONArray()
        for (pkg in disabledApps) disabledAppsArray.put(pkg)
        adBlockObj.put("disabled_packages", disabledAppsArray)

        val mutedNotifSet = ruleStore.getMutedAdBlockNotifications()
        val mutedNotifArray = JSONArray()
        for (pkg in mutedNotifSet) mutedNotifArray.put(pkg)
        adBlockObj.put("muted_notification_packages", mutedNotifArray)

        val customBlocked = ruleStore.getCustomBlockedDomains()
        val customBlockedArray = JSONArray()
        for (dom in customBlocked) customBlockedArray.put(dom)
        adBlockObj.put("custom_blocked_domains", customBlockedArray)

        val customWhitelisted = ruleStore.getCustomWhitelistedDomains()
        val customWhitelistedArray = JSONArray()
        for (dom in customWhitelisted) customWhitelistedArray.put(dom)
        adBlockObj.put("custom_whitelisted_domains", customWhitelistedArray)

        val adaptiveDomains = ruleStore.getAdaptiveBlockedDomains()
        val adaptiveDomainsArray = JSONArray()
        for (dom in adaptiveDomains) adaptiveDomainsArray.put(dom)
        adBlockObj.put("adaptive_blocked_domains", adaptiveDomainsArray)

        rootObject.put("adblock", adBlockObj)

        // 3. Application Preferences & Interface Settings
        val prefsObj = JSONObject()
        prefsObj.put("language", LocaleHelper.getLanguagePreference(context))
        prefsObj.put("font_scale", FontSizeHelper.getFontScalePreference(context))
        prefsObj.put("datetime_format", DateTimeHelper.getDateTimePreference(context))
        prefsObj.put("cortex_animation_enabled", MiniCortexStore.isAnimationEnabled(context))

        rootObject.put("preferences", prefsObj)

        /**
         * Indented by two spaces per level, so the file is readable by hand; import does not
         * depend on the indentation.
         */
        return rootObject.toString(2)
    }

    /**
     * Every step runs inside one try block, so no exception leaves this method; failures come back
     * as ImportSummary with success false.
     */
    fun importSettingsFromJson(context: Context, jsonString: String): ImportSummary {
        try {
            // Checked before parsing so an empty file gives its own message instead of a JSON
            // parse error.
            if (jsonString.isBlank()) {
                return ImportSummary(false, "Die Sicherungsdatei ist leer.", error = "Empty JSON")
            }

            // The JSONObject constructor throws on malformed text, which the outer catch turns
            // into a failure summary.
            val rootObject = JSONObject(jsonString)
            // Only this app's backups, up to the format version it writes, are applied.
            if (rootObject.optString("schema") != SCHEMA_ID || rootObject.optInt("backup_version", 0) > CURRENT_BACKUP_VERSION) {
                return ImportSummary(false, "Fehler beim Importieren: Keine Sicherung dieser App oder eine neuere Version.", error = "Unsupported schema")
            }
            // An empty string here becomes a null appVersion in the summary.
            val backupAppVersion = rootObject.optString("app_version_name", "")
            
            val ruleStore = FirewallRuleStore(context)
            val prefs = context.getSharedPreferences("sentinel_firewall_rules", Context.MODE_PRIVATE)

            // Both counters stay 0 when their section is missing from the backup.
            var restoredRulesCount = 0
            var restoredDomainsCount = 0

            // 1. Firewall Configuration Parsing
            val firewallObj = rootObject.optJSONObject("firewall")
            if (firewallObj != null) {
                // Each scalar setting is written only when its key exists, so a missing key keeps
                // the device's current value; the opt defaults apply only when a present value
                // cannot be read as the expected type.
                if (firewallObj.has("default_app_mode")) {
                    val mode = firewallObj.optString("default_app_mode", "allow")
                    ruleStore.setDefaultAppMode(mode)
                }
                if (firewallObj.has("is_advanced_mode")) {
                    ruleStore.setAdvancedModeEnabled(firewallObj.optBoolean("is_advanced_mode", false))
                }
                if (firewallObj.has("is_global_block_notifications_enabled")) {
                    ruleStore.setGlobalBlockNotificationsEnabled(firewallObj.optBoolean("is_global_block_notifications_enabled", true))
                }
                if (firewallObj.has("is_inbound_threat_notifications_enabled")) {
                    ruleStore.setInboundThreatNotificationsEnabled(firewallObj.optBoolean("is_inbound_threat_notifications_enabled", true))
                }
                if (firewallObj.has("is_telemetry_sharing_enabled")) {
                    // The same value is then passed to SentinelTelemetryManager so both places
                    // agree after import.
                    ruleStore.isTelemetrySharingEnabled = firewallObj.optBoolean("is_telemetry_sharing_enabled", false)
                    SentinelTelemetryManager.setTelemetryEnabled(context, ruleStore.isTelemetrySharingEnabled)
                }

                // Blank entries are skipped and repeated names collapse, since the three lists are
                // collected into sets.
                val blockedSet = mutableSetOf<String>()
                val blockedArray = firewallObj.optJSONArray("blocked_packages")
                if (blockedArray != null) {
                    for (i in 0 until blockedArray.length()) {
                        val pkg = blockedArray.optString(i)
                        if (pkg.isNotBlank()) blockedSet.add(pkg)
                    }
                }

                val foregroundSet = mutableSetOf<String>()
                val foregroundArray = firewallObj.optJSONArray("foreground_only_packages")
                if (foregroundArray != null) {
                    for (i in 0 until foregroundArray.length()) {
                        val pkg = foregroundArray.optString(i)
                        if (pkg.isNotBlank()) foregroundSet.add(pkg)
                    }
                }

                val configuredSet = mutableSetOf<String>()
                val configuredArray = firewallObj.optJSONArray("configured_packages")
                if (configuredArray != null) {
                    for (i in 0 until configuredArray.length()) {
                        val pkg = configuredArray.optString(i)
                        if (pkg.isNotBlank()) configuredSet.add(pkg)
                    }
                }
                // Auto-merge configured_packages with blocked and foreground lists
                configuredSet.addAll(blockedSet)
                // Makes every blocked or foreground-only package count as configured. Example:
                // configured [a], blocked [b], foreground [c] gives {a, b, c} and a rulesCount of
                // 3.
                configuredSet.addAll(foregroundSet)

                // These three sets are written whenever the firewall section exists, even if their
                // arrays are missing; a missing array writes an empty set in place of the current
                // rules.
                prefs.edit {
                    // Copies go into fresh HashSet instances before storing.
                    putStringSet("blocked_packages", HashSet(blockedSet))
                    putStringSet("foreground_only_packages", HashSet(foregroundSet))
                    putStringSet("configured_packages", HashSet(configuredSet))
                }
                // Counts the merged set, so a package that is both blocked and listed as
                // configured is counted once.
                restoredRulesCount = configuredSet.size

                val ignoredSet = mutableSetOf<String>()
                val ignoredArray = firewallObj.optJSONArray("ignored_recommendations")
                // Unlike the three sets above, ignored recommendations are replaced only when the
                // array is present.
                if (ignoredArray != null) {
                    for (i in 0 until ignoredArray.length()) {
                        val pkg = ignoredArray.optString(i)
                        if (pkg.isNotBlank()) ignoredSet.add(pkg)
                    }
                    prefs.edit { putStringSet("ignored_recommendations", HashSet(ignoredSet)) }
                }

                // Per-app notifications
                val notifObj = firewallObj.optJSONObject("per_app_notifications")
                // Modes are applied one key at a time on top of existing ones; packages not in the
                // object, including those exported with "always", keep whatever mode this device
                // already has.
                if (notifObj != null) {
                    val keys = notifObj.keys()
                    while (keys.hasNext()) {
                        val pkg = keys.next()
                        val mode = notifObj.optString(pkg, "always")
                        ruleStore.setAppNotificationMode(pkg, mode)
                    }
                }

                // Per-app feedback
                val feedbackObj = firewallObj.optJSONObject("user_feedbacks")
                // As with notifications, feedback is set per package and nothing existing is
                // cleared first.
                if (feedbackObj != null) {
                    val keys = feedbackObj.keys()
                    while (keys.hasNext()) {
                        val pkg = keys.next()
                        val feedback = feedbackObj.optString(pkg, "none")
                        ruleStore.setAppUserFeedback(pkg, feedback)
                    }
                }
            }

            // 2. Ad-Block Domain Configuration Parsing
            val adBlockObj = rootObject.optJSONObject("adblock")
            if (adBlockObj != null) {
                // Same pattern as the firewall flags: a missing key leaves the current value
                // untouched.
                if (adBlockObj.has("is_adblock_enabled")) {
                    ruleStore.setAdBlockEnabled(adBlockObj.optBoolean("is_adblock_enabled", true))
                }
                if (adBlockObj.has("category_ads")) {
                    ruleStore.setAdBlockCategoryEnabled("ads", adBlockObj.optBoolean("category_ads", true))
                }
                if (adBlockObj.has("category_trackers")) {
                    ruleStore.setAdBlockCategoryEnabled("trackers", adBlockObj.optBoolean("category_trackers", true))
                }
                if (adBlockObj.has("category_malware")) {
                    ruleStore.setAdBlockCategoryEnabled("malware", adBlockObj.optBoolean("category_malware", true))
                }
                if (adBlockObj.has("category_adaptive")) {
                    ruleStore.setAdBlockCategoryEnabled("adaptive", adBlockObj.optBoolean("category_adaptive", true))
                }

                // Each of these lists replaces the stored set only when its array is present; an
                // empty array clears it.
                val disabledAppsArray = adBlockObj.optJSONArray("disabled_packages")
                if (disabledAppsArray != null) {
                    val disabledApps = mutableSetOf<String>()
                    for (i in 0 until disabledAppsArray.length()) {
                        val pkg = disabledAppsArray.optString(i)
                        if (pkg.isNotBlank()) disabledApps.add(pkg)
                    }
                    prefs.edit { putStringSet("adblock_disabled_apps", HashSet(disabledApps)) }
                }

                val mutedNotifArray = adBlockObj.optJSONArray("muted_notification_packages")
                if (mutedNotifArray != null) {
                    val mutedNotifs = mutableSetOf<String>()
                    for (i in 0 until mutedNotifArray.length()) {
                        val pkg = mutedNotifArray.optString(i)
                        if (pkg.isNotBlank()) mutedNotifs.add(pkg)
                    }
                    // Written under the preferences key "muted_adblock_notif_packages", while
                    // export obtains this list from getMutedAdBlockNotifications().
                    prefs.edit { putStringSet("muted_adblock_notif_packages", HashSet(mutedNotifs)) }
                }

                val customBlockedArray = adBlockObj.optJSONArray("custom_blocked_domains")
                if (customBlockedArray != null) {
                    val customBlocked = mutableSetOf<String>()
                    for (i in 0 until customBlockedArray.length()) {
                        // Domains are trimmed and lowercased with Locale.US so the result does not
                        // depend on the device language; " Ads.Example.COM " and "ads.example.com"
                        // become one entry.
                        val dom = customBlockedArray.optString(i)?.trim()?.lowercase(Locale.US)
                        if (!dom.isNullOrBlank()) customBlocked.add(dom)
                    }
                    prefs.edit { putStringSet("adblock_custom_blocked_domains", HashSet(customBlocked)) }
                    // Counted after deduplication, so the sum reflects distinct stored entries per
                    // list, not raw array lengths.
                    restoredDomainsCount += customBlocked.size
                }

                val customWhitelistedArray = adBlockObj.optJSONArray("custom_whitelisted_domains")
                if (customWhitelistedArray != null) {
                    val customWhitelisted = mutableSetOf<String>()
                    for (i in 0 until customWhitelistedArray.length()) {
                        val dom = customWhitelistedArray.optString(i)?.trim()?.lowercase(Locale.US)
                        if (!dom.isNullOrBlank()) customWhitelisted.add(dom)
                    }
                    prefs.edit { putStringSet("adblock_custom_whitelisted_domains", HashSet(customWhitelisted)) }
                    restoredDomainsCount += customWhitelisted.size
                }

                // The adaptive list is stored like the custom lists and its size is added to the
                // same domain counter.
                val adaptiveDomainsArray = adBlockObj.optJSONArray("adaptive_blocked_domains")
                if (adaptiveDomainsArray != null) {
                    val adaptiveDomains = mutableSetOf<String>()
                    for (i in 0 until adaptiveDomainsArray.length()) {
                        val dom = adaptiveDomainsArray.optString(i)?.trim()?.lowercase(Locale.US)
                        if (!dom.isNullOrBlank()) adaptiveDomains.add(dom)
                    }
                    prefs.edit { putStringSet("adblock_adaptive_blocked_domains", HashSet(adaptiveDomains)) }
                    restoredDomainsCount += adaptiveDomains.size
                }
            }

            // 3. Interface & Formatting Preferences Parsing
            val prefsObj = rootObject.optJSONObject("preferences")
            if (prefsObj != null) {
                // Blank or missing strings are skipped, so the current language, font scale and
                // date format stay in place.
                val lang = prefsObj.optString("language", "")
                if (lang.isNotBlank()) {
                    LocaleHelper.setLanguagePreference(context, lang)
                    // Applied right after saving so the restored language can take effect without
                    // waiting for a restart.
                    LocaleHelper.applyLocale(context)
                }
                val fontScale = prefsObj.optString("font_scale", "")
                if (fontScale.isNotBlank()) {
                    FontSizeHelper.setFontScalePreference(context, fontScale)
                }
                val dateTime = prefsObj.optString("datetime_format", "")
                if (dateTime.isNotBlank()) {
                    DateTimeHelper.setDateTimePreference(context, dateTime)
                }
                // Uses has() because a boolean cannot signal absence the way the blank strings
                // above do.
                if (prefsObj.has("cortex_animation_enabled")) {
                    MiniCortexStore.setAnimationEnabled(context, prefsObj.optBoolean("cortex_animation_enabled", true))
                }
            }

            // Reload firewall rules in active VPN service if active
            try {
                // Only a running service is notified; if not running, it is assumed to read the
                // stored rules when it starts.
                if (SentinelVpnService.isRunning()) {
                    val intent = Intent(context, SentinelVpnService::class.java).apply {
                        action = SentinelVpnService.ACTION_RELOAD_RULES
                    }
                    context.startService(intent)
                }
            } catch (e: Exception) {
                // A failed notification is only logged; the settings are already written, so the
                // import still reports success.
                Log.w(TAG, "Could not notify VPN service: ${e.message}")
            }

            // Reached only when no exception occurred, so both counters reflect every section that
            // was applied.
            return ImportSummary(
                success = true,
                message = "Sicherung erfolgreich wiederhergestellt.",
                rulesCount = restoredRulesCount,
                domainsCount = restoredDomainsCount,
                appVersion = if (backupAppVersion.isNotEmpty()) backupAppVersion else null
            )

        } catch (e: Exception) {
            // Writes made before the exception stay in place, so a failure partway through can
            // leave settings partly restored.
            Log.e(TAG, "Import error: ${e.message}", e)
            return ImportSummary(
                success = false,
                message = "Fehler beim Importieren: ${e.localizedMessage ?: "Ungültiges Format"}",
                error = e.message
            )
        }
    }
}
