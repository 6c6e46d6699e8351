package de.melsatro.sentinel.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Created on first use and shared by every SessionManager receiver. It starts at 0 and is only
 * ever incremented.
 */
private val composeSessionVersion: MutableIntState by lazy { mutableIntStateOf(0) }

/**
 * Compose-facing observation hook for session updates.
 * Read this value in a composable to recompose whenever session state changes.
 */
fun SessionManager.getSessionVersion(): MutableIntState = composeSessionVersion

fun notifyComposeSessionChanged() {
    // Any failure while writing the snapshot state is swallowed, so notifying never throws to the
    // caller.
    runCatching {
        composeSessionVersion.intValue = composeSessionVersion.intValue + 1
    }
}
