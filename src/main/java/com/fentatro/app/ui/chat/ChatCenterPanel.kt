/*
 * Names which chat center panel is open, with None meaning none; Files has no matching island
 * action.
 */
package com.fentatro.app.ui.chat

internal enum class ChatCenterPanel {
    None,
    AgentContext,
    ConversationMap,
    Memory,
    Files
}
