/*
 * Restarts the VPN service after boot, an app update or a pause-resume broadcast, but only when a
 * chain of checks passes in order: a saved session, protection still enabled in FirewallRuleStore,
 * VPN consent still granted, and the service not already running. Along the way it removes the
 * stored pause-until timestamp when the resume action arrives or that time has passed. Each failed
 * check logs and returns without starting anything.
 */
package de.melsatro.sentinel.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.vpn.SentinelVpnService

class SentinelAutoRestartReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SentinelAutoRestart"
        /**
         * Receiving this action removes the stored pause time without comparing it to the clock.
         */
        const val ACTION_RESUME_PAUSED_VPN = "de.melsatro.sentinel.ACTION_RESUME_PAUSED_VPN"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        val action = intent.action
        Log.i(TAG, "📡 Received broadcast: $action")

        // Supported auto-restart triggers
        val shouldAutoRestart = action == ACTION_RESUME_PAUSED_VPN ||
                action == Intent.ACTION_MY_PACKAGE_REPLACED ||
                action == "android.intent.action.BOOT_COMPLETED" ||
                action == "android.intent.action.QUICKBOOT_POWERON" ||
                action == "com.htc.intent.action.QUICKBOOT_POWERON"

        // Broadcasts other than the five listed actions stop here.
        if (!shouldAutoRestart) return

        // 1. Session check: Does the user have a saved session?
        if (!SessionManager.hasSavedSession(context)) {
            Log.d(TAG, "Auto-restart bypassed: No active user session.")
            return
        }

        // 2. Protection state check: Was protection disabled by the user?
        val ruleStore = FirewallRuleStore(context)
        if (!ruleStore.isVpnEnabled()) {
            Log.d(TAG, "Auto-restart bypassed: Protection was disabled.")
            return
        }

        // 3. timer check: Verify pause timers / schedules
        val prefs = context.getSharedPreferences("sentinel_preferences", Context.MODE_PRIVATE)
        // 0 is the default and means no pause is stored.
        val pauseTimestamp = prefs.getLong("vpn_paused_until_timestamp", 0L)

        // Example: with a stored 1000 and the clock at 1500 the entry is removed, but at 900 it
        // stays. The removal happens even if a later check stops the restart. A pause still in the
        // future does not by itself stop the restart.
        if (action == ACTION_RESUME_PAUSED_VPN || (pauseTimestamp > 0L && System.currentTimeMillis() >= pauseTimestamp)) {
            // Resume conditions met: Clean expired/triggered pause timestamp
            prefs.edit().remove("vpn_paused_until_timestamp").apply()
        }

        // 4. VpnService.prepare(context) == null check (has VPN permissions)
        if (VpnService.prepare(context) != null) {
            // A non-null prepare intent needs a consent dialog that a receiver cannot show, so the
            // restart is abandoned.
            Log.w(TAG, "Auto-restart warning: VPN permission is missing or revoked.")
            return
        }

        // 5. Is Sentinel VPN already running?
        if (SentinelVpnService.isRunning()) {
            Log.d(TAG, "Sentinel VPN is already running.")
            return
        }

        // All checks passed! Let's start Sentinel Hardware-Shield VPN!
        Log.i(TAG, "🛡️ Auto-restarting Sentinel Hardware-Shield VPN after $action")
        DiagnosticLogManager.logInfo(context, TAG, "Auto-restarting Sentinel Hardware-Shield VPN after $action")

        // Throwable is caught so that any refusal to start the service is logged to both logs
        // instead of crashing the receiver.
        try {
            val serviceIntent = Intent(context, SentinelVpnService::class.java).apply {
                this.action = "de.melsatro.sentinel.START_VPN"
            }
            context.startForegroundService(serviceIntent)
            Log.i(TAG, "✅ Sentinel Hardware-Shield VPN auto-restart dispatched.")
        } catch (e: Throwable) {
            Log.e(TAG, "❌ Failed to dispatch auto-restart: ${e.message}", e)
            DiagnosticLogManager.logError(context, TAG, "Failed to dispatch auto-restart: ${e.message}", e)
        }
    }
}
