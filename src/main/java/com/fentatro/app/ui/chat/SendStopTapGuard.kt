package com.fentatro.app.ui.chat

/**
 * Rejects a repeated send tap, and a stop tap right after a send, while they fall within
 * [guardWindowMs] of the last accepted send tap.
 */
internal class SendStopTapGuard(
    private val clock: () -> Long,
    private val guardWindowMs: Long = 800L,
) {
    private var lastSendTapAt: Long? = null

    fun trySend(): Boolean {
        val now = clock()
        val lastTap = lastSendTapAt
        // With an 800 ms window and a send at 1000, a send at 1500 is rejected without moving the
        // window; one at 1800 is accepted.
        if (lastTap != null && now - lastTap < guardWindowMs) return false
        lastSendTapAt = now
        return true
    }

    fun tryStop(): Boolean {
        val lastTap = lastSendTapAt
        if (lastTap != null && clock() - lastTap < guardWindowMs) return false
        // An accepted stop clears the window, so the next send is accepted at once.
        lastSendTapAt = null
        return true
    }
}
