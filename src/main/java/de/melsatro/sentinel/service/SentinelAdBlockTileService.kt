/*
 * Quick Settings tile that toggles ad blocking in FirewallRuleStore and, when the VPN service is
 * running, sends it a reload-rules intent so the change applies at once. onStartListening and
 * onClick both end in updateTileState, which sets the tile's state and subtitle from the store's
 * effective-active and paused flags.
 */
package de.melsatro.sentinel.service

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.vpn.SentinelVpnService

class SentinelAdBlockTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        val ruleStore = FirewallRuleStore(this)
        // A paused blocker reads as not effectively active, so clicking it re-enables blocking
        // rather than disabling it.
        val isEffectivelyActive = ruleStore.isAdBlockEffectivelyActive()

        if (isEffectivelyActive) {
            // Toggle OFF: disable ad blocking and clear any pause
            ruleStore.setAdBlockEnabled(false)
            // Clearing the pause in both branches means a later re-enable never inherits a stale
            // pause.
            ruleStore.resumeAdBlock()
        } else {
            // Either inactive completely or paused -> enable and reset pause
            ruleStore.setAdBlockEnabled(true)
            ruleStore.resumeAdBlock()
        }

        // Trigger local reloading of rules inside VPN tunnel immediately
        if (SentinelVpnService.isRunning()) {
            val intent = Intent(this, SentinelVpnService::class.java).apply {
                action = "de.melsatro.sentinel.RELOAD_RULES"
            }
            startService(intent)
        }

        updateTileState()
    }

    private fun updateTileState() {
        // qsTile can be null when the tile is not bound or listening; nothing is updated then.
        val tile = qsTile ?: return
        val ruleStore = FirewallRuleStore(this)
        val isEffectivelyActive = ruleStore.isAdBlockEffectivelyActive()
        val isPaused = ruleStore.isAdBlockPaused()

        tile.state = if (isEffectivelyActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_adblock_label)

        // Tile subtitles exist only from API 29. Paused is checked after active, so it shows only
        // when blocking is not effectively active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when {
                isEffectivelyActive -> getString(R.string.protection_status_active)
                isPaused -> getString(R.string.protection_status_paused)
                else -> getString(R.string.shield_inactive)
            }
        }

        tile.updateTile()
    }
}
