/*
 * Defines five domain filter statuses, with ALL alongside the four specific ones.
 */
package de.melsatro.sentinel.ui.screens

enum class DomainFilterStatus {
    ALL, BLOCKED, WHITELISTED, CATEGORY_DISABLED, MUTED_IGNORED
}
