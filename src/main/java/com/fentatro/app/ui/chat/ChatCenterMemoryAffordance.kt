/*
 * Pairs a message id with memory facts; primaryFactId is the first fact's id, or null when the
 * list is empty.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.MemoryUsedFact

internal data class ChatCenterMemoryAffordance(
    val messageId: String,
    val facts: List<MemoryUsedFact>
) {
    val factCount: Int get() = facts.size
    val primaryFactId: String? get() = facts.firstOrNull()?.id
}
