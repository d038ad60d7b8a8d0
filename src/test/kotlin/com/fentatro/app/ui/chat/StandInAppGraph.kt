/*
 * Wires the chat, session and media classes by hand against a server started on a free port, with
 * an in-memory database and one shared token store. Construction runs in field order: the server
 * starts and publishes its url through fentatro.standin first, then the HTTP clients and
 * repositories are built, and finally the init block fakes a validated network and logs in. The
 * factory methods build fresh view models on these shared pieces. chatViewModel also keeps each
 * instance it creates, so close can clear them before the tokens, the database and the server go.
 * The extension functions at the end poll Compose semantics while advancing Robolectric's main
 * looper.
 */
package com.fentatro.app.ui.chat

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatSendRequest
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.api.LoginRequest
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.AuthEventBus
import com.fentatro.app.data.auth.RefreshAuthenticator
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.brief.ReportBadgeStore
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.chat.ChatDraftSummaryStore
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.ChatResponseProgressStore
import com.fentatro.app.data.chat.PendingChatAttachmentStore
import com.fentatro.app.data.chat.PendingChatRecoveryStore
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.data.chat.PendingMediaGenerationStore
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaRepository
import com.fentatro.app.data.media.MediaTrashCleanupController
import com.fentatro.app.data.media.MediaTrashManager
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PendingMemoryFileDeletionStore
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.projects.ProjectRepository
import com.fentatro.app.data.projects.ProjectUriPermissionManager
import com.fentatro.app.di.apiOkHttpClient
import com.fentatro.app.di.apiRetrofit
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.domain.health.HealthToolHandler
import com.fentatro.app.domain.reminders.RemindersToolHandler
import com.fentatro.app.ui.media.MediaGalleryViewModel
import com.fentatro.app.ui.sessions.SearchViewModel
import com.fentatro.app.ui.sessions.SessionListViewModel
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The chat, session and media objects built by hand (no Hilt) on the app's API client, signed in
 * as anna@example.com on the backend stand-in, with Room in memory.
 */
class StandInAppGraph {
    /**
     * Port 0 lets the system pick a free port. The property is set in the first field initializer,
     * so it is in place before the clients below are built and before the login in init.
     */
    val standIn: stubs.StandInServer = stubs.StandInServer.start(0).also {
        System.setProperty("fentatro.standin", it.url())
    }
    val context: Context = ApplicationProvider.getApplicationContext()
    val gson = Gson()
    /**
     * allowMainThreadQueries is needed because Robolectric runs test code on the main thread.
     */
    val database: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    val tokenStore = TokenStore(context)
    /**
     * One OkHttp client with the refresh authenticator, shared by the Retrofit api and, through
     * newBuilder, by the stream client.
     */
    private val okHttp = apiOkHttpClient(tokenStore, RefreshAuthenticator(tokenStore, AuthEventBus(), gson))
    val api: ApiService = apiRetrofit(okHttp, gson).create(ApiService::class.java)
    /**
     * newBuilder keeps the shared client's interceptors and authenticator but allows up to five
     * minutes between reads, so a slow reply is not cut off.
     */
    val sseClient = ChatSseClient(okHttp.newBuilder().readTimeout(5, TimeUnit.MINUTES).build(), gson)
    val uploadedMediaStore = UploadedMediaStore(context, gson)
    val hiddenMediaStore = HiddenMediaStore(context)
    val mediaTrashStore = MediaTrashStore(context, gson)
    /**
     * The repositories below share this one database, token store and set of media stores rather
     * than building their own.
     */
    val chatRepository = ChatRepository(api, sseClient, database.chatDao(), gson, tokenStore, uploadedMediaStore, hiddenMediaStore, mediaTrashStore)
    val pendingChatAttachmentStore = PendingChatAttachmentStore(context, gson)
    val pendingLocalChatDocumentStore = PendingLocalChatDocumentStore(context, gson)
    val accountDataMutationGate = AccountDataMutationGate()
    val projectRepository = ProjectRepository(
        database.projectDao(), api, tokenStore, accountDataMutationGate, ProjectUriPermissionManager(context),
        pendingChatAttachmentStore, pendingLocalChatDocumentStore,
    )
    val responseProgressStore = ChatResponseProgressStore()
    val pendingChatRecoveryStore = PendingChatRecoveryStore(context, gson)
    val networkMonitor = NetworkMonitor(context)

    /**
     * Runs after every field above is initialized, because Kotlin runs initializers and init
     * blocks in the order written; chatViewModels further down is set up after this block.
     */
    init {
        // The chat sends only while online: the active network gets a validated connection's capabilities.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED, NET_CAPABILITY_NOT_CONGESTED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        // The capabilities are attached to whichever network Robolectric reports as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // runBlocking makes the login finish before the constructor returns, so a view model built
        // next already has tokens.
        runBlocking {
            // Tokens left over from an earlier test are dropped first.
            tokenStore.clear()
            val login = api.login(LoginRequest("anna@example.com", "anna-pass-1"))
            tokenStore.saveTokens(login.accessToken, login.refreshToken)
            tokenStore.saveUser(login.user)
        }
    }

    /** Sends one message to the stand-in's chat stream and returns the new server session id. */
    fun sendOnServer(text: String): String? = runBlocking {
        // Collects the whole stream, so the call returns only once the server ends it. It returns
        // the session id of the last Done chunk, or null if none came.
        sseClient.send(ChatSendRequest(sessionId = null, message = text), tokenStore.currentSession())
            .toList()
            .filterIsInstance<ChatStreamChunk.Done>()
            .lastOrNull()
            ?.sessionId
    }

    /**
     * Each call builds a new view model on the shared pieces; these instances are not kept for
     * close.
     */
    fun sessionListViewModel() = SessionListViewModel(
        context, chatRepository, projectRepository, responseProgressStore, tokenStore, pendingChatRecoveryStore,
        ChatDraftSummaryStore(context),
    )

    fun searchViewModel() = SearchViewModel(chatRepository)

    fun mediaGalleryViewModel(): MediaGalleryViewModel {
        // A new MediaRepository and trash manager are built for each call, over the shared
        // database and media stores.
        val mediaRepository = MediaRepository(api, database.chatDao(), uploadedMediaStore, hiddenMediaStore, mediaTrashStore, tokenStore, context)
        val trashManager = MediaTrashManager(mediaRepository, mediaTrashStore, chatRepository, tokenStore)
        return MediaGalleryViewModel(mediaRepository, mediaTrashStore, trashManager, MediaTrashCleanupController(trashManager, tokenStore))
    }

    /**
     * Every view model created by chatViewModel, kept so close can clear them.
     */
    private val chatViewModels = mutableListOf<ChatViewModel>()

    fun chatViewModel(): ChatViewModel {
        // Preferences and the memory, profile and calendar repositories are new for each view
        // model; the one calendarRepository goes both to RemindersToolHandler and to the view
        // model itself.
        val appPreferences = AppPreferences(context)
        val memoryRepository = MemoryRepository(context, api, tokenStore, PendingMemoryFileDeletionStore(context, gson), networkMonitor)
        val profileRepository = ProfileRepository(database.profileDao(), gson, tokenStore, accountDataMutationGate)
        val calendarRepository = CalendarRepository(context, appPreferences)
        return ChatViewModel(
            chatRepository, api, context,
            BriefEngineService(api, profileRepository, memoryRepository, database.profileDao(), tokenStore),
            memoryRepository, appPreferences,
            IntegrationSuggestionRepository(database.profileDao(), tokenStore, accountDataMutationGate),
            OpenLoopRepository(database.openLoopDao()),
            HealthToolHandler(HealthConnectService(context)),
            RemindersToolHandler(calendarRepository),
            calendarRepository, networkMonitor, uploadedMediaStore, ReportBadgeStore(context), projectRepository,
            StudyRepository(database.studyDao(), tokenStore, gson),
            tokenStore, pendingChatRecoveryStore, pendingChatAttachmentStore, pendingLocalChatDocumentStore,
            PendingMediaGenerationStore(context, gson), responseProgressStore, SavedStateHandle(),
        ).also { chatViewModels += it }
    }

    fun close() {
        // A view model left running would still follow the app-wide foreground flag in later tests.
        chatViewModels.forEach { ViewModelStore().apply { put("chat", it) }.clear() }
        // Bounded to five seconds, and any failure is swallowed, so close goes on to the database
        // and the server.
        runBlocking { withTimeoutOrNull(5_000L) { runCatching { tokenStore.clear() } } }
        database.close()
        standIn.stop()
        // Clears the url set by the first field initializer.
        System.clearProperty("fentatro.standin")
    }

    companion object {
        /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
        fun registerTestActivity() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }
}

/**
 * Searches the unmerged tree, so text inside merged nodes is matched too; substring defaults to
 * true.
 */
fun ComposeContentTestRule.texts(text: String, substring: Boolean = true): SemanticsNodeInteractionCollection =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true)

fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = true) {
    // Each poll first runs pending main-looper work, which Robolectric's paused looper does not
    // run on its own, and then looks for a matching node; gives up after 30 seconds.
    waitUntil(timeoutMillis = 30_000L) {
        shadowOf(Looper.getMainLooper()).idle()
        texts(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * Same polling as waitForText, but matching by test tag in the unmerged tree.
 */
fun ComposeContentTestRule.waitForTag(tag: String) {
    waitUntil(timeoutMillis = 30_000L) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * Spends wall-clock time rather than looper time: for millis of real time it runs pending
 * main-looper work every 20 ms, then waits for Compose to go idle.
 */
fun ComposeContentTestRule.idleFor(millis: Long) {
    val deadline = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20L)
    }
    waitForIdle()
}
