/*
 * Prepares a VpnService.Builder before the tunnel is built. It first removes the app's own package
 * from the VPN. Only when the app-firewall toggle is on does it read the blocked package list from
 * the rule store and log how many there are. Failures in either step are logged as warnings
 * instead of thrown, so building the VPN continues.
 */
package de.melsatro.sentinel.vpn.firewall

import android.content.Context
import android.net.VpnService
import android.util.Log
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig

object AppFirewallConfigurator {

    private const val TAG = "AppFirewall"

    fun configureAppRules(context: Context, builder: VpnService.Builder, ruleStore: FirewallRuleStore) {
        // Always exclude Sentinel itself from the VPN.
        try {
            builder.addDisallowedApplication(context.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to exclude Sentinel self: ${e.message}")
        }

        // The self-exclusion above runs even when this toggle is off, so returning here skips only
        // the rule-store lookup.
        if (!VpnFeatureConfig.isAppFirewallEnabled) {
            Log.d(TAG, "App Firewall feature toggle is disabled; skipping per-app policies.")
            return
        }

        try {
            val blockedPackages = ruleStore.getBlockedPackages()
            if (blockedPackages.isNotEmpty()) {
                Log.i(TAG, "Configuring ${blockedPackages.size} blocked application packages.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error applying application firewall policies: ${e.message}")
        }
    }
}
