/*
 * One finding with a title, evidence text, and its own ShieldRisk severity.
 */
package com.fentatro.app.data.features

data class ShieldSignal(
    val title: String,
    val evidence: String,
    val severity: ShieldRisk,
)
