/*
 * Pairs the brief's text and an optional generation time with an optional structured response.
 */
package com.fentatro.app.data.brief

import com.fentatro.app.domain.models.BriefResponse

data class GeneratedBrief(
    val text: String,
    val generatedAt: String?,
    /** Structured brief, if any. */
    val response: BriefResponse?
)
