/*
 * Pairs a CodeLanguage with an integer score; Kotlin makes it file-private.
 */
package com.fentatro.app.ui.chat

private data class LanguageGuess(
    val language: CodeLanguage,
    val score: Int,
)
