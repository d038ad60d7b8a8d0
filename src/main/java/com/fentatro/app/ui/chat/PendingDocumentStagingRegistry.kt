/*
 * Keeps a process-wide registry of document URIs that are being staged, with one lock guarding all
 * of its state. The begin and finish calls keep a count per URI in a StateFlow, so staging of the
 * same URI can overlap. Cancel calls invoke the cancellation handles registered for a URI. A
 * cancel for a URI that is still counted is remembered, so a handle registered later is cancelled
 * as soon as it arrives, until finish clears the count. Waiters suspend on the flow until their
 * URIs leave it.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

private val pendingDocumentStagingRegistryLock = Any()

/**
 * Maps each URI to the number of begin calls not yet matched by finish; a URI is removed once its
 * count reaches zero.
 */
private val activePendingDocumentStagingCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
private val pendingDocumentStagingCancellationHandles =
    mutableMapOf<String, MutableSet<PendingDocumentStagingCancellationHandle>>()
/**
 * URIs cancelled while still active; a handle registered for one of these is cancelled immediately
 * until finish drops the URI's count to zero.
 */
private val pendingDocumentStagingCancellationRequests = mutableSetOf<String>()

internal fun registerPendingDocumentStagingCancellation(
    uri: String,
    cancelAction: () -> Unit
): PendingDocumentStagingCancellationHandle {
    val handle = PendingDocumentStagingCancellationHandle(cancelAction)
    // Handles are gathered under the lock but cancelled after it is released, so cancel actions
    // never run while holding the registry lock.
    val cancellationsToInvoke = synchronized(pendingDocumentStagingRegistryLock) {
        pendingDocumentStagingCancellationHandles
            .getOrPut(uri) { mutableSetOf() }
            .add(handle)
        // When a cancel was already requested, the new handle and any siblings are removed and
        // cancelled instead of kept.
        if (uri in pendingDocumentStagingCancellationRequests) {
            pendingDocumentStagingCancellationHandles.remove(uri).orEmpty().toList()
        } else {
            emptyList()
        }
    }
    cancellationsToInvoke.forEach { it.cancel() }
    return handle
}

internal fun unregisterPendingDocumentStagingCancellation(
    uri: String,
    handle: PendingDocumentStagingCancellationHandle
) {
    synchronized(pendingDocumentStagingRegistryLock) {
        val handles = pendingDocumentStagingCancellationHandles[uri] ?: return
        handles.remove(handle)
        if (handles.isEmpty()) {
            pendingDocumentStagingCancellationHandles.remove(uri)
        }
    }
}

internal fun cancelPendingDocumentStaging(uri: String) {
    val handlesToCancel =
        synchronized(pendingDocumentStagingRegistryLock) {
            val handles =
                pendingDocumentStagingCancellationHandles.remove(uri).orEmpty().toList()
            // Only a URI still being staged keeps the request, so a stale request cannot cancel a
            // later, unrelated registration for an idle URI.
            if (uri in activePendingDocumentStagingCounts.value) {
                pendingDocumentStagingCancellationRequests.add(uri)
            } else {
                pendingDocumentStagingCancellationRequests.remove(uri)
            }
            handles
        }
    handlesToCancel.forEach { it.cancel() }
}

internal fun cancelAllPendingDocumentStaging() {
    val handlesToCancel =
        synchronized(pendingDocumentStagingRegistryLock) {
            val stagedUris = activePendingDocumentStagingCounts.value.keys
            pendingDocumentStagingCancellationHandles.values
                .flatten()
                .distinct()
                .also {
                    pendingDocumentStagingCancellationHandles.clear()
                    // Every active URI is marked, so handles registered after this call are
                    // cancelled too.
                    pendingDocumentStagingCancellationRequests.addAll(stagedUris)
                }
        }
    handlesToCancel.forEach { it.cancel() }
}

internal fun beginPendingDocumentStaging(uris: Collection<String>) {
    val stagedUris = uris
        .filter { it.isNotBlank() }
        .takeIf { it.isNotEmpty() }
        ?: return
    synchronized(pendingDocumentStagingRegistryLock) {
        // A new map is published instead of mutating the current one, because StateFlow only emits
        // when the assigned value differs from the previous one.
        val next = activePendingDocumentStagingCounts.value.toMutableMap()
        stagedUris.forEach { uri ->
            next[uri] = (next[uri] ?: 0) + 1
        }
        activePendingDocumentStagingCounts.value = next
    }
}

internal fun finishPendingDocumentStaging(uris: Collection<String>) {
    val stagedUris = uris
        .filter { it.isNotBlank() }
        .takeIf { it.isNotEmpty() }
        ?: return
    synchronized(pendingDocumentStagingRegistryLock) {
        val next = activePendingDocumentStagingCounts.value.toMutableMap()
        stagedUris.forEach { uri ->
            val updated = (next[uri] ?: 0) - 1
            if (updated > 0) {
                next[uri] = updated
            } else {
                next.remove(uri)
                pendingDocumentStagingCancellationRequests.remove(uri)
            }
        }
        activePendingDocumentStagingCounts.value = next
    }
}

fun activePendingDocumentStaging(uris: Collection<String>): Set<String> {
    val requestedUris = uris.filter { it.isNotBlank() }.toSet()
    if (requestedUris.isEmpty()) return emptySet()
    return activePendingDocumentStagingCounts.value.keys.intersect(requestedUris)
}

suspend fun awaitPendingDocumentStaging(
    uris: Collection<String>,
    timeoutMillis: Long? = null
): Boolean {
    val requestedUris = uris.filter { it.isNotBlank() }.toSet()
    // Returns true at once when none of the requested URIs is staging.
    if (requestedUris.isEmpty() ||
        activePendingDocumentStagingCounts.value.keys.none(requestedUris::contains)
    ) {
        return true
    }
    if (timeoutMillis == null) {
        awaitPendingDocumentStagingCompletion(requestedUris)
        return true
    }
    // Negative timeouts are treated as an immediate timeout.
    return withTimeoutOrNull(timeoutMillis.coerceAtLeast(0)) {
        // withTimeoutOrNull yields null on expiry, so false means some URI was still staging when
        // time ran out.
        awaitPendingDocumentStagingCompletion(requestedUris)
    } != null
}

// Suspends until none of the given URIs is still being staged.
private suspend fun awaitPendingDocumentStagingCompletion(uris: Set<String>) {
    // first also tests the current value, so this returns at once if the URIs cleared after the
    // caller's check.
    activePendingDocumentStagingCounts.first { counts -> counts.keys.none(uris::contains) }
}
