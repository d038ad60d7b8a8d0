/*
 * Hub action response; ok defaults to false and every other field may be null.
 */
package com.fentatro.app.data.hub

data class HubActionResponseDto(
    val ok: Boolean = false,
    val metadata: HubOpenMetadataDto? = null,
    val session: HubSessionDto? = null,
    val state: String? = null,
    val outcome: String? = null,
)
