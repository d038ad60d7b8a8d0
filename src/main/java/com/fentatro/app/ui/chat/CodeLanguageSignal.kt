/*
 * Ties a language id to a regex and a point weight; being private, it is visible only inside this
 * file.
 */
package com.fentatro.app.ui.chat

private data class CodeLanguageSignal(
    val id: String,
    val points: Int,
    val pattern: Regex,
)
