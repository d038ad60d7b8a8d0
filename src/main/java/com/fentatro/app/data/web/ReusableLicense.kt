/*
 * Pairs a license display name with whether attribution is required, visible only within this
 * module.
 */
package com.fentatro.app.data.web

internal data class ReusableLicense(
    val displayName: String,
    val requiresAttribution: Boolean,
)
