/*
 * Pairs the generation still being tracked with a completed one; either may be null.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderGenerationTransition(
    val tracked: ChatHeaderTrackedGeneration?,
    val completed: ChatHeaderTrackedGeneration?,
)
