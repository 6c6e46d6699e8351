package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Passes the captured arguments to DiagnosticsCardContent unchanged, in the card's column scope.
 */
internal fun DiagnosticsCardLambda(
    enabled: Boolean,
    title: String,
    count: Int,
    duration: Long,
    onSelect: (Any) -> Unit,
    flag: Boolean,
    onA: () -> Unit,
    onB: () -> Unit
): @Composable ColumnScope.() -> Unit = {
    DiagnosticsCardContent(enabled, title, count, duration, onSelect, flag, onA, onB)
}
