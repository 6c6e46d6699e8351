/*
 * Maps a BannerType to an outlined icon and a SentinelBannerStyle, then hands all drawing to
 * SentinelBannerCard, with the text as its body. The optional dismiss action goes into the card's
 * content slot. A null onDismiss gives null content, and a non-null one gives a small close button
 * wired to that callback.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One-line text banner in the colours of its type; the close icon shows only with onDismiss.
 */
@Composable
fun SentinelInfoBanner(
    text: String,
    bannerType: BannerType = BannerType.INFO,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
) {
    // The style is looked up by name, so SentinelBannerStyle needs an entry named exactly like
    // every BannerType. For example, adding BannerType.NOTICE without a NOTICE style makes valueOf
    // throw IllegalArgumentException during composition.
    SentinelBannerCard(
        icon = when (bannerType) {
            BannerType.INFO -> Icons.Outlined.Info
            BannerType.WARNING -> Icons.Outlined.WarningAmber
            BannerType.SUCCESS -> Icons.Outlined.CheckCircle
            BannerType.ERROR -> Icons.Outlined.ErrorOutline
        },
        modifier = modifier,
        body = text,
        style = SentinelBannerStyle.valueOf(bannerType.name),
        content = onDismiss?.let { dismiss ->
            {
                // The button is shrunk to 24 dp so the close action does not make the one-line
                // banner taller.
                IconButton(onClick = dismiss, modifier = Modifier.size(24.dp)) {
                    // The German content description is what accessibility services announce; 16 dp
                    // keeps the icon small inside the banner.
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Schlie\u00dfen",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
    )
}
