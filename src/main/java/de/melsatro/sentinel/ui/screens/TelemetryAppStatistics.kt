/*
 * Counts the installed apps and how many of them the rule store flags for plaintext HTTP, then
 * writes both counts into Compose int states together.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTelemetryAppStatistics(
    context: Context,
    ruleStore: FirewallRuleStore,
    appCount: MutableIntState,
    plaintextCount: MutableIntState
) {
    val apps = AppListManager.getInstalledApps(context, false)
    val plaintext = apps.count { app -> ruleStore.hasAppPlaintextHttp(app.packageName) }
    // Only the state writes switch to the main dispatcher; listing and counting run on the
    // caller's dispatcher.
    withContext(Dispatchers.Main) {
        appCount.intValue = apps.size
        plaintextCount.intValue = plaintext
    }
}
