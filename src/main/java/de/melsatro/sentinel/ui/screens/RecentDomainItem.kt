/*
 * Immutable row data for one recent domain; every flag defaults to false and associatedApp to
 * null.
 */
package de.melsatro.sentinel.ui.screens

internal data class RecentDomainItem(
    val domain: String,
    val category: String,
    val count: Int,
    val timeAgo: String,
    val isCustomBlocked: Boolean = false,
    val isCustomWhitelisted: Boolean = false,
    val isCategoryDisabled: Boolean = false,
    val isAppMuted: Boolean = false,
    val associatedApp: String? = null
)
