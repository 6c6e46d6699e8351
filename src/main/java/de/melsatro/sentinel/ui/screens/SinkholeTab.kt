package de.melsatro.sentinel.ui.screens

/** Tab selection for [SinkholeScreen]. */
enum class SinkholeTab {
    OVERVIEW,
    RULES
}
