/*
 * Shows a bold titleLarge text across the full width, with 16 dp above it. When no title is
 * passed, the default is read from the nav_tools string resource at the call site, so it follows
 * the current locale.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R

/**
 * Title at the top of a tab's list.
 */
@Composable
fun SentinelScreenHeader(
    title: String = stringResource(R.string.nav_tools),
    modifier: Modifier = Modifier,
) {
    Text(
        title,
        modifier = modifier.fillMaxWidth().padding(top = 16.dp),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
