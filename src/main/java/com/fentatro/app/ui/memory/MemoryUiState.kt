/*
 * Holds everything the memory screen shows as one immutable value, with separate flags for general
 * loading, file loading and file uploading. Every field has a default, so MemoryUiState() is an
 * empty, idle screen, and being a data class it can be altered field by field with copy().
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.domain.models.MemorySummary
import com.fentatro.app.domain.models.MemoryTreeNode
import com.fentatro.app.domain.models.SharedChatLink
import com.fentatro.app.ui.components.ActionFeedback

data class MemoryUiState(
    val facts: List<MemoryFact> = emptyList(),
    val tree: List<MemoryTreeNode> = emptyList(),
    val summary: MemorySummary = MemorySummary(),
    val inbox: List<MemoryFact> = emptyList(),
    val files: List<FileItem> = emptyList(),
    val sharedLinks: List<SharedChatLink> = emptyList(),
    val factsLoadState: MemoryFactsLoadState = MemoryFactsLoadState.Idle,
    val loading: Boolean = false,
    val filesLoading: Boolean = false,
    val uploadingFile: Boolean = false,
    val busyAction: String? = null,
    val errorMessage: String? = null,
    val actionFeedback: ActionFeedback? = null,
)
