/*
 * Holds one reply's text content together with optional image or video links, media-generation
 * fields and chat-feature fields; only the content has no default.
 */
package com.fentatro.app.data.chat

data class PendingChatRecoveryTerminalReply(
    val content: String,
    val imageUrl: String? = null,
    val videoUrl: String? = null,
    val isGeneratingMedia: Boolean = false,
    val generatedMediaType: String? = null,
    val mediaPrompt: String? = null,
    val chatFeatureKind: String? = null,
    val chatFeatureSafeText: String? = null,
    val chatFeatureInputKind: String? = null,
    val chatFeatureTransportSensitive: Boolean = false
)
