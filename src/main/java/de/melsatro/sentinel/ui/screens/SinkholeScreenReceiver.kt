package de.melsatro.sentinel.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState

/**
 * Broadcast receiver for SinkholeScreen. Bumps the custom rules refresh version when the
 * blocklist is updated.
 */
internal class SinkholeScreenReceiver(
    private val customRulesRefreshVersion: MutableIntState
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent fails this check, so it is ignored like any other action.
        if (intent?.action == "de.melsatro.sentinel.ACTION_BLOCKLIST_UPDATED") {
            // Only the change matters: observers of this state recompose and reload custom rules;
            // the count itself carries no meaning.
            customRulesRefreshVersion.intValue++
        }
    }
}
