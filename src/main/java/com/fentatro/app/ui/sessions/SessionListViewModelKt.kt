/*
 * Helpers for the session list that narrow chat response progress to given accounts, index draft
 * summaries by session and decide when a pending response needs recovery.
 * pendingResponseRecoverySignals turns a stream of progress maps into a trigger stream that fires
 * once on start and again whenever the non-empty list of recovering background responses changes;
 * pendingCheckpointNeedsRecovery applies the same test to one checkpoint.
 */
@file:JvmName("SessionListViewModelKt")

package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.ChatDraftSummary
import com.fentatro.app.data.chat.ChatResponseProgress
import com.fentatro.app.data.chat.ChatResponseProgressStage
import com.fentatro.app.data.chat.ChatResponseProgressState
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

internal const val SESSION_FEEDBACK_COUNTDOWN_MILLIS = 2_000L

internal fun pendingResponseRecoverySignals(
    accountHashes: Set<String>,
    progress: Flow<Map<String, ChatResponseProgress>>,
): Flow<Unit> =
    progress
        .map { records ->
            records.values
                .asSequence()
                .filter {
                    // A response counts only when it belongs to one of the accounts, is active,
                    // runs in the background and is in the recovering stage; with an empty account
                    // set nothing matches, so only the start emission remains.
                    it.accountHash in accountHashes &&
                        it.state == ChatResponseProgressState.Active &&
                        it.isBackground &&
                        it.stage == ChatResponseProgressStage.Recovering
                }
                .map { it.responseId }
                .toList()
        }
        .distinctUntilChanged()
        .filter { it.isNotEmpty() }
        .map {}
        .onStart { emit(Unit) }

internal fun sessionResponseProgressForAccounts(
    progress: Map<String, ChatResponseProgress>,
    accountHashes: Set<String>,
): Map<String, ChatResponseProgress> =
    if (accountHashes.isEmpty()) {
        // No accounts yields no progress rather than all of it.
        emptyMap()
    } else {
        progress.filterValues { it.accountHash in accountHashes }
    }

/**
 * Summaries without a session id are dropped, and if two share an id, toMap keeps the later one.
 */
internal fun chatDraftSummariesBySessionId(
    summaries: List<ChatDraftSummary>,
): Map<String, ChatDraftSummary> =
    summaries
        .mapNotNull { summary ->
            summary.sessionId?.let { sessionId -> sessionId to summary }
        }
        .toMap()

internal fun pendingCheckpointNeedsRecovery(
    checkpoint: PendingChatRecoveryCheckpoint,
    progress: Map<String, ChatResponseProgress>,
): Boolean {
    // The server session id is tried before the local one, and a record counts only if its
    // response id and account both match the checkpoint.
    val matching = listOf(checkpoint.serverSessionId, checkpoint.localSessionId).firstNotNullOfOrNull { sessionId ->
        sessionId?.let(progress::get)
            ?.takeIf { it.responseId == checkpoint.assistantMessageId && it.accountHash == checkpoint.accountHash }
    }
    // No matching record means nothing is tracking this response, so recovery is needed.
    if (matching == null) return true
    return matching.state == ChatResponseProgressState.Active &&
        matching.isBackground &&
        matching.stage == ChatResponseProgressStage.Recovering
}

internal fun feedbackDeadline(): Long = System.currentTimeMillis() + SESSION_FEEDBACK_COUNTDOWN_MILLIS

internal fun Throwable.userMessage(): String = message
    ?.takeIf { it.isNotBlank() }
    ?: "Не удалось выполнить действие. Проверьте подключение и повторите попытку"

internal val PENDING_RESPONSE_RECOVERY_DELAYS_MS =
    longArrayOf(2_000L, 5_000L, 10_000L, 15_000L, 20_000L, 30_000L, 30_000L)
