/*
 * Holds process-wide, mutable feature switches and DNS settings in a single object, and exposes
 * each property as a static member to Java callers. Every switch starts enabled, and
 * resetToDefaults restores all values.
 */
package de.melsatro.sentinel.vpn.config

import kotlin.jvm.JvmStatic

object VpnFeatureConfig {
    // Feature Flags
    @JvmStatic
    var isDnsSinkholeEnabled: Boolean = true

    @JvmStatic
    var isAppFirewallEnabled: Boolean = true

    @JvmStatic
    var isTrafficMeterEnabled: Boolean = true

    // DNS Configuration
    @JvmStatic
    var upstreamDnsServers: List<String> = listOf("1.1.1.1", "8.8.8.8", "1.0.0.1")

    /**
     * This value is in milliseconds, so 2500 means two and a half seconds.
     */
    @JvmStatic
    var dnsTimeoutMs: Int = 2500

    @JvmStatic
    var isForegroundAppWatcherEnabled: Boolean = true

    @JvmStatic
    var isAppBlockActionButtonsEnabled: Boolean = true

    @JvmStatic
    var isWifiDnsShieldEnabled: Boolean = true

    @JvmStatic
    var isArpMitmShieldEnabled: Boolean = true

    @JvmStatic
    var isInboundPortShieldEnabled: Boolean = true

    /**
     * Resets the configuration back to standard default parameters.
     */
    @JvmStatic
    fun resetToDefaults() {
        // These assignments repeat the initializers above, so any changed default must be edited
        // in both places.
        isDnsSinkholeEnabled = true
        isAppFirewallEnabled = true
        isTrafficMeterEnabled = true
        isForegroundAppWatcherEnabled = true
        isAppBlockActionButtonsEnabled = true
        isWifiDnsShieldEnabled = true
        isArpMitmShieldEnabled = true
        isInboundPortShieldEnabled = true
        // A fresh list is assigned, so callers still holding the previous list keep their own
        // copy.
        upstreamDnsServers = listOf("1.1.1.1", "8.8.8.8", "1.0.0.1")
        dnsTimeoutMs = 2500
    }
}
