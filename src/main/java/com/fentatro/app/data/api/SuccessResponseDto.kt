/*
 * Holds one success flag, which is false unless the JSON says true.
 */
package com.fentatro.app.data.api

data class SuccessResponseDto(
    val success: Boolean = false
)
