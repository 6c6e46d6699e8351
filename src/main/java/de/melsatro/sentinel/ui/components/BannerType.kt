/*
 * Lists four banner kinds: info, warning, success and error.
 */
package de.melsatro.sentinel.ui.components

enum class BannerType {
    INFO,
    WARNING,
    SUCCESS,
    ERROR
}
