/*
 * Defines Room queries over projects and their notes, tasks, files and linked chat sessions.
 * Observe methods return Flows that emit again when the queried tables change, and suspend methods
 * read or write once. Upserts replace any row with the same primary key. deleteProjectWorkspace
 * runs the per-table deletes in one transaction and unlinks sessions instead of deleting them.
 */
package com.fentatro.app.data.projects

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.fentatro.app.data.chat.entities.ChatSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    /**
     * Archived projects are left out, pinned ones come first, and within each group the most
     * recently updated comes first.
     */
    @Query("SELECT * FROM projects WHERE archived = 0 ORDER BY pinned DESC, updatedAt DESC")
    fun observeProjects(): Flow<List<ProjectEntity>>

    /**
     * Emits null while no project has this id.
     */
    @Query("SELECT * FROM projects WHERE id = :projectId LIMIT 1")
    fun observeProject(projectId: String): Flow<ProjectEntity?>

    @Query("SELECT * FROM projects WHERE id = :projectId LIMIT 1")
    suspend fun getProject(projectId: String): ProjectEntity?

    @Query("SELECT * FROM sessions WHERE projectId = :projectId ORDER BY updatedAt DESC")
    fun observeProjectSessions(projectId: String): Flow<List<ChatSessionEntity>>

    @Query("SELECT * FROM project_notes WHERE projectId = :projectId ORDER BY pinned DESC, updatedAt DESC")
    fun observeNotes(projectId: String): Flow<List<ProjectNoteEntity>>

    /**
     * Orders by the stored status value ascending, so task order follows how those values sort in
     * the column.
     */
    @Query("SELECT * FROM project_tasks WHERE projectId = :projectId ORDER BY status ASC, updatedAt DESC")
    fun observeTasks(projectId: String): Flow<List<ProjectTaskEntity>>

    @Query("SELECT * FROM project_files WHERE projectId = :projectId ORDER BY createdAt DESC")
    fun observeFiles(projectId: String): Flow<List<ProjectFileEntity>>

    @Query("SELECT * FROM project_files WHERE id = :fileId LIMIT 1")
    suspend fun getFile(fileId: String): ProjectFileEntity?

    @Query("SELECT * FROM project_files WHERE projectId = :projectId ORDER BY createdAt DESC")
    suspend fun getProjectFiles(projectId: String): List<ProjectFileEntity>

    /**
     * Each content URI appears once, even when several files in any projects share it.
     */
    @Query("SELECT DISTINCT contentUri FROM project_files")
    suspend fun getAllFileContentUris(): List<String>

    /**
     * REPLACE removes the clashing row and inserts the new one, so an update must supply every
     * field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProject(project: ProjectEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNote(note: ProjectNoteEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTask(task: ProjectTaskEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFile(file: ProjectFileEntity)

    /**
     * Passing null unlinks the session from any project.
     */
    @Query("UPDATE sessions SET projectId = :projectId WHERE id = :sessionId")
    suspend fun moveSession(sessionId: String, projectId: String?)

    @Query("UPDATE sessions SET projectId = NULL WHERE projectId = :projectId")
    suspend fun detachProjectSessions(projectId: String)

    @Query("DELETE FROM project_notes WHERE id = :noteId")
    suspend fun deleteNote(noteId: String)

    @Query("DELETE FROM project_notes WHERE projectId = :projectId")
    suspend fun deleteProjectNotes(projectId: String)

    @Query("DELETE FROM project_tasks WHERE id = :taskId")
    suspend fun deleteTask(taskId: String)

    @Query("DELETE FROM project_tasks WHERE projectId = :projectId")
    suspend fun deleteProjectTasks(projectId: String)

    @Query("DELETE FROM project_files WHERE id = :fileId")
    suspend fun deleteFile(fileId: String)

    @Query("DELETE FROM project_files WHERE projectId = :projectId")
    suspend fun deleteProjectFiles(projectId: String)

    @Query("DELETE FROM projects WHERE id = :projectId")
    suspend fun deleteProject(projectId: String)

    /**
     * All five statements commit or roll back together, so a failure leaves the workspace as it
     * was.
     */
    @Transaction
    suspend fun deleteProjectWorkspace(projectId: String) {
        // Sessions are unlinked first and kept, so their chats outlive the project.
        detachProjectSessions(projectId)
        deleteProjectNotes(projectId)
        deleteProjectTasks(projectId)
        deleteProjectFiles(projectId)
        // The project row goes last, after every child row that names it is gone.
        deleteProject(projectId)
    }
}
