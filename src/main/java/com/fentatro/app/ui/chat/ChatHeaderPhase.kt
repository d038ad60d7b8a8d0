/*
 * Lists the three layout phases of the chat header: expanded, transition and island.
 */
package com.fentatro.app.ui.chat

internal enum class ChatHeaderPhase {
    Expanded,
    Transition,
    Island,
}
