/*
 * Holds one risk-app entry as plain data: package and display name, optional security and privacy
 * scores, recommendation texts, and community fields, with equality and copying supplied by the
 * data class.
 */
package de.melsatro.sentinel.ui.screens.status

/**
 * Only packageName, appName and infoText must be passed; currentMode defaults to "allow" and the
 * other fields default to null, an empty string or false.
 */
data class StatusRiskAppItem(
    val packageName: String,
    val appName: String,
    val securityScore: Int? = null,
    val privacyScore: Int? = null,
    val infoText: String,
    val recommendedMode: String? = null,
    val problemExplanation: String = "",
    val recommendationText: String = "",
    val telemetryInfo: String? = null,
    val currentMode: String = "allow",
    val appDesc: String? = null,
    val acceptanceRate: Double? = null,
    val communityConsensus: String? = null,
    val isSwarmDivergent: Boolean = false,
    val collisionDomain: String? = null
)
