/*
 * Session record of id, title and creation time, each defaulting to empty.
 */
package com.fentatro.app.data.hub

data class HubSessionDto(
    val id: String = "",
    val title: String = "",
    val created_at: String = ""
)
