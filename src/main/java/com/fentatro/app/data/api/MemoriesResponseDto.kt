/*
 * Wraps a list of memory facts, which is empty unless one is given.
 */
package com.fentatro.app.data.api

data class MemoriesResponseDto(
    val memories: List<MemoryFactDto> = emptyList()
)
