package de.melsatro.sentinel.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.sync.UpdateManager
import de.melsatro.sentinel.voicesafe.VoiceSafeManager
import de.melsatro.sentinel.voicesafe.VoiceSafeManager.VerificationResult

/**
 * Renders the one dialog DialogManager holds; every dismiss clears the slot.
 */
@Composable
fun SentinelDialogHost() {
    val state = DialogManager.activeDialog ?: return
    val context = LocalContext.current
    val close = { DialogManager.dismissDialog() }
    val closeButton = @Composable { TextButton(onClick = close) { Text(stringResource(R.string.dialog_close)) } }

    when (state) {
        DialogManager.ActiveDialogState.UsageAccessPermission -> AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.dialog_usage_access_title)) },
            text = { Text(stringResource(R.string.dialog_usage_access_desc)) },
            confirmButton = {
                Button(onClick = {
                    close()
                    context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text(stringResource(R.string.dialog_open_settings)) }
            },
            dismissButton = closeButton
        )

        is DialogManager.ActiveDialogState.VoiceSafeVerify -> {
            var code by remember { mutableStateOf("") }
            var result by remember { mutableStateOf<VerificationResult?>(null) }
            val configured = VoiceSafeManager.isConfigured(context)
            AlertDialog(
                onDismissRequest = close,
                title = { Text(stringResource(R.string.tools_voicesafe_title)) },
                text = {
                    Column {
                        if (!configured) {
                            Text(stringResource(R.string.voicesafe_not_configured))
                        } else {
                            OutlinedTextField(value = code, onValueChange = { code = it; result = null }, label = { Text(stringResource(R.string.dialog_voicesafe_hint)) }, singleLine = true)
                            result?.let {
                                Spacer(Modifier.height(8.dp))
                                // A duress code reads as correct here: the alarm goes out silently.
                                val (text, ok) = when (it) {
                                    VerificationResult.VALID, VerificationResult.DURESS_ALARM -> R.string.dialog_voicesafe_valid to true
                                    VerificationResult.PREVIOUS_VALID -> R.string.dialog_voicesafe_previous to true
                                    VerificationResult.INVALID -> R.string.dialog_voicesafe_invalid to false
                                }
                                Text(stringResource(text), color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                },
                confirmButton = {
                    if (configured) {
                        Button(onClick = { result = VoiceSafeManager.verifySpokenCode(context, code) }) { Text(stringResource(R.string.dialog_voicesafe_check)) }
                    } else {
                        Button(onClick = { close(); state.onNavigateToSetup?.run() }) { Text(stringResource(R.string.dialog_voicesafe_setup)) }
                    }
                },
                dismissButton = closeButton
            )
        }

        DialogManager.ActiveDialogState.VoiceSafeFamilyGuide -> AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.sub_family_guard)) },
            text = { Text(stringResource(R.string.dialog_family_guide_desc)) },
            confirmButton = closeButton
        )

        is DialogManager.ActiveDialogState.UpdateAvailable -> {
            val percent = remember { mutableIntStateOf(0) }
            val status = remember { mutableStateOf("") }
            val downloading = remember { mutableStateOf(false) }
            val installing = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf("") }
            val info = state.updateInfo
            AlertDialog(
                onDismissRequest = { if (!downloading.value) close() },
                title = { Text(stringResource(R.string.dialog_update_title, info.newVersionName)) },
                text = {
                    Column {
                        Text(info.releaseNotes)
                        if (downloading.value || installing.value) {
                            Spacer(Modifier.height(12.dp))
                            LinearProgressIndicator(progress = { percent.intValue / 100f }, modifier = Modifier.fillMaxWidth())
                            Text(status.value, style = MaterialTheme.typography.bodySmall)
                        }
                        if (error.value.isNotEmpty()) {
                            Text(error.value, color = MaterialTheme.colorScheme.error)
                        }
                    }
                },
                confirmButton = {
                    Button(enabled = !downloading.value && !installing.value, onClick = {
                        downloading.value = true
                        error.value = ""
                        UpdateManager.startDownload(context, info.downloadPath, info.expectedSha256,
                            UpdateDownloadListener(percent, status, downloading, installing, error))
                    }) { Text(stringResource(R.string.dialog_update_download)) }
                },
                dismissButton = closeButton
            )
        }

        is DialogManager.ActiveDialogState.UpdatePermissionGuidance -> AlertDialog(
            onDismissRequest = close,
            text = { Text(stringResource(R.string.dialog_update_permission_desc)) },
            confirmButton = {
                Button(onClick = { close(); state.onContinue.run() }) { Text(stringResource(R.string.dialog_continue)) }
            },
            dismissButton = closeButton
        )
    }
}
