/*
 * Holds one brief card: its section, importance, text, supporting evidence, optional metadata and
 * offered actions.
 */
package com.fentatro.app.domain.models

data class BriefCard(
    val id: String,
    val slotId: String?,
    val section: BriefSection,
    val importance: Int,
    val title: String,
    val body: String,
    val whyShown: String?,
    val evidence: List<Evidence>,
    val freshness: String?,
    val confidence: Double?,
    val actions: List<BriefAction>,
)
