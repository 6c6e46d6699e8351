/*
 * Wraps Material 3's ModalBottomSheet in a fixed layout: a header row with a tinted icon and a
 * bold title, a 16 dp gap, then the caller's content, all inside one padded column. Dismissal by
 * swipe, scrim tap or back is passed to onDismissRequest. The sheet stays visible only while the
 * caller keeps composing it. A preview renders the sheet inside SentinelTheme with sample text.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.ui.theme.SentinelTheme

/**
 * Modal sheet with a faded drag handle and an icon + title header above the caller's content.
 * The body does not scroll; callers scroll their own content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SentinelBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to its full height instead of
    // stopping at a half-expanded step. The remembered state lives at this call site, so it
    // survives recomposition.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        // Drag handle tinted with a faded variant of the surface colour
        dragHandle = {
            BottomSheetDefaults.DragHandle(
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            )
        },
    ) {
        // There is no top padding because the drag handle already sits above this column. The 24
        // dp bottom padding keeps the last content away from the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon gets no content description because the title next to it already names
                // the sheet, so screen readers announce only the title.
                Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            // The content runs in the Column's ColumnScope, so callers can use column modifiers
            // such as weight or align on their children.
            content()
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SentinelBottomSheetPreview() {
    SentinelTheme {
        // The arguments are positional and follow the parameter order: onDismissRequest, modifier,
        // title, icon. The trailing lambda becomes content.
        SentinelBottomSheet({}, Modifier, "Sicherheits-Optionen", Icons.Outlined.Security) {
            Text(
                "Hier stehen vertiefende Informationen oder Einstellungsm\u00f6glichkeiten f\u00fcr den Benutzer.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
