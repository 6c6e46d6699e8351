package de.melsatro.sentinel.auth

import android.content.Context
import android.view.View

/**
 * Maps feature keys to a VisibilityState by delegating to SessionManager, and adds role checks.
 */
object FeatureGate {

    /**
     * LOCKED is also the result for any visibility string that is neither "allowed" nor "hidden".
     */
    enum class VisibilityState {
        ALLOWED,
        LOCKED,
        HIDDEN
    }

    // --- Feature Keys ---
    const val FEAT_ARCHIVE_ACCESS = "archive_access"
    const val FEAT_PACKET_CAPTURE = "packet_capture"
    const val FEAT_DIAGNOSTICS = "diagnostics"
    const val FEAT_APP_FIREWALL = "app_firewall"
    const val FEAT_DEEP_PORT_AUDIT = "deep_port_audit"
    const val FEAT_VPN_SHIELD = "vpn_shield"
    const val FEAT_NETWORK_SCAN = "network_scan"
    const val FEAT_SPEED_TEST = "speed_test"
    const val FEAT_PING_LATENCY = "ping_latency"
    const val FEAT_SCAM_SHIELD = "scam_shield"
    const val FEAT_AD_BLOCKER = "ad_blocker"
    const val FEAT_DNS_LEAK_TEST = "dns_leak_test"
    const val FEAT_ARP_MITM_SHIELD = "arp_mitm_shield"
    const val FEAT_INBOUND_PORT_SHIELD = "inbound_port_shield"
    const val FEAT_SYSTEM_LOGS = "system_logs"
    const val FEAT_WIFI_DNS_SHIELD = "wifi_dns_shield"
    const val FEAT_VOICE_SAFE = "voice_safe"
    const val FEAT_SECURITY_ALERTS = "security_alerts"

    /**
     * Returns the visibility of a feature.
     * Maps the SessionManager string visibility to a strongly typed enum state.
     */
    @JvmStatic
    fun getVisibility(context: Context?, featureKey: String?): VisibilityState {
        val visibility = SessionManager.getFeatureVisibility(context, featureKey)
        // Null, unknown or differently cased strings all fall through to LOCKED, so an
        // unrecognised value is never reported as ALLOWED or HIDDEN.
        return when (visibility) {
            "allowed" -> VisibilityState.ALLOWED
            "hidden" -> VisibilityState.HIDDEN
            else -> VisibilityState.LOCKED
        }
    }

    /**
     * Returns true if the feature is allowed for the current session.
     */
    @JvmStatic
    fun isAllowed(context: Context?, featureKey: String?): Boolean {
        return SessionManager.isFeatureAllowed(context, featureKey)
    }

    /**
     * Returns true if the feature is hidden for the current session.
     */
    @JvmStatic
    fun isHidden(context: Context?, featureKey: String?): Boolean {
        return SessionManager.isFeatureHidden(context, featureKey)
    }

    /**
     * Returns true if the feature is locked for the current session.
     */
    @JvmStatic
    fun isLocked(context: Context?, featureKey: String?): Boolean {
        return SessionManager.isFeatureLocked(context, featureKey)
    }

    /**
     * Returns true if the element is not hidden.
     */
    @JvmStatic
    fun isVisible(context: Context?, featureKey: String?): Boolean {
        // Only HIDDEN counts as invisible, so a locked feature is still visible here.
        return !isHidden(context, featureKey)
    }

    /**
     * Applies the correct View.setVisibility based on hidden status. Locked features remain visible.
     */
    @JvmStatic
    fun applyVisibility(view: View?, context: Context?, featureKey: String?) {
        // A null view is ignored, so callers can pass an optional view without checking it first.
        if (view == null) return
        view.visibility = if (isHidden(context, featureKey)) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun isGuest(context: Context?): Boolean {
        // The literal is the receiver, so a null role returns false instead of throwing, and
        // "GUEST" or "Guest" still match.
        return equalsIgnoreCase("guest", SessionManager.getUserRole(context))
    }

    @JvmStatic
    fun isUser(context: Context?): Boolean {
        return equalsIgnoreCase("user", SessionManager.getUserRole(context))
    }

    /**
     * Admin and expert are decided inside SessionManager, unlike guest and user, which are
     * compared as role strings here.
     */
    @JvmStatic
    fun isAdmin(context: Context?): Boolean {
        return SessionManager.isAdmin(context)
    }

    @JvmStatic
    fun isExpert(context: Context?): Boolean {
        return SessionManager.isExpert(context)
    }

    /**
     * Kotlin's nullable equals treats two nulls as equal, but every caller passes a literal first,
     * so a null role never matches.
     */
    private fun equalsIgnoreCase(a: String?, b: String?): Boolean {
        return a.equals(b, ignoreCase = true)
    }
}
