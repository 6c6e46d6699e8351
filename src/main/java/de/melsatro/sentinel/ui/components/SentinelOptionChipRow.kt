/*
 * Renders one SentinelFilterChip per option in a horizontally scrolling row and marks a chip
 * selected when its option equals selectedOption as a string. A tap only reports the option, so
 * the selection moves only when the caller passes a new selectedOption. If nothing matches, no
 * chip is selected; if there are duplicates, each equal one is selected.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Single-choice row of chips; each option is shown under the label labelFor gives it.
 */
@Composable
fun SentinelOptionChipRow(
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
    labelFor: @Composable (String) -> String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        options.forEach { option ->
            SentinelFilterChip(
                text = labelFor(option),
                selected = option == selectedOption,
                onClick = { onOptionSelected(option) },
            )
        }
    }
}
