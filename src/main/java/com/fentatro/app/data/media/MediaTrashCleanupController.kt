/*
 * Purges expired trash media in a background IO scope. Each scheduleAfterForeground call replaces
 * the earlier cleanup job and cancels it, so at most one scheduled purge keeps running. The purge
 * is skipped when the current session has no access token. purgeNow calls the manager directly,
 * outside this job tracking, and cancelAndJoin stops and awaits the tracked job.
 */
package com.fentatro.app.data.media

import com.fentatro.app.data.auth.TokenStore
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

@Singleton
class MediaTrashCleanupController @Inject constructor(
    private val manager: MediaTrashManager,
    private val tokenStore: TokenStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobLock = Any()
    private var cleanupJob: Job? = null

    fun scheduleAfterForeground() {
        // Starting lazily lets the job be stored before it can run or finish.
        val newJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val sessionSnapshot = tokenStore.currentSession()
                if (sessionSnapshot.accessToken.isNullOrBlank()) return@launch
                manager.purgeExpired(sessionSnapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Cleanup failures are ignored.
            }
        }
        // Swapping under the lock means each concurrent caller cancels exactly the job it
        // displaced.
        val previousJob = synchronized(jobLock) {
            val oldJob = cleanupJob
            cleanupJob = newJob
            oldJob
        }
        previousJob?.cancel()
        newJob.start()
    }

    suspend fun purgeNow(): MediaTrashMutationResult = manager.purgeExpired()

    suspend fun cancelAndJoin() {
        val existing = synchronized(jobLock) {
            val job = cleanupJob
            cleanupJob = null
            job
        }
        existing?.cancelAndJoin()
    }

    private companion object {
        const val TAG = "MediaTrashCleanup"
    }
}
