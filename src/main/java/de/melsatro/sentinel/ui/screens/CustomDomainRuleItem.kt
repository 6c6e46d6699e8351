/*
 * Pairs a custom domain with a flag that marks it as a blacklist rule.
 */
package de.melsatro.sentinel.ui.screens

internal data class CustomDomainRuleItem(
    val domain: String,
    val isBlacklist: Boolean,
)
