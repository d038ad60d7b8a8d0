/*
 * Processing state of a document attached to a chat turn.
 */
package com.fentatro.app.ui.chat

enum class ChatDocumentTurnStatus {
    Processing,
    Ready,
    Failed
}
