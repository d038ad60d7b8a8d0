/*
 * Checks ProjectRepository's local storage path using an in-memory Room database that setUp builds
 * and tearDown closes for each test. A project is created, and a note and a task are saved under
 * it. The test reads them back through the observe flows, then archives the project and deletes
 * it. Each flow is read once with first(), so every check sees the database state at that moment.
 */
package com.fentatro.app.data.projects

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.chat.PendingChatAttachmentStore
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.data.chat.apiService
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.chat.inMemoryDatabase
import com.fentatro.app.data.chat.signedInTokenStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A project with a note and a task, saved and listed through ProjectRepository. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProjectRepositoryTest {
    private lateinit var database: AppDatabase
    private lateinit var repository: ProjectRepository

    @Before
    fun setUp() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        database = inMemoryDatabase(context)
        val gson = Gson()
        // No server is started for the API address, so the assertions rest on local storage alone.
        repository = ProjectRepository(
            dao = database.projectDao(),
            api = apiService("http://127.0.0.1:9/"),
            tokenStore = signedInTokenStore(context),
            accountDataMutationGate = AccountDataMutationGate(),
            uriPermissionManager = ProjectUriPermissionManager(context),
            pendingChatAttachmentStore = PendingChatAttachmentStore(context, gson),
            pendingLocalChatDocumentStore = PendingLocalChatDocumentStore(context, gson),
        )
    }

    @After
    fun tearDown() {
        database.close()
    }

    @Test
    fun projectWithNoteAndTaskIsSavedAndListed() = runBlocking {
        // Name is given with surrounding spaces and the icon is empty; the checks below expect a
        // trimmed name and a folder emoji as the default icon.
        val projectId = repository.createProject(
            name = "  Ремонт  ",
            description = "Кухня",
            icon = "",
            colorArgb = 0xFF336699,
            instructions = "Коротко",
        )
        // The caller chooses the note and task ids; both rows carry the project id that links them
        // to the project.
        repository.saveNote(
            ProjectNoteEntity(id = "n-1", projectId = projectId, title = "Смета", body = "Плитка", createdAt = 1L, updatedAt = 1L),
        )
        repository.saveTask(
            ProjectTaskEntity(id = "t-1", projectId = projectId, title = "Купить клей", createdAt = 1L, updatedAt = 1L),
        )

        val projects = repository.observeProjects().first()
        assertEquals(listOf(projectId), projects.map { it.id })
        assertEquals("Ремонт", projects.single().name)
        assertEquals("📁", projects.single().icon)
        assertEquals(listOf("Смета"), repository.observeNotes(projectId).first().map { it.title })
        assertEquals(listOf("Купить клей"), repository.observeTasks(projectId).first().map { it.title })
        // The task was created without a status, so open is expected as its default.
        assertEquals("open", repository.observeTasks(projectId).first().single().status)

        // Archived projects are expected to be left out of observeProjects.
        repository.setProjectArchived(projects.single(), archived = true)
        assertTrue(repository.observeProjects().first().isEmpty())

        // Deleting the project is expected to remove its notes and tasks as well.
        repository.deleteProject(projectId)
        assertTrue(repository.observeNotes(projectId).first().isEmpty())
        assertTrue(repository.observeTasks(projectId).first().isEmpty())
    }
}
