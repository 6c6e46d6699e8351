/*
 * Persists UI state and notification preferences in one private SharedPreferences file, behind the
 * UiPreferenceProvider interface. Each getter reads straight from the preferences with a fixed
 * default, and each setter writes through the core-ktx edit block, so no state is cached beyond
 * the SharedPreferences instance. Every overridden method is synchronized on the store instance.
 * Per-category and per-app notification modes are stored as strings beside boolean flags, and
 * reads fall back to the boolean when no string was written, so the mode setters write both.
 * Per-app user feedback lives under prefixed keys and can be exported as a JSON array.
 */
package de.melsatro.sentinel.data.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit

import org.json.JSONArray
import org.json.JSONObject

/**
 * When customPrefs is supplied it is used as is and context is never touched, so a null context is
 * only acceptable in that case.
 */
class UiPreferenceStore(context: Context?, customPrefs: SharedPreferences? = null) : UiPreferenceProvider {

    /**
     * Takes just a non-null Context and delegates with customPrefs null, so the file named by
     * PREF_NAME is always opened.
     */
    constructor(context: Context) : this(context, null)

    private val prefs: SharedPreferences = customPrefs ?: run {
        // Prefers the application context so the store does not hold a shorter-lived context; if
        // applicationContext is null the given context is used.
        val safeContext = context?.applicationContext ?: context
        // Throws NullPointerException when both context and customPrefs are null.
        safeContext!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Setters use edit with its default commit=false, i.e. apply(): the in-memory value changes at
     * once and the disk write happens asynchronously.
     */
    @Synchronized
    override fun isAdvancedModeEnabled(): Boolean = prefs.getBoolean(KEY_ADVANCED_MODE, false)

    @Synchronized
    override fun setAdvancedModeEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_ADVANCED_MODE, enabled) }
    }

    @Synchronized
    override fun isInboundThreatNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_INBOUND_THREAT_NOTIFICATIONS_ENABLED, true)

    @Synchronized
    override fun setInboundThreatNotificationsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_INBOUND_THREAT_NOTIFICATIONS_ENABLED, enabled) }
    }

    @Synchronized
    override fun getLastActiveTab(): Int = prefs.getInt(KEY_LAST_ACTIVE_TAB, 0)

    @Synchronized
    override fun setLastActiveTab(tab: Int) {
        prefs.edit { putInt(KEY_LAST_ACTIVE_TAB, tab) }
    }

    @Synchronized
    override fun getLastActiveSubTab(): String = prefs.getString(KEY_LAST_ACTIVE_SUBTAB, "Protection") ?: "Protection"

    @Synchronized
    override fun setLastActiveSubTab(subTab: String) {
        prefs.edit { putString(KEY_LAST_ACTIVE_SUBTAB, subTab) }
    }

    @Synchronized
    override fun isFirstLaunchDone(): Boolean = prefs.getBoolean(KEY_FIRST_LAUNCH_DONE, false)

    @Synchronized
    override fun setFirstLaunchDone(done: Boolean) {
        // The nested setters re-enter this instance's monitor, which is allowed because JVM locks
        // are reentrant; each runs its own separate edit.
        prefs.edit { putBoolean(KEY_FIRST_LAUNCH_DONE, done) }
        // Finishing onboarding also dismisses the intro hints
        if (done) {
            setHubCoachmarkDismissed(true)
            setFirewallInfoDismissed(true)
        }
    }

    @Synchronized
    override fun isHubCoachmarkDismissed(): Boolean = prefs.getBoolean(KEY_HUB_COACHMARK_DISMISSED, false)

    @Synchronized
    override fun setHubCoachmarkDismissed(dismissed: Boolean) {
        prefs.edit { putBoolean(KEY_HUB_COACHMARK_DISMISSED, dismissed) }
    }

    @Synchronized
    override fun isFirewallInfoDismissed(): Boolean = prefs.getBoolean(KEY_FIREWALL_INFO_DISMISSED, false)

    @Synchronized
    override fun setFirewallInfoDismissed(dismissed: Boolean) {
        prefs.edit { putBoolean(KEY_FIREWALL_INFO_DISMISSED, dismissed) }
    }

    @Synchronized
    override fun isGlobalBlockNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_GLOBAL_BLOCK_NOTIFICATIONS_ENABLED, true)

    @Synchronized
    override fun setGlobalBlockNotificationsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_GLOBAL_BLOCK_NOTIFICATIONS_ENABLED, enabled) }
    }

    @Synchronized
    override fun isNotifyFirewallEnabled(): Boolean = prefs.getBoolean("notify_firewall_enabled", true)

    @Synchronized
    override fun setNotifyFirewallEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("notify_firewall_enabled", enabled) }
    }

    @Synchronized
    override fun isSoundFirewallEnabled(): Boolean = prefs.getBoolean("sound_firewall_enabled", true)

    @Synchronized
    override fun setSoundFirewallEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("sound_firewall_enabled", enabled) }
    }

    @Synchronized
    override fun isNotifyTrackersEnabled(): Boolean = prefs.getBoolean("notify_trackers_enabled", true)

    @Synchronized
    override fun setNotifyTrackersEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("notify_trackers_enabled", enabled) }
    }

    @Synchronized
    override fun isSoundTrackersEnabled(): Boolean = prefs.getBoolean("sound_trackers_enabled", false)

    @Synchronized
    override fun setSoundTrackersEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("sound_trackers_enabled", enabled) }
    }

    @Synchronized
    override fun isNotifyAdsEnabled(): Boolean = prefs.getBoolean("notify_ads_enabled", true)

    @Synchronized
    override fun setNotifyAdsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("notify_ads_enabled", enabled) }
    }

    @Synchronized
    override fun isSoundAdsEnabled(): Boolean = prefs.getBoolean("sound_ads_enabled", false)

    @Synchronized
    override fun setSoundAdsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("sound_ads_enabled", enabled) }
    }

    @Synchronized
    override fun isNotifyMalwareEnabled(): Boolean = prefs.getBoolean("notify_malware_enabled", true)

    @Synchronized
    override fun setNotifyMalwareEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("notify_malware_enabled", enabled) }
    }

    @Synchronized
    override fun isSoundMalwareEnabled(): Boolean = prefs.getBoolean("sound_malware_enabled", true)

    @Synchronized
    override fun setSoundMalwareEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("sound_malware_enabled", enabled) }
    }

    /**
     * A stored mode string wins; only when none was ever written does the boolean decide, e.g. no
     * "notify_mode_firewall" key and notify_firewall_enabled false gives "disabled", true gives
     * "popup". Once a string exists, setNotifyFirewallEnabled alone no longer changes this result.
     */
    @Synchronized
    override fun getFirewallNotifyMode(): String = prefs.getString("notify_mode_firewall", null)
        ?: if (isNotifyFirewallEnabled()) "popup" else NOTIFY_DISABLED

    @Synchronized
    override fun setFirewallNotifyMode(mode: String) {
        // Both keys go in one edit, so the boolean flag read by isNotifyFirewallEnabled stays true
        // for any mode other than "disabled".
        prefs.edit {
            putString("notify_mode_firewall", mode)
            putBoolean("notify_firewall_enabled", mode != NOTIFY_DISABLED)
        }
    }

    /**
     * Same string-then-boolean fallback as the firewall mode, under the trackers keys.
     */
    @Synchronized
    override fun getTrackersNotifyMode(): String = prefs.getString("notify_mode_trackers", null)
        ?: if (isNotifyTrackersEnabled()) "popup" else NOTIFY_DISABLED

    @Synchronized
    override fun setTrackersNotifyMode(mode: String) {
        prefs.edit {
            putString("notify_mode_trackers", mode)
            putBoolean("notify_trackers_enabled", mode != NOTIFY_DISABLED)
        }
    }

    /**
     * Same string-then-boolean fallback, under the ads keys.
     */
    @Synchronized
    override fun getAdsNotifyMode(): String = prefs.getString("notify_mode_ads", null)
        ?: if (isNotifyAdsEnabled()) "popup" else NOTIFY_DISABLED

    @Synchronized
    override fun setAdsNotifyMode(mode: String) {
        prefs.edit {
            putString("notify_mode_ads", mode)
            putBoolean("notify_ads_enabled", mode != NOTIFY_DISABLED)
        }
    }

    /**
     * Same string-then-boolean fallback, under the malware keys.
     */
    @Synchronized
    override fun getMalwareNotifyMode(): String = prefs.getString("notify_mode_malware", null)
        ?: if (isNotifyMalwareEnabled()) "popup" else NOTIFY_DISABLED

    @Synchronized
    override fun setMalwareNotifyMode(mode: String) {
        prefs.edit {
            putString("notify_mode_malware", mode)
            putBoolean("notify_malware_enabled", mode != NOTIFY_DISABLED)
        }
    }

    /**
     * Quiet hours count as enabled until a value is written.
     */
    @Synchronized
    override fun isQuietHoursEnabled(): Boolean = prefs.getBoolean("quiet_hours_enabled", true)

    @Synchronized
    override fun setQuietHoursEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("quiet_hours_enabled", enabled) }
    }

    @Synchronized
    override fun getQuietHoursStart(): String = prefs.getString("quiet_hours_start_time", "22:00") ?: "22:00"

    @Synchronized
    override fun setQuietHoursStart(time: String) {
        prefs.edit { putString("quiet_hours_start_time", time) }
    }

    @Synchronized
    override fun getQuietHoursEnd(): String = prefs.getString("quiet_hours_end_time", "07:00") ?: "07:00"

    @Synchronized
    override fun setQuietHoursEnd(time: String) {
        prefs.edit { putString("quiet_hours_end_time", time) }
    }

    @Synchronized
    override fun resetAllCoachmarks() {
        // Removing the keys, rather than writing false, makes both dismissal getters fall back to
        // their default of false, and also clears the ignored recommendations entry.
        prefs.edit {
            remove(KEY_HUB_COACHMARK_DISMISSED)
            remove(KEY_FIREWALL_INFO_DISMISSED)
            remove(KEY_IGNORED_RECOMMENDATIONS)
        }
    }

    @Synchronized
    override fun getAppNotificationMode(packageName: String?): String {
        // A null package reads as "always" without touching the preferences.
        if (packageName == null) return NOTIFY_ALWAYS
        // With no mode string stored, the per-app boolean decides and defaults to true, so an
        // unknown package yields "always"; "notify_block_<pkg>" false yields "disabled".
        return prefs.getString(KEY_NOTIFY_MODE_PREFIX + packageName, null) ?:
               if (prefs.getBoolean(KEY_NOTIFY_BLOCKED_PREFIX + packageName, true)) NOTIFY_ALWAYS else NOTIFY_DISABLED
    }

    @Synchronized
    override fun setAppNotificationMode(packageName: String?, mode: String?) {
        if (packageName == null) return
        prefs.edit {
            // A null mode removes the string key, as SharedPreferences treats a null putString,
            // while the boolean is written true, so the next read falls back to "always".
            putString(KEY_NOTIFY_MODE_PREFIX + packageName, mode)
            putBoolean(KEY_NOTIFY_BLOCKED_PREFIX + packageName, NOTIFY_DISABLED != mode)
        }
    }

    @Synchronized
    override fun isAppNotificationEnabled(packageName: String?): Boolean = NOTIFY_DISABLED != getAppNotificationMode(packageName)

    @Synchronized
    override fun setAppNotificationEnabled(packageName: String?, enabled: Boolean) {
        // Only "always" and "disabled" can be set this way; "foreground_only" needs
        // setAppNotificationMode.
        setAppNotificationMode(packageName, if (enabled) NOTIFY_ALWAYS else NOTIFY_DISABLED)
    }

    @Synchronized
    override fun getAppUserFeedback(packageName: String?): String {
        if (packageName == null) return FEEDBACK_NONE
        return prefs.getString(KEY_FEEDBACK_PREFIX + packageName, FEEDBACK_NONE) ?: FEEDBACK_NONE
    }

    @Synchronized
    override fun setAppUserFeedback(packageName: String?, feedback: String?) {
        if (packageName == null) return
        // Only "trusted" and "suspicious" are kept; null, "none" or any other value removes the
        // key, so the getter then returns "none".
        if (feedback != null && (FEEDBACK_TRUSTED == feedback || FEEDBACK_SUSPICIOUS == feedback)) {
            prefs.edit { putString(KEY_FEEDBACK_PREFIX + packageName, feedback) }
        } else {
            prefs.edit { remove(KEY_FEEDBACK_PREFIX + packageName) }
        }
    }

    @Synchronized
    override fun getAllUserFeedbacksJsonArray(): JSONArray {
        val list = JSONArray()
        try {
            // Walks a snapshot of every stored entry and keeps those under the feedback prefix,
            // e.g. "user_feedback_com.example" with "trusted" becomes
            // {"package_name":"com.example","feedback":"trusted"}.
            for ((key, value) in prefs.all) {
                if (key.startsWith(KEY_FEEDBACK_PREFIX)) {
                    val pkg = key.substring(KEY_FEEDBACK_PREFIX.length)
                    // Skips non-string values and a key that is exactly the prefix with no package
                    // after it.
                    if (value is String && pkg.isNotEmpty()) {
                        val item = JSONObject()
                        item.put("package_name", pkg)
                        item.put("feedback", value)
                        list.put(item)
                    }
                }
            }
        } catch (e: Exception) {
            // On an exception the entries added so far are still returned, not an empty array.
            Log.e("UiPreferenceStore", "Failed to compile user feedbacks: ${e.message}")
        }
        return list
    }

    companion object {
        const val FEEDBACK_NONE = "none"
        const val FEEDBACK_SUSPICIOUS = "suspicious"
        const val FEEDBACK_TRUSTED = "trusted"
        /**
         * Per-app mode values; the per-category getters above return "popup" as their fallback
         * instead, which is not among these constants.
         */
        const val NOTIFY_ALWAYS = "always"
        const val NOTIFY_DISABLED = "disabled"
        const val NOTIFY_FG_ONLY = "foreground_only"
        private const val PREF_NAME = "sentinel_firewall_rules"
        private const val KEY_ADVANCED_MODE = "advanced_mode"
        private const val KEY_INBOUND_THREAT_NOTIFICATIONS_ENABLED = "inbound_threat_notifications_enabled"
        private const val KEY_LAST_ACTIVE_TAB = "last_active_tab"
        private const val KEY_LAST_ACTIVE_SUBTAB = "last_active_subtab"
        private const val KEY_FIRST_LAUNCH_DONE = "is_first_launch_done"
        private const val KEY_HUB_COACHMARK_DISMISSED = "hub_coachmark_dismissed"
        private const val KEY_FIREWALL_INFO_DISMISSED = "firewall_info_dismissed"
        private const val KEY_GLOBAL_BLOCK_NOTIFICATIONS_ENABLED = "global_block_notifications_enabled"
        private const val KEY_IGNORED_RECOMMENDATIONS = "ignored_recommendations"
        /**
         * Each prefix is joined directly to a package name to form that package's key.
         */
        private const val KEY_NOTIFY_MODE_PREFIX = "notify_mode_"
        private const val KEY_NOTIFY_BLOCKED_PREFIX = "notify_block_"
        private const val KEY_FEEDBACK_PREFIX = "user_feedback_"
    }
}
