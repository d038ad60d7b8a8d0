/*
 * Collects streamed chat chunks into a passed-in StringBuilder and updates passed-in Ref holders,
 * so the results outlive the collection. Delta text is appended under a 524,288-byte UTF-8 cap.
 * Non-recoverable errors abort the collection, recoverable ones are only recorded, and non-empty
 * web search results set a flag.
 */
package com.fentatro.app.data.features

import com.fentatro.app.data.api.ChatStreamChunk

import java.nio.charset.StandardCharsets

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

private class StreamStructuredCollector<T>(
    private val outputBytes: Ref.LongRef,
    private val output: StringBuilder,
    private val webSearchSeen: Ref.BooleanRef,
    private val recoverableError: Ref.ObjectRef<String?>,
) : FlowCollector<ChatStreamChunk> {
    override suspend fun emit(chunk: ChatStreamChunk) {
        currentCoroutineContext().ensureActive()
        when (chunk) {
            is ChatStreamChunk.Delta -> {
                // Counts UTF-8 bytes rather than chars, so a Cyrillic letter adds 2.
                val bytesAdded =
                    chunk.value.toByteArray(StandardCharsets.UTF_8).size.toLong()
                if (outputBytes.element + bytesAdded > 524_288L) {
                    throw FeatureStructuredOutputException("Ответ Ермолая оказался слишком большим")
                }
                output.append(chunk.value)
                outputBytes.element += bytesAdded
            }
            is ChatStreamChunk.Error -> {
                if (!chunk.recoverable) {
                    // The message is trimmed and cut to 240 chars, and a blank message gets a
                    // fallback.
                    val safeMessage = chunk.message.trim().take(240).ifBlank {
                        "Ермолай не смог обработать материал"
                    }
                    throw FeatureAiRemoteException(safeMessage)
                }
                // Only the latest recoverable message is kept.
                recoverableError.element = chunk.message
            }
            is ChatStreamChunk.WebSearchResult -> if (chunk.results.isNotEmpty()) webSearchSeen.element = true
            else -> Unit
        }
    }
}
