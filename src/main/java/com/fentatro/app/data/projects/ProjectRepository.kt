/*
 * Keeps the local project workspace of projects, notes, tasks, file rows and chat-session links,
 * and sends each write through AccountDataMutationGate with a session snapshot taken before the
 * write. Reads go straight to the DAO flows and queries. File writes also manage content-URI read
 * grants. Under fileMutationMutex, a grant is released only when no file row, pending local chat
 * document or pending chat attachment still names it. moveSession first patches the server and
 * changes the local row only after the server reports success.
 */
package com.fentatro.app.data.projects

import android.util.Log
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.PendingChatAttachmentStore
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.data.chat.attachments
import com.fentatro.app.data.chat.documentUris
import com.fentatro.app.domain.models.ChatSession
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * serializeNulls keeps the explicit JsonNull project_id. Without it, Gson drops it and the server
 * keeps the chat in its project.
 */
private val SessionProjectPatchGson: Gson = GsonBuilder().serializeNulls().create()

@Singleton
class ProjectRepository @Inject constructor(
    private val dao: ProjectDao,
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val accountDataMutationGate: AccountDataMutationGate,
    private val uriPermissionManager: ProjectUriPermissionManager,
    private val pendingChatAttachmentStore: PendingChatAttachmentStore,
    private val pendingLocalChatDocumentStore: PendingLocalChatDocumentStore,
) {
    // Serializes file mutations with the read-permission bookkeeping that depends on them.
    private val fileMutationMutex = Mutex()

    // The observers bypass the gate and the mutex, so they emit whatever the DAO currently holds.
    fun observeProjects(): Flow<List<ProjectEntity>> = dao.observeProjects()
    fun observeProject(projectId: String): Flow<ProjectEntity?> = dao.observeProject(projectId)
    fun observeSessions(projectId: String): Flow<List<ChatSession>> =
        dao.observeProjectSessions(projectId).map { sessions -> sessions.map { it.toDomain() } }
    fun observeNotes(projectId: String): Flow<List<ProjectNoteEntity>> = dao.observeNotes(projectId)
    fun observeTasks(projectId: String): Flow<List<ProjectTaskEntity>> = dao.observeTasks(projectId)
    fun observeFiles(projectId: String): Flow<List<ProjectFileEntity>> = dao.observeFiles(projectId)

    suspend fun createProject(
        name: String,
        description: String,
        icon: String,
        colorArgb: Long,
        instructions: String,
    ): String {
        // One timestamp is used for both createdAt and updatedAt, so a new project starts with the
        // two equal.
        val now = System.currentTimeMillis()
        // validatedProjectName throws before any write if the name trims to empty, and a blank
        // icon falls back to the folder emoji.
        val project = ProjectEntity(
            id = UUID.randomUUID().toString(),
            name = validatedProjectName(name),
            description = description.trim(),
            icon = icon.ifBlank { "📁" },
            colorArgb = colorArgb,
            instructions = instructions.trim(),
            createdAt = now,
            updatedAt = now,
        )
        mutateActiveAccount { dao.upsertProject(project) }
        return project.id
    }

    // Pinning and archiving also pass through here, so they refresh updatedAt and re-validate the
    // stored name as well.
    suspend fun updateProject(project: ProjectEntity) = mutateActiveAccount {
        dao.upsertProject(
            project.copy(
                name = validatedProjectName(project.name),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun setProjectPinned(project: ProjectEntity, pinned: Boolean) = updateProject(project.copy(pinned = pinned))

    suspend fun setProjectArchived(project: ProjectEntity, archived: Boolean) =
        updateProject(project.copy(archived = archived))

    // The file URIs are read inside the same gated block as the delete, because the rows are gone
    // afterwards. The grant release runs after the commit but still under the mutex, so no
    // concurrent saveFile can add a reference between the check and the release.
    suspend fun deleteProject(projectId: String) {
        val previous = tokenStore.currentSession()
        fileMutationMutex.withLock {
            val removedUris = accountDataMutationGate.mutate(previous) {
                val fileUris = dao.getProjectFiles(projectId).map { it.contentUri }
                dao.deleteProjectWorkspace(projectId)
                fileUris
            }
            releaseUnreferencedAfterCommittedMutation(removedUris)
        }
    }

    // A null projectId is sent as an explicit JSON null to take the chat out of its project. The
    // same auth snapshot tags the request with its epoch and guards the local write.
    suspend fun moveSession(sessionId: String, projectId: String?) {
        val authSnapshot = tokenStore.currentSession()
        val token = authSnapshot.accessToken
        check(!token.isNullOrBlank()) { "No active account" }
        val patch = JsonObject().apply {
            add("project_id", projectId?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
        }
        val body = SessionProjectPatchGson.toJson(patch).toRequestBody("application/json; charset=utf-8".toMediaType())
        val response = api.updateSessionProject(sessionId, body, AuthSessionTag(authSnapshot.epoch))
        // If the server reports failure, this throws and the local session row stays in its old
        // project.
        check(response.success) { "Сервер не подтвердил изменение проекта чата" }
        accountDataMutationGate.mutate(authSnapshot) { dao.moveSession(sessionId, projectId) }
    }

    suspend fun saveNote(note: ProjectNoteEntity) = mutateActiveAccount {
        dao.upsertNote(note.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun deleteNote(noteId: String) = mutateActiveAccount {
        dao.deleteNote(noteId)
    }

    suspend fun saveTask(task: ProjectTaskEntity) = mutateActiveAccount {
        dao.upsertTask(task.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun deleteTask(taskId: String) = mutateActiveAccount {
        dao.deleteTask(taskId)
    }

    // Example: if the row held URI A and the entity brings B, a committed write releases A if it
    // is unreferenced, and a failed write releases B if it is unreferenced. An unchanged URI
    // releases nothing either way.
    suspend fun saveFile(entity: ProjectFileEntity) {
        val previous = tokenStore.currentSession()
        fileMutationMutex.withLock {
            val existing = dao.getFile(entity.id)
            val transition = projectFileGrantTransition(existing?.contentUri, entity.contentUri)
            try {
                accountDataMutationGate.mutate(previous) {
                    dao.upsertFile(entity)
                }
            } catch (error: Throwable) {
                // The write failed: drop the new grant if nothing else still references it.
                transition.releaseAfterFailure?.let { uri ->
                    val orphaned = runCatching {
                        // If the reference check itself fails, the grant is kept rather than risk
                        // dropping one still in use.
                        orphanedProjectFileUris(listOf(uri), retainedFileContentUris()).isNotEmpty()
                    }.getOrDefault(false)
                    if (orphaned) {
                        runCatching { uriPermissionManager.releaseReadPermission(uri) }
                            .exceptionOrNull()
                            ?.let { error.addSuppressed(it) }
                    }
                }
                // The original error is rethrown, carrying any release failure as a suppressed
                // exception.
                throw error
            }
            transition.releaseAfterSuccess?.let { uri ->
                releaseUnreferencedAfterCommittedMutation(listOf(uri))
            }
        }
    }

    suspend fun deleteFile(fileId: String) {
        val previous = tokenStore.currentSession()
        fileMutationMutex.withLock {
            // The row is fetched and deleted in one gated block. If no row had that id, nothing is
            // released.
            val file = accountDataMutationGate.mutate(previous) {
                dao.getFile(fileId).also { dao.deleteFile(fileId) }
            }
            val contentUri = file?.contentUri ?: return@withLock
            releaseUnreferencedAfterCommittedMutation(listOf(contentUri))
        }
    }

    suspend fun getProject(projectId: String): ProjectEntity? = dao.getProject(projectId)

    // Holding the mutex means the answer never reflects a half-finished file mutation. A blank URI
    // always gives false. Only file rows are checked here, not the pending chat stores.
    suspend fun retainsFileContentUri(contentUri: String): Boolean =
        fileMutationMutex.withLock {
            contentUri.isNotBlank() && dao.getAllFileContentUris().any { it == contentUri }
        }

    // The session is read before the block runs, so the gate compares the account active at the
    // call against the one active when the write lands.
    private suspend fun <T> mutateActiveAccount(block: suspend () -> T): T {
        val previous = tokenStore.currentSession()
        return accountDataMutationGate.mutate(previous, block)
    }

    // Failures are only logged because the database change has already committed. The caller still
    // sees success, and a grant may simply stay held.
    private suspend fun releaseUnreferencedAfterCommittedMutation(contentUris: Collection<String>) {
        runCatching {
            val referenced = retainedFileContentUris()
            uriPermissionManager.releaseReadPermissions(
                orphanedProjectFileUris(contentUris, referenced),
            )
        }.onFailure { error ->
            Log.w(TAG, "Unable to release an orphaned project document grant", error)
        }
    }

    // The three sources may overlap. Duplicates are harmless because orphanedProjectFileUris turns
    // the list into a set.
    private suspend fun retainedFileContentUris(): List<String> {
        val fileUris = dao.getAllFileContentUris()
        val pendingDocumentUris = pendingLocalChatDocumentStore.all()
            .flatMap { it.documentUris() }
        val pendingAttachmentUris = pendingChatAttachmentStore.all()
            .flatMap { it.attachments().mapNotNull(StoredChatAttachment::localDocumentUri) }
        return fileUris + pendingDocumentUris + pendingAttachmentUris
    }

    private companion object {
        private const val TAG = "ProjectRepository"
    }
}

/** The trimmed name; a blank name is refused. */
internal fun validatedProjectName(name: String): String {
    // Example: "  Notes " gives "Notes", while "   " throws IllegalArgumentException.
    val trimmed = name.trim()
    require(trimmed.isNotEmpty()) { "Название проекта не может быть пустым" }
    return trimmed
}

/**
 * When a file row moves from [previousUri] to [nextUri], the old grant may go once the write has
 * succeeded and the new one if it failed. An unchanged URI releases nothing.
 */
internal fun projectFileGrantTransition(previousUri: String?, nextUri: String): ProjectFileGrantTransition {
    // Example: ("a", "a") gives two nulls, so a failed rewrite cannot drop a grant the row still
    // uses. (null, "x") releases nothing on success and "x" on failure.
    if (previousUri == nextUri) return ProjectFileGrantTransition(releaseAfterSuccess = null, releaseAfterFailure = null)
    return ProjectFileGrantTransition(
        releaseAfterSuccess = previousUri?.takeIf(String::isNotBlank),
        releaseAfterFailure = nextUri.takeIf(String::isNotBlank),
    )
}

/** The [candidates] that no longer appear among the [referenced] URIs, each once. */
internal fun orphanedProjectFileUris(candidates: Collection<String>, referenced: Collection<String>): List<String> {
    // Example: candidates [a, a, b, ""] with referenced [b] give [a], since blanks are skipped and
    // repeats are collapsed.
    val retained = referenced.toHashSet()
    return candidates.filter { it.isNotBlank() && it !in retained }.distinct()
}
