/*
 * Lists the four outcomes a pending chat recovery checkpoint can record.
 */
package com.fentatro.app.data.chat

enum class PendingChatRecoveryOutcome {
    InFlight,
    Done,
    Interrupted,
    Failed,
}
