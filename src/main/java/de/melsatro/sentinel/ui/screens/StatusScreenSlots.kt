/*
 * Provides composable lambdas for status screen slots: a 16 dp list gap and a padded hero shield
 * card, which the surface value shows by passing the card lambda to Surface.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.melsatro.sentinel.ui.screens.status.StatusHeroShieldCard

/**
 * Because of the LazyItemScope receiver, this lambda can only be invoked from lazy list item
 * content.
 */
val statusSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}

val statusHeroCardContent: @Composable () -> Unit = {
    StatusHeroShieldCard(
        true,
        false,
        {},
        modifier = Modifier.padding(16.dp),
    )
}

val statusHeroSurface: @Composable () -> Unit = {
    Surface(content = statusHeroCardContent)
}
