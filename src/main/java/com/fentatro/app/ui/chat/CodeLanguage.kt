package com.fentatro.app.ui.chat

/**
 * Language of a code block, named by the same id as its [CodeLanguageSignal] entries.
 */
data class CodeLanguage(
    val id: String,
)
