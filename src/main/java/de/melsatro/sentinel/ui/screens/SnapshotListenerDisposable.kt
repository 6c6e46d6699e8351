/*
 * Removes a snapshot listener from the cortex store when the Compose effect that owns it is
 * disposed.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.melsatro.sentinel.sync.MiniCortexStore

private class SnapshotListenerDisposable(
    private val cortexStore: MiniCortexStore?,
    private val listener: MiniCortexStore.SnapshotListener,
) : DisposableEffectResult {
    override fun dispose() {
        // A null store has nothing to remove, so disposal then does nothing.
        cortexStore?.removeListener(listener)
    }
}
