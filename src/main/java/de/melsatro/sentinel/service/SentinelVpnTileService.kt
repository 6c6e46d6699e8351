/*
 * Quick Settings tile that starts or stops the VPN service, reading its state from
 * SentinelVpnService.isRunning. When the service is running, a click sends a stop intent.
 * Otherwise the click starts the service in the foreground if VPN consent is already granted, or
 * collapses the panel and opens MainActivity when consent is still needed. onStartListening and
 * onClick both refresh the tile through updateTileState.
 */
package de.melsatro.sentinel.service

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.vpn.SentinelVpnService

class SentinelVpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        val isVpnRunning = SentinelVpnService.isRunning()

        if (isVpnRunning) {
            // Toggle OFF: Stop VPN service
            val intent = Intent(this, SentinelVpnService::class.java).apply {
                action = "de.melsatro.sentinel.STOP_VPN"
            }
            // Plain startService delivers the stop action to the service that is already running.
            startService(intent)
        } else {
            // Toggle ON: Check VPN permission first
            val prepareIntent = VpnService.prepare(this)
            // A null prepare intent means this app already holds VPN consent, so no dialog is
            // needed.
            if (prepareIntent == null) {
                // Permission is already granted
                val intent = Intent(this, SentinelVpnService::class.java).apply {
                    action = "de.melsatro.sentinel.START_VPN"
                }
                startForegroundService(intent)
            } else {
                // Permissions are not granted, open MainActivity to request it
                val activityIntent = Intent(this, MainActivity::class.java).apply {
                    // NEW_TASK is required because the launch comes from a service context.
                    // CLEAR_TOP removes activities above an existing MainActivity instance.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // From API 34, startActivityAndCollapse takes a PendingIntent, and the Intent
                // overload is deprecated. FLAG_IMMUTABLE satisfies the mutability flag that newer
                // Android versions require.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    startActivityAndCollapse(pendingIntent)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(activityIntent)
                }
            }
        }
        // isRunning is read right after the request is sent, so the tile shows the value at that
        // moment.
        updateTileState()
    }

    private fun updateTileState() {
        val tile = qsTile ?: return
        val isVpnRunning = SentinelVpnService.isRunning()

        tile.state = if (isVpnRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_vpn_label)

        // Subtitles exist only from API 29. The subtitle uses the same running check as the tile
        // state, so the two always agree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = getString(
                if (isVpnRunning) R.string.protection_status_active else R.string.shield_inactive
            )
        }

        tile.updateTile()
    }
}
