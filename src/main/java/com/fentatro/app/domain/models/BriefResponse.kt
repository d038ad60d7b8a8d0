/*
 * Holds one brief's cards plus a quiet-day flag, optional message and metadata.
 */
package com.fentatro.app.domain.models

data class BriefResponse(
    val briefId: String?,
    val generatedAtISO: String?,
    val localDate: String?,
    val quietDay: Boolean,
    val message: String?,
    val cards: List<BriefCard>,
)
