/*
 * Enumerates the four display states of the chat header's generation progress fill.
 */
package com.fentatro.app.ui.chat

internal enum class ChatHeaderGenerationFillState {
    Hidden,
    Indeterminate,
    Determinate,
    Complete,
}
