/*
 * Immutable evidence record; type, ref and cited list cannot be null.
 */
package com.fentatro.app.domain.models

data class Evidence(
    val type: String,
    val ref: String,
    val source: String?,
    val excerpt: String?,
    val cited: List<String>,
    val timestampISO: String?,
    val confidence: Double?
)
