/*
 * Wraps Material 3's AlertDialog with fixed styling for a two-button confirmation: a bold title,
 * bodyMedium text and a bold confirm label. Tapping outside or pressing back calls onDismiss, the
 * same callback as the dismiss button, so callers handle both in one place. Neither button hides
 * the dialog itself; the caller must stop composing it.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Yes/no dialog; a destructive confirmation is drawn in the error colour.
 */
@Composable
fun SentinelConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isDestructive: Boolean = false,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(text, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // isDestructive switches only the label colour between error and primary; what the
                // button does stays the same.
                Text(
                    confirmText,
                    color = if (isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissText) }
        },
    )
}
