/*
 * Immutable description of one web image result; license, aspect ratio and attribution have
 * defaults.
 */
package com.fentatro.app.data.web

data class WebSearchImage(
    val imageUrl: String,
    val sourcePageUrl: String,
    val contentDescription: String,
    val license: String = "CC0",
    val aspectRatio: Float = 16f / 9f,
    val attribution: String? = null
)
