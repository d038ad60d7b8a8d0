/*
 * Lists the categories used to tag highlighted message passages.
 */
package com.fentatro.app.ui.chat

enum class ConversationNavigatorHighlightKind {
    Decision, Conclusion, Commitment, Pinned
}
