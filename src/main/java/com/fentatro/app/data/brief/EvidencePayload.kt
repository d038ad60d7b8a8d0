/*
 * Holds one evidence item in raw form; every field, including the cited list and the confidence
 * score, is nullable and defaults to null.
 */
package com.fentatro.app.data.brief

internal data class EvidencePayload(
    val type: String? = null,
    val ref: String? = null,
    val source: String? = null,
    val excerpt: String? = null,
    val cited: List<String>? = null,
    val timestampISO: String? = null,
    val confidence: Double? = null
)
