/*
 * Immutable data for one chat reply while it streams, pairing server and local session ids with
 * the expected auth session, the reply text, generated media, memory facts, web search results and
 * feature flags. As a data class it is compared by value, and changes are made by building new
 * copies.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.web.WebSearchImage
import com.fentatro.app.domain.models.GeneratedMediaType

/**
 * visibleContent takes its default from content only at construction, so a later copy that changes
 * only content leaves visibleContent unchanged. A new instance starts with streaming set to true,
 * and lastNetworkProgressAtMs has no default, so every caller must supply it.
 */
data class ActiveChatStream(
    val serverSessionId: String,
    val localSessionId: String,
    val messageId: String,
    val createdAt: Long,
    val sentAtMs: Long,
    val userText: String,
    val expectedSession: AuthSessionSnapshot,
    val content: String,
    val visibleContent: String = content,
    val streaming: Boolean = true,
    val imageUrl: String? = null,
    val videoUrl: String? = null,
    val isGeneratingMedia: Boolean = false,
    val generatedMediaType: GeneratedMediaType? = null,
    val mediaPrompt: String? = null,
    val memoryUsed: List<MemoryUsedFact> = emptyList(),
    val pinned: Boolean = false,
    val privateSession: Boolean = false,
    val webSearchQuery: String? = null,
    val webSearchSources: List<WebSource> = emptyList(),
    val webSearchImage: WebSearchImage? = null,
    val chatFeatureKind: String? = null,
    val chatFeatureSafeText: String? = null,
    val chatFeatureInputKind: String? = null,
    val chatFeatureTransportSensitive: Boolean = false,
    val chatFeatureHadAttachment: Boolean = false,
    val lastNetworkProgressAtMs: Long,
    val backgroundedAtMs: Long? = null,
    val privateImageCleanupKey: String? = null
)
