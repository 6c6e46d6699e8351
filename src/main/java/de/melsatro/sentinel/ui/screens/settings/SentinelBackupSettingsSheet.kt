/*
 * Shows a bottom sheet with backup actions for the app's settings: export and import through a
 * file, plus copy and paste through the clipboard. File export and import are handed to the caller
 * through callbacks, with export receiving a timestamped JSON file name. The clipboard copy and
 * paste call SettingsBackupManager directly and report their outcome with Toasts. Every action
 * calls onDismissRequest after its own work, so the sheet closes on any choice.
 */
package de.melsatro.sentinel.ui.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelBottomSheet
import de.melsatro.sentinel.ui.components.SentinelPreferenceClickableRow
import de.melsatro.sentinel.ui.components.SentinelPreferenceDivider
import de.melsatro.sentinel.util.SettingsBackupManager
import de.melsatro.sentinel.util.stripLeadingEmoji as stripEmoji
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SentinelBackupSettingsSheet(
    onExportClick: (fileName: String) -> Unit,
    onImportClick: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Captured during composition because the click lambdas run outside it and cannot read
    // LocalContext; the clipboard helpers below receive this context.
    val context = LocalContext.current

    SentinelBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        title = stringResource(R.string.settings_backup_section_title).stripEmoji(),
        icon = Icons.Outlined.Storage
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SentinelPreferenceClickableRow(
                title       = stringResource(R.string.settings_backup_export_title).stripEmoji(),
                description = stringResource(R.string.settings_backup_export_desc).stripEmoji(),
                icon        = Icons.Outlined.FileUpload,
                onClick     = {
                    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    onExportClick("sentinel_backup_$timestamp.json")
                    onDismissRequest() // Close this sheet
                }
            )

            // Only signals the caller; choosing and reading the file happen outside this sheet.
            SentinelPreferenceClickableRow(
                title       = stringResource(R.string.settings_backup_import_title).stripEmoji(),
                description = stringResource(R.string.settings_backup_import_desc).stripEmoji(),
                icon        = Icons.Outlined.FileDownload,
                onClick     = {
                    onImportClick()
                    onDismissRequest() // Close this sheet
                }
            )

            SentinelPreferenceDivider()

            // Both buttons carry weight(1f), so they split the row's width equally.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = {
                        copyBackupToClipboard(context)
                        onDismissRequest() // Close this sheet
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    // Small text on a single line keeps both labels within their half-width
                    // buttons.
                    Text("Kopieren", fontSize = 11.sp, maxLines = 1)
                }

                OutlinedButton(
                    onClick = {
                        pasteBackupFromClipboard(context)
                        onDismissRequest() // Close this sheet
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Einfügen", fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Builds the JSON from SettingsBackupManager and places it on the clipboard as a plain-text clip.
 * If no ClipboardManager is returned, nothing is copied and no Toast appears. Any exception from
 * the export or the clipboard becomes an error Toast carrying the exception message.
 */
private fun copyBackupToClipboard(context: Context) {
    try {
        val jsonString = SettingsBackupManager.exportSettingsToJson(context)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null) {
            val clip = ClipData.newPlainText("Sentinel Backup JSON", jsonString)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Sicherung in Zwischenablage kopiert", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Fehler beim Kopieren: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Reads only the first clip item and passes its text to SettingsBackupManager for import,
 * reporting each outcome with a Toast.
 */
private fun pasteBackupFromClipboard(context: Context) {
    try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val primaryClip = clipboard?.primaryClip
        // A missing clipboard service also lands here, because the safe call leaves primaryClip
        // null.
        if (primaryClip == null || primaryClip.itemCount <= 0) {
            Toast.makeText(context, "Keine Daten in der Zwischenablage", Toast.LENGTH_SHORT).show()
            return
        }
        val item = primaryClip.getItemAt(0)
        // A clip item without text, such as one holding only a URI, gives null here and is treated
        // as empty below.
        val jsonString = item.text?.toString()

        if (jsonString.isNullOrBlank()) {
            Toast.makeText(context, "Zwischenablage ist leer", Toast.LENGTH_SHORT).show()
            return
        }

        // Validation of the JSON happens inside importSettingsFromJson. The returned result
        // carries a success flag, rule and domain counts, and a message that is shown on failure.
        val result = SettingsBackupManager.importSettingsFromJson(context, jsonString)
        if (result.success) {
            Toast.makeText(
                context,
                "Erfolgreich importiert: ${result.rulesCount} Regeln, ${result.domainsCount} Domain-Einträge",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(context, "Import fehlgeschlagen: ${result.message}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Catching here keeps a bad clipboard or a throwing import from escaping the click
        // handler; the sheet still closes afterwards.
        Toast.makeText(context, "Fehler beim Importieren: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
