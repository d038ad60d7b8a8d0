/*
 * Checks chat actions that span the screen, the app's store and the server: each test signs in,
 * opens the chat tab and works through the composer, header and attachment menu. Outcomes on the
 * server are read back outside the app: standInGet logs in on its own client and fetches JSON,
 * which serverSessionTitles and sharedLinks parse. Offline behaviour is driven through
 * app.setOnline, permission dialogs through answerPermission, and timed animation through
 * advanceUntil, which moves the compose clock and the main looper together. Started activities are
 * drained from Robolectric's shadows to find choosers, captures and pickers.
 */
package com.fentatro.app.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The chat's joined actions, from MainActivity against the stand-in on a phone: private mode, the
 * shared link, the navigator's search, the offline draft (kept, and back in the reopened chat), a pasted image,
 * the voice conversation, the camera's permission and the new chat's title.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatJoinedActionsTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun privateChatIsAnsweredButNotKeptOnTheServer() {
        openChat()
        tapDescription("Приватный чат")
        app.waitForText("Этот чат не сохраняется и не попадает в память")
        send("Секретный рецепт борща")
        app.waitForTextView("Ты пишешь: «Секретный рецепт борща»")

        // The header now shows the private indicator instead of the choice, and the server kept no session.
        descriptions("Приватный чат").onFirst().assertHasNoClickAction()
        // The question is checked against the server's session list rather than the screen,
        // because the reply shows either way.
        assertFalse(serverSessionTitles().contains("Секретный рецепт борща"))
    }

    @Test
    fun sharedLinkIsCreatedAndOneThatArrivesForALeftChatIsRevoked() {
        openChat()
        send("Как испечь хлеб")
        app.waitForTextView("Ты пишешь: «Как испечь хлеб»")

        // Sharing waits until streaming has ended, so the link covers a finished reply.
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }
        tapDescription("Поделиться")
        var chooser: Intent? = null
        app.waitUntil {
            // generateSequence keeps popping started activities until none is left; firstOrNull
            // stops at the chooser, and any activities started before it are discarded.
            chooser = generateSequence { shadowOf(app.application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent's
        // EXTRA_TEXT holds the link.
        val url = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(url, url.startsWith("https://app.example/share/"))
        // Fetching the share path from outside the app shows the link resolves and carries the
        // conversation's question.
        assertTrue(standInGet(url.removePrefix("https://app.example")).contains("Как испечь хлеб"))

        // The next link is still being made (the stand-in is held) when the user leaves for a new chat.
        val held = stubs.StandInServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(app.standIn)
        // While this block holds the monitor of the server's private state object, the second
        // share cannot be answered, so leaving for a new chat happens with the link still being
        // made.
        synchronized(held) {
            tapDescription("Поделиться")
            tapDescription("Новый чат")
        }
        // The count reaching zero shows that the link which arrived after the chat was left was
        // revoked, along with the first one.
        app.waitUntil { sharedLinks() == 0 }
        // Draining every started activity and finding no chooser shows that the late link was
        // never offered to the user.
        assertTrue(generateSequence { shadowOf(app.application).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
    }

    @Test
    fun navigatorSearchFindsAMessageAndJumpsToIt() {
        openChat()
        send("Рецепт яблочного пирога")
        app.waitForTextView("Ты пишешь: «Рецепт яблочного пирога»")
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }

        // The header's title opens the conversation map.
        app.compose.onNode(SemanticsMatcher("opens the map") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Карта диалога" })
            .performClick()
        app.waitForText("Карта диалога")
        tapDescription("ПОИСК ПО ДИАЛОГУ")
        descriptions("Поиск по сообщениям").onFirst().performTextInput("пирог")
        // Substring matching is needed because the result's description goes on after its first
        // words, with the result count.
        tapDescription("Результат 1 из", substring = true)
        // The map closing after the tap shows that choosing a result jumps to the message.
        app.waitUntil { app.texts("Карта диалога").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun offlineSendKeepsTheDraftUntilTheNetworkIsBack() {
        openChat()
        app.setOnline(false)
        app.waitForText("Нет соединения")
        send("Купить молоко")
        app.waitForText("Черновик сохранён — отправьте его после восстановления сети", substring = true)
        assertTrue(app.texts("Купить молоко").fetchSemanticsNodes().isNotEmpty())
        // The draft stays only on the device: no server session has its text as a title.
        assertFalse(serverSessionTitles().contains("Купить молоко"))

        app.setOnline(true)
        // The draft is still in the composer, so one tap on send delivers it once the network is
        // back.
        app.tapTag("chat-send")
        app.waitForTextView("Ты пишешь: «Купить молоко»")
    }

    @Test
    fun draftTypedOfflineIsBackWhenTheChatIsOpenedAgain() {
        openChat()
        send("Как испечь хлеб")
        app.waitForTextView("Ты пишешь: «Как испечь хлеб»")
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }
        // Going offline only after the first reply has ended leaves a saved chat that the chat
        // list can show later.
        app.setOnline(false)
        send("Купить молоко")
        app.waitForText("Черновик сохранён", substring = true)

        // The app is closed, and the chat is opened again from the chat list.
        app.scenario!!.close()
        app.launch()
        app.tapText("Чат")
        tapDescription("Список чатов")
        app.tapText("Как испечь хлеб")
        app.compose.mainClock.advanceTimeBy(1_000L)
        // singleOrNull requires exactly one composer node, and its text must be the draft exactly,
        // not merely contain it.
        app.waitUntil {
            app.tags("chat-composer").fetchSemanticsNodes().singleOrNull()
                ?.config?.getOrNull(SemanticsProperties.EditableText)?.text == "Купить молоко"
        }
    }

    @Test
    fun pastedImageIsAttachedToTheMessage() {
        val uri = Uri.parse("content://com.fentatro.test.images/paste/1")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Reads of this uri yield a freshly encoded 64 by 48 PNG, so the pasted item has real
        // image bytes behind it.
        shadowOf(app.application.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        openChat()
        val clipboard = app.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip declares image/png and carries the uri as its item, so pasting yields an image
        // rather than text.
        clipboard.setPrimaryClip(ClipData(ClipDescription("фото", arrayOf("image/png")), ClipData.Item(uri)))

        app.tags("chat-composer").onFirst().performSemanticsAction(SemanticsActions.PasteText)
        app.waitUntil { descriptions("Убрать фото", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun voiceConversationGoesOnToListeningWhenNoSpeechOutputIsAvailable() {
        shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        // The button's wave runs while the conversation does, so the test drives the clock.
        app.compose.mainClock.autoAdvance = false
        tapDescription("Начать голосовой разговор")
        advanceUntil { app.texts("Подключаюсь").fetchSemanticsNodes().isNotEmpty() }
        // The host has no speech output: the greeting never starts, and after its wait the island listens.
        advanceUntil { app.texts("Слушаю").fetchSemanticsNodes().isNotEmpty() }

        tapDescription("Остановить голосовой разговор")
        // After half a second the island must have left the listening state and the start button
        // must be back.
        app.compose.mainClock.advanceTimeBy(500)
        assertTrue(app.texts("Слушаю").fetchSemanticsNodes().isEmpty())
        assertTrue(descriptions("Начать голосовой разговор").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun cameraAsksForItsPermissionBeforeTheCapture() {
        openChat()
        // The notification request the launched app raises is answered first, with a denial, so
        // the next permission answer goes to the camera request.
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, granted = false)
        tapDescription("Прикрепить")
        app.tapText("Камера")
        answerPermission(Manifest.permission.CAMERA, granted = false)
        // A denied camera permission ends in a toast and no capture.
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "Нет доступа к камере" }

        tapDescription("Прикрепить")
        app.tapText("Камера")
        // On the second try the permission is granted, and the capture intent must then be started
        // for a result.
        answerPermission(Manifest.permission.CAMERA, granted = true)
        app.waitUntil {
            var started = false
            app.scenario!!.onActivity { activity ->
                started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                    .any { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
            }
            started
        }
    }

    @Test
    fun newChatIsTitledWithTheUsersOwnWords() {
        openChat()
        // The math policy's instruction rides in the message after the user's own words.
        send("Сколько будет 12*7?")
        app.waitForTextView("12 * 7 = 84")
        // Comparing with a one-element list requires exactly one session starting with the
        // question's first word, titled with the user's text alone, without the appended
        // instruction.
        assertEquals(listOf("Сколько будет 12*7?"), serverSessionTitles().filter { it.startsWith("Сколько") })
    }

    /** Moves the compose clock and the main looper on in steps of 100 ms until [condition] holds (at most 15 s). */
    private fun advanceUntil(condition: () -> Boolean) {
        // 150 steps of 100 ms each give the 15 second limit; the compose clock and the main looper
        // are both moved, since the animation and the app's timers run on separate clocks.
        for (step in 1..150) {
            if (condition()) return
            app.compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Checking once more after the last step turns a timeout into a failed assertion instead
        // of a silent return.
        assertTrue(condition())
    }

    private fun openChat() {
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.waitForTag("chat-composer")
    }

    /** Answers the system's dialog for [permission] through the permission controller's result, as the user's tap would. */
    private fun answerPermission(permission: String, granted: Boolean) {
        // Granting before sending the result keeps the app's later permission checks in step with
        // the granted answer.
        if (granted) shadowOf(app.application).grantPermissions(permission)
        // The names and results arrays line up by index; each holds a single entry, so the one
        // result belongs to the one permission.
        app.answerActivityForResult(
            "android.content.pm.action.REQUEST_PERMISSIONS",
            Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                .putExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED),
                ),
        )
    }

    private fun send(text: String) {
        app.tags("chat-composer").onFirst().performTextInput(text)
        app.tapTag("chat-send")
    }

    private fun descriptions(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        app.compose.onAllNodesWithContentDescription(text, substring = substring, useUnmergedTree = true)

    private fun tapDescription(text: String, substring: Boolean = false) {
        app.waitUntil { descriptions(text, substring).fetchSemanticsNodes().isNotEmpty() }
        descriptions(text, substring).onFirst().performClick()
    }

    /**
     * Expects a JSON object with a sessions array whose entries each carry a string title.
     */
    private fun serverSessionTitles(): List<String> =
        JsonParser.parseString(standInGet("/api/chat/sessions")).asJsonObject.getAsJsonArray("sessions")
            .map { it.asJsonObject.get("title").asString }

    /**
     * Counts the entries of the links array that the shared-links endpoint returns.
     */
    private fun sharedLinks(): Int =
        JsonParser.parseString(standInGet("/api/chat/shared-links")).asJsonObject.getAsJsonArray("links").size()

    /** One GET from the stand-in as anna, outside the app. */
    private fun standInGet(path: String): String {
        // A separate client logs in on its own, so these reads share no session or token with the
        // app.
        val client = OkHttpClient()
        val login = JsonObject().apply {
            addProperty("email", "anna@example.com")
            addProperty("password", "anna-pass-1")
        }
        // The login response's accessToken is sent as a Bearer header on the second request.
        val token = client.newCall(
            Request.Builder().url(app.standIn.url() + "/api/auth/login")
                .post(login.toString().toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("accessToken").asString }
        return client.newCall(
            Request.Builder().url(app.standIn.url() + path).header("Authorization", "Bearer $token").build(),
        ).execute().use { it.body!!.string() }
    }
}
