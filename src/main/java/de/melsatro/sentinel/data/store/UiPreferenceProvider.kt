package de.melsatro.sentinel.data.store

import org.json.JSONArray

/**
 * UI and notification preferences.
 */
interface UiPreferenceProvider {
    fun isGlobalBlockNotificationsEnabled(): Boolean
    fun setGlobalBlockNotificationsEnabled(enabled: Boolean)
    fun isInboundThreatNotificationsEnabled(): Boolean
    fun setInboundThreatNotificationsEnabled(enabled: Boolean)
    /**
     * The main tab is stored as an Int index, while the sub-tab is stored as a String.
     */
    fun getLastActiveTab(): Int
    fun setLastActiveTab(tab: Int)
    fun getLastActiveSubTab(): String
    fun setLastActiveSubTab(subTab: String)
    fun isAdvancedModeEnabled(): Boolean
    fun setAdvancedModeEnabled(enabled: Boolean)
    fun isFirewallInfoDismissed(): Boolean
    fun setFirewallInfoDismissed(dismissed: Boolean)
    fun isHubCoachmarkDismissed(): Boolean
    fun setHubCoachmarkDismissed(dismissed: Boolean)
    fun isFirstLaunchDone(): Boolean
    fun setFirstLaunchDone(done: Boolean)
    fun isNotifyAdsEnabled(): Boolean
    fun setNotifyAdsEnabled(enabled: Boolean)
    fun isNotifyTrackersEnabled(): Boolean
    fun setNotifyTrackersEnabled(enabled: Boolean)
    fun isNotifyFirewallEnabled(): Boolean
    fun setNotifyFirewallEnabled(enabled: Boolean)
    fun isSoundAdsEnabled(): Boolean
    fun setSoundAdsEnabled(enabled: Boolean)
    fun isSoundTrackersEnabled(): Boolean
    fun setSoundTrackersEnabled(enabled: Boolean)
    fun isSoundFirewallEnabled(): Boolean
    fun setSoundFirewallEnabled(enabled: Boolean)
    fun getAdsNotifyMode(): String
    fun setAdsNotifyMode(mode: String)
    fun getTrackersNotifyMode(): String
    fun setTrackersNotifyMode(mode: String)
    fun getFirewallNotifyMode(): String
    fun setFirewallNotifyMode(mode: String)
    fun isNotifyMalwareEnabled(): Boolean
    fun setNotifyMalwareEnabled(enabled: Boolean)
    fun isSoundMalwareEnabled(): Boolean
    fun setSoundMalwareEnabled(enabled: Boolean)
    fun getMalwareNotifyMode(): String
    fun setMalwareNotifyMode(mode: String)
    fun isQuietHoursEnabled(): Boolean
    fun setQuietHoursEnabled(enabled: Boolean)
    /**
     * Quiet-hours bounds are stored as Strings, and no format is enforced here.
     */
    fun getQuietHoursStart(): String
    fun setQuietHoursStart(time: String)
    fun getQuietHoursEnd(): String
    fun setQuietHoursEnd(time: String)
    /**
     * Each package has both a notification mode and an enabled flag. This interface does not tie
     * the two together.
     */
    fun getAppNotificationMode(packageName: String?): String
    fun setAppNotificationMode(packageName: String?, mode: String?)
    fun setAppNotificationEnabled(packageName: String?, enabled: Boolean)
    fun isAppNotificationEnabled(packageName: String?): Boolean
    fun getAllUserFeedbacksJsonArray(): JSONArray
    fun setAppUserFeedback(packageName: String?, feedback: String?)
    fun getAppUserFeedback(packageName: String?): String
    fun resetAllCoachmarks()
}
