/*
 * Holds the support screen's UI pieces as composable lambdas stored in vals of one object, ready
 * to be passed as slot content: button labels, icons, list spacers, a chip and a whole
 * attach-screenshot row. Each lambda resolves its strings through stringResource and its colors
 * through MaterialTheme only when invoked, so it must run inside a composition under the app
 * theme. None of them keeps state. The receiver a lambda declares (RowScope or LazyItemScope)
 * decides where it can be passed. attachScreenshotRow uses screenshotIconBox as its Surface
 * content, and previewSurface wraps previewScreen.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.theme.SentinelTypeScale

// Shared composable content blocks of the support screen.
object SupportScreenSlots {

    /**
     * copy(alpha = 0.7f) replaces the alpha of onSurfaceVariant with 0.7 rather than scaling it,
     * so the hint reads fainter than typed text.
     */
    internal val messageHint: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.support_msg_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            fontSize = SentinelTypeScale.bodyMedium
        )
    }

    /**
     * Unlike the decorative icons in this object, this one has a contentDescription, so
     * accessibility services announce the remove action; the error tint marks it as destructive.
     */
    internal val removeScreenshotIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = stringResource(R.string.support_remove_screenshot),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The RowScope receiver matches the content lambda type of Material3 buttons, so this can be
     * passed straight as a button's content.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_cancel),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * fillMaxSize takes the size of the enclosing 40 dp Surface in attachScreenshotRow, so the 20
     * dp icon sits centered with 10 dp free on each side.
     */
    internal val screenshotIconBox: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Decorative only: the title and subtitle texts in attachScreenshotRow carry the
            // meaning for accessibility.
            Icon(
                imageVector = Icons.Outlined.AddPhotoAlternate,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * Lays out a 40 dp icon tile, a 12 dp gap, a text column and a trailing 20 dp Add icon; the
     * row itself sets no click handling.
     */
    internal val attachScreenshotRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The tile's fill is primary at alpha 0.12, a light tint behind the full-strength
            // primary icon drawn by screenshotIconBox.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                content = screenshotIconBox
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1.0f), available through the Row's RowScope, gives the column all width left
            // after the tile, the spacer and the trailing icon, so long text wraps here and the
            // Add icon stays at the right edge.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The explicit fontSize and fontWeight take precedence over the matching values in
                // the bodyMedium style; the style supplies only the remaining attributes.
                Text(
                    text = stringResource(R.string.support_attach_screenshot_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = SentinelTypeScale.bodyMajor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // A 2 dp gap separates title and subtitle.
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = stringResource(R.string.support_attach_screenshot_sub),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = SentinelTypeScale.microLabel,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Decorative like the tile icon; the Add glyph and the tile share the primary tint.
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * 16 dp spacer; the LazyItemScope receiver lets it be passed as item content in a lazy list.
     */
    internal val repliesTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * Uses a fixed 12.sp instead of a SentinelTypeScale size, unlike the other button labels here.
     */
    internal val createTicketButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.support_create_ticket_now),
            fontSize = 12.sp
        )
    }

    /**
     * Same 16 dp gap as repliesTopSpacer but held in its own val, so changing one leaves the
     * others unchanged.
     */
    internal val createTicketTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * Third 16 dp lazy-list spacer, for the diagnostics section.
     */
    internal val diagnosticsTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * A compact chip body: a 12 dp check, a 3 dp gap and 10 sp bold text, padded 6 dp horizontally
     * and 3 dp vertically.
     */
    internal val markReadChip: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Icon and text both use onPrimary, the Material color for content drawn on a
            // primary-colored surface.
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = stringResource(R.string.support_mark_read),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The explicit fontSize takes precedence over the size from labelMedium.
     */
    internal val categoryLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.support_category_label),
            fontSize = SentinelTypeScale.labelCaption,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * An 18 dp primary check with no contentDescription.
     */
    internal val selectedCategoryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * maxLines = 1 with Ellipsis truncates a long translated label with an ellipsis instead of
     * wrapping it, which keeps the button one line tall.
     */
    internal val sendDiagnosticsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_send_diagnostics),
            fontWeight = FontWeight.Bold,
            fontSize = SentinelTypeScale.labelCaption,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Matches sendDiagnosticsButtonText except for Medium weight instead of Bold, so clear reads
     * lighter than send.
     */
    internal val clearDiagnosticsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_clear_diagnostics),
            fontWeight = FontWeight.Medium,
            fontSize = SentinelTypeScale.labelCaption,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * The body reads previewScreen only when it runs, after the whole object is initialized,
     * so its later declaration is fine. Reading it outside the lambda body would see an
     * uninitialized value.
     */
    internal val previewSurface: @Composable () -> Unit = {
        Surface(content = previewScreen)
    }

    /**
     * Wraps SupportScreen with a fixed 16 dp padding. Its only use in this object is inside
     * previewSurface, which supplies a Surface around it.
     */
    internal val previewScreen: @Composable () -> Unit = {
        SupportScreen(Modifier.padding(16.dp))
    }
}
