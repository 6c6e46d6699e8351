/*
 * Top-level composable lambdas supply slot content for the settings screen: button labels, dialog
 * titles and messages, icons, and LazyColumn items. Each is a val built once, so every call site
 * passes the same lambda object on every recomposition rather than a new one. The receiver type
 * follows the slot it fills: RowScope for button content, LazyItemScope for list items, and no
 * receiver for dialog and icon slots. Most label text is read from string resources and passed
 * through stripEmoji, the imported stripLeadingEmoji, before display. Cancel labels, the always-on
 * confirm label and the version subtitle skip it.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.melsatro.sentinel.R
import de.melsatro.sentinel.sync.UpdateManager
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.util.stripLeadingEmoji as stripEmoji

/**
 * Singleton lambdas for SettingsScreen.kt
 */

internal val resetCoachmarksButtonContent: @Composable RowScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The description is null because the Text beside the icon already labels the button, so
        // screen readers would otherwise announce it twice.
        Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // The explicit 12.sp and Bold apply directly here, since no style is given to merge with.
        Text(stringResource(R.string.settings_reset_coachmarks_title).stripEmoji(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The LazyItemScope receiver lets this val be handed straight to a LazyListScope item call, with
 * no wrapper lambda created at the call site.
 */
internal val integrityLegalCardItem: @Composable LazyItemScope.() -> Unit = {
    IntegrityLegalCard()
}

internal val versionFooterItem: @Composable LazyItemScope.() -> Unit = {
    VersionFooterCard()
}

/**
 * Gives a fixed 16dp vertical gap as its own list item, so the gap scrolls with the other items.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}

internal val importConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_backup_import_confirm_title).stripEmoji(), fontWeight = FontWeight.Bold)
}

internal val importConfirmMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_backup_import_confirm_msg).stripEmoji(), style = MaterialTheme.typography.bodyMedium)
}

/**
 * The RowScope receiver matches the content slot of a Material3 button.
 */
internal val importConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_backup_import_confirm_btn).stripEmoji())
}

/**
 * Same body as cancelOutlinedButtonText, but kept as a separate val. Neither cancel label goes
 * through stripEmoji.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.btn_cancel))
}

internal val pasteDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_backup_paste_dialog_title).stripEmoji(), fontWeight = FontWeight.Bold)
}

internal val pasteDialogHint: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_backup_paste_dialog_hint).stripEmoji(), fontSize = 12.sp)
}

internal val pasteDialogButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_backup_paste_dialog_btn).stripEmoji())
}

internal val cancelOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.btn_cancel))
}

/**
 * Unlike most labels here, this resource text is shown as read, without stripEmoji.
 */
internal val alwaysOnDialogConfirmText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_always_on_dialog_confirm), fontWeight = FontWeight.Bold)
}

/**
 * fillMaxSize lets the Box take whatever bounds the caller's slot gives, so the 22dp icon stays
 * centred in it.
 */
internal val peopleIconBox: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.People, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Uses a 14dp icon and a 4dp gap, tighter than the 16dp and 6dp pair in
        // resetCoachmarksButtonContent.
        Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(stringResource(R.string.btn_logout).stripEmoji(), fontSize = SentinelTypeScale.labelCaption, fontWeight = FontWeight.Bold)
    }
}

/**
 * The content description is a literal string, while the other texts in this file come from string
 * resources. Its error tint marks the action as destructive.
 */
internal val disconnectIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.LinkOff, contentDescription = "Gerät trennen", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
}

/**
 * An explicit fontSize on Text takes precedence over the size in the bodySmall style, so
 * SentinelTypeScale.bodyMedium decides the size. zeroPiiText repeats these exact settings.
 */
internal val encryptedStorageText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.integrity_encrypted_storage).stripEmoji(), modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = SentinelTypeScale.bodyMedium, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
}

internal val zeroPiiText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.integrity_zero_pii).stripEmoji(), modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = SentinelTypeScale.bodyMedium, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
}

internal val clearAllDataButtonContent: @Composable RowScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The icon is tinted with the error colour. Its 8dp gap is wider than the gaps used by the
        // other icon buttons in this file.
        Icon(Icons.Outlined.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.settings_btn_clear_all_data).stripEmoji(), fontSize = SentinelTypeScale.labelCaption, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
}

internal val versionFooterColumn: @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Shield, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(6.dp))
            Text(stringResource(R.string.settings_version_footer_title).stripEmoji(), color = MaterialTheme.colorScheme.onSurface, fontSize = SentinelTypeScale.bodyMedium, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        // String.format fills the resource's placeholders with CURRENT_VERSION_NAME and then
        // CURRENT_VERSION_CODE, in that order. If a placeholder does not match its argument's
        // type, format throws at composition. This line does not pass through stripEmoji.
        Text(stringResource(R.string.settings_version_footer_subtitle).format(UpdateManager.CURRENT_VERSION_NAME, UpdateManager.CURRENT_VERSION_CODE), color = MaterialTheme.colorScheme.primary, fontSize = SentinelTypeScale.labelCaption, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        // copy(alpha = 0.8f) keeps the onSurfaceVariant hue at 80% opacity, so this line reads
        // dimmer than the two above it.
        Text(stringResource(R.string.settings_version_footer_engine).stripEmoji(), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 11.sp, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The Box has no size modifier, so it wraps to the 32dp icon.
 */
internal val helpIconBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

internal val settingsScreenPreviewContent: @Composable () -> Unit = {
    SettingsScreen()
}

/**
 * The body is identical to settingsScreenPreviewContent. This lambda sets no theme or colour
 * scheme of its own.
 */
internal val settingsScreenDarkPreviewContent: @Composable () -> Unit = {
    SettingsScreen()
}
