/*
 * Holds one Wikimedia entity's id plus its optional description and label.
 */
package com.fentatro.app.data.web

data class WikimediaEntity(
    val id: String,
    val description: String?,
    val label: String?
)
