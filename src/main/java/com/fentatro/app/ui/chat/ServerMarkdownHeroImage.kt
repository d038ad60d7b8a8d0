/*
 * Carries a resolved hero image URL, its description and leftover markdown.
 */
package com.fentatro.app.ui.chat

data class ServerMarkdownHeroImage(
    val imageUrl: String,
    val contentDescription: String,
    val displayMarkdown: String,
)
