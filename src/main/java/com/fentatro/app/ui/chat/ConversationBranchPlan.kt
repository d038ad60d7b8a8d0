/*
 * Immutable value that bundles a branch action's kind, source message, draft text, context and
 * auto-send flag.
 */
package com.fentatro.app.ui.chat

data class ConversationBranchPlan(
    val kind: ConversationBranchKind,
    val sourceMessageId: String,
    val sourcePreview: String,
    val draft: String,
    val apiText: String?,
    val context: String,
    val autoSend: Boolean,
)
