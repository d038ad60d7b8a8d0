/*
 * Describes a chat quick command: its title, icon, user-visible text, behavior, execution hint and
 * optional follow-up prompt.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.ui.components.FlowIconKind

data class QuickCommand(
    val id: String,
    val title: String,
    val icon: FlowIconKind,
    val visibleUserText: String,
    val behavior: QuickCommandBehavior,
    val executionHint: String,
    val followUpPrompt: String? = null
)
