/*
 * Lists the actions a chat center island can trigger, with None meaning no action.
 */
package com.fentatro.app.ui.chat

internal enum class ChatCenterIslandAction {
    None,
    AgentContext,
    ConversationMap,
    Memory
}
