package com.fentatro.app.ui.chat

/** Actions that start a new conversation branch from a message. */
enum class ConversationBranchKind {
    /**
     * Stored in ConversationBranchPlan.kind, so exhaustive when expressions over it must cover all
     * three cases.
     */
    EditUserMessage,
    ContinueAfterMessage,
    RegenerateAssistantResponse,
}
