/*
 * Stand-in for the system's quick-settings host (SystemUI), a Robolectric shadow of TileService.
 * startActivityAndCollapse(PendingIntent) asks the host to collapse the shade and start the
 * activity; with no host here the pending intent is sent directly, so the activity start is
 * recorded like any other.
 */
package de.melsatro.sentinel.stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowQuickSettingsHost : ShadowTileService() {
    @Implementation protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
