/*
 * Enumerates the four states a web search can show in chat.
 */
package com.fentatro.app.ui.chat

enum class WebSearchUiStatus {
    Idle,
    Searching,
    Done,
    Error
}
