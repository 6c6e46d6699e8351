/*
 * Ends a Compose disposable effect by unregistering the given broadcast receiver from its context,
 * ignoring any exception thrown.
 */
package de.melsatro.sentinel.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class SinkholeReceiverDisposer(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Any exception here is caught, so dispose never throws.
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Receiver may already be unregistered
        }
    }
}
