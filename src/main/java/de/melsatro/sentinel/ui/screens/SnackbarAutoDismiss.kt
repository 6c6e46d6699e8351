/*
 * Clears a snackbar message after 3.5 seconds by setting its state to null.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun clearSnackbarAfterDelay(snackbarMessage: MutableState<String?>) {
    // If the calling coroutine is cancelled during this delay, the message is not cleared.
    delay(3500.milliseconds)
    snackbarMessage.value = null
}
