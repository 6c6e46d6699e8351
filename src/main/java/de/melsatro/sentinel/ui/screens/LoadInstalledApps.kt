package de.melsatro.sentinel.ui.screens

import android.content.Context
import de.melsatro.sentinel.data.AppListManager

private fun loadInstalledApps(context: Context): List<AppListManager.AppEntry> {
    // Any exception yields an empty list instead of reaching the caller.
    return try {
        AppListManager.getInstalledApps(context, false)
    } catch (e: Exception) {
        emptyList()
    }
}
