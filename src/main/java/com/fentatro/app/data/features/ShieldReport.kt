/*
 * Bundles an overall ShieldRisk, headline, summary, ShieldSignal list and action strings, plus a
 * web-verified flag; safeReply may be null.
 */
package com.fentatro.app.data.features

data class ShieldReport(
    val schema: String,
    val risk: ShieldRisk,
    val headline: String,
    val summary: String,
    val signals: List<ShieldSignal>,
    val actions: List<String>,
    val safeReply: String?,
    val webVerified: Boolean,
)
