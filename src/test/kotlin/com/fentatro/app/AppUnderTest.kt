package com.fentatro.app

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.ui.chat.textViews
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Modifier
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app as a user meets it: the backend stand-in started in-process with `fentatro.standin` pointing at
 * it, an online network, and MainActivity launched inside FentatroApplication with its whole Hilt graph.
 *
 *     @get:Rule val app = AppUnderTest()
 *     app.signIn(); app.launch(); app.waitForText("Чат"); app.tapText("Чат")
 */
class AppUnderTest : TestRule {
    val compose: ComposeTestRule = createEmptyComposeRule()
    lateinit var standIn: stubs.StandInServer
        private set
    val application: FentatroApplication get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    private val resource = object : ExternalResource() {
        override fun before() {
            startManifestProviders()
            standIn = stubs.StandInServer.start(0)
            System.setProperty("fentatro.standin", standIn.url())
            stubs.StandInServer.redirectUrlConnections()
            setOnline(true)
        }

        override fun after() {
            scenario?.close()
            // The next test's application starts its own FirebaseApp; the cleanup's logout then
            // leaves Firebase alone (its task reports on the main looper this thread holds).
            FirebaseApp.clearInstancesForTest()
            // ML Kit keeps its context in a static field, and its init provider refuses a second start:
            // the next test's provider starts it anew.
            MlKitContext::class.java.declaredFields
                .single { Modifier.isStatic(it.modifiers) && it.type == MlKitContext::class.java }
                .apply { isAccessible = true }
                .set(null, null)
            // The logout runs beside the main looper, which this thread keeps turning: a cleanup step
            // that waits on the main thread would otherwise hold the test for good.
            val loggedOut = thread { runBlocking { runCatching { application.authRepository.get().logout() } } }
            val deadline = System.currentTimeMillis() + 30_000L
            while (loggedOut.isAlive && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                loggedOut.join(10L)
            }
            standIn.stop()
            System.clearProperty("fentatro.standin")
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(resource).around(compose).apply(base, description)

    /**
     * Android creates the manifest's content providers (FirebaseInitProvider, MlKitInitProvider, ...)
     * as the process starts; Robolectric leaves them out, so they are created here.
     */
    private fun startManifestProviders() {
        val providers = application.packageManager
            .getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        providers.forEach { info ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }

    /** Gives the active network the capabilities of a validated connection, or takes them away. */
    fun setOnline(online: Boolean) {
        val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            ).forEach { shadowOf(capabilities).addCapability(it) }
        }
        val network = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network!!, capabilities) }
    }

    /** Signs in through the app's own AuthRepository, as a stored session would be at start. */
    fun signIn(email: String = "anna@example.com", password: String = "anna-pass-1", onboarded: Boolean = true) =
        runBlocking {
            val repository = application.authRepository.get()
            repository.login(email, password)
            if (onboarded) repository.markOnboardingCompleted()
        }

    /**
     * Calls the stand-in as [email] (its own sign-in, beside the app's): to give the account data a
     * test starts from, or to read what the backend holds afterwards. Returns the reply's body.
     */
    fun backend(method: String, path: String, body: String? = null, email: String = "anna@example.com", password: String = "anna-pass-1"): String {
        val login = JsonObject().apply { addProperty("email", email); addProperty("password", password) }
        val token = JsonParser.parseString(standInCall("POST", "/api/auth/login", login.toString(), null))
            .asJsonObject["accessToken"].asString
        return standInCall(method, path, body, token)
    }

    private fun standInCall(method: String, path: String, body: String?, token: String?): String {
        val connection = URL(standIn.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).setClassName(application, MainActivity::class.java.name)

    fun launch(intent: Intent = launcherIntent()) {
        scenario = ActivityScenario.launch(intent)
    }

    fun texts(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)

    fun tags(tag: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithTag(tag, useUnmergedTree = true)

    fun waitUntil(timeoutMillis: Long = 30_000L, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }

    fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { texts(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForTag(tag: String) = waitUntil { tags(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until a node matching [matcher] is enabled, that is, until the load, save or action that disables it has ended. */
    fun waitUntilEnabled(matcher: SemanticsMatcher) = waitUntil { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the first node showing [text], as a finger would (a click on the node, not its semantics action). */
    fun tapText(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        texts(text, substring).onFirst().performClick()
    }

    fun tapTag(tag: String) {
        waitForTag(tag)
        tags(tag).onFirst().performClick()
    }

    /** Taps the first node whose content description is [description] (an icon button). */
    fun tapDescription(description: String) {
        val nodes = { compose.onAllNodesWithContentDescription(description, useUnmergedTree = true) }
        waitUntil { nodes().fetchSemanticsNodes().isNotEmpty() }
        nodes().onFirst().performClick()
    }

    /** The chat's replies are Markdown TextViews, outside Compose's semantics: waits for one that holds [text]. */
    fun waitForTextView(text: String) = waitUntil { textViewTexts().any { text in it } }

    fun textViewTexts(): List<String> {
        var found = emptyList<String>()
        scenario?.onActivity { activity -> found = textViews(activity.window.decorView).map(TextView::getText).map(CharSequence::toString) }
        return found
    }

    fun idleFor(millis: Long) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20L)
        }
        compose.waitForIdle()
    }

    /**
     * Answers the system picker (or other activity) the app last started for a result with
     * [action], as the user's choice [data] would.
     */
    fun answerActivityForResult(action: String, data: Intent) {
        waitUntil {
            var answered = false
            scenario!!.onActivity { activity ->
                val shadow = shadowOf(activity)
                val started = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == action }
                if (started != null) {
                    shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
                    answered = true
                }
            }
            answered
        }
    }

    /** Taps the main tab [label] (the tab itself: an inactive tab's label has no size) and waits until it is selected. */
    fun openTab(label: String) {
        waitUntil { compose.onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(label) and isSelectable()).onFirst().performClick()
        waitUntil { compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Scrolls whichever list holds a node matching [matcher] until it shows; waits for the list to have it. */
    fun scrollTo(matcher: SemanticsMatcher) = waitUntil {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    /** [path] read from the backend stand-in as [email] would read it, signed in on a fresh token. */
    fun backendJson(path: String, email: String = "anna@example.com", password: String = "anna-pass-1"): JsonObject =
        JsonParser.parseString(backend("GET", path, null, email, password)).asJsonObject

    /** Presses Back once and tells whether that finished the activity. */
    fun pressBackFinishes(): Boolean {
        var finishing = false
        scenario!!.onActivity { activity ->
            activity.onBackPressedDispatcher.onBackPressed()
            finishing = activity.isFinishing
        }
        return finishing
    }
}
