/*
 * Shows the Play Store credit string as a centered, full-width, dimmed 10 sp caption.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R

/**
 * Footer below the app list naming where app descriptions come from.
 */
@Composable
fun FirewallPlayStoreCreditRow() {
    // The 12 dp vertical padding separates this footer from the last list item.
    Text(
        text = stringResource(R.string.firewall_play_store_credit),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        textAlign = TextAlign.Center,
        fontSize = 10.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
    )
}
