/*
 * Holds the received text and a reveal offset as an immutable value. Each append or advance
 * returns a copy, and the init checks keep the offset inside the text, never between a surrogate
 * pair and never past a trailing high surrogate.
 */
package com.fentatro.app.ui.chat

/**
 * Tracks received text and how much of it has been revealed so far.
 */
internal data class StreamingTextPacerState(
    val receivedText: String = "",
    val visibleEnd: Int = 0,
) {
    init {
        require(visibleEnd in 0..receivedText.length)
        require(!receivedText.splitsSurrogatePairAt(visibleEnd))
        require(visibleEnd <= streamingSafeVisibleEnd(receivedText))
    }

    val visibleText: String
        get() = receivedText.substring(0, visibleEnd)

    private val safeReceivedEnd: Int
        get() = streamingSafeVisibleEnd(receivedText)

    val remainingCodePoints: Int
        get() = receivedText.codePointCount(visibleEnd, safeReceivedEnd)

    val isDrained: Boolean
        get() = visibleEnd == safeReceivedEnd

    fun append(delta: String): StreamingTextPacerState {
        if (delta.isEmpty()) return this
        return copy(receivedText = receivedText + delta)
    }

    fun advance(): StreamingTextPacerState {
        val remaining = remainingCodePoints
        if (remaining == 0) return this
        // With 30 pending code points, this reveals ceil(30/6) = 5 now; the count is in code
        // points, so offsetByCodePoints never splits a pair.
        val codePointsToReveal = adaptiveStreamingRevealCodePoints(remaining)
        return copy(
            visibleEnd = receivedText.offsetByCodePoints(
                visibleEnd,
                codePointsToReveal,
            ),
        )
    }
}
