/*
 * Enum of three open outcomes: Opened, Unavailable, NoViewer.
 */
package com.fentatro.app.ui.chat

enum class ChatDocumentOpenResult {
    Opened,
    Unavailable,
    NoViewer
}
