/*
 * Orders app entries from highest to lowest risk, reading the reputation map held in a Compose
 * State at each comparison.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.State

import de.melsatro.sentinel.data.AppListManager.AppEntry
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager.AppReputation

class RiskScoreComparator(
    private val reputations: State<Map<String, AppReputation>>
) : Comparator<AppEntry> {
    override fun compare(a: AppEntry, b: AppEntry): Int {
        val riskA = riskScore(a)
        val riskB = riskScore(b)
        // Arguments are swapped so the order is descending.
        return riskB.compareTo(riskA)
    }

    // Security risk counts twice as much as privacy risk; unknown apps score no risk.
    private fun riskScore(entry: AppEntry): Float {
        val rep = reputations.value[entry.packageName]
        val secRisk = 100 - (rep?.securityScore ?: 100)
        val privRisk = 100 - (rep?.privacyScore ?: 100)
        // Example: security 70 and privacy 40 give max(30 × 2, 60 × 1) = 60.
        return maxOf(secRisk * 2f, privRisk * 1f)
    }
}
