/*
 * Holds one trailing envelope: its feature kind, starting index and raw JSON text.
 */
package com.fentatro.app.data.features

internal data class TrailingEnvelope(
    val kind: ChatFeatureKind,
    val startIndex: Int,
    val json: String,
)
