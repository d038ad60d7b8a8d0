/*
 * Names three connection tones for the chat header by color.
 */
package com.fentatro.app.ui.chat

enum class ChatHeaderConnectionTone {
    Green,
    Yellow,
    Red,
}
