/*
 * Session update with an optional title and pinned flag, each null unless given.
 */
package com.fentatro.app.data.api

data class SessionUpdateRequest(
    val title: String? = null,
    val pinned: Boolean? = null,
)
