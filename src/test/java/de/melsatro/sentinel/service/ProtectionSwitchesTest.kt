package de.melsatro.sentinel.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.stubs.ShadowQuickSettingsHost
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.vpn.SentinelVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Quick-settings tiles and the boot/update restart, each started as the system starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowQuickSettingsHost::class])
class ProtectionSwitchesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store by lazy { FirewallRuleStore(app) }

    @Test fun tilesSwitchProtectionAndSinkholeAndShowTheirState() {
        val vpnTile = Robolectric.buildService(SentinelVpnTileService::class.java).create().get()
        vpnTile.onClick()
        // no consent yet: the tile opens the app, where consent is asked
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        ShadowVpnService.setPrepareResult(null)
        vpnTile.onClick()
        assertEquals(SentinelVpnService.ACTION_START_VPN, shadowOf(app).nextStartedService.action)
        assertEquals(Tile.STATE_INACTIVE, vpnTile.qsTile.state)

        val adTile = Robolectric.buildService(SentinelAdBlockTileService::class.java).create().get()
        store.pauseAdBlock(60_000)
        adTile.onClick()
        // a paused sinkhole is not active, so a tap turns it back on
        assertTrue(store.isAdBlockEffectivelyActive())
        assertEquals(Tile.STATE_ACTIVE, adTile.qsTile.state)
        adTile.onClick()
        assertFalse(store.isAdBlockEnabled())
        assertEquals(Tile.STATE_INACTIVE, adTile.qsTile.state)
    }

    @Test fun bootAndUpdateRestartProtectionOnlyWhenEnabledWithASession() {
        ShadowVpnService.setPrepareResult(null)
        store.setVpnEnabled(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        SessionManager.saveSession(app, "token-1", "Client", "E1")
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(SentinelVpnService.ACTION_START_VPN, shadowOf(app).nextStartedService.action)
        }
        store.setVpnEnabled(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
    }
}
