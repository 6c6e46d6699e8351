/*
 * There are four settings sections, and SettingNavItem.id refers to these constants.
 */
package de.melsatro.sentinel.ui.screens

// Sektionen-IDs
enum class SettingsSectionId {
    GENERAL,
    TELEMETRY,
    SUPPORT,
    HELP
}
