package de.melsatro.sentinel.ui.screens.firewall

import android.content.Context
import android.content.Intent
import de.melsatro.sentinel.vpn.SentinelVpnService

/**
 * Asks a running VPN service to reload its rules. Nothing is started when the service is not
 * running.
 */
fun reloadVpnRules(context: Context) {
    if (SentinelVpnService.isRunning()) {
        val intent = Intent(context, SentinelVpnService::class.java).apply {
            action = SentinelVpnService.ACTION_RELOAD_RULES
        }
        context.startService(intent)
    }
}
