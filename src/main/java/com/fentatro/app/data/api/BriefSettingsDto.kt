/*
 * Brief schedule and topic settings, with defaults for values left out.
 */
package com.fentatro.app.data.api

data class BriefSettingsDto(
    val axes: List<String>? = emptyList(),
    val profession: String? = "base",
    val themes: List<String>? = emptyList(),
    val morningTime: String? = "07:00",
    val morningEnabled: Boolean? = false,
    val eveningTime: String? = "21:00",
    val eveningEnabled: Boolean? = false,
    val jitterWindow: Int? = 30,
    val userTz: String? = "Europe/Moscow",
)
