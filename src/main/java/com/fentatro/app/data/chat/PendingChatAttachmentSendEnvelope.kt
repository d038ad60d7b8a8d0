/*
 * Carries one message's session and message ids, timestamps, visible and prompt text, optional
 * overrides and flags as a single immutable value; both chat feature kinds default to null when
 * omitted.
 */
package com.fentatro.app.data.chat

data class PendingChatAttachmentSendEnvelope(
    val serverSessionId: String,
    val localSessionId: String,
    val userMessageId: String,
    val assistantMessageId: String,
    val assistantCreatedAtMillis: Long,
    val sentAtMillis: Long,
    val visibleUserText: String,
    val promptText: String,
    val displayOverride: String?,
    val urlAttachment: String?,
    val webEnabled: Boolean,
    val voiceConversationAutoWeb: Boolean,
    val detailedEnabled: Boolean,
    val chatFeatureKind: String? = null,
    val chatFeatureInputKind: String? = null
)
