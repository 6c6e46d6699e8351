package de.melsatro.sentinel.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.melsatro.sentinel.system.ForegroundAppDetector
import de.melsatro.sentinel.ui.screens.LifecycleObserverDisposable

/**
 * Whether usage access is granted; re-checked on every resume, so coming back from the system
 * settings page updates it.
 */
@Composable
fun rememberHasUsageStatsPermission(): Boolean {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var granted by remember(context) { mutableStateOf(ForegroundAppDetector.hasUsageStatsPermission(context)) }
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted = ForegroundAppDetector.hasUsageStatsPermission(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    return granted
}
