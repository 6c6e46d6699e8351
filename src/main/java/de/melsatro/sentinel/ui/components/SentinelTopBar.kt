/*
 * Draws the app's top bar. It is a full-width surface holding one row: a back button or the
 * launcher logo at the start, then a title and optional subtitle, then up to two trailing icon
 * buttons. A long press on the logo or the title area triggers a haptic pulse and a short toast; a
 * plain tap on either does nothing. Two previews render the bar in its main-screen and back-button
 * layouts.
 */
package de.melsatro.sentinel.ui.components

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.theme.SentinelTheme

/**
 * The title and subtitle defaults are read from string resources while composing. Each trailing
 * button appears only when its callback is non-null, so callers hide a button by passing null.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SentinelTopBar(
    modifier: Modifier = Modifier,
    title: String = stringResource(R.string.app_name),
    subtitle: String? = stringResource(R.string.topbar_default_subtitle),
    onNavigationClick: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    showBackButton: Boolean = false,
    onSecondaryAction: (() -> Unit)? = null
) {
    // Context and haptic feedback are read once per composition and captured by the long-press
    // lambda below, so that lambda can show a toast and vibrate without reading composition locals
    // itself.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // Long-Press-Aktion für Logo und Titel: Haptik plus Overdrive-Toast.
    val overdriveActivation: () -> Unit = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        Toast.makeText(
            context,
            context.getString(R.string.topbar_overdrive_toast),
            Toast.LENGTH_SHORT
        ).show()
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 2.dp,
        shadowElevation = 2.dp,
        color = MaterialTheme.colorScheme.surface
    ) {
        // statusBarsPadding pushes the row's contents below the system status bar while the
        // surface colour still extends behind it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button needs both the flag and a callback. With showBackButton true but
            // onNavigationClick null, the logo branch runs instead.
            if (showBackButton && onNavigationClick != null) {
                IconButton(
                    onClick = onNavigationClick,
                    modifier = Modifier.size(40.dp)
                ) {
                    navBackIconLambda()
                }
                Spacer(Modifier.width(4.dp))
            } else {
                // The interaction source is remembered so the same instance is kept across
                // recompositions. It is paired with indication = null so a press draws no ripple
                // on the logo.
                val interaction = remember { MutableInteractionSource() }

                // onClick is an empty lambda here, so the logo reacts only to a long press, which
                // runs overdriveActivation.
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher),
                    contentDescription = stringResource(R.string.sentinel_logo_desc),
                    modifier = Modifier
                        .size(36.dp)
                        .combinedClickable(
                            interactionSource = interaction,
                            indication = null,
                            onLongClick = overdriveActivation,
                            onClick = { }
                        )
                )

                Spacer(Modifier.width(12.dp))
            }

            // === Titel / Subtitle (Overdrive-fähig) ===
            Column(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onLongClick = overdriveActivation,
                        onClick = { }
                    )
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // The subtitle is hidden whenever showBackButton is true, even if the logo branch
                // was taken. For example, showBackButton = true with onNavigationClick = null
                // shows the logo but no subtitle. A null or empty subtitle is also skipped.
                if (!subtitle.isNullOrEmpty() && !showBackButton) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // === Action Icon ===
            if (onAction != null) {
                // Settings is drawn before the coffee (support) action, and each button exists only
                // when its callback is non-null.
                IconButton(
                    onClick = onAction,
                    modifier = Modifier.size(40.dp)
                ) {
                    settingsIconLambda()
                }
            }

            // This button comes after the settings button in the row, so when both callbacks are
            // set it sits at the far end.
            if (onSecondaryAction != null) {
                IconButton(
                    onClick = onSecondaryAction,
                    modifier = Modifier.size(40.dp)
                ) {
                    supportCoffeeIconLambda()
                }
            }
        }
    }
}

// ======== Previews ========

@Preview(showBackground = true, device = Devices.PIXEL_XL)
@Composable
fun SentinelTopBarMainPreview() {
    // This preview omits showBackButton and onNavigationClick, so it shows the logo together with
    // the default subtitle from resources.
    SentinelTheme {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SentinelTopBar(
                onAction = {},
                onSecondaryAction = {},
                title = "Sentinel Main"
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Preview(showBackground = true, device = Devices.PIXEL_XL)
@Composable
fun SentinelTopBarSecondaryPreview() {
    SentinelTheme {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both the flag and the callback are set here, so the back button replaces the logo
            // and the subtitle is suppressed.
            SentinelTopBar(
                onNavigationClick = {},
                onAction = {},
                onSecondaryAction = {},
                showBackButton = true,
                title = "Secondary Screen"
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
