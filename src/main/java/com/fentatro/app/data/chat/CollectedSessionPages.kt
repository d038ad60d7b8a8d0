/*
 * Holds a sessions response plus whether it may be incomplete.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.api.SessionsResponseDto

internal data class CollectedSessionPages(
    val response: SessionsResponseDto,
    val mayBeTruncated: Boolean
)
