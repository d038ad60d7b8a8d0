/*
 * models each kind of streamed chat event as its own data class carrying only that event's
 * payload; since the interface is sealed, a when over a chunk can be exhaustive without an else
 * branch, so adding a subtype breaks such whens until they handle it.
 */
package com.fentatro.app.data.api

import com.fentatro.app.domain.models.GeneratedMediaType

/** one parsed event of a streamed chat response. */
sealed interface ChatStreamChunk {
    data class Delta(val value: String) : ChatStreamChunk
    data class Suggestions(val values: List<String>) : ChatStreamChunk
    /**
     * args defaults to an empty map, so a call built without arguments still has a non-null map.
     */
    data class ToolCall(
        val id: String,
        val name: String,
        val args: Map<String, String> = emptyMap(),
    ) : ChatStreamChunk
    data class ToolResult(val id: String, val summary: String?) : ChatStreamChunk
    data class WebSearchResult(val query: String, val results: List<WebSource>) : ChatStreamChunk
    data class MemoryUsed(val facts: List<MemoryUsedFact>) : ChatStreamChunk
    data class OpenLoop(val text: String, val category: String, val confidence: Double) : ChatStreamChunk
    data class MediaGenerationStarted(
        val mediaType: GeneratedMediaType,
        val prompt: String?,
        val progressPercent: Int? = null,
    ) : ChatStreamChunk
    /**
     * every field is nullable, unlike GenerationJobStarted, whose jobId and mediaType are
     * required.
     */
    data class MediaGenerationProgress(
        val jobId: String?,
        val mediaType: GeneratedMediaType?,
        val status: String?,
        val progressPercent: Int?,
    ) : ChatStreamChunk
    data class GenerationJobStarted(
        val jobId: String,
        val mediaType: GeneratedMediaType,
        val progressPercent: Int? = null,
    ) : ChatStreamChunk
    data class GeneratedImage(val media: GeneratedMediaDto) : ChatStreamChunk
    data class GeneratedVideo(val media: GeneratedMediaDto) : ChatStreamChunk
    data class MediaGenerationFailed(val message: String) : ChatStreamChunk
    data class NewsDigest(val digest: NewsDigestDto) : ChatStreamChunk
    /**
     * unless set, an error counts as non-recoverable and as raised after the stream began; code
     * and fileId stay null.
     */
    data class Error(
        val message: String,
        val recoverable: Boolean = false,
        val code: String? = null,
        val requestRejectedBeforeStream: Boolean = false,
        val fileId: String? = null,
    ) : ChatStreamChunk
    /**
     * all three fields are nullable, so a finishing event may carry no session or credit data.
     */
    data class Done(
        val sessionId: String?,
        val sessionTitle: String?,
        val creditsRemaining: Int?,
    ) : ChatStreamChunk
}
