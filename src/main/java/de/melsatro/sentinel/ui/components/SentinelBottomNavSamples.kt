package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SentinelBottomNavSamples {
    internal val toolsTabSelected: @Composable () -> Unit = {
        SentinelBottomNav(2, {})
    }

    /**
     * Same call as above, but wrapped in a box offset 180 dp from the top and passing Modifier and
     * a trailing 1 explicitly.
     */
    internal val toolsBubbleOpen: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(top = 180.dp)) {
            SentinelBottomNav(2, {}, Modifier, 1)
        }
    }
}
