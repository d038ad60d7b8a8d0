/*
 * Lists the three island surfaces, chosen from visibility and panel expansion.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceConversationIslandSurface {
    Hidden,
    Expanded,
    Compact,
}
