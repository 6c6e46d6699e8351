/*
 * Provides ready-made composable lambdas for the coffee support screen and its dialogs: an icon, a
 * transparency section, dialog titles and texts, button labels, a badge and two previews of
 * CoffeeScreen. Each slot is a val in an object, so callers reuse the same lambda instances and
 * pass them as slot parameters. All text comes from string resources, which are resolved each time
 * a slot composes, so the shown language follows the current configuration. Slots typed with a
 * RowScope receiver fit the content parameter of Material3 buttons.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Euro
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.melsatro.sentinel.R

/**
 * Holding the lambdas as object properties creates each one once and keeps their references stable
 * between recompositions.
 */
internal object CoffeeScreenSlots {
    /**
     * contentDescription is null, so accessibility services skip the icon; its meaning has to come
     * from nearby text.
     */
    internal val euroIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Euro,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The column adds 20dp padding on every side inside the full width it takes. A bold heading
     * comes first, then three points in a fixed order.
     */
    internal val transparencyColumn: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The explicit 14.sp and bold weight override those values from titleSmall while
            // keeping the rest of that style.
            Text(
                text = stringResource(R.string.coffee_transparency_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The 14dp gap under the heading is wider than the 12dp gaps between points, which
            // sets the heading apart from the list.
            Spacer(modifier = Modifier.height(14.dp))
            // The three points use resource pairs numbered 1 to 3 with the Shield, AutoAwesome and
            // Lock icons; adding a point needs another pair and spacer here.
            TransparencyPointRow(
                icon = Icons.Outlined.Shield,
                title = stringResource(R.string.coffee_transparency_1_title),
                desc = stringResource(R.string.coffee_transparency_1_desc)
            )
            Spacer(modifier = Modifier.height(12.dp))
            TransparencyPointRow(
                icon = Icons.Outlined.AutoAwesome,
                title = stringResource(R.string.coffee_transparency_2_title),
                desc = stringResource(R.string.coffee_transparency_2_desc)
            )
            Spacer(modifier = Modifier.height(12.dp))
            TransparencyPointRow(
                icon = Icons.Outlined.Lock,
                title = stringResource(R.string.coffee_transparency_3_title),
                desc = stringResource(R.string.coffee_transparency_3_desc)
            )
        }
    }

    /**
     * onSurfaceVariant gives the body text a more muted color than the dialog title.
     */
    internal val supporterDialogText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.coffee_dialog_shield_desc),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Only the size is set, so the hint takes its color and other style from the surrounding text
     * style.
     */
    internal val customAmountHint: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.coffee_dialog_custom_hint),
            fontSize = 12.sp
        )
    }

    internal val customAmountDialogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.coffee_dialog_custom_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as button content.
     */
    internal val supportNowButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.coffee_dialog_shield_confirm))
    }

    internal val customAmountApplyButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.coffee_dialog_custom_apply))
    }

    /**
     * There is no Surface here, so background and content color come from the enclosing container;
     * surfacePreviewContent adds one.
     */
    internal val embeddedPreviewContent: @Composable () -> Unit = {
        CoffeeScreen(modifier = Modifier.padding(16.dp), embeddedInDialog = true)
    }

    /**
     * This slot and supporterCancelButtonText both show btn_cancel, so changing that string
     * changes both dialogs.
     */
    internal val customAmountCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_cancel))
    }

    /**
     * The padding sits inside the Text, so any container around the badge wraps the label with 8dp
     * by 4dp of space.
     */
    internal val activeBadgeText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.coffee_badge_active),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * fillMaxSize fills whatever bounds the parent gives and centers the 20dp icon, so the parent
     * must set the size.
     */
    internal val cafeIconBox: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    internal val supporterCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.btn_cancel))
    }

    internal val supporterDialogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.coffee_dialog_shield_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Surface supplies the background and default content color that the embedded preview does not
     * set itself.
     */
    internal val surfacePreviewContent: @Composable () -> Unit = {
        Surface {
            CoffeeScreen(modifier = Modifier.padding(16.dp), embeddedInDialog = true)
        }
    }
}
