package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

class DiagnosticsCardLambda(
    private val enabled: Boolean,
    private val title: String,
    private val count: Int,
    private val duration: Long,
    private val onSelect: (Any) -> Unit,
    private val flag: Boolean,
    private val onA: () -> Unit,
    private val onB: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Passes the captured arguments, then the scope, composer and trailing Int, to
     * DiagnosticsCardContent unchanged.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        DiagnosticsCardContent(enabled, title, count, duration, onSelect, flag, onA, onB, p1, p2, p3)
    }
}
