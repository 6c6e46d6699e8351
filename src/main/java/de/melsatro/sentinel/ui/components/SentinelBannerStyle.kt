/*
 * Lists four banner styles, ordered info, success, warning, error.
 */
package de.melsatro.sentinel.ui.components

enum class SentinelBannerStyle {
    INFO,
    SUCCESS,
    WARNING,
    ERROR
}
