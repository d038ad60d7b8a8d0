/*
 * Drives ProjectDetailScreen with a real ProjectsViewModel and ProjectRepository on an in-memory
 * Room database, with ApiService replaced by a dynamic proxy that throws on any call. The project
 * is inserted through the repository before composition. Its id reaches the view model through
 * SavedStateHandle under the key "projectId", so the screen loads that row by itself. The test
 * waits for the header and description, adds a note through the dialog, and checks that the
 * new-chat callback receives the created project.
 */
package com.fentatro.app.ui.projects

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.PendingChatAttachmentStore
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.projects.ProjectEntity
import com.fentatro.app.data.projects.ProjectRepository
import com.fentatro.app.data.projects.ProjectUriPermissionManager
import com.google.gson.Gson
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A project is created, gets a note on its screen, and a new chat is opened from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProjectDetailScreenTest {
    /**
     * Not annotated as a rule itself, so JUnit applies it once, as the inner rule of the chain
     * below.
     */
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule starts its activity, because the watcher is the outer rule
        // of the chain.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty database, and
     * closeDatabase closes it afterwards.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    @After
    fun closeDatabase() {
        database.close()
    }

    @Test
    fun projectIsCreatedGetsANoteAndOpensAChat() {
        val tokenStore = TokenStore(context)
        // Any strings work here: the proxied ApiService never sends them, because every call on it
        // throws.
        runBlocking { tokenStore.saveTokens("access-token", "refresh-token") }
        // Projects stay local; the backend is never called here.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, _ ->
            error("Unexpected call ${method.name}")
        } as ApiService
        // The DAO, gate, permission manager and stores are real, so createProject and the note
        // save run the same code as the app, and only the API is replaced.
        val repository = ProjectRepository(
            database.projectDao(),
            api,
            tokenStore,
            AccountDataMutationGate(),
            ProjectUriPermissionManager(context),
            PendingChatAttachmentStore(context, Gson()),
            PendingLocalChatDocumentStore(context, Gson()),
        )
        // runBlocking lets the insert finish before the view model exists, so the returned id can
        // go into its SavedStateHandle.
        val projectId = runBlocking {
            repository.createProject("Отпуск", "Поездка в горы", "🏔", 0xFFFF8A3D, "")
        }
        val viewModel = ProjectsViewModel(repository, SavedStateHandle(mapOf("projectId" to projectId)))
        val newChats = mutableListOf<ProjectEntity>()

        compose.setContent {
            ProjectDetailScreen(onBack = {}, onOpenChat = {}, onNewChat = { newChats += it }, viewModel = viewModel)
        }
        // Idling the main looper inside the condition lets posted Room and view-model work run.
        // The header joins createProject's icon and name with a space, so "🏔" and "Отпуск" show as
        // "🏔 Отпуск".
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("🏔 Отпуск").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Поездка в горы").assertExists()

        compose.onNodeWithText("+ Добавить заметку").performClick()
        // Nodes come in tree order, and the test treats index 0 as the title field and index 1 as
        // the body.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Снаряжение")
        fields[1].performTextInput("Палатка и спальник")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Палатка и спальник").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Снаряжение").assertExists()

        compose.onNodeWithText("Новый чат").performClick()
        // The callback must have fired exactly once, with the entity whose id is the created
        // project's id.
        compose.runOnIdle { assertEquals(listOf(projectId), newChats.map { it.id }) }
    }
}
