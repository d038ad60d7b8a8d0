/*
 * Carries the reply to adding a memory: a success flag plus the created fact, which may be null.
 */
package com.fentatro.app.data.api

data class AddMemoryResponseDto(
    val success: Boolean = false,
    val memory: MemoryFactDto?
)
