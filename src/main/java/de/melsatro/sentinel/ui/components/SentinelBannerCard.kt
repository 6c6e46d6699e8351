/*
 * Draws a full-width banner card: a tinted, bordered, rounded surface with an icon, an optional
 * title and body on the left, and an optional trailing slot on the right. One accent color drives
 * the icon tint, the action label, the fill and the border, so all of them stay matched. The
 * accent comes from `color` if one is given, or else from `style` and the system dark-theme
 * setting. `annotatedTitle` wins over `title`, and caller `content` wins over the action button.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.ui.theme.darkError
import de.melsatro.sentinel.ui.theme.darkSuccess
import de.melsatro.sentinel.ui.theme.darkWarning
import de.melsatro.sentinel.ui.theme.lightError
import de.melsatro.sentinel.ui.theme.lightSuccess
import de.melsatro.sentinel.ui.theme.lightWarning

/**
 * The trailing slot shows `content` whenever it is non-null. The text button appears only when
 * `content` is null, `actionLabel` is non-empty and `onAction` is non-null. In every other case
 * nothing trails the text.
 */
@Composable
fun SentinelBannerCard(
    icon: ImageVector,
    title: String = "",
    modifier: Modifier = Modifier,
    body: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    style: SentinelBannerStyle = SentinelBannerStyle.INFO,
    color: Color? = null,
    annotatedTitle: AnnotatedString? = null,
    content: (@Composable () -> Unit)? = null
) {
    val isDark = isSystemInDarkTheme()
    // A non-null `color` overrides `style` completely. INFO follows the theme's primary color. The
    // other styles pick a light or dark constant based on the system setting, not any app-level
    // theme flag.
    val accentColor = color ?: when (style) {
        SentinelBannerStyle.INFO -> MaterialTheme.colorScheme.primary
        SentinelBannerStyle.SUCCESS -> if (isDark) darkSuccess else lightSuccess
        SentinelBannerStyle.WARNING -> if (isDark) darkWarning else lightWarning
        SentinelBannerStyle.ERROR -> if (isDark) darkError else lightError
    }
    // The fill and border reuse the accent at reduced alpha, and dark mode uses stronger values.
    // For example, an opaque accent becomes an 18% fill and a 35% border in dark mode, but a 12%
    // fill and a 28% border in light mode.
    val containerColor = accentColor.copy(alpha = if (isDark) 0.18f else 0.12f)
    val borderColor = accentColor.copy(alpha = if (isDark) 0.35f else 0.28f)
    val shape = RoundedCornerShape(12.dp)
    val stroke = BorderStroke(1.dp, borderColor)

    // `fillMaxWidth` is chained after the caller's modifier, so the card always stretches to
    // whatever width remains after those modifiers.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = containerColor,
        border = stroke,
    ) {
        // The leading row is weighted 1f, so it only gets the width left after the trailing slot
        // is measured. Long title or body text therefore wraps rather than pushing the button off
        // the card.
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Leading: Icon + Text
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon has no content description, so screen readers get only the title and
                // body text.
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accentColor
                )
                Spacer(Modifier.width(8.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // With neither an annotated nor a non-empty plain title, the column shows no
                    // title line at all. The annotated branch sets a line height but does not
                    // force bold, leaving weight to the string's own spans.
                    if (annotatedTitle != null) {
                        Text(
                            text = annotatedTitle,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    } else if (title.isNotEmpty()) {
                        Text(
                            text = title,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp
                        )
                    }
                    // The null-or-empty check smart-casts `body` to String for the Text call
                    // below.
                    if (!body.isNullOrEmpty()) {
                        Text(
                            text = body,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            fontSize = 10.5.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }

            // Trailing: Content or Action Button
            if (content != null) {
                // Only caller content gets a spacer; the button instead relies on its own
                // horizontal padding for separation.
                Spacer(Modifier.width(8.dp))
                content()
            } else if (!actionLabel.isNullOrEmpty() && onAction != null) {
                // Zero vertical padding keeps the button from making the banner taller than its
                // text.
                TextButton(
                    onClick = onAction,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) {
                    Text(
                        actionLabel,
                        color = accentColor,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.5.sp
                    )
                }
            }
        }
    }
}
