/*
 * Drives a memory screen. It gathers facts, an inbox of unconfirmed facts, a tree, a summary,
 * uploaded files and shared chat links into one MemoryUiState, and runs user actions on them and
 * on open loops, integrations and the profile. Most public actions launch in viewModelScope and
 * follow one pattern: beginAction shows loading feedback and stores a retry lambda, the repository
 * call runs, then finishAction or failAction replaces the feedback. Several actions edit the state
 * optimistically and write back a captured snapshot when the call fails. The retry lambda lives in
 * one shared field, so only the most recent action can be retried.
 */
package com.fentatro.app.ui.memory

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.entities.OpenLoopEntity
import com.fentatro.app.data.integrations.IntegrationSnapshot
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.profile.UserProfile
import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.domain.models.MemorySummary
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt injects the dependencies. The context is the application context, and within this class it
 * is used only for its ContentResolver.
 */
@HiltViewModel
class MemoryViewModel @Inject constructor(
    private val repository: MemoryRepository,
    private val chatRepository: ChatRepository,
    @ApplicationContext internal val context: Context,
    internal val profileRepository: ProfileRepository,
    internal val integrationsRepository: IntegrationSuggestionRepository,
    private val openLoopRepository: OpenLoopRepository,
    internal val tokenStore: TokenStore
) : ViewModel() {
    /**
     * State changes copy the current value. Each update reads _state.value afresh, except where a
     * snapshot is kept on purpose for rollback.
     */
    private val _state = MutableStateFlow(MemoryUiState())
    val state: StateFlow<MemoryUiState> = _state.asStateFlow()
    /**
     * Holds the retry for the most recent action. beginAction and failAction set it, and
     * finishAction and retryLastAction clear it. Null means the current feedback offers no retry.
     */
    private var retryAction: (() -> Unit)? = null

    /** Профиль пользователя. */
    val profile: StateFlow<UserProfile> = profileRepository.observeProfile().stateIn(viewModelScope, SharingStarted.Eagerly, UserProfile.default())

    /** Снимок состояния интеграций. */
    val integrations: StateFlow<List<IntegrationSnapshot>> = integrationsRepository.observeSnapshots().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Активные открытые петли. */
    val openLoops: StateFlow<List<OpenLoopEntity>> = openLoopRepository.observeActive().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Launched once when the ViewModel is created. It reports nothing through actionFeedback.
     */
    init {
        // Возвращаем отложенные петли, срок которых уже истёк.
        viewModelScope.launch { openLoopRepository.reopenExpiredSnoozed() }
    }

    /**
     * Clears the stored lambda before invoking it, so the retried action can install its own retry
     * through beginAction. When nothing is stored, the call does nothing.
     */
    fun retryLastAction() { val action = retryAction ?: return; retryAction = null; action() }
    /**
     * Ignored while the feedback is of Loading kind, so an in-progress indicator cannot be
     * dismissed. Otherwise it clears both the error text and the feedback.
     */
    fun clearActionFeedback() { if (_state.value.actionFeedback?.kind == ActionStateKind.Loading) return; _state.value = _state.value.copy(errorMessage = null, actionFeedback = null) }

    /**
     * Replaces any previous error and feedback with a loading entry. It also overwrites the shared
     * retry lambda, even when retry is null.
     */
    internal fun beginAction(id: String, title: String, detail: String? = null, retry: (() -> Unit)? = null) { retryAction = retry; _state.value = _state.value.copy(errorMessage = null, actionFeedback = loadingAction(id, title, detail)) }
    /**
     * A success leaves nothing to repeat, so the retry lambda is dropped.
     */
    internal fun finishAction(id: String, title: String, detail: String? = null) { retryAction = null; _state.value = _state.value.copy(errorMessage = null, actionFeedback = completedAction(id, title, detail)) }
    /**
     * By default the retry keeps whatever beginAction stored, although every caller here passes an
     * explicit lambda. The feedback is marked retryable only when that lambda is non-null.
     */
    internal fun failAction(id: String, error: Throwable, title: String, retry: (() -> Unit)? = retryAction) {
        // A blank or missing exception message falls back to a generic prompt, so errorMessage is
        // never blank after a failure.
        val message = error.localizedMessage?.takeIf { it.isNotBlank() } ?: "Попробуйте ещё раз"
        retryAction = retry
        _state.value = _state.value.copy(errorMessage = message, actionFeedback = failedAction(id, message, title, retryable = retry != null))
    }

    // ── Открытые петли ──
    /** Отметить петлю выполненной. */
    fun loopMarkDone(id: Long) {
        // The loop actions make no local list edit. openLoops changes only through what
        // observeActive emits. The action id embeds the loop id, so feedback for different loops
        // stays distinct.
        viewModelScope.launch {
            beginAction("loop-done-$id", "Завершаю задачу", retry = { loopMarkDone(id) })
            runCatching { openLoopRepository.markDone(id) }
                .onSuccess { finishAction("loop-done-$id", "Задача завершена") }
                .onFailure { failAction("loop-done-$id", it, "Не удалось завершить задачу") { loopMarkDone(id) } }
        }
    }
    /** Отложить петлю на указанное число дней. */
    fun loopSnooze(id: Long, days: Long) {
        viewModelScope.launch {
            beginAction("loop-snooze-$id", "Откладываю напоминание", retry = { loopSnooze(id, days) })
            // The success detail repeats the day count. For example, days = 3 gives "Верну его
            // через 3 дн.".
            runCatching { openLoopRepository.snooze(id, days) }
                .onSuccess { finishAction("loop-snooze-$id", "Напоминание отложено", "Верну его через $days дн.") }
                .onFailure { failAction("loop-snooze-$id", it, "Не удалось отложить напоминание") { loopSnooze(id, days) } }
        }
    }
    /** Убрать петлю. */
    fun loopDismiss(id: Long) {
        viewModelScope.launch {
            beginAction("loop-dismiss-$id", "Убираю задачу", retry = { loopDismiss(id) })
            runCatching { openLoopRepository.dismiss(id) }
                .onSuccess { finishAction("loop-dismiss-$id", "Задача убрана") }
                .onFailure { failAction("loop-dismiss-$id", it, "Не удалось убрать задачу") { loopDismiss(id) } }
        }
    }

    fun load(targetFactId: String? = null) {
        // Re-entry guard. While loading is true, a second load is dropped, together with its
        // targetFactId.
        if (_state.value.loading) return
        // Trims the requested id and treats a blank id as absent. For example, " f42 " becomes
        // "f42" and "  " becomes null. Retry reuses the normalized value.
        val normalizedTargetFactId = targetFactId?.trim()?.takeIf { it.isNotEmpty() }
        viewModelScope.launch {
            beginAction("load-memory", "Обновляю память", "Синхронизирую факты, файлы и общие ссылки.", retry = { load(normalizedTargetFactId) })
            _state.value = _state.value.copy(factsLoadState = MemoryFactsLoadState.Loading, loading = true)
            // Keeps only the first error across all steps. Later failures are still absorbed, so
            // the remaining sections keep loading, and the final feedback reports this one error.
            var firstFailure: Throwable? = null
            repository.loadFacts("active")
                .onSuccess { facts ->
                    if (normalizedTargetFactId != null && facts.none { it.id == normalizedTargetFactId }) {
                        // A target id that is not in the list returned for "active" is fetched on
                        // its own and appended, deduplicated by id, so that target can still be
                        // shown.
                        repository.getFact(normalizedTargetFactId)
                            .onSuccess { targetFact ->
                                _state.value = _state.value.copy(facts = (facts + targetFact).distinctBy { it.id }, factsLoadState = MemoryFactsLoadState.Ready)
                            }
                            .onFailure { error ->
                                if (error.isMissingMemoryFact()) _state.value = _state.value.copy(facts = facts, factsLoadState = MemoryFactsLoadState.Ready)
                                else {
                                    // Only errors that isMissingMemoryFact does not accept reach
                                    // here. The active list is still stored, but factsLoadState
                                    // becomes Failed.
                                    if (firstFailure == null) firstFailure = error
                                    _state.value = _state.value.copy(facts = facts, factsLoadState = MemoryFactsLoadState.Failed)
                                }
                            }
                    } else _state.value = _state.value.copy(facts = facts, factsLoadState = MemoryFactsLoadState.Ready)
                }
                .onFailure { error ->
                    if (firstFailure == null) firstFailure = error
                    // The facts from the previous load stay in place; only the load state changes.
                    _state.value = _state.value.copy(factsLoadState = MemoryFactsLoadState.Failed)
                }
            // Counted after the facts step. It is the new list size on success, or the stale list
            // size when facts failed.
            val loadedFactCount = _state.value.facts.size
            // A summary failure never counts toward firstFailure. It writes a fallback
            // MemorySummary(total = count) only when the current summary total is 0, so an earlier
            // good summary survives.
            repository.loadSummary(loadedFactCount)
                .onSuccess { _state.value = _state.value.copy(summary = it) }
                .onFailure { if (_state.value.summary.total == 0) _state.value = _state.value.copy(summary = MemorySummary(total = loadedFactCount)) }
            // Tree, inbox, files and shared links load one after another in this order. Each
            // failure is recorded only if nothing failed earlier, and a failed section keeps its
            // previous content.
            repository.loadTree()
                .onSuccess { _state.value = _state.value.copy(tree = it) }
                .onFailure { if (firstFailure == null) firstFailure = it }
            repository.loadInbox()
                .onSuccess { _state.value = _state.value.copy(inbox = it) }
                .onFailure { if (firstFailure == null) firstFailure = it }
            repository.loadFiles()
                .onSuccess { _state.value = _state.value.copy(files = it) }
                .onFailure { if (firstFailure == null) firstFailure = it }
            // Wrapped in runCatching because this call is used as a throwing call here, not as a
            // Result like the memory repository methods.
            runCatching { chatRepository.loadSharedChatLinks() }
                .onSuccess { _state.value = _state.value.copy(sharedLinks = it) }
                .onFailure { if (firstFailure == null) firstFailure = it }
            // Cleared before the feedback decision, so the guard at the top admits a new load even
            // when this one ends in failure.
            _state.value = _state.value.copy(loading = false)
            // Copied into a val because a var captured and modified in lambdas cannot be
            // smart-cast to non-null.
            val failure = firstFailure
            if (failure == null) finishAction("load-memory", "Память обновлена", "Все доступные данные синхронизированы.")
            else failAction("load-memory", failure, "Не удалось обновить память") { load(normalizedTargetFactId) }
        }
    }

    fun refreshSharedLinks() {
        // Only this method and revokeSharedLink refuse to start while busyAction is set. The other
        // actions set busyAction but never check it.
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            beginAction("load-shared-links", "Обновляю общие ссылки", retry = { refreshSharedLinks() })
            _state.value = _state.value.copy(busyAction = "load-shared-links")
            runCatching { chatRepository.loadSharedChatLinks() }
                .onSuccess {
                    _state.value = _state.value.copy(busyAction = null, sharedLinks = it)
                    finishAction("load-shared-links", "Ссылки обновлены", "Актуальные общие чаты загружены.")
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(busyAction = null)
                    failAction("load-shared-links", error, "Не удалось обновить ссылки") { refreshSharedLinks() }
                }
        }
    }

    fun revokeSharedLink(sessionId: String) {
        val actionId = "revoke-link-$sessionId"
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            // Snapshot taken before the optimistic removal, and the failure branch restores
            // exactly this list. For example, links [a, b] with b revoked show [a] at once and
            // return to [a, b] if the call fails.
            val previousLinks = _state.value.sharedLinks
            beginAction(actionId, "Отзываю ссылку", retry = { revokeSharedLink(sessionId) })
            _state.value = _state.value.copy(
                sharedLinks = previousLinks.filterNot { it.sessionId == sessionId },
                busyAction = actionId
            )
            runCatching { chatRepository.revokeSharedChatLink(sessionId) }
                .onSuccess {
                    _state.value = _state.value.copy(busyAction = null)
                    finishAction(actionId, "Ссылка отозвана", "Доступ по ссылке закрыт.")
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(busyAction = null, sharedLinks = previousLinks)
                    failAction(actionId, error, "Не удалось отозвать ссылку") { revokeSharedLink(sessionId) }
                }
        }
    }

    /**
     * Unlike load, this has no re-entry guard. Concurrent calls each run, and each success
     * overwrites files.
     */
    fun loadFiles() {
        viewModelScope.launch {
            beginAction("load-files", "Обновляю файлы", retry = { loadFiles() })
            // Uses filesLoading, which is separate from the loading flag that load guards on.
            _state.value = _state.value.copy(filesLoading = true)
            repository.loadFiles()
                .onSuccess {
                    _state.value = _state.value.copy(files = it, filesLoading = false)
                    finishAction("load-files", "Файлы обновлены")
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(filesLoading = false)
                    failAction("load-files", error, "Не удалось обновить файлы") { loadFiles() }
                }
        }
    }

    fun add(fact: String, category: String) {
        viewModelScope.launch {
            beginAction("save-fact", "Сохраняю факт", retry = { add(fact, category) })
            _state.value = _state.value.copy(busyAction = "save-fact")
            repository.add(fact, category)
                .onSuccess {
                    // Puts the saved fact at the top and drops any existing entry with the same
                    // id, so a repeated save does not duplicate it.
                    _state.value = _state.value.copy(facts = listOf(it) + _state.value.facts.filterNot { fact -> fact.id == it.id }, busyAction = null)
                    // Runs before finishAction, so the loading feedback stays until the summary
                    // and tree requests return. Their failures never turn this action into a
                    // failure.
                    refreshTreeAndSummary()
                    finishAction("save-fact", "Факт сохранён", "Он появился в активной памяти.")
                }
                .onFailure { error -> _state.value = _state.value.copy(busyAction = null); failAction("save-fact", error, "Не удалось сохранить факт") { add(fact, category) } }
        }
    }

    fun updateFact(id: String, fact: String, category: String) {
        viewModelScope.launch {
            beginAction("save-fact", "Сохраняю изменения", retry = { updateFact(id, fact, category) })
            _state.value = _state.value.copy(busyAction = "save-fact")
            // Replaces the entry with the matching id in both facts and inbox, since an edited
            // fact may be in either list. An id found in neither leaves both lists unchanged.
            repository.update(id, fact, category)
                .onSuccess { updated ->
                    _state.value = _state.value.copy(facts = _state.value.facts.map { if (it.id == id) updated else it }, inbox = _state.value.inbox.map { if (it.id == id) updated else it }, busyAction = null)
                    refreshTreeAndSummary()
                    finishAction("save-fact", "Изменения сохранены")
                }
                .onFailure { error -> _state.value = _state.value.copy(busyAction = null); failAction("save-fact", error, "Не удалось сохранить изменения") { updateFact(id, fact, category) } }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            // Whole-state snapshot taken before beginAction, so its actionFeedback is the old one.
            // Both later writes therefore carry over the current feedback explicitly.
            val previousState = _state.value
            beginAction("delete-fact-$id", "Удаляю факт", retry = { delete(id) })
            // Removes the fact from both lists before the server answers. On failure the entire
            // snapshot is written back, not only these two lists.
            _state.value = previousState.copy(facts = previousState.facts.filterNot { it.id == id }, inbox = previousState.inbox.filterNot { it.id == id }, errorMessage = null, actionFeedback = _state.value.actionFeedback)
            repository.delete(id)
                .onSuccess {
                    refreshTreeAndSummary()
                    finishAction("delete-fact-$id", "Факт удалён")
                }
                .onFailure { error -> _state.value = previousState.copy(actionFeedback = _state.value.actionFeedback); failAction("delete-fact-$id", error, "Не удалось удалить факт") { delete(id) } }
        }
    }

    fun rebuildTree() {
        viewModelScope.launch {
            beginAction("build-tree", "Перестраиваю память", "Обновляю связи между фактами.", retry = { rebuildTree() })
            // While set, this busyAction makes refreshSharedLinks and revokeSharedLink return
            // without starting.
            _state.value = _state.value.copy(busyAction = "build-tree")
            repository.buildTree()
                .onSuccess { _state.value = _state.value.copy(tree = it, busyAction = null); finishAction("build-tree", "Дерево памяти обновлено") }
                .onFailure { error -> _state.value = _state.value.copy(busyAction = null); failAction("build-tree", error, "Не удалось перестроить память") { rebuildTree() } }
        }
    }

    fun confirmInbox(id: String) {
        viewModelScope.launch {
            // Looked up before the call so the fact can be moved into facts locally. If the id is
            // not in the inbox, listOfNotNull yields nothing and the success branch only removes
            // the id from both lists.
            val fact = _state.value.inbox.firstOrNull { it.id == id }
            beginAction("confirm-inbox-$id", "Добавляю факт в память", retry = { confirmInbox(id) })
            // busyAction uses the inbox- prefix rather than the action id; rejectInbox uses the
            // same value for the same item.
            _state.value = _state.value.copy(busyAction = "inbox-$id")
            repository.confirmInbox(id)
                .onSuccess {
                    // The moved fact is marked confirmed with status "active" locally instead of
                    // being fetched again.
                    _state.value = _state.value.copy(facts = listOfNotNull(fact?.copy(confirmed = true, status = "active")) + _state.value.facts.filterNot { it.id == id }, inbox = _state.value.inbox.filterNot { it.id == id }, busyAction = null)
                    refreshTreeAndSummary()
                    finishAction("confirm-inbox-$id", "Факт добавлен в память")
                }
                .onFailure { error -> _state.value = _state.value.copy(busyAction = null); failAction("confirm-inbox-$id", error, "Не удалось подтвердить факт") { confirmInbox(id) } }
        }
    }

    fun rejectInbox(id: String) {
        viewModelScope.launch {
            val previousInbox = _state.value.inbox
            beginAction("reject-inbox-$id", "Отклоняю факт", retry = { rejectInbox(id) })
            // Optimistic removal. The failure branch restores previousInbox.
            _state.value = _state.value.copy(inbox = previousInbox.filterNot { it.id == id }, busyAction = "inbox-$id")
            repository.rejectInbox(id)
                .onSuccess { _state.value = _state.value.copy(busyAction = null); finishAction("reject-inbox-$id", "Факт отклонён") }
                .onFailure { error -> _state.value = _state.value.copy(busyAction = null, inbox = previousInbox); failAction("reject-inbox-$id", error, "Не удалось отклонить факт") { rejectInbox(id) } }
        }
    }

    fun acceptAllInbox() {
        viewModelScope.launch {
            // This snapshot supplies both the count in the messages and the facts added on
            // success. The inbox is then emptied outright.
            val inbox = _state.value.inbox
            beginAction("accept-all", "Добавляю факты в память", "Подтверждаю ${inbox.size} элементов.", retry = { acceptAllInbox() })
            _state.value = _state.value.copy(busyAction = "accept-all")
            repository.acceptAllInbox()
                .onSuccess {
                    // Skips inbox items whose ids already appear in facts, so no duplicates arise.
                    // For example, an inbox of 3 with one known id prepends 2 facts, while the
                    // detail still reports 3.
                    val knownIds = _state.value.facts.mapTo(mutableSetOf()) { it.id }
                    _state.value = _state.value.copy(
                        facts = inbox.filterNot { knownIds.contains(it.id) }.map { it.copy(confirmed = true, status = "active") } + _state.value.facts,
                        inbox = emptyList(),
                        busyAction = null
                    )
                    refreshTreeAndSummary()
                    finishAction("accept-all", "Факты добавлены", "Подтверждено: ${inbox.size}.")
                }
                .onFailure { error -> _state.value = _state.value.copy(busyAction = null); failAction("accept-all", error, "Не удалось подтвердить факты") { acceptAllInbox() } }
        }
    }

    fun clearInbox() {
        viewModelScope.launch {
            val previousInbox = _state.value.inbox
            beginAction("clear-inbox", "Очищаю входящие", retry = { clearInbox() })
            // Empties the inbox optimistically and restores previousInbox if the call fails.
            _state.value = _state.value.copy(inbox = emptyList(), busyAction = "clear-inbox")
            repository.clearInbox()
                .onSuccess { _state.value = _state.value.copy(busyAction = null); finishAction("clear-inbox", "Входящие очищены") }
                .onFailure { error -> _state.value = _state.value.copy(inbox = previousInbox, busyAction = null); failAction("clear-inbox", error, "Не удалось очистить входящие") { clearInbox() } }
        }
    }

    fun uploadFiles(uris: List<Uri>) {
        // An empty selection starts nothing and shows no feedback.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // For example, 3 URIs give the detail "Подготавливаю 3 файла.".
            beginAction("upload-files", "Загружаю файлы", "Подготавливаю ${uris.size} ${fileCountWord(uris.size)}.", retry = { uploadFiles(uris) })
            _state.value = _state.value.copy(uploadingFile = true)
            var firstFailure: Throwable? = null
            var uploadedFiles = 0
            // Uploads files one at a time. Each failure is caught per file, so later files still
            // run.
            for (uri in uris) {
                runCatching {
                    // Reads each file on Dispatchers.IO, fully into memory as a ByteArray, before
                    // the upload.
                    val file = withContext(Dispatchers.IO) {
                        val resolver = context.contentResolver
                        // Uses a fixed fallback name when the provider gives no display name or a
                        // blank one, and application/octet-stream when no MIME type is known.
                        val declaredName = fileName(uri)?.takeIf { it.isNotBlank() } ?: "upload.bin"
                        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
                        // A null stream becomes an IllegalStateException through error(), and
                        // runCatching records it as this file's failure.
                        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Файл пустой или недоступен")
                        Triple(declaredName, mimeType, bytes)
                    }
                    // getOrThrow turns a failed Result into an exception, so read errors and
                    // upload errors land in the same onFailure.
                    repository.uploadFile(file.third, file.first, file.second).getOrThrow()
                }.onSuccess {
                    uploadedFiles++
                    _state.value = _state.value.copy(files = listOf(it) + _state.value.files.filterNot { file -> file.id == it.id })
                    // The loop waits for polling here. Each successful file can hold the next file
                    // back for up to five 1.5-second pauses.
                    pollFileStatus(it.id)
                }.onFailure { if (firstFailure == null) firstFailure = it }
            }
            _state.value = _state.value.copy(uploadingFile = false)
            // Reloading the full list replaces the locally prepended entries with server data. A
            // failure here counts like an upload failure.
            repository.loadFiles()
                .onSuccess { _state.value = _state.value.copy(files = it) }
                .onFailure { if (firstFailure == null) firstFailure = it }
            val failure = firstFailure
            if (failure == null) finishAction("upload-files", "Файлы загружены", "Добавлено: $uploadedFiles.")
            else {
                // Separates partial from total failure; for example, 2 of 3 uploaded gives the
                // partial title. The retry submits the whole URI list again.
                val title = if (uploadedFiles > 0) "Загружены не все файлы" else "Не удалось загрузить файлы"
                failAction("upload-files", failure, title) { uploadFiles(uris) }
            }
        }
    }

    fun refreshFileStatus(id: String) {
        viewModelScope.launch {
            beginAction("file-status-$id", "Проверяю файл", retry = { refreshFileStatus(id) })
            // The cached entry is passed to fileStatus together with the id.
            val cached = _state.value.files.firstOrNull { it.id == id }
            repository.fileStatus(id, cached)
                .onSuccess {
                    // A null result leaves the list untouched. The success detail shows the status
                    // only when it is non-blank.
                    if (it != null) _state.value = _state.value.copy(files = _state.value.files.upsertFile(it))
                    finishAction("file-status-$id", "Статус обновлён", it?.status?.takeIf(String::isNotBlank))
                }
                .onFailure { error -> failAction("file-status-$id", error, "Не удалось проверить файл") { refreshFileStatus(id) } }
        }
    }

    // До шести проверок с паузой между ними, пока файл не станет "indexed" или "failed".
    private suspend fun pollFileStatus(fileId: String) {
        // Six attempts with a 1.5 s pause before each attempt after the first, so at most 7.5 s of
        // waiting plus request time.
        repeat(6) { attempt ->
            if (attempt > 0) delay(1_500)
            val cached = _state.value.files.firstOrNull { it.id == fileId }
            // A failed check replaces the current feedback with a file-status failure whose retry
            // calls refreshFileStatus. Polling continues, and the failure does not count toward
            // the upload result.
            repository.fileStatus(fileId, cached)
                .onSuccess { latest ->
                    if (latest != null) {
                        _state.value = _state.value.copy(files = _state.value.files.upsertFile(latest))
                        // onSuccess is inline, so this return leaves pollFileStatus itself and
                        // ends polling at "indexed" or "failed". A null result or any other status
                        // moves on to the next attempt.
                        if (latest.status == "indexed" || latest.status == "failed") return
                    }
                }
                .onFailure { error ->
                    failAction("file-status-$fileId", error, "Не удалось проверить обработку файла") { refreshFileStatus(fileId) }
                }
        }
    }

    /**
     * Returns null when the query yields no cursor, the cursor is empty or the column is absent.
     * use closes the cursor in every case.
     */
    internal fun fileName(uri: Uri): String? = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // getColumnIndex returns -1 for a missing column, and the index check turns that into
            // null.
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0) cursor.getString(index) else null
        }

    /**
     * Called after fact mutations. The total comes from the local facts list, which already
     * includes the edit.
     */
    private suspend fun refreshTreeAndSummary() {
        val totalFacts = _state.value.facts.size
        // Unlike load, a summary failure here always overwrites the summary with a count-only one.
        // A tree failure is ignored and the old tree stays.
        repository.loadSummary(totalFacts)
            .onSuccess { _state.value = _state.value.copy(summary = it) }
            .onFailure { _state.value = _state.value.copy(summary = MemorySummary(total = totalFacts)) }
        repository.loadTree()
            .onSuccess { _state.value = _state.value.copy(tree = it) }
    }

    /** Сохранить профиль пользователя. */
    fun updateProfile(
        name: String,
        city: String,
        interests: List<String>,
        morningEnabled: Boolean,
        morningTime: String,
        eveningEnabled: Boolean,
        eveningTime: String
    ) {
        viewModelScope.launch {
            updateProfileAction(name, city, interests, morningEnabled, morningTime, eveningEnabled, eveningTime)
        }
    }

    /** Обновить статус предложения интеграции. */
    fun setIntegrationStatus(key: String, status: String) {
        // Changes no local state. Integration snapshots change only through the integrations flow.
        viewModelScope.launch {
            beginAction("integration-$key", "Обновляю подключение", retry = { setIntegrationStatus(key, status) })
            runCatching { integrationsRepository.setStatus(key, status) }
                .onSuccess { finishAction("integration-$key", "Подключение обновлено") }
                .onFailure { error -> failAction("integration-$key", error, "Не удалось обновить подключение") { setIntegrationStatus(key, status) } }
        }
    }

    /**
     * Picks the Russian plural form for a count. 1 and 21 give "файл", 2–4 and 22–24 give "файла",
     * and 5–20 give "файлов".
     */
    private fun fileCountWord(count: Int): String = when {
        // The % 100 test sends 11 and 111 to "файлов" even though they end in 1.
        count % 10 == 1 && count % 100 != 11 -> "файл"
        // 12–14 are excluded the same way, so 12 gives "файлов" while 22 gives "файла".
        count % 10 in 2..4 && count % 100 !in 12..14 -> "файла"
        else -> "файлов"
    }
}
