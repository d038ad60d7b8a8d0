/*
 * Lets concurrent callers share one running call of the loader. The first caller starts a lazy
 * async job in the given scope, and later callers join it while it is still active. The last
 * waiter to leave cancels the job if it is still running. A mutex guards the shared flight and its
 * waiter count.
 */
package com.fentatro.app.data.media

import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MediaPayloadSingleFlight(
    private val scope: CoroutineScope,
    private val loader: suspend () -> JsonElement,
) {
    private val mutex = Mutex()
    private var inFlight: ActiveMediaPayloadFlight? = null

    suspend fun load(): JsonElement {
        val active = mutex.withLock {
            // A finished or cancelled flight is never reused, so the next call after a failure
            // starts a fresh load.
            inFlight
                ?.takeIf { it.request.isActive }
                ?.also { activeFlight ->
                    activeFlight.waiterCount += 1
                }
                ?: ActiveMediaPayloadFlight(
                    request = scope.async(start = CoroutineStart.LAZY) { loader() },
                    waiterCount = 1,
                ).also { newFlight ->
                    inFlight = newFlight
                    newFlight.request.start()
                }
        }
        try {
            return active.request.await()
        } finally {
            // NonCancellable lets a cancelled caller still lock the mutex and decrement the count,
            // or the job would never be cancelled.
            withContext(NonCancellable) {
                val orphanedRequest = mutex.withLock {
                    active.waiterCount -= 1
                    if (active.waiterCount != 0) return@withLock null
                    if (inFlight === active) inFlight = null
                    active.request.takeIf { it.isActive }
                }
                // Cancels outside the lock, after the flight is already detached.
                orphanedRequest?.cancel()
            }
        }
    }
}
