package com.fentatro.app.ui.projects

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import android.content.Intent
import android.net.Uri
import com.fentatro.app.AppUnderTest
import com.fentatro.app.ui.chat.ChatViewModelTest
import com.google.gson.JsonParser
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Projects from the chat's drawer: created there, opened, and given the account's chats and notes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DrawerProjectsTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun projectIsCreatedFromTheDrawerGetsAChatMovedInAndANote() {
        openChatListWithOneChat()
        createProject("Отпуск")

        // The chat goes into the project on the server, then in the drawer.
        moveChatTo("📁 Отпуск")
        app.waitForText("Чат добавлен в проект")
        val session = JsonParser.parseString(app.backend("GET", "/api/sessions")).asJsonObject["sessions"].asJsonArray.single()
        assertFalse(session.asJsonObject["project_id"].isJsonNull)

        // The project's card opens the project with its chat; a note is added there.
        app.tapText("📁 Отпуск")
        app.waitForText("+ Добавить заметку")
        app.waitForText("Расскажи про малину")
        app.tapText("+ Добавить заметку")
        typeInDialog("Заголовок", "Снаряжение")
        typeInDialog("Текст заметки", "Палатка и спальник")
        app.tapText("Сохранить")
        app.waitForText("Палатка и спальник")
        // The project's chat names its project on the header.
        app.tapText("Расскажи про малину")
        app.waitForText("Отпуск")
    }

    @Test
    fun chatMovedOutOfItsProjectLeavesItOnTheServer() {
        openChatListWithOneChat()
        createProject("Отпуск")
        moveChatTo("📁 Отпуск")
        app.waitForText("Чат добавлен в проект")

        // "Без проекта" clears the project on the server, so the next list refresh keeps the chat out.
        moveChatTo("Без проекта")
        app.waitForText("Чат убран из проекта")
        val session = JsonParser.parseString(app.backend("GET", "/api/sessions")).asJsonObject["sessions"].asJsonArray.single()
        assertTrue(session.asJsonObject["project_id"].isJsonNull)
    }

    @Test
    fun drawerShowsTheChatsFetchedWhenTheChatOpened() {
        app.backend("POST", "/api/chat/send", """{"message":"Расскажи про малину"}""")
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.idleFor(1_000L)
        // With the backend out of reach, the drawer can only show what was fetched as the chat opened.
        System.clearProperty("fentatro.standin")
        app.tapDescription("Список чатов")
        app.waitForText("Расскажи про малину")
    }

    @Test
    fun openChatsHeaderFollowsItsRenameAndProjectAndGivesWayToANewChatWhenDeleted() {
        app.backend("POST", "/api/chat/send", """{"message":"Расскажи про малину"}""")
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.tapDescription("Список чатов")
        createProject("Отпуск")
        app.tapText("Расскажи про малину")

        // The open chat is renamed, moved into the project, and the project is renamed, all from the drawer.
        app.tapDescription("Список чатов")
        app.tapDescription("Действия с чатом")
        app.tapText("Переименовать")
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Малина")
        app.tapText("Сохранить")
        moveChatTo("📁 Отпуск")
        app.waitForText("Отпуск")
        app.tapText("⋮")
        app.tapText("Изменить")
        app.compose.onNode(hasSetTextAction() and hasText("Отпуск")).performTextReplacement("Горы")
        app.tapText("Сохранить")
        app.waitForText("Горы")
        // A tap beside the drawer closes it.
        app.compose.onNodeWithContentDescription("Close navigation menu").performTouchInput { click(percentOffset(0.95f, 0.5f)) }
        app.waitUntil { app.texts("Создать проект").fetchSemanticsNodes().isEmpty() }
        app.waitForText("Малина")

        // Deleted from the drawer, the open chat gives way to a new one.
        app.tapDescription("Список чатов")
        app.tapDescription("Действия с чатом")
        app.tapText("Удалить")
        app.compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        app.waitForText("Новый чат")
    }

    @Test
    fun projectCardEditsPinsArchivesAndDeletes() {
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.tapDescription("Список чатов")
        createProject("Отпуск")
        app.tapText("⋮")
        app.tapText("Изменить")
        app.compose.onNode(hasSetTextAction() and hasText("Отпуск")).performTextReplacement("Горы")
        app.tapText("Сохранить")
        app.waitForText("📁 Горы")

        app.tapText("⋮")
        app.tapText("Закрепить")
        app.tapText("⋮")
        app.waitForText("Открепить")
        app.tapText("Архивировать")
        app.waitUntil { app.texts("📁 Горы").fetchSemanticsNodes().isEmpty() }

        createProject("Дача")
        app.tapText("⋮")
        app.tapText("Удалить")
        app.waitForText("Удалить проект?")
        app.compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        app.waitForText("Проект удалён")
        app.waitUntil { app.texts("📁 Дача").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun projectTaskIsDoneAndAFileIsPicked() {
        Robolectric.setupContentProvider(ChatViewModelTest.NamedDocumentProvider::class.java, "com.fentatro.test.documents")
        val file = Uri.parse("content://com.fentatro.test.documents/document/1")
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.tapDescription("Список чатов")
        createProject("Дача")
        app.tapText("📁 Дача")

        app.tapText("+ Добавить задачу")
        typeInDialog("Задача", "Полить грядки")
        app.tapText("Сохранить")
        app.waitForText("Полить грядки")
        app.compose.onNode(isToggleable()).performClick()
        app.waitForText("Задача завершена")

        // The file comes from the system picker, and the app keeps its read grant.
        app.tapText("+ Добавить файл до 25 МБ")
        app.answerActivityForResult(
            Intent.ACTION_OPEN_DOCUMENT,
            Intent().setData(file).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
        )
        app.waitForText("notes.txt")
        assertTrue(app.application.contentResolver.persistedUriPermissions.any { it.uri == file && it.isReadPermission })
    }

    /** Signs in with one chat on the server, "Расскажи про малину", and opens the Чат tab's chat list showing it. */
    private fun openChatListWithOneChat() {
        app.backend("POST", "/api/chat/send", """{"message":"Расскажи про малину"}""")
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.tapDescription("Список чатов")
        app.waitForText("Расскажи про малину")
    }

    /** Creates a project from the open drawer. */
    private fun createProject(name: String) {
        app.tapText("Создать проект")
        typeInDialog("Название", name)
        app.tapText("Сохранить")
        app.waitForText("📁 $name")
    }

    /** Moves the drawer's chat to [target] through its "В проект" dialog. */
    private fun moveChatTo(target: String) {
        // The chat's actions stay disabled while an earlier action on it (a rename) is still running.
        app.waitUntilEnabled(hasContentDescription("Действия с чатом"))
        app.tapDescription("Действия с чатом")
        app.tapText("В проект")
        app.waitForText("Переместить в проект")
        app.compose.onNode(hasText(target) and hasAnyAncestor(isDialog())).performClick()
    }

    private fun typeInDialog(label: String, text: String) {
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }
}
