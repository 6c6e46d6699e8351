/*
 * Lists the three protection tab kinds: app firewall, tracker protection and live log.
 */
package de.melsatro.sentinel.ui.screens.protection

enum class ProtectionTabType { APPS_FIREWALL, TRACKER_PROTECTION, LIVE_LOG }
