package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Passes the captured arguments to DiagnosticsCardContent unchanged, in the card's column scope.
 */
internal fun DiagnosticsCardLambda(
    enabled: Boolean,
    lastStatus: String,
    count: Int,
    lastSync: Long,
    onEnabledChange: (Any) -> Unit,
    isSending: Boolean,
    onSend: () -> Unit,
    onClear: () -> Unit
): @Composable ColumnScope.() -> Unit = {
    DiagnosticsCardContent(enabled, lastStatus, count, lastSync, onEnabledChange, isSending, onSend, onClear)
}
