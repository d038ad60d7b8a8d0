/*
 * Serializes chat writes against chat deletions that cover sets of account hashes and session ids.
 * Writers go through commitIfOpen, which runs their block under the same mutex only when no
 * in-flight or durably deleted scope overlaps theirs. A deletion runs beginDeletion, optionally
 * makeDeletionDurable, then completeDeletion or cancelDeletion, while the injected callbacks
 * query, persist and remove tombstones. In-flight scopes sit in a mutex-guarded map mirrored into
 * a volatile list for lock-free reads.
 */
package com.fentatro.app.data.chat

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicLong

class ChatSessionDeletionGate(
    private val isDurablyDeleted: (ChatSessionDeletionScope) -> Boolean = { false },
    private val persistDeleted: (ChatSessionDeletionScope) -> Boolean = { true },
    private val removeDeleted: (ChatSessionDeletionScope) -> Boolean = { true },
) {
    private val mutex = Mutex()
    private val ticketIds = AtomicLong(0L)
    private val deleting = linkedMapOf<Long, ChatSessionDeletionScope>()
    // Ids whose tombstone has already been persisted, so it isn't written twice and cancelDeletion
    // knows to remove it.
    private val durableTicketIds = linkedSetOf<Long>()

    // Rebuilt after every change to deleting, so isBlocked can read it without the mutex.
    @Volatile
    private var deletingSnapshot: List<ChatSessionDeletionScope> = emptyList()

    // Lock-free, so it may lag a begin or cancel in progress; a scope with no account hashes or no
    // session ids always counts as blocked.
    fun isBlocked(scope: ChatSessionDeletionScope): Boolean {
        val normalized = scope.normalized()
        if (!normalized.isUsable()) return true
        if (deletingSnapshot.any { normalized.overlaps(it) }) return true
        return isDurablyDeleted(normalized)
    }

    // block runs while the mutex is held, so no deletion can start until it ends; Mutex is not
    // reentrant, so block must not call back into this gate.
    suspend fun <T> commitIfOpen(scope: ChatSessionDeletionScope, block: suspend () -> T): T? = mutex.withLock {
        val normalized = scope.normalized()
        if (!normalized.isUsable() || isBlockedLocked(normalized)) return@withLock null
        block()
    }

    // The scope is resolved inside the lock, so the scope checked is the one current when block
    // runs.
    suspend fun <T> commitIfOpen(resolveScope: suspend () -> ChatSessionDeletionScope?, block: suspend () -> T): T? = mutex.withLock {
        val scope = resolveScope()?.normalized()
        if (scope == null || !scope.isUsable() || isBlockedLocked(scope)) {
            return@withLock null
        }
        block()
    }

    suspend fun beginDeletion(
        initialScope: ChatSessionDeletionScope,
        expandScope: suspend (ChatSessionDeletionScope) -> ChatSessionDeletionScope = { it },
    ): ChatSessionDeletionTicket? = mutex.withLock {
        val normalizedInitial = initialScope.normalized()
        // Checking before expandScope refuses a blocked chat without expanding; the expanded scope
        // is checked again since it may reach other sessions.
        if (!normalizedInitial.isUsable() || isBlockedLocked(normalizedInitial)) return@withLock null
        val scope = expandScope(normalizedInitial).normalized()
        if (!scope.isUsable() || isBlockedLocked(scope)) return@withLock null
        val id = ticketIds.incrementAndGet()
        deleting[id] = scope
        publishDeletingSnapshot()
        ChatSessionDeletionTicket(id, scope)
    }

    suspend fun makeDeletionDurable(ticket: ChatSessionDeletionTicket) {
        mutex.withLock {
            val scope = deleting[ticket.id]
                ?: error("Chat deletion ticket is no longer active")
            // A repeated call for a ticket already made durable does nothing.
            if (ticket.id in durableTicketIds) return@withLock
            check(persistDeleted(scope)) { "Unable to persist deleted chat tombstone" }
            durableTicketIds += ticket.id
        }
    }

    suspend fun cancelDeletion(
        ticket: ChatSessionDeletionTicket,
        restoreBeforeOpening: suspend () -> Unit = {},
    ) {
        mutex.withLock {
            val scope = deleting[ticket.id] ?: return@withLock
            // The tombstone is removed whether this ticket wrote it or storage already holds it.
            val tombstoneRemoved = ticket.id in durableTicketIds || isDurablyDeleted(scope)
            if (tombstoneRemoved) {
                check(removeDeleted(scope)) { "Unable to remove deleted chat tombstone" }
            }
            try {
                restoreBeforeOpening()
            } catch (e: Throwable) {
                // Restore failed: put the tombstone back so the chat stays deleted.
                if (tombstoneRemoved) {
                    runCatching {
                        check(persistDeleted(scope))
                    }.onFailure(e::addSuppressed)
                }
                // The ticket stays in deleting, so the scope remains blocked after a failed
                // restore.
                throw e
            }
            durableTicketIds.remove(ticket.id)
            deleting.remove(ticket.id)
            publishDeletingSnapshot()
        }
    }

    suspend fun <T> completeDeletion(ticket: ChatSessionDeletionTicket, block: suspend () -> T): T = mutex.withLock {
        val scope = deleting[ticket.id]
            ?: error("Chat deletion ticket is no longer active")
        // Persisting first means the tombstone exists even if block fails.
        if (ticket.id !in durableTicketIds) {
            check(persistDeleted(scope)) { "Unable to persist deleted chat tombstone" }
            durableTicketIds += ticket.id
        }
        try {
            block()
        } finally {
            durableTicketIds.remove(ticket.id)
            deleting.remove(ticket.id)
            publishDeletingSnapshot()
        }
    }

    private fun isBlockedLocked(scope: ChatSessionDeletionScope): Boolean =
        deleting.values.any(scope::overlaps) || isDurablyDeleted(scope)

    private fun publishDeletingSnapshot() {
        deletingSnapshot = deleting.values.toList()
    }

    private fun ChatSessionDeletionScope.isUsable(): Boolean =
        accountHashes.isNotEmpty() && sessionIds.isNotEmpty()
}
