/*
 * Small UI helpers: toasts from text or a string resource, two haptic shortcuts, finding the
 * activity behind a context, and stripping leading symbol characters from a label.
 */
package de.melsatro.sentinel.util

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

fun Context.showToast(
    message: String,
    isLong: Boolean = false
) {
    if (message.isBlank()) return
    Toast.makeText(
        this,
        message,
        if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    ).show()
}

fun Context.showToastRes(
    @StringRes resId: Int,
    isLong: Boolean = false
) {
    Toast.makeText(
        this,
        getString(resId),
        if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    ).show()
}

fun HapticFeedback.vibrateTouch() {
    performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

fun HapticFeedback.vibrateLongPress() {
    performHapticFeedback(HapticFeedbackType.LongPress)
}

fun Context.findActivity(): ComponentActivity? {
    var context = this
    // Unwraps ContextWrapper layers through baseContext until a ComponentActivity appears; a
    // context that is not a wrapper ends the walk with null.
    while (context is ContextWrapper) {
        if (context is ComponentActivity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Removes only a leading run of symbol, joiner, keycap and variation-selector characters plus the
 * whitespace after it, then trims the rest.
 */
fun String.stripLeadingEmoji(): String = replace(
    "^[\\p{So}\\p{Cn}\\p{Sk}\\u200D\\u20E3\\u2190-\\u2BFF\\uFE00-\\uFE0F]+\\s*".toRegex(),
    ""
).trim()

fun stripEmoji(text: String): String = text.stripLeadingEmoji()
