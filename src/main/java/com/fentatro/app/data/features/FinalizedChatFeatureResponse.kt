/*
 * Holds the response text alongside an optional decoded form; decoded may be null.
 */
package com.fentatro.app.data.features

data class FinalizedChatFeatureResponse(
    val content: String,
    val decoded: DecodedChatFeatureResponse?,
)
