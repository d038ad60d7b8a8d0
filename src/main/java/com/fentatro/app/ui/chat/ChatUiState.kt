package com.fentatro.app.ui.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.integrations.IntegrationDefinition
import com.fentatro.app.data.network.NetworkConnectionQuality
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.domain.models.SharedChatLink

/** Immutable UI state for the currently visible chat session. */
data class ChatUiState(
    val sessionId: String? = null,
    val title: String = "Новый чат",
    val messages: List<ChatMessage> = emptyList(),
    val privateModeEnabled: Boolean = false,
    val privateModeLocked: Boolean = false,
    val draft: String = "",
    val draftHasVoice: Boolean = false,
    val webSearchEnabled: Boolean = false,
    val webSearchStatus: WebSearchUiStatus = WebSearchUiStatus.Idle,
    val detailedAnswerEnabled: Boolean = false,
    val networkQuality: NetworkConnectionQuality = NetworkConnectionQuality.Good,
    val networkAvailable: Boolean = true,
    val sending: Boolean = false,
    val uploading: Boolean = false,
    val attachmentUploadIsImage: Boolean = false,
    val attachmentUploadProgress: Int? = null,
    val attachmentUploadName: String? = null,
    val attachmentRetryAvailable: Boolean = false,
    val attachment: ChatAttachment? = null,
    val additionalAttachments: List<ChatAttachment> = emptyList(),
    val attachmentTransfers: List<ChatAttachmentTransfer> = emptyList(),
    val mediaGenerationProgressByMessage: Map<String, MediaGenerationProgressState> = emptyMap(),
    val urlAttachment: String? = null,
    val suggestions: List<QuickCommand> = defaultSuggestions,
    val toolStatuses: Map<String, ToolStatus> = emptyMap(),
    val agentContext: AgentChatContext? = null,
    val pendingFactConfirmation: List<MemoryFact>? = null,
    val activeIntegrationSuggestion: IntegrationDefinition? = null,
    val lastWebSearch: WebSearchPanel? = null,
    val webSearchPanels: Map<String, WebSearchPanel> = emptyMap(),
    val calendarPermissionRequestId: Int = 0,
    val calendarPermissionRequestRequiresWrite: Boolean = false,
    val projectId: String? = null,
    val projectName: String? = null,
    val branchOrigin: ChatBranchOrigin? = null,
    val error: String? = null,
    val retryAvailable: Boolean = false,
    val creatingSharedLink: Boolean = false,
    val sharedLinkToShare: SharedChatLink? = null,
    val aiResponseRatings: Map<String, AiResponseRating> = emptyMap(),
    val confirmedAiResponseRatings: Map<String, AiResponseRating> = emptyMap(),
    val aiResponseReportTarget: AiResponseReportTarget? = null,
    val aiResponseReportSubmitting: Boolean = false,
    val aiResponseReportError: String? = null,
    val feedback: String? = null,
)
