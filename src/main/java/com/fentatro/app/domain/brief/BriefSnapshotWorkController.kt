package com.fentatro.app.domain.brief

import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.ui.AppVisibilityMonitor
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground-only brief snapshot collection. The upload only runs while the app is already open;
 * logout/account-switch cancellation also stops a just-launched foreground upload.
 */
@Singleton
internal class BriefSnapshotWorkController @Inject constructor(
    private val uploader: Provider<BriefSnapshotUploader>,
    private val tokenStore: TokenStore,
) : AccountScopedWorkCanceller {
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobLock = Any()
    private var snapshotJob: Job? = null

    fun scheduleAfterForeground() {
        // LAZY start means the job is stored in snapshotJob before it can run, so cancelAndJoin
        // cannot miss a job that has already begun.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Let the current screen load finish before collection begins. The uploader's
                // rate limiter still limits how often snapshots are actually uploaded.
                delay(BRIEF_SNAPSHOT_STARTUP_DELAY_MILLIS)
                // The app may have gone to the background during the delay.
                if (!AppVisibilityMonitor.isForeground.value) return@launch

                // Re-read after startup delay: another account may have signed in while we waited.
                val snapshot = tokenStore.currentSession()
                if (snapshot.accessToken.isNullOrBlank()) return@launch
                uploader.get().uploadIfDue(snapshot)
            } catch (t: CancellationException) {
                // Rethrown so cancelAndJoin sees a cancelled job instead of the failure being
                // swallowed below.
                throw t
            } catch (_: Throwable) {
                // Opportunistic work: failures must never escape into the app.
            }
        }
        // The newest request replaces the previous one. The old job is cancelled outside the lock.
        val previous = synchronized(jobLock) {
            snapshotJob.also { snapshotJob = job }
        }
        previous?.cancel()
        job.start()
    }

    override suspend fun cancelAndJoin() {
        val job = synchronized(jobLock) {
            // Clearing the slot means a later cancel does not wait on the same job again.
            snapshotJob.also { snapshotJob = null }
        }
        job?.cancelAndJoin()
    }

    private companion object {
        const val TAG = "BriefSnapshotWork"
        const val BRIEF_SNAPSHOT_STARTUP_DELAY_MILLIS = 3_500L
    }
}
