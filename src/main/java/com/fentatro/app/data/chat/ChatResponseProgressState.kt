/*
 * Lists the three states a chat response's progress can take.
 */
package com.fentatro.app.data.chat

enum class ChatResponseProgressState {
    Active,
    ReadyUnseen,
    Error,
}
