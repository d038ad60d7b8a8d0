/*
 * Sets doneSeen when a Done chunk arrives and returns false for it, and returns true for any other
 * chunk.
 */
package com.fentatro.app.data.features

import com.fentatro.app.data.api.ChatStreamChunk

import kotlin.jvm.internal.Ref

private suspend fun streamStructuredDoneCheck(chunk: ChatStreamChunk, doneSeen: Ref.BooleanRef) = when (chunk) {
    is ChatStreamChunk.Done -> { doneSeen.element = true; false }
    else -> true
}
