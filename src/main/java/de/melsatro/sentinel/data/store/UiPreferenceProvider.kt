package de.melsatro.sentinel.data.store

import org.json.JSONArray

/**
 * UI and notification preferences.
 */
interface UiPreferenceProvider {
    var isGlobalBlockNotificationsEnabled: Boolean
    var isInboundThreatNotificationsEnabled: Boolean
    /**
     * The main tab is stored as an Int index, while the sub-tab is stored as a String.
     */
    var lastActiveTab: Int
    var lastActiveSubTab: String
    var isAdvancedModeEnabled: Boolean
    var isFirewallInfoDismissed: Boolean
    var isHubCoachmarkDismissed: Boolean
    var isFirstLaunchDone: Boolean
    var isNotifyAdsEnabled: Boolean
    var isNotifyTrackersEnabled: Boolean
    var isNotifyFirewallEnabled: Boolean
    var isSoundAdsEnabled: Boolean
    var isSoundTrackersEnabled: Boolean
    var isSoundFirewallEnabled: Boolean
    var adsNotifyMode: String
    var trackersNotifyMode: String
    var firewallNotifyMode: String
    var isNotifyMalwareEnabled: Boolean
    var isSoundMalwareEnabled: Boolean
    var malwareNotifyMode: String
    var isQuietHoursEnabled: Boolean
    /**
     * Quiet-hours bounds are stored as Strings, and no format is enforced here.
     */
    var quietHoursStart: String
    var quietHoursEnd: String
    /**
     * Each package has both a notification mode and an enabled flag. This interface does not tie
     * the two together.
     */
    fun getAppNotificationMode(packageName: String): String
    fun setAppNotificationMode(packageName: String, mode: String)
    fun setAppNotificationEnabled(packageName: String, enabled: Boolean)
    fun isAppNotificationEnabled(packageName: String): Boolean
    val allUserFeedbacksJsonArray: JSONArray
    fun setAppUserFeedback(packageName: String, feedback: String)
    fun getAppUserFeedback(packageName: String): String
    fun resetAllCoachmarks()
}
