/*
 * Pairs the reducer's next state with effects, which default to none.
 */
package com.fentatro.app.ui.chat

data class VoiceConversationTransition(
    val state: VoiceConversationState,
    val effects: List<VoiceConversationEffect> = emptyList(),
)
