/*
 * Session list, deserialized through a custom adapter that also accepts a bare JSON array.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(SessionsResponseDtoJsonAdapter::class)
data class SessionsResponseDto(
    val sessions: List<SessionDto> = emptyList(),
)
