/*
 * Gson-readable mirror of one brief card: every field has a default, so JSON missing any key still
 * parses, with a missing importance read back as 0.
 */
package com.fentatro.app.data.brief

internal data class BriefCardPayload(
    val id: String? = null,
    val slotId: String? = null,
    val section: String? = null,
    val importance: Int = 0,
    val title: String? = null,
    val body: String? = null,
    val whyShown: String? = null,
    val evidence: List<EvidencePayload>? = null,
    val freshness: String? = null,
    val confidence: Double? = null,
    val actions: List<BriefActionPayload>? = null
)
