/*
 * Holds the island's collapsed and expanded bounds together as one value.
 */
package com.fentatro.app.ui.chat

internal data class VoiceConversationIslandMorphGeometry(
    val collapsed: VoiceConversationIslandBounds,
    val expanded: VoiceConversationIslandBounds,
)
