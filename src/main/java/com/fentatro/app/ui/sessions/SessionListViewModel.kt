/*
 * Backs the chat-session list screen. It exposes sessions, projects, draft summaries and
 * per-session response progress as StateFlows, and runs user actions through perform and
 * performProject, which allow one action at a time by way of busy ids in uiState and report each
 * outcome with a feedback deadline. Response progress is limited to the account hashes derived
 * from tokenStore.accountKeys. Each change of that set restarts recoverPendingResponses, which
 * reads pending checkpoints, seeds Recovering progress, fetches server history, saves recovered
 * answers and retries with the delays in PENDING_RESPONSE_RECOVERY_DELAYS_MS before marking the
 * rest failed. Session deletion is staged: a deletion record is begun and made durable, the server
 * delete is called, and local cleanup follows only a confirmed Deleted outcome.
 */
package com.fentatro.app.ui.sessions

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.ChatDraftSummary
import com.fentatro.app.data.chat.ChatDraftSummaryStore
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.ChatResponseProgress
import com.fentatro.app.data.chat.ChatResponseProgressStage
import com.fentatro.app.data.chat.ChatResponseProgressStore
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryStore
import com.fentatro.app.data.chat.PendingChatSessionDeletion
import com.fentatro.app.data.chat.RemoteChatSessionDeletionOutcome
import com.fentatro.app.data.chat.pendingChatRecoveryAccountHashes
import com.fentatro.app.data.projects.ProjectEntity
import com.fentatro.app.data.projects.ProjectRepository
import com.fentatro.app.domain.models.ChatSession
import com.fentatro.app.ui.chat.deleteCachedChatDocument
import com.fentatro.app.ui.chat.hasLocalRecoveryUserProof
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

@HiltViewModel
class SessionListViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    repository: ChatRepository,
    private val projectRepository: ProjectRepository,
    internal val responseProgressStore: ChatResponseProgressStore,
    private val tokenStore: TokenStore,
    internal val pendingChatRecoveryStore: PendingChatRecoveryStore,
    private val draftSummaryStore: ChatDraftSummaryStore,
) : ViewModel() {
    /**
     * The constructor parameter is plain, so this property is what makes the repository reachable
     * from methods and internal callers.
     */
    internal val repository = repository
    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief resubscription reuses it. Until the first emission, collectors see an
     * empty list.
     */
    val sessions: StateFlow<List<ChatSession>> = repository.observeSessions().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val projects: StateFlow<List<ProjectEntity>> = projectRepository.observeProjects().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Each emission from the draft store is rebuilt into a map keyed by session id, so the list
     * can look up a session's draft directly.
     */
    val draftsBySessionId: StateFlow<Map<String, ChatDraftSummary>> = draftSummaryStore.observe()
        .map(::chatDraftSummariesBySessionId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    private val _uiState = MutableStateFlow(SessionListUiState())
    val uiState: StateFlow<SessionListUiState> = _uiState.asStateFlow()
    /**
     * This flow uses Eagerly so that .value stays current without UI collectors; markReplySeen and
     * the recovery loop read it directly. distinctUntilChanged stops a re-emission of the same
     * hash set from restarting recovery.
     */
    private val activeAccountHashes: StateFlow<Set<String>> = tokenStore.accountKeys
        .map(::pendingChatRecoveryAccountHashes)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Entries stay in the store but are hidden unless their accountHash is active. After an
     * account switch, another account's progress disappears from this flow and returns when that
     * account is active again.
     */
    val responseProgress: StateFlow<Map<String, ChatResponseProgress>> = combine(
        responseProgressStore.progress,
        activeAccountHashes,
    ) { progress, accountHashes -> progress.filterValues { it.accountHash in accountHashes } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    init {
        viewModelScope.launch {
            // collectLatest cancels a running recovery as soon as the account set changes, so
            // recovery never continues for a previous account. The initial emptySet yields no
            // checkpoints, and recovery returns at once.
            activeAccountHashes.collectLatest { accountHashes -> recoverPendingResponses(accountHashes) }
        }
    }

    fun refresh() = refresh(force = true)

    fun refreshIfStale() = refresh(force = false)

    private fun refresh(force: Boolean) {
        // The flag is checked before launching, so a refresh requested while one is running is
        // dropped rather than queued.
        if (_uiState.value.refreshing) return
        viewModelScope.launch {
            _uiState.update { it.copy(refreshing = true, errorMessage = null) }
            runCatching {
                // The force flag picks the repository call: refreshSessions always reloads, while
                // refreshSessionsIfStale leaves the choice to the repository.
                if (force) repository.refreshSessions() else repository.refreshSessionsIfStale()
            }.onFailure { error ->
                _uiState.update { it.copy(errorMessage = error.userMessage(), feedbackDeadline = feedbackDeadline()) }
            }
            // The flag is cleared after success and failure alike, so a failed refresh does not
            // block the next one.
            _uiState.update { it.copy(refreshing = false) }
        }
    }

    fun renameSession(sessionId: String, title: String) = perform(
        sessionId = sessionId,
        successMessage = "Чат переименован",
        action = { repository.renameSession(sessionId, title) },
    )

    fun setPinned(sessionId: String, pinned: Boolean) = perform(
        sessionId = sessionId,
        successMessage = if (pinned) "Чат закреплён" else "Чат откреплён",
        action = { repository.setSessionPinned(sessionId, pinned) },
    )

    /**
     * onSuccess records removedSessionId in the same state update as the success message, so the
     * screen can react to the removal together with the feedback.
     */
    fun deleteSession(sessionId: String) = perform(
        sessionId = sessionId,
        successMessage = "Чат удалён",
        onSuccess = { it.copy(removedSessionId = sessionId) },
        action = {
            val authSession = tokenStore.currentSession()
            val accountHashes = tokenStore.currentAccountKeysIfSessionMatches(authSession)
                ?: error("Account changed while deleting the chat")
            val durableAccountHashes = pendingChatRecoveryAccountHashes(accountHashes)
            if (durableAccountHashes.isEmpty()) error("Account identity is unavailable")
            val deletion = pendingChatRecoveryStore.beginSessionDeletion(
                accountHashes = durableAccountHashes,
                sessionId = sessionId,
            ) ?: error("Chat deletion is already in progress")
            try {
                // The server is asked to delete only after this call returns. If it throws, the
                // begun deletion goes to cancelSessionDeletionWithThrowable and the original
                // exception is rethrown.
                pendingChatRecoveryStore.makeSessionDeletionDurable(deletion)
            } catch (cancellation: CancellationException) {
                // NonCancellable lets the cleanup suspend even though the coroutine is already
                // cancelled. Without it, the first suspension in the cleanup would throw
                // immediately.
                withContext(NonCancellable) {
                    cancelSessionDeletionWithThrowable(cancellation, deletion)
                }
                // The cancellation is rethrown after cleanup so the coroutine still ends as
                // cancelled rather than as a normal failure.
                throw cancellation
            } catch (error: Throwable) {
                withContext(NonCancellable) {
                    cancelSessionDeletionWithThrowable(error, deletion)
                }
                throw error
            }
            val deletedRemotely = try {
                // The authSession captured at the start is passed along, so the server delete runs
                // for the account that began the deletion, not for whichever account is current
                // now.
                repository.deleteSessionRemotely(sessionId, authSession)
            } catch (cancellation: CancellationException) {
                withContext(NonCancellable) {
                    cancelSessionDeletionWithThrowable(cancellation, deletion)
                }
                throw cancellation
            } catch (error: Throwable) {
                withContext(NonCancellable) {
                    cancelSessionDeletionWithThrowable(error, deletion)
                }
                throw error
            }
            if (deletedRemotely != RemoteChatSessionDeletionOutcome.Deleted) {
                // Only Deleted continues. NotStarted gets the account-changed message, and any
                // other outcome gets the server-not-confirmed message; both cancel the deletion
                // record before throwing.
                val error = IllegalStateException(
                    if (deletedRemotely == RemoteChatSessionDeletionOutcome.NotStarted) {
                        "Account changed before deleting the chat"
                    } else {
                        "Сервер не подтвердил удаление чата"
                    },
                )
                withContext(NonCancellable) {
                    cancelSessionDeletionWithThrowable(error, deletion)
                }
                throw error
            }
            withContext(NonCancellable) {
                // Once the server has confirmed, local cleanup runs under NonCancellable, so
                // leaving the screen cannot interrupt it.
                completeDurableDeletion(
                    deletion = deletion,
                    sessionId = sessionId,
                    authSession = authSession,
                    accountHashes = durableAccountHashes,
                )
            }
        },
    )

    /**
     * This uses the eager account set when it is known and marks the session seen synchronously
     * for each hash. If the set is still empty, for example before the first accountKeys emission,
     * the hashes are read from tokenStore inside a coroutine instead.
     */
    fun markReplySeen(sessionId: String) {
        val accountHashes = activeAccountHashes.value
        if (accountHashes.isNotEmpty()) {
            accountHashes.forEach { responseProgressStore.markSeen(sessionId, it) }
        } else {
            viewModelScope.launch {
                pendingChatRecoveryAccountHashes(tokenStore.currentAccountKeys())
                    .forEach { responseProgressStore.markSeen(sessionId, it) }
            }
        }
    }

    /**
     * A null projectId takes the session out of its project, and the success message follows that
     * case.
     */
    fun moveSessionToProject(sessionId: String, projectId: String?) = perform(
        sessionId = sessionId,
        successMessage = if (projectId == null) "Чат убран из проекта" else "Чат добавлен в проект",
        action = { projectRepository.moveSession(sessionId, projectId) },
    )

    /**
     * "new" is a placeholder busy id, since a project being created has no id yet. The icon and
     * color are fixed for every new project.
     */
    fun createProject(name: String, description: String, instructions: String) = performProject(
        projectId = "new",
        successMessage = "Проект создан",
        action = {
            projectRepository.createProject(
                name = name,
                description = description,
                icon = "📁",
                colorArgb = 0xFFFF8A3D,
                instructions = instructions,
            )
        },
    )

    fun updateProject(
        project: ProjectEntity,
        name: String,
        description: String,
        instructions: String,
    ) = performProject(
        projectId = project.id,
        successMessage = "Проект обновлён",
        action = {
            projectRepository.updateProject(
                project.copy(
                    name = name,
                    description = description,
                    instructions = instructions,
                ),
            )
        },
    )

    /**
     * The message depends on the state before the toggle. A pinned project gets the unpinned
     * message, and the action stores !pinned.
     */
    fun toggleProjectPinned(project: ProjectEntity) = performProject(
        projectId = project.id,
        successMessage = if (project.pinned) "Проект откреплён" else "Проект закреплён",
        action = { projectRepository.setProjectPinned(project, !project.pinned) },
    )

    fun archiveProject(project: ProjectEntity) = performProject(
        projectId = project.id,
        successMessage = "Проект перемещён в архив",
        action = { projectRepository.setProjectArchived(project, true) },
    )

    fun deleteProject(project: ProjectEntity) = performProject(
        projectId = project.id,
        successMessage = "Проект удалён",
        action = { projectRepository.deleteProject(project.id) },
    )

    /**
     * Only feedback fields are cleared. Busy ids and the refreshing flag are left alone, so an
     * action still in progress keeps its marker.
     */
    fun consumeFeedback() {
        _uiState.update {
            it.copy(
                successMessage = null,
                errorMessage = null,
                removedSessionId = null,
                feedbackDeadline = null,
            )
        }
    }

    /**
     * Runs one session action at a time and records its outcome in uiState.
     */
    private fun perform(
        sessionId: String,
        successMessage: String,
        onSuccess: (SessionListUiState) -> SessionListUiState = { it },
        action: suspend () -> Unit,
    ) {
        // Only busySessionId is checked here. A session action may therefore start while a project
        // action runs, whereas performProject refuses when either id is set.
        if (_uiState.value.busySessionId != null) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    busySessionId = sessionId,
                    successMessage = null,
                    errorMessage = null,
                    feedbackDeadline = null,
                )
            }
            // The action runs inside the launched coroutine; any throwable becomes errorMessage
            // through userMessage.
            runCatching { action() }
                .onSuccess {
                    // onSuccess receives the state with the success message already set, so its
                    // changes merge into a single update.
                    _uiState.update { state ->
                        onSuccess(
                            state.copy(
                                successMessage = successMessage,
                                feedbackDeadline = feedbackDeadline(),
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(errorMessage = error.userMessage(), feedbackDeadline = feedbackDeadline()) }
                }
            // busySessionId is cleared after either outcome, which re-enables session actions.
            _uiState.update { it.copy(busySessionId = null) }
        }
    }

    /**
     * Works like perform, but marks busyProjectId and refuses to start while any session or
     * project action is busy.
     */
    private fun performProject(projectId: String, successMessage: String, action: suspend () -> Unit) {
        if (_uiState.value.busyProjectId != null || _uiState.value.busySessionId != null) return
        viewModelScope.launch {
            _uiState.update { it.copy(busyProjectId = projectId, successMessage = null, errorMessage = null, feedbackDeadline = null) }
            runCatching { action() }
                .onSuccess { _uiState.update { it.copy(successMessage = successMessage, feedbackDeadline = feedbackDeadline()) } }
                .onFailure { error -> _uiState.update { it.copy(errorMessage = error.userMessage(), feedbackDeadline = feedbackDeadline()) } }
            _uiState.update { it.copy(busyProjectId = null) }
        }
    }

    /**
     * Reads checkpoints on the IO dispatcher and keeps only those for the given accounts whose
     * chatFeatureKind is null or blank. Only the first checkpoint per localSessionId in active()
     * order survives; two checkpoints for one session yield one.
     */
    private suspend fun activePendingResponses(
        accountHashes: Set<String>,
    ): List<PendingChatRecoveryCheckpoint> = withContext(Dispatchers.IO) {
        pendingChatRecoveryStore.active()
            .asSequence()
            .filter { it.accountHash in accountHashes }
            .filter { it.chatFeatureKind.isNullOrBlank() }
            .distinctBy { it.localSessionId }
            .toList()
    }

    /**
     * Repeats recovery passes for one account set until nothing is pending, the set changes, there
     * is no access token, or the retries run out.
     */
    internal suspend fun recoverPendingResponses(accountHashes: Set<String>) {
        var retryDelayIndex = 0
        while (true) {
            // The account set is checked again before and after the IO read, because it can change
            // while the read suspends.
            if (activeAccountHashes.value != accountHashes) return
            val checkpoints = activePendingResponses(accountHashes)
            val pending = checkpoints.filter { checkpoint ->
                pendingCheckpointNeedsRecovery(checkpoint, responseProgressStore.progress.value)
            }
            if (activeAccountHashes.value != accountHashes || pending.isEmpty()) return
            hydratePendingResponses(accountHashes, pending)
            val recoverySession = tokenStore.currentSession()
            // Without an access token the loop stops without failing any progress, so those
            // entries keep the Recovering stage seeded just above.
            if (recoverySession.accessToken.isNullOrBlank()) return
            // All checkpoints are recovered concurrently. awaitAll keeps input order, so
            // recovered[index] belongs to pending[index].
            val recovered = coroutineScope {
                pending.map { checkpoint ->
                    async { recoverPendingResponse(checkpoint, recoverySession) }
                }.awaitAll()
            }
            val stillPending = pending.filterIndexed { index, _ -> !recovered[index] }
            if (stillPending.isEmpty() || activeAccountHashes.value != accountHashes) return
            // The first pass runs without delay, and each retry uses the next entry. With N delays
            // there are N+1 passes, and then every checkpoint still pending is marked failed.
            if (retryDelayIndex >= PENDING_RESPONSE_RECOVERY_DELAYS_MS.size) {
                stillPending.forEach { failPendingResponseProgress(it) }
                return
            }
            delay(PENDING_RESPONSE_RECOVERY_DELAYS_MS[retryDelayIndex])
            retryDelayIndex += 1
        }
    }

    /**
     * Returns true when the checkpoint is settled and false when a later pass should try again.
     */
    internal suspend fun recoverPendingResponse(
        checkpoint: PendingChatRecoveryCheckpoint,
        authSession: AuthSessionSnapshot,
    ): Boolean {
        val existing = repository.getLocalMessages(checkpoint.localSessionId)
        if (checkpoint.outcome == PendingChatRecoveryOutcome.Failed) {
            // A Failed outcome needs no server data: the checkpoint is removed, and progress is
            // failed only if removal succeeded. The trailing == true turns a null result from
            // withCheckpointCommit into false.
            return pendingChatRecoveryStore.withCheckpointCommit(checkpoint.assistantMessageId, false) {
                val removed = removePendingResponseCheckpoint(checkpoint)
                if (removed) failPendingResponseProgress(checkpoint)
                removed
            } == true
        }
        // A Done outcome skips the server fetch, so the recovered message is built from local
        // messages alone.
        val serverMessages = if (checkpoint.outcome == PendingChatRecoveryOutcome.Done) {
            emptyList()
        } else {
            try {
                // A null history or any non-cancellation error returns false so the retry loop can
                // try again. Cancellation is rethrown.
                repository.fetchSessionHistory(checkpoint.serverSessionId, authSession) ?: return false
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Throwable) {
                return false
            }
        }
        val recovered = recoveredPendingChatMessage(checkpoint, existing, serverMessages)
        // When nothing can be recovered, a Done checkpoint is removed and its progress cleared.
        // Any other outcome returns false and waits for a retry.
        if (recovered == null) {
            return if (checkpoint.outcome == PendingChatRecoveryOutcome.Done) {
                val removed = removePendingResponseCheckpoint(checkpoint)
                if (removed) clearPendingResponseProgress(checkpoint)
                removed
            } else {
                false
            }
        }
        return pendingChatRecoveryStore.withCheckpointCommit(checkpoint.assistantMessageId, false) {
            // If the save is refused, the checkpoint is left in place and the pass counts as
            // unrecovered.
            if (!repository.saveMessage(recovered, authSession)) return@withCheckpointCommit false
            // The save can suspend, so the store is read again to see whether this checkpoint, for
            // the same account, still exists.
            val checkpointStillPresent = withContext(Dispatchers.IO) {
                pendingChatRecoveryStore.active().any {
                    it.assistantMessageId == checkpoint.assistantMessageId &&
                        it.accountHash == checkpoint.accountHash
                }
            }
            if (checkpointStillPresent) {
                // A checkpoint that cannot be removed reports false even though the message was
                // saved, so a later pass handles it again.
                if (!removePendingResponseCheckpoint(checkpoint)) return@withCheckpointCommit false
                completePendingResponseProgress(checkpoint)
            } else {
                val localMessages = repository.getLocalMessages(checkpoint.localSessionId)
                // The checkpoint disappeared during the save. Progress is completed only if
                // hasLocalRecoveryUserProof accepts the local messages.
                if (hasLocalRecoveryUserProof(checkpoint, localMessages)) {
                    completePendingResponseProgress(checkpoint)
                } else {
                    // Without the user message stored locally, drop the recovered answer again.
                    repository.deleteLocalMessages(listOf(recovered.id), authSession)
                }
            }
            true
        } == true
    }

    /**
     * Returns true when the checkpoint is gone. If removeAndReturn finds nothing, this still
     * counts as success as long as no active checkpoint with the same id and account remains.
     */
    internal suspend fun removePendingResponseCheckpoint(
        checkpoint: PendingChatRecoveryCheckpoint,
    ): Boolean = withContext(Dispatchers.IO) {
        val removed = pendingChatRecoveryStore.removeAndReturn(checkpoint.assistantMessageId)
            ?: return@withContext pendingChatRecoveryStore.active().none {
                it.assistantMessageId == checkpoint.assistantMessageId &&
                    it.accountHash == checkpoint.accountHash
            }
        // Image attachments are skipped; only a non-image attachment's local document URI is
        // considered for deletion.
        val removedUri = removed.attachment
            ?.takeUnless { it.isImage }
            ?.localDocumentUri
        // The cached document is deleted only when no remaining checkpoint refers to the same URI,
        // so a shared file stays while still needed.
        if (pendingChatRecoveryStore.active().none {
                it.attachment?.localDocumentUri == removedUri
            }
        ) {
            deleteCachedChatDocument(context, removedUri)
        }
        true
    }

    /**
     * Progress can be stored under either session id, so both are cleared for the checkpoint's
     * account.
     */
    private fun clearPendingResponseProgress(checkpoint: PendingChatRecoveryCheckpoint) {
        responseProgressStore.clearSession(checkpoint.localSessionId, checkpoint.accountHash)
        responseProgressStore.clearSession(checkpoint.serverSessionId, checkpoint.accountHash)
    }

    /**
     * Completes progress only when an entry with the same response id and account exists. Example:
     * local id L, server id S, progress under L. It is first remapped to S, and if remap returns
     * false nothing is completed; then it is completed under S.
     */
    private fun completePendingResponseProgress(checkpoint: PendingChatRecoveryCheckpoint) {
        val sessionId = responseProgressSessionId(checkpoint) ?: return
        if (
            sessionId == checkpoint.localSessionId &&
            checkpoint.serverSessionId != checkpoint.localSessionId
        ) {
            if (!responseProgressStore.remap(
                    localSessionId = checkpoint.localSessionId,
                    serverSessionId = checkpoint.serverSessionId,
                    responseId = checkpoint.assistantMessageId,
                    accountHash = checkpoint.accountHash,
                )
            ) return
        }
        responseProgressStore.complete(
            sessionId = checkpoint.serverSessionId,
            responseId = checkpoint.assistantMessageId,
            accountHash = checkpoint.accountHash,
            null,
        )
    }

    /**
     * Fails progress under whichever session id holds the matching entry; with no matching entry,
     * nothing is changed.
     */
    internal fun failPendingResponseProgress(checkpoint: PendingChatRecoveryCheckpoint) {
        val sessionId = responseProgressSessionId(checkpoint) ?: return
        responseProgressStore.fail(
            sessionId = sessionId,
            responseId = checkpoint.assistantMessageId,
            accountHash = checkpoint.accountHash,
            errorMessage = "Не удалось восстановить ответ",
        )
    }

    /**
     * The server id is tried first, so an entry already remapped to it wins over one still under
     * the local id.
     */
    private fun responseProgressSessionId(checkpoint: PendingChatRecoveryCheckpoint): String? =
        listOf(checkpoint.serverSessionId, checkpoint.localSessionId).firstOrNull { sessionId ->
            val progress = responseProgressStore.progress.value[sessionId]
            progress != null &&
                progress.responseId == checkpoint.assistantMessageId &&
                progress.accountHash == checkpoint.accountHash
        }

    /**
     * Seeds Recovering progress, marked as background, for checkpoints that have no progress for
     * the active accounts under either id.
     */
    private fun hydratePendingResponses(
        accountHashes: Set<String>,
        checkpoints: List<PendingChatRecoveryCheckpoint>,
    ) {
        if (activeAccountHashes.value != accountHashes) return
        // prune runs before any lookup, so the checks below see the store after pruning.
        responseProgressStore.prune()
        // The progress map is read again on each iteration, so an entry begun earlier in this loop
        // counts for later checkpoints sharing its server id.
        checkpoints.asReversed().forEach { checkpoint ->
            val progressMap = responseProgressStore.progress.value
            val progress = progressMap[checkpoint.localSessionId]
                ?.takeIf { it.accountHash in accountHashes }
                ?: progressMap[checkpoint.serverSessionId]
                    ?.takeIf { it.accountHash in accountHashes }
            if (progress == null) {
                responseProgressStore.begin(
                    sessionId = checkpoint.localSessionId,
                    responseId = checkpoint.assistantMessageId,
                    accountHash = checkpoint.accountHash,
                    stage = ChatResponseProgressStage.Recovering,
                )
                responseProgressStore.markBackground(
                    sessionId = checkpoint.localSessionId,
                    responseId = checkpoint.assistantMessageId,
                    accountHash = checkpoint.accountHash,
                )
            }
        }
    }

    /**
     * Deletes the session locally and clears its progress for every account hash, all inside
     * completeSessionDeletion's block. The draft summary is removed after that call returns.
     */
    internal suspend fun completeDurableDeletion(
        deletion: PendingChatSessionDeletion,
        sessionId: String,
        authSession: AuthSessionSnapshot,
        accountHashes: Set<String>,
    ) {
        pendingChatRecoveryStore.completeSessionDeletion(deletion) {
            repository.deleteSessionLocally(sessionId, authSession)
            accountHashes.forEach { responseProgressStore.clearSession(sessionId, it) }
        }
        draftSummaryStore.removeSessionDraft(sessionId)
    }

}
