/*
 * Response to confirming a memory; defaults cover fields absent from the payload.
 */
package com.fentatro.app.data.api

data class ConfirmMemoryResponseDto(
    val ok: Boolean = false,
    val id: String? = null,
    val confirmed: Int = 0
)
