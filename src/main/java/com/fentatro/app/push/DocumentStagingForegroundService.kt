/*
 * Runs a foreground service that copies chat documents from content providers into local draft
 * files, so the files are kept when the app is closed. Callers take a per-owner lease with acquire
 * and release, or force a run with recover. Both build an intent that carries parallel lists of
 * source and staged URIs, plus ClipData for the read grants. onStartCommand decodes that intent,
 * and enqueueRecovery claims each target, waits for the pending-document journal to list it, then
 * stages the batch with retried copies. Provider reads are tracked so a watchdog, an outside
 * cancel, a timeout or destroy can abort them. The service stops only when no target, forced
 * recovery or lease owner remains, and it checks this again on the main thread.
 */
package com.fentatro.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.fentatro.app.MainActivity
import com.fentatro.app.R
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.ui.chat.beginPendingDocumentStaging
import com.fentatro.app.ui.chat.cacheChatDocumentInputAtUri
import com.fentatro.app.ui.chat.cancelAllPendingDocumentStaging
import com.fentatro.app.ui.chat.finishPendingDocumentStaging
import com.fentatro.app.ui.chat.isDurableCachedChatDocument
import com.fentatro.app.ui.chat.launchDocumentProviderCancellation
import com.fentatro.app.ui.chat.registerPendingDocumentStagingCancellation
import com.fentatro.app.ui.chat.PENDING_DOCUMENT_STAGING_PARALLELISM
import com.fentatro.app.ui.chat.stagePendingDocumentBatch
import com.fentatro.app.ui.chat.unregisterPendingDocumentStagingCancellation
import com.fentatro.app.util.FileSizeLimitExceededException
import com.google.gson.Gson
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DocumentStagingForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed batch from cancelling other batches. onTimeout and onDestroy
     * cancel this scope, which also stops every read watchdog launched in it.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the staged URIs that a batch in this instance currently owns. When add returns false,
     * a plan redelivered while its batch still runs is dropped. When remove returns true,
     * finishPendingDocumentStaging runs exactly once per claim.
     */
    private val activeRecoveryTargets = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by staged URI, so teardown can reach reads that are blocked on IO threads.
     */
    private val activeProviderReads =
        ConcurrentHashMap<String, ActiveRecoveryProviderRead>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Passed to stopSelfResult. The maxOf keeps it from moving backwards.
     */
    @Volatile
    private var latestStartId: Int = 0

    /**
     * Once this is set, requestStopIfIdle does nothing and the teardown path does the stopping.
     */
    @Volatile
    private var shuttingDown = false

    /**
     * Publishes the instance for the companion's release path. It also creates the low-importance
     * channel, which must exist before startForeground posts on it.
     */
    override fun onCreate() {
        super.onCreate()
        currentInstance = this
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Сохранение вложений",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Сохраняет выбранные файлы для надёжной отправки"
                setShowBadge(false)
            },
        )
    }

    /**
     * Enters the foreground before anything else, because a startForegroundService caller expects
     * this even when the intent is then rejected. Plans run when they decode and the intent is
     * forced, redelivered, or sent while no lease owner is active. A plain first delivery while an
     * owner holds a lease only keeps the service in the foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = maxOf(latestStartId, startId)
        startInForeground()
        val plans = decodePlans(intent)
        val redelivered = flags and START_FLAG_REDELIVERY != 0
        val forceRecovery = intent?.getBooleanExtra(EXTRA_FORCE_RECOVERY, false) == true
        if (plans != null && (forceRecovery || redelivered || executionLeases.activeOwnerCount == 0)) {
            enqueueRecovery(plans)
        } else if (executionLeases.activeOwnerCount == 0) {
            // Nothing was enqueued and no owner holds a lease, so try to stop.
            requestStopIfIdle()
        }
        // If the process dies before stopSelf, the last intent comes back flagged
        // START_FLAG_REDELIVERY, and the check above then accepts it for recovery.
        return START_REDELIVER_INTENT
    }

    /**
     * Marks shutdown first, so batches finishing during teardown cannot post their own stop. It
     * passes a stop callback to the lease reset, cancels staging, reads and the scope, and then
     * releases any targets that are still claimed.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        shuttingDown = true
        executionLeases.reset {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        cancelAllPendingDocumentStaging()
        cancelEveryProviderRead()
        recoveryScope.cancel()
        finishEveryRecoveryTarget()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears currentInstance only if it still points here, so a newer instance is not unset.
     * Cancelling the scope does not wait for a batch's finally block. The remove-guarded finish
     * makes the double release harmless.
     */
    override fun onDestroy() {
        shuttingDown = true
        if (currentInstance === this) currentInstance = null
        cancelEveryProviderRead()
        recoveryScope.cancel()
        finishEveryRecoveryTarget()
        super.onDestroy()
    }

    private fun startInForeground() {
        val notification = buildNotification()
        // From Q onward the foreground service type is passed explicitly as dataSync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Example: a snapshot of three plans, one whose destination lies outside the drafts directory
     * and one already claimed, leaves one recovery plan. All three are still removed from
     * pendingForcedRecoveryTargets, so rejected targets never block the stop.
     */
    private fun enqueueRecovery(snapshot: List<DocumentStagingCopyPlan>) {
        val safeRecoveryPlans = snapshot.filter { plan ->
            hasSafeDestination(plan)
        }
        val recoveryPlans = safeRecoveryPlans.filter {
            activeRecoveryTargets.add(it.stagedLocalUri)
        }
        snapshot.forEach { plan: DocumentStagingCopyPlan ->
            pendingForcedRecoveryTargets.remove(plan.stagedLocalUri)
        }
        if (recoveryPlans.isEmpty()) {
            requestStopIfIdle()
            return
        }
        // Only the targets claimed here are marked pending, and each of them is finished later
        // exactly once.
        beginPendingDocumentStaging(recoveryPlans.map { it.stagedLocalUri })
        recoveryScope.launch {
            try {
                val journaledRecoveryPlans =
                    awaitJournaledPlans(recoveryPlans)
                // These plans are claimed but were never listed by the journal within the wait.
                // They are finished without a copy.
                val abandonedRecoveryPlans =
                    journaledRecoveryPlans
                        .map { it.stagedLocalUri }
                        .toSet()
                        .let { journaled ->
                            recoveryPlans.filter {
                                it.stagedLocalUri !in journaled
                            }
                        }
                abandonedRecoveryPlans.forEach(::finishRecoveryTarget)
                if (journaledRecoveryPlans.isNotEmpty()) {
                    stagePendingDocumentBatch(
                        items = journaledRecoveryPlans,
                        parallelism = PENDING_DOCUMENT_STAGING_PARALLELISM,
                        stalledRescueMillis =
                            STALLED_PROVIDER_RESCUE_MILLIS,
                        onResult = { plan, result ->
                            result.exceptionOrNull()?.let { error ->
                                Log.w(LOG_TAG, "Unable to recover staged document", error)
                            }
                            finishRecoveryTarget(plan)
                        },
                        stage = { plan ->
                            copyPlanWithRetry(plan)
                        },
                    )
                }
            } finally {
                // Finishing again is a no-op for targets that onResult already released. It covers
                // failure and cancellation.
                recoveryPlans.forEach(::finishRecoveryTarget)
                requestStopIfIdle()
            }
        }
    }

    /**
     * Polls a fresh store read every 50 ms for up to 3000 ms. It returns early once every plan is
     * listed, or once the unlisted ones are already durably cached. Example: two plans, one listed
     * and the other not cached, keep polling, and after about three seconds only the listed one is
     * returned.
     */
    private suspend fun awaitJournaledPlans(
        plans: List<DocumentStagingCopyPlan>,
    ): List<DocumentStagingCopyPlan> {
        val startedAt = System.nanoTime()
        while (true) {
            val journaledPlans =
                pendingDocumentStagingRecoveryPlans(
                    plans,
                    PendingLocalChatDocumentStore(
                        applicationContext,
                        Gson(),
                    ).all(),
                )
            if (journaledPlans.size == plans.size) return journaledPlans
            // Compares plans by equality against the journal's result.
            val missing = plans.filterNot(journaledPlans::contains)
            if (missing.all { plan ->
                    isDurableCachedChatDocument(
                        applicationContext,
                        plan.stagedLocalUri,
                    )
                }
            ) {
                // Plans missing from the journal but already durably cached
                // need no further wait.
                return journaledPlans
            }
            delay(JOURNAL_WAIT_POLL_MILLIS)
            val elapsedMilliseconds =
                (System.nanoTime() - startedAt) / 1_000_000
            // The limit is checked only after a delay, so the value returned is from the last read
            // before that delay.
            if (elapsedMilliseconds >= JOURNAL_WAIT_LIMIT_MILLIS) {
                return journaledPlans
            }
        }
    }

    /**
     * Makes up to four attempts. Before each one it stops if the file is already durable, and it
     * fails if the plan has left the journal. Coroutine cancellation is rethrown rather than
     * retried. A size-limit error, the last attempt, or a plan that is no longer journaled ends
     * the loop. The delays for attempts 0, 1 and 2 are 1 s, 3 s and 10 s.
     */
    private suspend fun copyPlanWithRetry(plan: DocumentStagingCopyPlan) {
        var lastError: Throwable? = null
        repeat(PROVIDER_COPY_ATTEMPTS) { attempt ->
            if (
                isDurableCachedChatDocument(
                    applicationContext,
                    plan.stagedLocalUri,
                )
            ) return
            if (!recoveryPlanStillJournaled(plan)) {
                throw IOException("Файл удалён из очереди")
            }
            try {
                copyPlanIfMissing(plan)
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                if (error is FileSizeLimitExceededException || attempt == PROVIDER_COPY_ATTEMPTS - 1 || !recoveryPlanStillJournaled(plan)) throw error
                delay(PROVIDER_COPY_RETRY_DELAYS_MILLIS[attempt])
            }
        }
        throw IOException("Не удалось сохранить файл", lastError)
    }

    /**
     * Reads the store fresh on each call, so a removal made by the user is seen between attempts.
     */
    private fun recoveryPlanStillJournaled(
        plan: DocumentStagingCopyPlan,
    ): Boolean = pendingDocumentStagingRecoveryPlans(
        listOf(plan),
        PendingLocalChatDocumentStore(
            applicationContext,
            Gson(),
        ).all(),
    ).isNotEmpty()

    /**
     * Blocking copy of one plan. The read is registered in the map and with the staging
     * cancellation registry, and a 120 s watchdog cancels it. If a cancel arrives between opening
     * and install, installOrClose closes the new stream and the copy fails.
     */
    private fun copyPlanIfMissing(plan: DocumentStagingCopyPlan) {
        if (
            isDurableCachedChatDocument(
                applicationContext,
                plan.stagedLocalUri,
            )
        ) return
        val activeRead = ActiveRecoveryProviderRead()
        activeProviderReads[plan.stagedLocalUri] = activeRead
        val providerCancellation =
            registerPendingDocumentStagingCancellation(
                plan.stagedLocalUri,
                activeRead::cancel,
            )
        val watchdog = recoveryScope.launch {
            delay(PROVIDER_READ_LIMIT_MILLIS)
            activeRead.cancel()
        }
        try {
            val input = openProviderInput(
                Uri.parse(plan.sourceUri),
                activeRead.cancellationSignal,
            )
            if (!activeRead.installOrClose(input)) {
                throw IOException("Сохранение файла отменено")
            }
            input.use {
                cacheChatDocumentInputAtUri(
                    context = applicationContext,
                    plannedUri = plan.stagedLocalUri,
                    input = it,
                )
            }
        } finally {
            watchdog.cancel()
            activeProviderReads.remove(plan.stagedLocalUri, activeRead)
            unregisterPendingDocumentStagingCancellation(
                plan.stagedLocalUri,
                providerCancellation,
            )
            activeRead.cancel()
        }
    }

    /**
     * Tries openFileDescriptor first and falls back to openAssetFileDescriptor. A null result or
     * an error moves on to the next way. Both failing gives an IOException that carries the last
     * error.
     */
    private fun openProviderInput(
        sourceUri: Uri,
        cancellationSignal: CancellationSignal,
    ): InputStream {
        var lastError: Throwable? = null
        attemptOpen(
            cancellationSignal = cancellationSignal,
            onError = { lastError = it },
        ) {
            contentResolver
                .openFileDescriptor(
                    sourceUri,
                    "r",
                    cancellationSignal,
                )?.let { descriptor ->
                    try {
                        // The stream closes the descriptor along with itself. If building it
                        // fails, the descriptor is closed here instead.
                        ParcelFileDescriptor.AutoCloseInputStream(descriptor)
                    } catch (error: Throwable) {
                        runCatching { descriptor.close() }
                        throw error
                    }
                }
        }?.let { return it }
        attemptOpen(
            cancellationSignal = cancellationSignal,
            onError = { lastError = it },
        ) {
            contentResolver
                .openAssetFileDescriptor(
                    sourceUri,
                    "r",
                    cancellationSignal,
                )?.let { descriptor ->
                    try {
                        // Closes the stream and then the asset descriptor, so both are released
                        // whatever the stream's own close does.
                        object : FilterInputStream(
                            descriptor.createInputStream()
                        ) {
                            override fun close() {
                                try {
                                    super.close()
                                } finally {
                                    runCatching { descriptor.close() }
                                }
                            }
                        }
                    } catch (error: Throwable) {
                        runCatching { descriptor.close() }
                        throw error
                    }
                }
        }?.let { return it }
        throw IOException("Не удалось прочитать файл", lastError)
    }

    /**
     * Checks the signal before opening and again after a failure. A cancelled read therefore
     * surfaces as OperationCanceledException instead of being logged as an open error and falling
     * through to the next way.
     */
    private inline fun attemptOpen(
        cancellationSignal: CancellationSignal,
        onError: (Throwable) -> Unit,
        open: () -> InputStream?,
    ): InputStream? {
        cancellationSignal.throwIfCanceled()
        return try {
            open()
        } catch (error: Throwable) {
            cancellationSignal.throwIfCanceled()
            onError(error)
            null
        }
    }

    /**
     * Canonical paths resolve ".." segments and links before the comparison. The destination must
     * sit directly in chat_images/document_drafts, start with "document-" and not end with
     * ".part". A URI that cannot become a File yields false. Example:
     * ".../document_drafts/../x/document-1" resolves outside the directory and is rejected.
     */
    private fun hasSafeDestination(plan: DocumentStagingCopyPlan): Boolean =
        runCatching {
            val draftDirectory = File(filesDir, "chat_images/document_drafts")
                .canonicalFile
            val destination =
                File(URI(plan.stagedLocalUri)).canonicalFile
            destination.parentFile == draftDirectory &&
                destination.name.startsWith("document-") &&
                !destination.name.endsWith(".part")
        }.getOrDefault(false)

    /**
     * Both onStaged and the batch's finally call this, and the remove guard lets only the first
     * call go through.
     */
    private fun finishRecoveryTarget(plan: DocumentStagingCopyPlan) {
        if (!activeRecoveryTargets.remove(plan.stagedLocalUri)) return
        finishPendingDocumentStaging(listOf(plan.stagedLocalUri))
    }

    private fun finishEveryRecoveryTarget() {
        // Copies the set before iterating because batches may remove entries at the same time.
        // Each removal is still checked.
        activeRecoveryTargets.toList().forEach { stagedUri ->
            if (activeRecoveryTargets.remove(stagedUri)) {
                finishPendingDocumentStaging(listOf(stagedUri))
            }
        }
    }

    private fun cancelEveryProviderRead() {
        // toSet drops duplicates before cancelling. Reads that end later use the two-argument
        // remove, which then does nothing.
        activeProviderReads.values.toSet().forEach(ActiveRecoveryProviderRead::cancel)
        activeProviderReads.clear()
    }

    /**
     * These quick checks run on any thread. The posted block checks the same conditions again on
     * the main thread before stopping.
     */
    private fun requestStopIfIdle() {
        if (shuttingDown) return
        if (activeRecoveryTargets.isNotEmpty()) return
        if (
            pendingForcedRecoveryTargets.isNotEmpty() ||
            executionLeases.activeOwnerCount > 0
        ) return
        // State may change before the posted stop runs, so check again on
        // the main thread.
        mainHandler.post {
            if (
                shuttingDown ||
                activeRecoveryTargets.isNotEmpty() ||
                pendingForcedRecoveryTargets.isNotEmpty() ||
                executionLeases.activeOwnerCount != 0
            ) return@post
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(latestStartId)
        }
    }

    /**
     * Tapping the notification brings back the existing MainActivity. Indeterminate progress is
     * shown because the copies report no size.
     */
    private fun buildNotification(): Notification {
        val openApp = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val contentIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            openApp,
            piFlags,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(
                ContextCompat.getColor(
                    this,
                    R.color.fentatro_notification_accent,
                ),
            )
            .setContentTitle("Сохраняю вложения")
            .setContentText("После этого файлы не потеряются при закрытии приложения")
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(0, 0, true)
            .build()
    }

    /**
     * One instance per provider read. The lock guards the stream and the cancelled flag, so the
     * stream is installed or cancelled exactly once.
     */
    private class ActiveRecoveryProviderRead {
        val cancellationSignal = CancellationSignal()
        private val lock = Any()
        private var inputStream: InputStream? = null
        private var cancelled = false

        /**
         * Returns false and closes the input if a cancel came first. Otherwise the stream is kept
         * so a later cancel can close it.
         */
        fun installOrClose(input: InputStream): Boolean {
            val accepted = synchronized(lock) {
                if (cancelled) {
                    false
                } else {
                    inputStream = input
                    true
                }
            }
            if (!accepted) runCatching { input.close() }
            return accepted
        }

        /**
         * Takes the stream under the lock. Signalling and closing are then handed to
         * launchDocumentProviderCancellation on the companion scope, outside the lock.
         */
        fun cancel() {
            val stream: InputStream?
            synchronized(lock) {
                if (cancelled) return
                cancelled = true
                stream = inputStream
                inputStream = null
            }
            launchDocumentProviderCancellation(
                scope = providerCancellationScope,
                cancelSignal = cancellationSignal::cancel,
                closeInput = stream?.let { source -> source::close },
            )
        }
    }

    /**
     * Process-wide state shared by every service instance and by callers that have no instance.
     */
    companion object {
        private const val CHANNEL_ID = "document_staging_progress"
        private const val NOTIFICATION_ID = 4543054
        private const val LOG_TAG = "DocumentStagingFgs"
        /**
         * decodePlans rejects any intent whose version extra is missing or different.
         */
        private const val EXTRA_PROTOCOL_VERSION =
            "document_staging_protocol"
        private const val PROTOCOL_VERSION = 1
        private const val EXTRA_FORCE_RECOVERY =
            "document_staging_force_recovery"
        private const val EXTRA_SOURCE_URIS =
            "document_staging_sources"
        private const val EXTRA_STAGED_URIS =
            "document_staging_targets"
        // Upper bound for waiting until the journal lists the plans.
        private const val JOURNAL_WAIT_LIMIT_MILLIS = 3_000L
        private const val JOURNAL_WAIT_POLL_MILLIS = 50L
        /**
         * Four attempts use three delays, because the last attempt throws instead of waiting.
         */
        private const val PROVIDER_COPY_ATTEMPTS = 4
        private const val PROVIDER_READ_LIMIT_MILLIS = 120_000L
        private const val STALLED_PROVIDER_RESCUE_MILLIS = 30_000L
        private val PROVIDER_COPY_RETRY_DELAYS_MILLIS =
            longArrayOf(1_000L, 3_000L, 10_000L)

        @Volatile
        private var currentInstance: DocumentStagingForegroundService? = null
        /**
         * Per-owner leases. activeOwnerCount governs whether plain intents are enqueued and
         * whether the service may stop.
         */
        private val executionLeases =
            ReferenceCountedExecutionLeases()
        // Not tied to the service scope, so provider cancellations still run
        // after the recovery scope has been cancelled.
        private val providerCancellationScope =
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Filled by recover before the intent is sent, so the service cannot stop between start
         * and onStartCommand. It is cleared in enqueueRecovery.
         */
        private val pendingForcedRecoveryTargets =
            ConcurrentHashMap.newKeySet<String>()

        /**
         * Invalid plans throw before any lease is taken. If the acquire callback does not run, the
         * service is started directly. If that start fails, the lease is released only when
         * acquire reported this owner as the first.
         */
        internal fun acquire(
            context: Context,
            owner: Any,
            plans: List<DocumentStagingCopyPlan>,
        ) {
            val normalizedPlans =
                normalizedDocumentStagingCopyPlans(plans)
                    ?: throw IllegalArgumentException(
                        "Invalid document staging snapshot",
                    )
            var started = false
            val firstOwner = executionLeases.acquire(owner) {
                started = true
                start(context, normalizedPlans, forceRecovery = false)
            }
            if (!started) {
                try {
                    start(context, normalizedPlans, forceRecovery = false)
                } catch (error: Throwable) {
                    if (firstOwner) {
                        executionLeases.release(owner) {}
                    }
                    throw error
                }
            }
        }

        /**
         * Forced recovery bypasses the lease check in onStartCommand. Its targets are registered
         * beforehand and are removed again if starting the service throws.
         */
        internal fun recover(context: Context, plans: List<DocumentStagingCopyPlan>) {
            val normalizedPlans =
                normalizedDocumentStagingCopyPlans(plans)
                    ?: throw IllegalArgumentException(
                        "Invalid document recovery snapshot",
                    )
            val targets = normalizedPlans.map { it.stagedLocalUri }
            pendingForcedRecoveryTargets.addAll(targets)
            try {
                start(context, normalizedPlans, forceRecovery = true)
            } catch (error: Throwable) {
                // Undo the targets registered above before rethrowing.
                pendingForcedRecoveryTargets.removeAll(targets.toSet())
                throw error
            }
        }

        /**
         * Inside the release callback, a live instance decides about stopping itself. With no
         * instance, stopService is called unless a forced recovery is still waiting.
         */
        fun release(context: Context, owner: Any) {
            executionLeases.release(owner) {
                currentInstance?.requestStopIfIdle()
                    ?: run {
                        // Without a running instance, stop the service unless
                        // a forced recovery is still waiting for it.
                        if (pendingForcedRecoveryTargets.isEmpty()) {
                            context.applicationContext.stopService(
                                Intent(
                                    context.applicationContext,
                                    DocumentStagingForegroundService::class.java,
                                ),
                            )
                        }
                    }
            }
        }

        /**
         * The parallel lists carry the plans. ClipData lists every source URI, so
         * FLAG_GRANT_READ_URI_PERMISSION passes the caller's read grants on to the service.
         */
        private fun start(
            context: Context,
            plans: List<DocumentStagingCopyPlan>,
            forceRecovery: Boolean,
        ) {
            val appContext = context.applicationContext
            val intent = Intent(
                appContext,
                DocumentStagingForegroundService::class.java,
            ).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(
                    EXTRA_PROTOCOL_VERSION,
                    PROTOCOL_VERSION,
                )
                putExtra(EXTRA_FORCE_RECOVERY, forceRecovery)
                putStringArrayListExtra(
                    EXTRA_SOURCE_URIS,
                    ArrayList(plans.map(DocumentStagingCopyPlan::sourceUri)),
                )
                putStringArrayListExtra(
                    EXTRA_STAGED_URIS,
                    ArrayList(plans.map(DocumentStagingCopyPlan::stagedLocalUri)),
                )
                clipData = ClipData(
                    "chat-documents",
                    arrayOf("application/octet-stream"),
                    ClipData.Item(Uri.parse(plans.first().sourceUri)),
                ).apply {
                    plans.drop(1).forEach { plan ->
                        addItem(ClipData.Item(Uri.parse(plan.sourceUri)))
                    }
                }
            }
            ContextCompat.startForegroundService(appContext, intent)
        }

        /**
         * Returns null on a version mismatch, a missing list, lists of unequal size, failed
         * normalization, or any source absent from the clip URIs. Example: two sources with only
         * the first one in the clip give null, and onStartCommand then only stops if it is idle.
         */
        private fun decodePlans(intent: Intent?): List<DocumentStagingCopyPlan>? {
            if (intent?.getIntExtra(
                    EXTRA_PROTOCOL_VERSION,
                    -1,
                ) != PROTOCOL_VERSION
            ) {
                return null
            }
            val sources =
                intent.getStringArrayListExtra(EXTRA_SOURCE_URIS)
                    ?: return null
            val targets =
                intent.getStringArrayListExtra(EXTRA_STAGED_URIS)
                    ?: return null
            val decodedPlans =
                if (sources.size == targets.size) {
                    sources.indices.map { index ->
                        DocumentStagingCopyPlan(
                            sourceUri = sources[index],
                            stagedLocalUri = targets[index],
                        )
                    }
                } else return null
            val normalizedPlans =
                normalizedDocumentStagingCopyPlans(decodedPlans)
                    ?: return null
            val clip = intent.clipData
            val grantedUris = buildSet {
                if (clip != null) {
                    for (index in 0 until clip.itemCount) {
                        clip.getItemAt(index).uri?.toString()?.let(::add)
                    }
                }
            }
            return normalizedPlans.takeIf { plans ->
                plans.all { it.sourceUri in grantedUris }
            }
        }
    }
}
