/*
 * Holds one brief in raw form: every field is nullable with a null default, except quietDay, which
 * defaults to false.
 */
package com.fentatro.app.data.brief

internal data class BriefPayload(
    val briefId: String? = null,
    val generatedAtISO: String? = null,
    val localDate: String? = null,
    val quietDay: Boolean = false,
    val message: String? = null,
    val cards: List<BriefCardPayload>? = null
)
