/*
 * Describes one tool call's name, completion, optional summary and failure flag.
 */
package com.fentatro.app.ui.chat

data class ToolStatus(
    val name: String,
    val done: Boolean = false,
    val summary: String? = null,
    val failed: Boolean = false,
)
