/*
 * Renders a generic single-choice picker inside SentinelBottomSheet, turning each value–label pair
 * into a full-width row with a radio button and a label. Tapping a row reports the chosen value
 * and then asks for the sheet to close. The sheet keeps no selection state of its own, so the
 * caller must pass the new value back as `selected` for the highlight to move.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.ui.theme.SentinelTypeScale

@Composable
fun <T> SentinelSelectionBottomSheet(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onOptionSelected: (T) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Outlined.Tune,
) {
    SentinelBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        title = title,
        icon = icon,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows appear in list order. An empty list shows an empty column under the title.
            options.forEach { (option, label) ->
                val isSelected = option == selected
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the already-selected row skips the callback but still
                                // dismisses. For any other row the callback runs before the
                                // dismiss request.
                                if (!isSelected) onOptionSelected(option)
                                onDismissRequest()
                            }
                            .padding(horizontal = 4.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = isSelected,
                        onClick = null,
                        colors =
                            RadioButtonDefaults.colors(
                                selectedColor = MaterialTheme.colorScheme.primary,
                            ),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = label,
                        color =
                            if (isSelected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        fontSize = SentinelTypeScale.bodyMajor,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
