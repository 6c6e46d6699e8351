/*
 * Renders one risk-app card for the item at the given index and wires its two actions to the
 * firewall rule store.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.screens.status.StatusRiskAppCard
import de.melsatro.sentinel.ui.screens.status.StatusRiskAppItem

@Composable
fun LazyItemScope.StatusRiskAppItemContent(
    items: List<StatusRiskAppItem>,
    index: Int,
    isAdvancedMode: Boolean,
    ruleStore: FirewallRuleStore,
    context: Context,
    feedbackCounter: MutableState<Int>
) {
    // The index must lie within items, or this throws.
    val item = items[index]
    StatusRiskAppCard(
        item,
        isAdvancedMode,
        { newMode: String ->
            ruleStore.setAppMode(item.packageName, newMode)
            ruleStore.recordRecommendationApplied(item.packageName, newMode)
            // The counter is bumped after the store writes, so readers of this state see the
            // feedback change.
            feedbackCounter.value++
        },
        {
            ruleStore.ignoreRecommendation(item.packageName)
            // Ignoring bumps the same counter before the toast is shown.
            feedbackCounter.value++
            val msg = context.getString(R.string.app_intel_recommendation_ignored_toast)
            // The localized message is a format string, and the app name fills its placeholder.
            Toast.makeText(context, String.format(msg, item.appName), Toast.LENGTH_SHORT).show()
        }
    )
}
