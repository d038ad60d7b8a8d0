/*
 * Response holding an optional HubCardDto card, null when none is given.
 */
package com.fentatro.app.data.hub

data class HubStateResponseDto(
    val card: HubCardDto? = null
)
