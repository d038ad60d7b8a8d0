package com.fentatro.app.ui.chat

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import coil.Coil
import coil.imageLoader
import com.fentatro.app.AppUnderTest
import com.fentatro.app.MainActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor

/**
 * The chat tab as a signed-in user meets it on a phone: the composer above the tab dock, replies
 * read back from the app's store and rated, pictures and documents in the bubbles.
 */
private const val TITLE = "Собаки любят гулять в парке утром"
private const val STUDY_TITLE = "Сделай тренажёр по тексту: Фотосинтез происходит"
private const val STUDY_TEXT =
    "Сделай тренажёр по тексту: Фотосинтез происходит в хлоропластах растений. Хлорофилл поглощает солнечный свет. " +
        "Растения выделяют кислород в атмосферу. Углекислый газ поступает через устьица листьев. " +
        "Глюкоза служит источником энергии. Вода поднимается по стеблю от корней."

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatConversationTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun messageTypedIntoTheComposerIsSentAndAnswered() {
        openChat()
        send("Кошки любят спать на тёплом солнце днём")

        app.waitForTextView("Ты пишешь: «Кошки любят спать на тёплом солнце днём». Главное здесь")
        // The header takes the name the server gave the session.
        app.waitForText("Кошки любят спать на тёплом солнце")
    }

    @Test
    fun plotAskedForIsDrawnAsAPlot() {
        openChat()
        send("Построй график y = x^2")

        // The plot card's title; the block shown as code would read "title: График: y = x^2".
        app.waitForText("График: y = x^2")
    }

    @Test
    fun longMessageTypedIntoTheComposerIsSentOnTheChatTab() {
        // Longer than the composer's six lines, the text scrolls inside the field; the tabs stay on the chat.
        openChat()
        send(STUDY_TEXT)

        app.waitForText("Открыть курс")
    }

    @Test
    fun ratedReplyShowsItsThumbChosenWhenTheChatIsOpenedAgain() {
        openChat()
        send("Собаки любят гулять в парке утром и вечером")
        app.waitForTextView("Ты пишешь: «Собаки любят гулять в парке утром и вечером»")
        app.waitForText(TITLE)

        // Opened from the chat list after a new chat, the conversation is read back from the app's store.
        description("Новый чат").onFirst().performClick()
        description("Список чатов").onFirst().performClick()
        app.waitUntil { app.texts(TITLE).fetchSemanticsNodes().isNotEmpty() }
        app.texts(TITLE).onLast().performClick()
        settleNavigation()
        // Opening it takes the server's copy of the conversation, whose message ids the ratings use.
        app.waitUntil { storedServerMessages() == 2 && description("Хороший ответ").fetchSemanticsNodes().size == 1 }
        // The stored copy reaches the screen a moment after it is written.
        app.idleFor(1_000L)
        description("Хороший ответ").onFirst().performClick()
        // The screen is built again (as after a rotation) and opens the same chat.
        app.scenario!!.recreate()

        app.waitUntil { description("Хороший ответ").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodesWithContentDescription("Хороший ответ").onFirst().assertIsOn()
        // Pinning the answer is confirmed on the screen.
        chooseFromMenu(1, "Закрепить")
        app.waitForText("Сообщение закреплено")
    }

    @Test
    fun studyCardStaysWhenTheChatIsOpenedFromTheList() {
        // The material comes as a shared text, the way a long text reaches the chat's composer.
        app.signIn()
        app.launch(
            app.launcherIntent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, STUDY_TEXT),
        )
        app.waitForText("Сделай тренажёр по тексту", substring = true)
        app.tapTag("chat-send")
        app.waitForText("Открыть курс")
        // The card comes before the reply's text; the server stores the reply once it has ended.
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }

        // The server's copy of the chat takes the place of the stored one; the reply keeps its card.
        reopenFromTheList(STUDY_TITLE)
        app.waitForText("Открыть курс")
    }

    @Test
    fun webSourcesStayWhenTheChatIsOpenedFromTheList() {
        val question = "Что известно про ключевую ставку банка"
        openChat()
        description("Включить поиск в интернете").onFirst().performClick()
        send(question)
        app.waitForText("Источники · 2")
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }

        // The server's copy of the chat takes the place of the stored one; the reply keeps its sources.
        reopenFromTheList(question)
        app.waitForText("Источники · 2")
    }

    @Test
    fun chatLeftInTheMiddleComesBackThereFromTheList() {
        openChat()
        send("Кошки любят спать на тёплом солнце днём")
        app.waitUntil { app.textViewTexts().any { "Ты пишешь" in it } && app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }
        description("Новый чат").onFirst().performClick()
        for (n in 1..5) {
            send("Собаки любят гулять в парке утром и вечером" + if (n == 1) "" else ", раз $n")
            app.waitUntil { app.textViewTexts().count { "Ты пишешь" in it } == n && app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }
        }
        app.waitForText(TITLE)
        // Opened from the list, the chat takes the server's copy; it is left at its second question for the other chat.
        reopenFromTheList(TITLE, messages = 10)
        app.compose.onAllNodes(hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("chat-messages"))).onFirst().performScrollToIndex(2)
        description("Список чатов").onFirst().performClick()
        app.tapText("Кошки любят спать на тёплом солнце")
        settleNavigation()

        // Opened again from that chat's list, it comes back to its second question, not to its first nor to its end.
        description("Список чатов").onFirst().performClick()
        app.tapText(TITLE)
        settleNavigation()
        app.texts("Собаки любят гулять в парке утром и вечером, раз 2").onFirst().assertIsDisplayed()
        assertTrue(app.texts("Собаки любят гулять в парке утром и вечером").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun attachedImageAndTextDocumentShowInTheUsersBubble() {
        val image = Uri.parse("content://com.fentatro.test.images/photo/1")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(app.application.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(png.toByteArray()) }
        Robolectric.setupContentProvider(ChatViewModelTest.NamedDocumentProvider::class.java, "com.fentatro.test.documents")
        val document = Uri.parse("content://com.fentatro.test.documents/document/1")
        shadowOf(app.application.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream("Список покупок\n".toByteArray()) }
        openChat()

        pick("Галерея", image)
        app.waitUntil { description("Убрать фото", substring = true).fetchSemanticsNodes().isNotEmpty() }
        pick("Файл", document)
        app.waitForText("notes.txt", substring = true)
        send("Что на фото и в файле?")
        app.waitForTextView("notes.txt")

        app.waitForText("📄 notes.txt", substring = true)
        // The picture the user sent is drawn from its local copy and opens in the viewer.
        app.waitUntil { description("Изображение").fetchSemanticsNodes().isNotEmpty() }
        description("Изображение").onFirst().performClick()
        app.waitUntil { description("Поделиться изображением").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.texts("Изображение не загрузилось").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun pictureSentAloneNamesTheChatAndComesBackAsAPicture() {
        val image = Uri.parse("content://com.fentatro.test.images/photo/2")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(app.application.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(png.toByteArray()) }
        val name = RoboCursor().apply { setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("кот.png"))) }
        shadowOf(app.application.contentResolver).setCursor(image, name)
        openChat()
        pick("Галерея", image)
        app.waitUntil { description("Убрать фото", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.tapTag("chat-send")
        app.waitForTextView("«кот.png»")
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }

        // The chat is listed under the picture's file name.
        reopenFromTheList("кот.png")
        // The server's copy brings the picture back as a picture, not as a file row.
        app.waitUntil { description("Изображение").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.texts("📄", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun generatedImageShowsInTheChatAndOpensInTheViewer() {
        openChat()
        send("Нарисуй кота в шляпе")
        app.waitForTextView("Готово: изображение по запросу «кота в шляпе»")

        app.waitUntil { description("кота в шляпе").fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil { imageLoaded("/api/media/file/") }
        assertTrue(app.texts("Изображение не загрузилось").fetchSemanticsNodes().isEmpty())
        description("кота в шляпе").onFirst().performClick()
        app.waitUntil { description("Поделиться изображением").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun generatedVideoReachesTheChatWhenItsJobFinishes() {
        openChat()
        send("Сгенерируй видео кота на пляже")

        // The job is polled until the stand-in finishes it; the video then opens in its viewer.
        app.tapText("▶ Видео")
        app.waitForText("Заменить")
    }

    @Test
    fun anotherAnswerGoesToANewBranchThatLeadsBackToTheFirstChat() {
        openChat()
        send("Птицы громко поют весной в нашем саду")
        app.waitForTextView("Ты пишешь: «Птицы громко поют весной в нашем саду»")

        chooseFromMenu(1, "Другой ответ в новой ветке")
        // The branch starts with the question asked again, under the card of the chat it came from.
        app.waitUntil { description("Открыть исходный чат", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil { app.textViewTexts().any { "Ты пишешь: «Птицы громко поют весной в нашем саду»" in it } }
        assertTrue(app.texts("Птицы громко поют весной в нашем саду").fetchSemanticsNodes().size == 1)

        // The card leads back to the first chat, which kept its own answer.
        description("Открыть исходный чат", substring = true).onFirst().performClick()
        app.waitUntil { description("Открыть исходный чат", substring = true).fetchSemanticsNodes().isEmpty() }
        app.waitUntil { app.texts("Птицы громко поют весной в нашем саду").fetchSemanticsNodes().size == 1 }

        // Editing the question there opens another branch, with the question in the composer.
        chooseFromMenu(0, "Изменить в новой ветке")
        app.waitUntil { description("Открыть исходный чат", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil { app.tags("chat-composer").fetchSemanticsNodes().any { node -> "Птицы громко поют весной в нашем саду" in node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() } }
    }

    @Test
    fun backClosesTheChatListAndTheChatStays() {
        openChat()
        description("Список чатов").onFirst().performClick()
        app.waitForText("Поиск по чатам")

        assertFalse(app.pressBackFinishes())
        app.waitUntil { app.texts("Поиск по чатам").fetchSemanticsNodes().isEmpty() }
        app.waitForTag("chat-composer")
    }

    @Test
    fun backClosesTheChatSearchAndTheChatStays() {
        openChat()
        description("Список чатов").onFirst().performClick()
        app.tapText("Поиск по чатам")
        app.waitForText("Начни вводить название или текст сообщения")
        settleNavigation()

        assertFalse(app.pressBackFinishes())
        app.waitUntil { app.texts("Начни вводить название или текст сообщения").fetchSemanticsNodes().isEmpty() }
        app.waitForTag("chat-composer")
    }

    @Test
    fun chatOnTheChatTabComesBackAfterTheProcessIsKilled() {
        openChat()
        send("Кошки любят спать на тёплом солнце днём")
        app.waitForText("Кошки любят спать на тёплом солнце")

        // In the background the system saves the activity's state and kills the process: the view models go with it.
        val saved = Bundle()
        app.scenario!!.moveToState(Lifecycle.State.CREATED)
        app.scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(it, saved) }
        app.scenario!!.moveToState(Lifecycle.State.DESTROYED)
        val restored = Robolectric.buildActivity(MainActivity::class.java, app.launcherIntent()).setup(saved)

        app.waitForText("Кошки любят спать на тёплом солнце")
        restored.pause().stop().destroy()
    }

    private fun openChat() {
        // Coil keeps its image loader for the process: this test's app builds its own, on this stand-in.
        Coil.reset()
        app.signIn()
        app.launch()
        app.tapText("Чат")
    }

    /** Taps the composer (it must take the focus, not the tab dock), types [text] and sends it. */
    private fun send(text: String) {
        app.tapTag("chat-composer")
        app.tags("chat-composer").onFirst().assertIsFocused()
        app.tags("chat-composer").onFirst().performTextInput(text)
        app.tapTag("chat-send")
    }

    /** Picks [uri] through the attachment menu's [source], answering the picker the app starts. */
    private fun pick(source: String, uri: Uri) {
        description("Прикрепить").onFirst().performClick()
        app.tapText(source)
        app.waitUntil {
            var answered = false
            app.scenario!!.onActivity { activity ->
                shadowOf(activity).nextStartedActivityForResult?.let { started ->
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
                    answered = true
                }
            }
            answered
        }
    }

    /** Lets a navigation's transition and its touch guard (MainApp) pass. */
    private fun settleNavigation() = app.compose.mainClock.advanceTimeBy(1_000L)

    /** After "Новый чат", opens the chat listed as [title] and waits until the server's copy of its [messages] is stored. */
    private fun reopenFromTheList(title: String, messages: Int = 2) {
        description("Новый чат").onFirst().performClick()
        description("Список чатов").onFirst().performClick()
        app.waitUntil { app.texts(title).fetchSemanticsNodes().isNotEmpty() }
        app.texts(title).onLast().performClick()
        settleNavigation()
        app.waitUntil { storedServerMessages() == messages }
        app.idleFor(1_000L)
    }

    /**
     * Holds the [index]-th message bubble until its menu opens (a hold is lost while the list takes
     * the server's copy of the chat), then taps [item].
     */
    private fun chooseFromMenu(index: Int, item: String) {
        val bubbles = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        app.waitUntil {
            if (app.compose.onAllNodes(bubbles).fetchSemanticsNodes().size > index) {
                app.compose.onAllNodes(bubbles)[index].performTouchInput { longClick() }
            }
            app.texts(item).fetchSemanticsNodes().isNotEmpty()
        }
        app.tapText(item)
    }

    private fun description(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        app.compose.onAllNodesWithContentDescription(text, substring = substring, useUnmergedTree = true)

    /** The messages of the app's store that carry the stand-in's ids (`msg_N`) rather than the app's own. */
    private fun storedServerMessages(): Int =
        SQLiteDatabase.openDatabase(app.application.getDatabasePath("vitalik.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT COUNT(*) FROM messages WHERE id LIKE ?", arrayOf("msg_%")).use { it.moveToFirst(); it.getInt(0) }
        }

    /** Whether the app's image loader holds a decoded picture whose address contains [part]. */
    private fun imageLoaded(part: String): Boolean =
        app.application.imageLoader.memoryCache?.keys.orEmpty().any { part in it.key }
}
