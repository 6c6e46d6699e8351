/*
 * Fetches installed apps via AppListManager, returning an empty list instead of propagating any
 * exception.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context

import de.melsatro.sentinel.data.AppListManager

internal suspend fun loadInstalledApps(context: Context): List<AppListManager.AppEntry> {
    return try {
        AppListManager.getInstalledApps(context, false)
    } catch (e: Exception) {
        emptyList()
    }
}
