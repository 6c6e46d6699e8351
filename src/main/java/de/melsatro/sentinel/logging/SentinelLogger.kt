package de.melsatro.sentinel.logging

import android.content.Context
import androidx.annotation.StringRes
import de.melsatro.sentinel.R

/**
 * Shared structured logging utility for the Sentinel application.
 * Forwards tagged, leveled messages to [DiagnosticLogManager].
 */
object SentinelLogger {

    /**
     * Standard tags for specific Sentinel components.
     */
    object Tag {
        const val VPN = "SentinelVpn"
        const val FIREWALL = "SentinelFirewall"
        const val DIAGNOSTICS = "SentinelDiagnostics"
        const val DNS = "SentinelDns"
        const val SYSTEM = "SentinelSystem"
        const val TELEMETRY = "SentinelTelemetry"
        /**
         * These last three tags lack the Sentinel prefix, so filtering on that prefix misses them.
         */
        const val UPDATE = "UpdateManager"
        const val CVE_AUDITOR = "CveAuditor"
        const val VOICE_SAFE = "VoiceSafeManager"
    }

    /**
     * Each label equals its constant name. e() does not pass ERROR here; it calls logError
     * instead.
     */
    enum class Level(val label: String) {
        INFO("INFO"),
        WARN("WARN"),
        ERROR("ERROR"),
        DEBUG("DEBUG")
    }

    /**
     * Categories for tracking sources of automatic blocks.
     *
     * [labelRes] points to the user-facing display label;
     * [code] is the stable machine identifier.
     */
    enum class BlockReason(val code: String, @StringRes val labelRes: Int) {
        FIREWALL_RULE("FIREWALL_BLOCK", R.string.block_reason_firewall),
        /**
         * Here code differs from the constant name, so stored or compared values should use code,
         * not name.
         */
        BACKGROUND_RESTRICTED("BG_RESTRICTED", R.string.block_reason_background),
        DELEGATED_PROCESS("DELEGATED_PROCESS", R.string.block_reason_delegated),
        SINKHOLE_AD("SINKHOLE_AD", R.string.block_reason_sink)
    }

    /**
     * Structured domain categories for blocking/sinkholes.
     */
    enum class ThreatCategory(val code: String) {
        /**
         * Codes are lowercase, unlike the BlockReason codes.
         */
        ADS("ads"),
        TRACKERS("trackers"),
        MALWARE("malware"),
        ADAPTIVE("adaptive"),
        CUSTOM("custom")
    }

    @JvmStatic
    fun i(context: Context?, tag: String, message: String) {
        DiagnosticLogManager.log(context, Level.INFO, tag, message)
    }

    @JvmStatic
    fun w(context: Context?, tag: String, message: String) {
        DiagnosticLogManager.log(context, Level.WARN, tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun e(context: Context?, tag: String, message: String, throwable: Throwable? = null) {
        DiagnosticLogManager.logError(context, tag, message, throwable)
    }

    @JvmStatic
    fun d(context: Context?, tag: String, message: String) {
        DiagnosticLogManager.log(context, Level.DEBUG, tag, message)
    }
}
