/*
 * Lays out the top of the app detail sheet entirely from its arguments. The entry supplies the
 * name, package and version, the caller supplies the scores, colour and description, and the close
 * tap goes to onDismiss. Nothing is remembered here, so each recomposition shows exactly what was
 * passed in.
 */
package de.melsatro.sentinel.ui.screens.firewall.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.ui.components.AppIconImage

/**
 * Sheet header: icon tinted in the app's status colour, name, package (and version in advanced
 * mode), the reputation scores when both are known, the description, and a close button.
 */
@Composable
fun AppDetailHeader(
    entry: AppListManager.AppEntry,
    securityScore: Int?,
    privacyScore: Int?,
    statusColor: Color,
    advancedMode: Boolean,
    appDesc: String?,
    onDismiss: () -> Unit,
) {
    // The outer Column puts the optional description under the whole row, so it spans the full
    // width beneath the icon, the text and the close button.
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppIconImage(packageName = entry.packageName, modifier = Modifier.size(48.dp), tint = statusColor)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the 48dp icon, the
            // 12dp spacer and the close button, so a long app name wraps instead of crowding out
            // the button.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.appName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The version is added only in advanced mode and only when it is non-empty, for
                // example "com.example.app · 2.1". An empty version would otherwise leave a
                // trailing " · ".
                Text(
                    if (advancedMode && entry.versionName.isNotEmpty()) "${entry.packageName} · ${entry.versionName}" else entry.packageName,
                    fontSize = 10.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Both scores must be known. If only one is non-null, neither is shown, because
                // the format string takes both values.
                if (securityScore != null && privacyScore != null) {
                    Text(
                        stringResource(R.string.app_detail_scores, securityScore, privacyScore),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = statusColor,
                    )
                }
            }
            // The button only calls onDismiss; how the sheet actually closes is up to the caller.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Outlined.Close, contentDescription = "Schlie\u00dfen", modifier = Modifier.size(20.dp))
            }
        }
        // isNullOrBlank skips null, empty and whitespace-only descriptions, so no blank line is
        // left. It also smart-casts appDesc to a non-null String for the Text call.
        if (!appDesc.isNullOrBlank()) {
            Text(appDesc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
