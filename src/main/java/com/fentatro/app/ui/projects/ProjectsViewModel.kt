/*
 * Exposes a project list and one project's details, sessions, notes, tasks and files as state
 * flows, and runs user edits through the repository with progress feedback and a retry hook. Every
 * edit method passes its repository call to runAction, which publishes loading, completed or
 * failed feedback in actionFeedback and remembers a retry closure. The per-project flows and the
 * add methods depend on projectId from saved state. When projectId is absent, those flows emit
 * only null or empty lists and the add methods do nothing.
 */
package com.fentatro.app.ui.projects

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.projects.ProjectEntity
import com.fentatro.app.data.projects.ProjectFileEntity
import com.fentatro.app.data.projects.ProjectNoteEntity
import com.fentatro.app.data.projects.ProjectRepository
import com.fentatro.app.data.projects.ProjectTaskEntity
import com.fentatro.app.domain.models.ChatSession
import com.fentatro.app.ui.components.ActionFeedback
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ProjectsViewModel @Inject constructor(
    private val repository: ProjectRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Read once from the navigation arguments under the key "projectId". It is null when the
     * screen is opened without a project, and every per-project flow below then falls back to a
     * constant null or empty value.
     */
    val projectId: String? = savedStateHandle["projectId"]

    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change does not restart the query.
     * Collectors see emptyList until the first database emission.
     */
    val projects: StateFlow<List<ProjectEntity>> = repository.observeProjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With no projectId, flowOf(null) keeps this flow at null for the ViewModel's lifetime.
     */
    val project: StateFlow<ProjectEntity?> = (projectId?.let { repository.observeProject(it) } ?: flowOf(null))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val sessions: StateFlow<List<ChatSession>> = (projectId?.let { repository.observeSessions(it) } ?: flowOf(emptyList()))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val notes: StateFlow<List<ProjectNoteEntity>> = (projectId?.let { repository.observeNotes(it) } ?: flowOf(emptyList()))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val tasks: StateFlow<List<ProjectTaskEntity>> = (projectId?.let { repository.observeTasks(it) } ?: flowOf(emptyList()))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val files: StateFlow<List<ProjectFileEntity>> = (projectId?.let { repository.observeFiles(it) } ?: flowOf(emptyList()))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _actionFeedback = MutableStateFlow<ActionFeedback?>(null)
    val actionFeedback: StateFlow<ActionFeedback?> = _actionFeedback.asStateFlow()
    /**
     * Holds a single slot, so starting any new action replaces the retry of an earlier one. It is
     * cleared on success and kept on failure.
     */
    private var retryAction: (() -> Unit)? = null

    /**
     * The slot is emptied before the closure runs, so a second call does nothing unless the
     * retried action fails again and runAction stores its retry anew.
     */
    fun retryLastAction() {
        val action = retryAction ?: return
        retryAction = null
        action()
    }

    fun clearActionFeedback() {
        // Dismissal is ignored while an action is loading, so the loading state stays until
        // completed or failed feedback replaces it.
        if (_actionFeedback.value?.kind == ActionStateKind.Loading) return
        _actionFeedback.value = null
    }

    /**
     * id tags the feedback so the UI can tell which action it belongs to; the edit methods build
     * ids such as "project-pin-" plus the project id.
     */
    private fun runAction(
        id: String,
        loadingTitle: String,
        successTitle: String,
        successDetail: String? = null,
        retry: () -> Unit,
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            // The retry closure and the loading state are set before block runs, so a failure
            // always finds a retry ready.
            retryAction = retry
            _actionFeedback.value = loadingAction(id, loadingTitle)
            // Any exception from block becomes failed feedback carrying its localized message, or
            // a default text when that message is blank.
            runCatching { block() }
                .onSuccess {
                    // After success there is nothing to retry, so retryLastAction becomes a no-op.
                    retryAction = null
                    _actionFeedback.value = completedAction(id, successTitle, successDetail)
                }
                .onFailure { error ->
                    _actionFeedback.value = failedAction(
                        id,
                        error.localizedMessage.orEmpty().ifBlank { "Попробуйте ещё раз" },
                        "Действие не выполнено"
                    )
                }
        }
    }

    fun createProject(name: String, description: String, icon: String, instructions: String) {
        // The success detail shows the trimmed name, while the repository receives the name as
        // given. The retry closure repeats the call with the same four arguments.
        runAction(
            id = "project-create",
            loadingTitle = "Создаю проект",
            successTitle = "Проект создан",
            successDetail = name.trim(),
            retry = { createProject(name, description, icon, instructions) }
        ) {
            // Every project created here gets the same fixed colour value.
            repository.createProject(
                name = name,
                description = description,
                icon = icon,
                colorArgb = 0xFFFF8A3D,
                instructions = instructions
            )
        }
    }

    fun updateProject(project: ProjectEntity) {
        runAction(
            id = "project-update-${project.id}",
            loadingTitle = "Сохраняю проект",
            successTitle = "Изменения сохранены",
            retry = { updateProject(project) }
        ) {
            repository.updateProject(project)
        }
    }

    fun toggleProjectPinned(project: ProjectEntity) {
        // The target is computed from the snapshot passed in, and the retry reuses that snapshot.
        // For example, pinned = false gives next = true on the first try and on every retry.
        val next = !project.pinned
        runAction(
            id = "project-pin-${project.id}",
            loadingTitle = if (next) "Закрепляю проект" else "Открепляю проект",
            successTitle = if (next) "Проект закреплён" else "Проект откреплён",
            retry = { toggleProjectPinned(project) }
        ) {
            repository.setProjectPinned(project, next)
        }
    }

    fun archiveProject(project: ProjectEntity) {
        runAction(
            id = "project-archive-${project.id}",
            loadingTitle = "Перемещаю проект в архив",
            successTitle = "Проект в архиве",
            retry = { archiveProject(project) }
        ) {
            // This method only ever archives; no call here sets the flag back to false.
            repository.setProjectArchived(project, true)
        }
    }

    fun deleteProject(projectId: String) {
        runAction(
            id = "project-delete-$projectId",
            loadingTitle = "Удаляю проект",
            successTitle = "Проект удалён",
            retry = { deleteProject(projectId) }
        ) {
            // The parameter projectId shadows the screen's own projectId property.
            repository.deleteProject(projectId)
        }
    }

    fun addNote(title: String, body: String) {
        // Without a current project, this returns silently and shows no feedback.
        val id = projectId ?: return
        // A note needs text in at least one field. A blank title with body "x" is saved under the
        // default title.
        if (title.isBlank() && body.isBlank()) return
        val now = System.currentTimeMillis()
        runAction(
            id = "note-create",
            loadingTitle = "Сохраняю заметку",
            successTitle = "Заметка добавлена",
            retry = { addNote(title, body) }
        ) {
            repository.saveNote(
                ProjectNoteEntity(
                    id = UUID.randomUUID().toString(),
                    projectId = id,
                    title = title.trim().ifBlank { "Заметка" },
                    body = body.trim(),
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    fun toggleNotePinned(note: ProjectNoteEntity) {
        runAction(
            id = "note-pin-${note.id}",
            loadingTitle = if (note.pinned) "Открепляю заметку" else "Закрепляю заметку",
            successTitle = if (note.pinned) "Заметка откреплена" else "Заметка закреплена",
            retry = { toggleNotePinned(note) }
        ) {
            // Only pinned changes; updatedAt keeps the old value.
            repository.saveNote(note.copy(pinned = !note.pinned))
        }
    }

    fun deleteNote(noteId: String) {
        runAction(
            id = "note-delete-$noteId",
            loadingTitle = "Удаляю заметку",
            successTitle = "Заметка удалена",
            retry = { deleteNote(noteId) }
        ) {
            repository.deleteNote(noteId)
        }
    }

    fun addTask(title: String, description: String, priority: Int) {
        val id = projectId ?: return
        // Unlike notes, a task needs a non-blank title; its description may be empty.
        if (title.isBlank()) return
        val now = System.currentTimeMillis()
        runAction(
            id = "task-create",
            loadingTitle = "Сохраняю задачу",
            successTitle = "Задача добавлена",
            retry = { addTask(title, description, priority) }
        ) {
            // Priority is clamped into 0..2, so 5 is stored as 2 and -1 as 0.
            repository.saveTask(
                ProjectTaskEntity(
                    id = UUID.randomUUID().toString(),
                    projectId = id,
                    title = title.trim(),
                    description = description.trim(),
                    priority = priority.coerceIn(0, 2),
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    fun toggleTaskDone(task: ProjectTaskEntity) {
        // Any status other than "done" moves to "done", and only "done" returns to "open".
        val next = if (task.status == "done") "open" else "done"
        runAction(
            id = "task-toggle-${task.id}",
            loadingTitle = if (next == "done") "Завершаю задачу" else "Возвращаю задачу",
            successTitle = if (next == "done") "Задача завершена" else "Задача снова активна",
            retry = { toggleTaskDone(task) }
        ) {
            repository.saveTask(task.copy(status = next))
        }
    }

    fun deleteTask(taskId: String) {
        runAction(
            id = "task-delete-$taskId",
            loadingTitle = "Удаляю задачу",
            successTitle = "Задача удалена",
            retry = { deleteTask(taskId) }
        ) {
            repository.deleteTask(taskId)
        }
    }

    fun addFile(filename: String, mimeType: String, sizeBytes: Long, contentUri: String) {
        // Unlike notes and tasks, there is no blank check; any filename and URI are saved as
        // given.
        val id = projectId ?: return
        runAction(
            id = "file-add",
            loadingTitle = "Добавляю файл",
            successTitle = "Файл добавлен",
            successDetail = filename,
            retry = { addFile(filename, mimeType, sizeBytes, contentUri) }
        ) {
            // Unlike notes and tasks, createdAt is read when the block runs, not when addFile is
            // called.
            repository.saveFile(
                ProjectFileEntity(
                    id = UUID.randomUUID().toString(),
                    projectId = id,
                    filename = filename,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    contentUri = contentUri,
                    createdAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Only the file's record is removed through the repository; no call here touches the content
     * at contentUri.
     */
    fun deleteFile(fileId: String) {
        runAction(
            id = "file-delete-$fileId",
            loadingTitle = "Удаляю файл",
            successTitle = "Файл удалён",
            retry = { deleteFile(fileId) }
        ) {
            repository.deleteFile(fileId)
        }
    }
}
