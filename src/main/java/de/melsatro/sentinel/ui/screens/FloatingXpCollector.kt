/*
 * Collects XP gain events into a Compose state list that keeps only the newest four, so anything
 * reading that state recomposes on each emit.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.gamification.CortexGamificationStore
import kotlinx.coroutines.flow.FlowCollector

private class FloatingXpCollector(
    private val floatingXpList: MutableState<List<CortexGamificationStore.XpGainEvent>>,
) : FlowCollector<CortexGamificationStore.XpGainEvent> {
    override suspend fun emit(value: CortexGamificationStore.XpGainEvent) {
        // Appending builds a new list, so the assignment counts as a state change. takeLast(4)
        // then drops the oldest event: a fifth event pushes out the first.
        floatingXpList.value = (floatingXpList.value + value).takeLast(4)
    }
}
