/*
 * Result of a pairing confirmation; both flags default false, message optional.
 */
package com.fentatro.app.data.api

data class WebPairConfirmResponse(
    val success: Boolean = false,
    val ok: Boolean = false,
    val message: String? = null
)
